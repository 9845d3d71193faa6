/*
 * Base Application that, at startup, starts the ad fetch, the update check against the subclass's
 * update URL and, unless a subclass turns it off, visit logging. It also installs a process-wide
 * handler for uncaught exceptions. That handler posts the package details and stack trace on a
 * separate thread, waits for it, then passes the exception to the earlier handler, or kills the
 * process if there was none.
 */
package com.cyvirix.andlibs.appintro;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import com.cyvirix.andlibs.ads.AdLoader;

public abstract class BaseApplication extends Application {
	public void exitApp(Activity activity) {
		if (activity != null) {
			activity.finish();
		}
		// Kills the whole process, not only the activity, so remaining activities and threads end
		// too.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	protected abstract String getUpdateUrl();

	/**
	 * Subclasses override this to return false and skip VisitLogger.
	 */
	protected boolean shouldLogVisit() {
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		AdLoader.loadAds(getPackageName());
		/* Check update */
		UpdateChecker.init(getUpdateUrl(), getPackageName());

		/* Visit/Install Logging */
		if (shouldLogVisit()) {
			VisitLogger.init(getApplicationContext());
		}

		try {
			// Captured before replacement so the earlier handler still receives the exception
			// after the report is sent.
			final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(Thread thread, final Throwable ex) {
					try {
						// The report is sent before the previous handler ends the process.
						Thread report = new Thread(new Runnable() {
							@Override
							public void run() {
								PrintWriter pw = null;
								try {
									URL url = new URL("http://crashlog.example/error_log.php");
									HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
									urlConnection.setRequestMethod("POST");
									urlConnection.setDoInput(true);
									urlConnection.setDoOutput(true);

									OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());

									// The body is form-style key=value pairs joined by '&'; the
									// stack trace goes last, as raw text, as the value of
									// error_log.
									PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
									wr.write("pkg_name=" + packageInfo.packageName + "&");
									wr.write("version_code=" + packageInfo.versionCode + "&");
									wr.write("version_name=" + packageInfo.versionName + "&");
									wr.write("android_version=" + Build.VERSION.SDK_INT + "&");
									wr.write("error_log=");
									pw = new PrintWriter(wr);
									ex.printStackTrace(pw);
									pw.flush();
									pw.close();

									// wait to finish communication
									BufferedReader rd = new BufferedReader(new InputStreamReader(
											urlConnection.getInputStream()));

									// Reading the response to its end keeps this thread alive
									// until the server has answered, so join returns only after
									// the exchange.
									while ((rd.readLine()) != null) {
									}
									rd.close();
								} catch (Exception e) {
								} finally {
									if (pw != null) {
										pw.close();
									}
								}
							}
						});
						report.start();
						report.join();
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (previousHandler != null) {
						previousHandler.uncaughtException(thread, ex);
					} else {
						exitApp(null);
					}
				}
			});
		} catch (Exception e) {
		}
	}
}
