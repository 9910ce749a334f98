package com.renvarex.fliper;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renvarex.fliper.data.DataManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** Runs each test against the stand-in servers, with a fresh DataManager. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
	private StandInServer server;

	@Before
	public void startServer() {
		server = StandInServer.start();
	}

	@After
	public void stopServer() {
		stopServerNow();
		DataManager.destroyInstance();
	}

	protected void stopServerNow() {
		if (server != null)
			server.stop();
		server = null;
	}

	/** Runs the main looper, its clock moving, until the condition holds (10 s at most). */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
		if (!condition.getAsBoolean())
			throw new AssertionError("timed out");
	}
}
