/*
 * These are shared helpers for the Robolectric tests. deferTasks sends every later AsyncTask to a
 * list instead of a thread. runTasks then drains that list in order, idling the main looper after
 * each task so its results are delivered before the next one runs. start and contextItem follow an
 * activity setup or a menu pick with that drain, so deferTasks must be called first. The rest
 * reads the database or the latest dialog, or sends one request over a socket.
 */
package br.com.selvotor.ss.sig;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.AdapterView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Test helpers: the app's AsyncTasks wait in a queue until runTasks(), as if the background
 * finished after the screen was laid out; then each one runs and its onPostExecute is delivered.
 */
final class TestUtil {
	/**
	 * The list is static and shared by all tests, so deferTasks clears it to drop tasks left by an
	 * earlier test.
	 */
	private static final List<Runnable> pending = new ArrayList<Runnable>();

	private TestUtil() {
	}

	static void deferTasks() {
		pending.clear();
		ShadowPausedAsyncTask.overrideExecutor(pending::add);
	}

	static void runTasks() {
		// Idling first lets queued main-thread messages start their tasks before the loop checks
		// whether the list is empty.
		idle();
		while (!pending.isEmpty()) {
			// Taking index 0 keeps start order, and tasks started by this one are added to the
			// end, so the loop stops only when a task starts no other.
			pending.remove(0).run();
			idle();
		}
	}

	/** Starts an activity as Android does and lets the tasks it starts finish. */
	static <T extends Activity> T start(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		runTasks();
		return activity;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sends one request to the server, as the app does, and returns its reply. */
	static String call(int port, JSONObject request) throws IOException {
		try (Socket socket = new Socket("localhost", port)) {
			// writeUTF sends a two-byte length and then modified UTF-8, and readUTF expects the
			// same framing back; the socket carries one request and one reply.
			new DataOutputStream(socket.getOutputStream()).writeUTF(request.toString());
			return new DataInputStream(socket.getInputStream()).readUTF();
		}
	}

	static CharSequence latestAlertMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// This returns null when no dialog has been shown.
		return dialog == null ? null : shadowOf(dialog).getMessage();
	}

	/** Picks a long-press menu entry for a list row, as the context menu hands it on. */
	static void contextItem(Activity activity, int itemId, final int position) {
		activity.onContextItemSelected(new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				// Only the position is filled in; a handler that reads the view or id gets null or
				// 0.
				return new AdapterView.AdapterContextMenuInfo(null, position, 0);
			}
		});
		runTasks();
	}

	static AppDatabase database() {
		return new AppDatabase(RuntimeEnvironment.getApplication());
	}

	/**
	 * This reads one column of the first row for the given code; moveToFirst's result is
	 * unchecked, so the code must exist.
	 */
	static double stockField(AppDatabase db, String code, String column) {
		Cursor c = db.stock.findByCode(code);
		c.moveToFirst();
		double value = c.getDouble(c.getColumnIndex(column));
		c.close();
		return value;
	}

	/**
	 * The cursor is closed here, so callers must not use it afterwards.
	 */
	static int count(Cursor c) {
		int n = c.getCount();
		c.close();
		return n;
	}
}
