/*
 * Checks that a launch with no link ends on the first-use screen with its connection, subscribe
 * and demo buttons shown and some text drawn, and that a plain link reaches that screen too.
 */
package org.BraviRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.evletro.activity.FirstUseActivity;
import org.junit.Test;

public class StartTest extends AppTest {

	@Test
	public void startWithNoAccountShowsSplashThenFirstUseScreen() {
		app.launch(null);
		app.waitUntil("first-use screen", () -> app.front() instanceof FirstUseActivity);
		FirstUseActivity screen = app.front(FirstUseActivity.class);
		for (int id : new int[] {R.id.ButtonConnection, R.id.ButtonSubscribe, R.id.ButtonDemo}) {
			assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
		}
		assertTrue(app.visibleText().length() > 0);

		// A link that carries none of the session, param or space values starts as usual.
		app.finishAll();
		// The earlier screens were finished just above, so the wait below can pass only on a
		// screen this launch opened.
		app.launch("https://m.localhost/?ref=mail");
		app.waitUntil("first-use screen from a plain link", () -> app.front() instanceof FirstUseActivity);
	}
}
