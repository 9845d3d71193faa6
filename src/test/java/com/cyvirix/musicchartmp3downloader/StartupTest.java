package com.cyvirix.musicchartmp3downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Process;
import android.widget.ImageView;
import android.widget.TextView;

import com.blackandwhite.pdmss3.R;
import com.cyvirix.andlibs.ads.AdLoader;
import com.cyvirix.andlibs.appintro.NewAppIntroDialog;
import com.cyvirix.andlibs.appintro.UpdateChecker;
import com.cyvirix.andlibs.appintro.VisitLogger;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

public class StartupTest extends AppTestCase {
	private static final String PACKAGE = "pkg_name=com.blackandwhite.pdmss3&version_code=1";

	/** The stand-in servers' log lines. */
	private static List<String> log() {
		try {
			// The path is relative to the working directory, as in the server, so both must run
			// from the project root.
			return Files.readAllLines(new File("target/standin.log").toPath());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static long logged(String part, int from) {
		List<String> lines = log();
		// The log grows over the whole run, so only lines from index from on are counted. Earlier
		// tests' requests are left out.
		return lines.subList(from, lines.size()).stream().filter(l -> l.contains(part)).count();
	}

	@Override
	protected boolean declineUpdate() {
		return false;
	}

	/** A new process: the one-per-process parts start again. */
	private static void restartApplication() {
		// Only VisitLogger is reset, so the install report must still come once over both starts.
		ReflectionHelpers.setStaticField(VisitLogger.class, "instance", null);
		RuntimeEnvironment.getApplication().onCreate();
	}

	@Test
	public void startReportsTheInstallOnceAndEveryVisitAndKeepsTheAppsAds() {
		int from = log().size();
		restartApplication();
		waitUntil(() -> logged("/apps/common/install_log.php?" + PACKAGE, from) == 1
				&& logged("/apps/common/visit_log.php?" + PACKAGE, from) == 1);
		restartApplication();
		waitUntil(() -> logged("/apps/common/visit_log.php?" + PACKAGE, from) == 2);
		// Counted without the package part, so any second install report fails here.
		assertEquals(1, logged("install_log.php", from));

		List<?> ads = ReflectionHelpers.getStaticField(AdLoader.class, "ads");
		assertEquals(2, ads.size());
		assertEquals("pdmss3-rewarded-1", ReflectionHelpers.getField(ads.get(1), "adId"));
	}

	@Test
	public void aReleaseBuildStarts() {
		ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
		// Without the debuggable flag the start is a release start, and it must not end the
		// process.
		info.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
		ShadowProcess.clearKilledProcesses();
		RuntimeEnvironment.getApplication().onCreate();
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void anUncaughtExceptionIsReportedToTheCrashLogAndEndsTheProcess() throws Exception {
		// the process's one application, with no handler before it
		Thread.setDefaultUncaughtExceptionHandler(null);
		RuntimeEnvironment.getApplication().onCreate();
		// Cleared after onCreate, so only a kill from the crash counts.
		ShadowProcess.clearKilledProcesses();
		int from = log().size();
		Thread thread = new Thread(() -> {
			throw new IllegalStateException("crash for the report");
		});
		thread.start();
		// The handler runs on the dying thread, so after join the kill has already happened.
		thread.join();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		waitUntil(() -> logged("POST crashlog.example /error_log.php " + PACKAGE
				+ "&version_name=1.0&android_version=35&error_log=java.lang.IllegalStateException: crash for the report", from) == 1);
	}

	/** The update dialog that a start with the feed for that package shows, or null. */
	private AlertDialog startWithUpdateFeedFor(String packageName) {
		// Clearing the one instance makes this start check the feed for packageName afresh.
		ReflectionHelpers.setStaticField(UpdateChecker.class, "instance", null);
		UpdateChecker.init(((FMDApplication) RuntimeEnvironment.getApplication()).getUpdateUrl(), packageName);
		activity = Robolectric.buildActivity(FMDMainActivity.class).setup().get();
		// Failure also ends the wait, so a package the feed doesn't know gives null instead of
		// hanging.
		waitUntil(() -> UpdateChecker.getInstance().getState() == UpdateChecker.UpdateState.INITIALIZED
				|| UpdateChecker.getInstance().getState() == UpdateChecker.UpdateState.INITIALIZE_FAILED);
		// Runs posted work several times, so a dialog shown after the check is up.
		for (int i = 0; i < 10; i++) {
			idle();
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Shown dialogs pile up over earlier starts in the same test. Only one still up for
			// this activity counts.
			if (((ContextWrapper) dialog.getContext()).getBaseContext() == activity && dialog.isShowing()) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

	@Test
	public void aNewerVersionIsOfferedAndUpdateOpensTheMarketAndLeaves() {
		AlertDialog dialog = startWithUpdateFeedFor(activity.getPackageName());
		assertEquals("A new version is out", shadowOf(dialog).getTitle().toString());
		assertEquals("Version 2 finds more songs.", shadowOf(dialog).getMessage().toString());
		assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("market://details?id=com.blackandwhite.pdmss3",
				shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cancelIsRememberedUnlessTheUpdateIsForcedAndAFailedFeedOffersNothing() {
		AlertDialog dialog = startWithUpdateFeedFor(activity.getPackageName());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// Cancel is remembered: the next start no longer offers the same version.
		assertTrue(startWithUpdateFeedFor(activity.getPackageName()) == null);

		dialog = startWithUpdateFeedFor("com.vendor.example.photoframe");
		assertEquals("Photo Frame 7", shadowOf(dialog).getTitle().toString());
		assertFalse(shadowOf(dialog).isCancelable());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// A forced update can't be cancelled away; it comes back on the next start.
		assertTrue(startWithUpdateFeedFor("com.vendor.example.photoframe") != null);

		// The feed has no line for this package and answers 404, so the check fails and nothing is
		// shown.
		assertTrue(startWithUpdateFeedFor("com.example.unknown") == null);
	}

	private NewAppIntroDialog introDialog() {
		return ReflectionHelpers.getField(activity, "newAppIntroDialog");
	}

	@Test
	public void backOffersTheVendorsNextAppUntilShownItsCount() {
		waitUntil(() -> introDialog().hasAppInfo());
		activity.onBackPressed();
		NewAppIntroDialog dialog = introDialog();
		assertTrue(dialog.isShowing());
		assertEquals("More apps from us", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
		assertEquals("Photo Frame Maker", ((TextView) dialog.findViewById(R.id.tv_apptitle)).getText().toString());
		assertEquals("Frame your photos in one tap.", ((TextView) dialog.findViewById(R.id.tv_appcontent)).getText().toString());
		assertEquals(50, ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.iv_appicon)).getDrawable()).getBitmap().getWidth());
		// One showing counts 1, stored under the prefix plus the app's package.
		assertEquals(1, activity.getSharedPreferences("appintro", Context.MODE_PRIVATE)
				.getInt("NEW_APP_INTRO_DIALOG_TAG-com.vendor.example.photoframe", 0));

		dialog.findViewById(R.id.btn_gomarket).performClick();
		assertEquals("market://details?id=com.vendor.example.photoframe",
				shadowOf(activity).getNextStartedActivity().getDataString());
		assertFalse(dialog.isShowing());
		// Back still offers the app after one showing, and its cancel then ends the activity.
		activity.onBackPressed();
		dialog.findViewById(R.id.btn_cancel).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backFinishesWhenEveryAppWasShownItsCount() throws Exception {
		activity.getSharedPreferences("appintro", Context.MODE_PRIVATE).edit()
				.putInt("NEW_APP_INTRO_DIALOG_TAG-com.vendor.example.photoframe", 2).commit();
		int from = log().size();
		activity = Robolectric.buildActivity(FMDMainActivity.class).setup().get();
		waitUntil(() -> logged("new_app_intro.php", from) == 1);
		Thread.sleep(500);
		// A load that ends with no app gives no signal to wait for, so the sleep gives it time.
		// Only then does false mean every app was shown enough.
		assertFalse(introDialog().hasAppInfo());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
