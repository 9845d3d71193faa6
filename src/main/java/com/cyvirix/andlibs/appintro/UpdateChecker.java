/*
 * Fetches update metadata once per process and shows an update dialog when the server reports a
 * newer version code. init creates the single instance, whose constructor starts UpdateFetcher.
 * The fetcher reads the root element's attributes into fields and moves state from NONE through
 * INITIALING to INITIALIZED or INITIALIZE_FAILED. An activity runs UpdateTask, which waits for
 * that state, downloads the APK into the cache folder when apk_url is given and the version is
 * newer, keeps it only if signatures match, then offers install or the market link.
 */
package com.cyvirix.andlibs.appintro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import com.cyvirix.download.res.StringRes;
import com.cyvirix.download.util.StreamUtils;
import com.cyvirix.andlibs.view.ViewUtils;

public class UpdateChecker {
	public static enum UpdateState {
		NONE, INITIALIZED, INITIALING, INITIALIZE_FAILED
	}

	private static volatile UpdateChecker instance = null;

	private final String baseUrl;
	private final String packageName;
	private int versionCode = 0;
	private String marketUrl;
	private String apkUrl;
	private boolean forceUpdate = false;
	private String message;
	private String title;
	/**
	 * Written last by the fetcher, after the other fields, so a thread that reads INITIALIZED here
	 * also sees those values.
	 */
	private volatile UpdateState state = UpdateState.NONE;

	private UpdateChecker(String url, String packageName) {
		this.baseUrl = url;
		this.packageName = packageName;
		new UpdateFetcher().start();
	}

	public static UpdateChecker getInstance() {
		return instance;
	}

	/**
	 * Only the first call has effect; later calls keep the first URL and package name even if they
	 * differ.
	 */
	public static void init(String url, String packageName) {
		if (instance == null) {
			instance = new UpdateChecker(url, packageName);
		}
	}

