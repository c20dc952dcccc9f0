package org.BraviRa;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

/**
 * Starts the program (README, "Start"): brings up the stand-in service, launches LoaderActivity
 * under Robolectric as the launcher does (with an optional link as the intent's data), runs the
 * main looper, prints the activity in front with its visible text and writes a screenshot.
 * Not a test: it runs only from the start command.
 */
public class Launch {

	public static void main(String[] args) {
		System.setProperty("start.link", args.length > 0 ? args[0] : "");
		Result result = JUnitCore.runClasses(Run.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Run {
		@Test
		public void start() throws Exception {
			StandInServer.start();
			String link = System.getProperty("start.link");
			AppDriver app = new AppDriver().launch(link.isEmpty() ? null : link);
			app.settle(2500);
			File png = new File("target/start.png");
			app.screenshot(png);
			System.out.println("In front: " + app.front().getClass().getName());
			System.out.println("Visible text:\n" + app.visibleText());
			System.out.println("Screenshot: " + png.getAbsolutePath());
		}
	}
}
