package org.BraviRa;

import org.evletro.library.cache.ImagesPreloader;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInServer;

/**
 * Base of the tests that run the app: the stand-in service is up and back at its seed.
 * (Robolectric's Conscrypt is off in robolectric.properties: put first among the JVM's providers,
 * it breaks the JDK's TLS that the app and the stand-in service share.) Managed dialogs run as on Android
 * (ManagedDialogs).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public abstract class AppTest {

	protected final AppDriver app = new AppDriver();

	protected StandInServer server;

	@Before
	public void startService() throws Exception {
		server = StandInServer.start();
		server.reset();
		SignInTest.freshProcess();
	}

	/**
	 * The album and gallery screens' preloaders stay awake and post to the main looper every 50 ms
	 * until their screen stops them: left running, the next test's looper never goes quiet.
	 */
	@After
	public void stopPreloaders() throws Exception {
		app.finishAll();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof ImagesPreloader) {
				((ImagesPreloader) t).stopToPreload();
			}
		}
		SignInTest.freshProcess();
	}
}
