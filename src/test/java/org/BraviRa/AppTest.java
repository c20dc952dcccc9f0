package org.BraviRa;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import standin.StandInServer;

/**
 * Base of the tests that run the app: the stand-in service is up and back at its seed.
 */
@RunWith(RobolectricTestRunner.class)
// With Conscrypt first among the providers, the JDK's TLS (the stand-in service's HTTPS) fails to
// start: "unhandled field class java.security.spec.ECFieldF2m".
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTest {

	protected final AppDriver app = new AppDriver();

	protected StandInServer server;

	@Before
	public void startService() throws Exception {
		server = StandInServer.start();
		server.reset();
	}
}
