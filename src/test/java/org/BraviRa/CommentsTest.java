/*
 * Starts the comments screen directly with the extras it reads and checks that its header names
 * the space from spaceName, both before and after a configuration change.
 */
package org.BraviRa;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.evletro.activity.CommentsActivity;
import org.junit.Test;

public class CommentsTest extends AppTest {

	@Test
	public void opensWithItsExtrasShowingTheSpaceHeader() {
		Intent intent = new Intent(AppDriver.app(), CommentsActivity.class);
		// spaceName alice yields the header Albums of alice; the other extras are only filled in
		// so the screen can open.
		intent.putExtra("apikey", "key").putExtra("sessionid", "s1").putExtra("spaceName", "alice").putExtra("userName", "alice@localhost")
			.putExtra("albumid", "a4").putExtra("fileid", "p1").putExtra("streamingVideo", "1").putExtra("sessionType", "0");
		app.start(intent);
		CommentsActivity comments = app.front(CommentsActivity.class);
		assertEquals("Albums of alice", ((TextView) comments.findViewById(R.id.HeaderLabel)).getText().toString());
		// A rotation rebuilds the layout in place and keeps the header.
		comments.onConfigurationChanged(comments.getResources().getConfiguration());
		assertEquals("Albums of alice", ((TextView) comments.findViewById(R.id.HeaderLabel)).getText().toString());
	}
}
