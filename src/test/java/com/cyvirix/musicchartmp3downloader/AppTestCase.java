package com.cyvirix.musicchartmp3downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.blackandwhite.pdmss3.R;
import com.cyvirix.standin.HostStandIns;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.cyvirix.standin.HostTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as the manifest joins it, against the stand-ins, on an empty external storage,
 * with the update dialog (the
 * stand-in feed offers version 2) already declined unless a test says otherwise.
 */
@RunWith(HostTestRunner.class)
public abstract class AppTestCase {
	protected FMDMainActivity activity;
	protected TabHost tabHost;

	@Before
	public void startApp() throws Exception {
		// Reverse order puts each path after its contents, so every folder is empty by the time it
		// is deleted.
		if (Files.exists(HostStandIns.EXTERNAL_STORAGE)) {
			try (Stream<Path> files = Files.walk(HostStandIns.EXTERNAL_STORAGE)) {
				files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
		// Runs after the wipe and before the activity is built, so onCreate sees empty storage.
		HostStandIns.install();
		if (declineUpdate()) {
			// Written before the activity starts because UpdateChecker runs in onCreate; the key
			// names version 2.
			RuntimeEnvironment.getApplication().getSharedPreferences("update", Context.MODE_PRIVATE).edit()
					.putBoolean("disable_update_msg : 2", true).commit();
		}
		activity = Robolectric.buildActivity(FMDMainActivity.class).setup().get();
		tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
	}

	/**
	 * Override to return false when a test needs the update dialog.
	 */
	protected boolean declineUpdate() {
		return true;
	}

	protected EditText box() {
		return (EditText) activity.findViewById(R.id.et_search);
	}

	/** The result list: the search tab's only ListView while the history is hidden. */
	protected ListView results() {
		return first(tabHost.getCurrentView(), ListView.class);
	}

	protected ListView searchFor(String keyword, int expected) {
		// 1 is the search tab's index.
		tabHost.setCurrentTab(1);
		box().setText(keyword);
		activity.findViewById(R.id.tv_search).performClick();
		// The toast's count must equal expected exactly, or waitUntil fails.
		waitUntil(() -> toastIs("Search results : " + expected + " items"));
		return results();
	}

	/** Clicks the list's last row, its "more" button. */
	protected static void clickMore(ListView list) {
		// Builds the last row fresh from the adapter; clicking it runs the button's listener.
		Button more = (Button) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		assertEquals("More", more.getText().toString());
		more.performClick();
	}

	protected Dialog openResult(ListView list, int position) {
		// The position doubles as the row id.
		list.performItemClick(null, position, position);
		// Returns whichever dialog opened last, which is the result's dialog only if the click
		// opened one.
		return ShadowDialog.getLatestDialog();
	}

	/** Runs the main looper, with the background threads going on, until the condition holds. */
	protected static void waitUntil(BooleanSupplier condition) {
		// At most 400 rounds of about 25 ms, roughly 10 s; an interrupt ends the wait and goes
		// straight to the assert.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			idle();
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				break;
			}
		}
		assertTrue(condition.getAsBoolean());
	}

	protected static void idle() {
		// Runs only the tasks due now; it does not move the looper clock forward.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static boolean toastIs(String text) {
		// Only the latest toast is compared, so an earlier matching toast no longer counts.
		return text.equals(ShadowToast.getTextOfLatestToast());
	}

	protected String string(int id) {
		return activity.getString(id);
	}

	/** The first view of that type under root, breadth first. */
	@SuppressWarnings("unchecked")
	protected static <T extends View> T first(View root, Class<T> type) {
		// Breadth first, so a shallower match wins over a deeper view met earlier.
		java.util.ArrayDeque<View> queue = new java.util.ArrayDeque<View>();
		queue.add(root);
		while (!queue.isEmpty()) {
			View v = queue.poll();
			if (type.isInstance(v)) {
				return (T) v;
			}
			if (v instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
					queue.add(((ViewGroup) v).getChildAt(i));
				}
			}
		}
		// Null when nothing under root has that type.
		return null;
	}
}