	public UpdateState getState() {
		return state;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public boolean isForceUpdate() {
		return forceUpdate;
	}

	public String getMarketUrl() {
		return marketUrl;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	public String getApkUrl() {
		return apkUrl;
	}

	public static class UpdateTask extends AsyncTask<Void, Void, Void> {
		private UpdateChecker checker;
		private final Activity activity;
		private SharedPreferences prefs;

		public UpdateTask(Activity activity, SharedPreferences prefs) {
			this.activity = activity;
			this.prefs = prefs;
		}

		/**
		 * Compares the server's version_code with the installed one; if the app's own package
		 * cannot be found, 0 is used, so any positive server code counts as newer. Example:
		 * installed 12 and server 13 gives true, while server 12 gives false.
		 */
		private boolean isNewerVersion() {
			int myVersionCode;
			try {
				myVersionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				myVersionCode = 0;
			}
			if (checker.getVersionCode() <= myVersionCode) {
				return false;
			}
			return true;
		}

		/**
		 * The key includes the version code, so declining version 13 hides the dialog only for 13,
		 * and a later version 14 shows it again.
		 */
		private boolean isUpdateMsgDisabled(int versionCode) {
			return prefs.getBoolean("disable_update_msg : " + versionCode, false);
		}

		private void disableUpdateMsg(int versionCode) {
			SharedPreferences.Editor e = prefs.edit();
			e.putBoolean("disable_update_msg : " + versionCode, true);
			e.commit();
		}

		/**
		 * Accepts the file only if its package name equals this app's and its signature array
		 * equals the installed one element by element; an archive that cannot be parsed yields
		 * null and so false.
		 */
		private boolean hasSameSignature(File apk) {
			PackageManager pm = activity.getPackageManager();
			try {
				PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
				PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
				return archive != null && activity.getPackageName().equals(archive.packageName)
						&& archive.signatures != null && archive.signatures.length > 0
						&& installed.signatures != null && Arrays.equals(archive.signatures, installed.signatures);
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}

		private File apkFile;

		@Override
		protected Void doInBackground(Void... params) {
			/*
			 * 메시지/인터넷이 오긴 걸 기다려야한다.
			 */
			while ((checker = UpdateChecker.getInstance()) == null) {
				// wait
			}

			// Polls every 50 ms until UpdateFetcher finishes, successfully or not.
			while (checker.getState() != UpdateState.INITIALIZED
					&& checker.getState() != UpdateState.INITIALIZE_FAILED) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
			}

			/*
			 * APK를 다운로드해야한다면 백그라운드로 다운로드부터 하고 본다.
			 */
			BufferedInputStream in = null;
			FileOutputStream fout = null;

			try {
				// After a failed fetch getApkUrl is null, so nothing is downloaded.
				if (checker.getApkUrl() != null && isNewerVersion()) {
					// The app's own cache folder: no other app can replace the package after the
					// signature check.
					apkFile = new File(activity.getCacheDir().getAbsolutePath() + File.separator
							+ activity.getPackageName() + ".apk");

					if (apkFile.exists()) {
						apkFile.delete();
					}

					apkFile.createNewFile();
					try {
						URL url = new URL(checker.getApkUrl());
						HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

						fout = new FileOutputStream(apkFile);
						in = new BufferedInputStream(urlConnection.getInputStream());

						StreamUtils.copyStream(in, fout);
					} catch (IOException e) {
						if (apkFile.exists()) {
							apkFile.delete();
						}
						// A null apkFile later makes the update button fall back to the market
						// URL.
						apkFile = null;

						e.printStackTrace();
					}
				}
			} catch (Exception e) {
			} finally {
				if (fout != null) {
					try {
						fout.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			// Checked here so an archive that does not match is deleted before the dialog offers
			// it; the click handler checks again before installing.
			if (apkFile != null && !hasSameSignature(apkFile)) {
				if (apkFile.exists()) {
					apkFile.delete();
				}
				apkFile = null;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			/*
			 * 업데이트 메시지 띄우기
			 */
			if (checker.getState() == UpdateState.INITIALIZED) {
				if (isNewerVersion() && !isUpdateMsgDisabled(checker.getVersionCode())) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(checker.getTitle());

					String message = checker.getMessage();
					if (message != null && !message.isEmpty()) {
						builder.setMessage(checker.getMessage());
					}
					builder.setPositiveButton(activity.getString(StringRes.update),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int arg1) {
							try {
								// Installs the cached APK when it was downloaded and still
								// matches. Otherwise it opens the market URL and ends the app
								// through BaseApplication.exitApp, so the application must extend
								// BaseApplication.
								if (checker.getApkUrl() != null && apkFile != null && hasSameSignature(apkFile)) {
									Intent apkInstaller = new Intent(Intent.ACTION_VIEW);
									apkInstaller.setDataAndType(Uri.fromFile(apkFile),
											"application/vnd.android.package-archive");
									activity.startActivity(apkInstaller);
								} else {
									Intent it = new Intent(Intent.ACTION_VIEW);
									it.setData(Uri.parse(checker.getMarketUrl()));
									activity.startActivity(it);
									((BaseApplication) (activity.getApplicationContext())).exitApp(activity);
								}
							} catch (Exception e) {
								ViewUtils.showToast(activity, "업데이트에 실패하였습니다. 다음에 다시 시도해주세요.");
							}
						}
					});

					// A forced update cannot be dismissed by back or an outside touch, and its
					// cancel button does not record the refusal, so the dialog returns on the next
					// run; an optional update's cancel suppresses it for this version code.
					if (checker.isForceUpdate()) {
						builder.setCancelable(false);
						builder.setNegativeButton(activity.getString(StringRes.cancel),
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int arg1) {
								dialog.dismiss();
							}
						});
					} else {
						builder.setNegativeButton(activity.getString(StringRes.cancel),
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int arg1) {
								disableUpdateMsg(checker.getVersionCode());
								dialog.dismiss();
							}
						});
					}

					builder.show();
				}
				super.onPostExecute(result);
			}
		}
	}

	private final class UpdateFetcher extends Thread {
		@Override
		public void run() {
			state = UpdateState.INITIALING;

			try {
				Document doc = new SAXBuilder().build(baseUrl + "?packageName=" + packageName + "&language="
						+ Locale.getDefault().getLanguage());

				Element rootElement = doc.getRootElement();
				// version_code must parse as an integer or the fetch ends as INITIALIZE_FAILED;
				// force_update is true only for the text true in any case, and a missing attribute
				// gives false.
				versionCode = Integer.valueOf(rootElement.getAttributeValue("version_code"));
				forceUpdate = Boolean.valueOf(rootElement.getAttributeValue("force_update"));
				marketUrl = rootElement.getAttributeValue("market_url");
				apkUrl = rootElement.getAttributeValue("apk_url");
				title = rootElement.getAttributeValue("title");
				message = rootElement.getAttributeValue("message");
				state = UpdateState.INITIALIZED;

			} catch (Exception e) {
				state = UpdateState.INITIALIZE_FAILED;
			}

			super.run();
		}
	}
}
