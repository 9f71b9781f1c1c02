/*
 * Polls a condition every 20 ms until it holds or a deadline passes, failing the test on timeout.
 * Before each check it idles Robolectric's main looper, so callbacks that background threads
 * posted there run on the test thread.
 */
package org.dalnovex.lib;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Waits for work of background threads, running what they post to the main looper meanwhile. */
final class Waits {
	private Waits() {
	}

	static void until(String what, BooleanSupplier done) {
		until(what, 10000, done);
	}

	static void until(String what, long ms, BooleanSupplier done) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			// The deadline is checked after the condition, so a condition met at the last poll
			// still passes.
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			pause(20);
		}
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
