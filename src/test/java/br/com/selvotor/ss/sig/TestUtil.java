package br.com.selvotor.ss.sig;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;


/** Runs the app's AsyncTasks to their end under Robolectric's paused looper. */
final class TestUtil {
	private TestUtil() {
	}

	static void finishTasks() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
