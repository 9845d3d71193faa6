package com.cyvirix.musicchartmp3downloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.cyvirix.standin.HostStandIns;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.cyvirix.standin.HostTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app under Robolectric (mvn -B -Pstart test): the manifest's Application, then
 * FMDMainActivity; prints its tabs and any dialog, and writes the screen to target/screen.png.
 */
@RunWith(HostTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		// Installed before the activity is built, so onCreate already runs against them.
		HostStandIns.install();
		FMDMainActivity activity = Robolectric.buildActivity(FMDMainActivity.class).setup().get();
		// Gives onCreate's background tasks about 3 s of looper time and 3 s of real time: 30
		// rounds of 100 ms each.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}

		TabHost tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
		for (int i = 0; i < tabHost.getTabWidget().getTabCount(); i++) {
			TextView title = (TextView) tabHost.getTabWidget().getChildTabViewAt(i).findViewById(android.R.id.title);
			System.out.println("tab " + i + ": " + title.getText());
		}
		System.out.println("current tab: " + tabHost.getCurrentTabTag());
		// An AlertDialog is also a Dialog; it is checked first so its title is read through the
		// alert shadow.
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (alert != null && alert.isShowing()) {
			System.out.println("dialog: " + shadowOf(alert).getTitle());
		} else if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog: " + shadowOf(dialog).getTitle());
		}

		View root = activity.getWindow().getDecorView();
		// createBitmap throws on a zero size, so the decor view must already be laid out by
		// setup().
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// NATIVE graphics mode makes draw render real pixels into the bitmap.
		root.draw(new Canvas(screen));
		// The path is relative to the working directory, and the target folder must exist there.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: target/screen.png");
	}
}
