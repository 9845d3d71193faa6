/*
 * Reports app use to a fixed server. On creation it sends an install record once per installation,
 * tracked by an ISFIRST flag in private preferences, and then a visit record. Each record is a GET
 * carrying the package name and version code, sent on its own thread.
 */
package com.cyvirix.andlibs.appintro;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public final class VisitLogger {
	private static VisitLogger instance = null;

	private final SharedPreferences prefs;
	private final String packageName;
	private int versionCode;

	private VisitLogger(Context ctxt) {
		// The preferences file name joins the context's class name with this class's name.
		prefs = ctxt.getSharedPreferences(ctxt.getClass().getSimpleName() + //
				getClass().getSimpleName(), Context.MODE_PRIVATE);
		packageName = ctxt.getPackageName();

		try {
			versionCode = ctxt.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			versionCode = 0;
		}

		// The flag is committed before the install request starts, so a request that fails is not
		// repeated on the next launch.
		if (prefs.getBoolean("ISFIRST", true)) {
			SharedPreferences.Editor e = prefs.edit();
			e.putBoolean("ISFIRST", false);
			e.commit();

			logInstall();
		}

		logVisit();
	}

	private void logVisit() {
		String url = "http://www.vendor.example/apps/common/visit_log.php?pkg_name=" + packageName + "&version_code="
				+ versionCode;
		(new LogRequest(url)).start();
	}

	public static void init(Context ctxt) {
		if (instance == null) {
			instance = new VisitLogger(ctxt);
		}
	}

	private void logInstall() {
		String url = "http://www.vendor.example/apps/common/install_log.php?pkg_name=" + packageName + "&version_code="
				+ versionCode;
		(new LogRequest(url)).start();
	}

	private final class LogRequest extends Thread {
		private final String url;

		public LogRequest(String url) {
			this.url = url;
		}

		@Override
		public void run() {
			try {
				URL url = new URL(this.url);
				URLConnection con = url.openConnection();
				// Each request gives up after 3 seconds for connecting and 3 for reading; the
				// response body is read and dropped.
				con.setConnectTimeout(3000);
				con.setReadTimeout(3000);
				con.connect();

				try (InputStream is = con.getInputStream()) {
					byte[] buf = new byte[1024];
					while (is.read(buf) != -1) {
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
