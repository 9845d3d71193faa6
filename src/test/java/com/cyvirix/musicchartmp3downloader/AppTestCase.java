package com.cyvirix.musicchartmp3downloader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.cyvirix.standin.HostStandIns;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as the manifest joins it, against the stand-ins, with the update dialog (the
 * stand-in feed offers version 2) already declined unless a test says otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected FMDMainActivity activity;
	protected TabHost tabHost;

	@Before
	public void startApp() {
		HostStandIns.install();
		if (declineUpdate()) {
			RuntimeEnvironment.getApplication().getSharedPreferences("update", Context.MODE_PRIVATE).edit()
					.putBoolean("disable_update_msg : 2", true).commit();
		}
		activity = Robolectric.buildActivity(FMDMainActivity.class).setup().get();
		tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
	}

	protected boolean declineUpdate() {
		return true;
	}

	/** Runs the main looper, with the background threads going on, until the condition holds. */
	protected static void waitUntil(BooleanSupplier condition) {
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
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static boolean toastIs(String text) {
		return text.equals(ShadowToast.getTextOfLatestToast());
	}

	protected String string(int id) {
		return activity.getString(id);
	}

	/** The first view of that type under root, breadth first. */
	@SuppressWarnings("unchecked")
	protected static <T extends View> T first(View root, Class<T> type) {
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
		return null;
	}
}
