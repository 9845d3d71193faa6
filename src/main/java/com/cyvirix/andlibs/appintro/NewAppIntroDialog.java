/*
 * Shows a dialog that promotes another app, using entries downloaded as XML from the given url.
 * The constructor looks up the views and starts a background fetch. The fetch parses every appinfo
 * entry and stores the first one still under its show limit in the volatile appInfo field.
 * onCreate then fills the views from that entry and raises the shown-count kept in prefs under
 * "NEW_APP_INTRO_DIALOG_TAG-" plus the entry's marketUrl. The fetcher reads that same counter the
 * next time it picks an entry. Callers can check hasAppInfo before showing the dialog.
 */
package com.cyvirix.andlibs.appintro;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import com.cyvirix.andlibs.bitmap.BitmapUtils;
import com.cyvirix.andlibs.intent.IntentUtils;
import com.cyvirix.andlibs.view.ViewUtils;
import com.cyvirix.andlibs.view.dialog.LSDialog;
import com.cyvirix.library.R;

public class NewAppIntroDialog extends LSDialog {

	private ImageView appIcon;
	private TextView appTitleView;
	private TextView appContentView;
	private Button marketButton;
	private Button cancelButton;

	private SharedPreferences prefs;
	private String url;
	/**
	 * Written once by the fetcher thread and read on the UI thread by hasAppInfo and onCreate. It
	 * stays null until the fetch ends, and also when no entry is pending.
	 */
	private volatile AppInfo appInfo;
	private Activity activity;
	/**
	 * Holds the text of a dialog_title element; it stays null when the XML has none.
	 */
	private volatile String dialogTitle;

	public NewAppIntroDialog(Activity ac, SharedPreferences prefs, String url) {
		super(ac);
		this.activity = ac;
		this.url = url;
		this.prefs = prefs;

		// These lookups rely on contentView already holding lsdialog_newappintro, which findViews
		// inflates.
		appIcon = (ImageView) contentView.findViewById(R.id.iv_appicon);
		appTitleView = (TextView) contentView.findViewById(R.id.tv_apptitle);
		appContentView = (TextView) contentView.findViewById(R.id.tv_appcontent);

		marketButton = (Button) contentView.findViewById(R.id.btn_gomarket);
		cancelButton = (Button) contentView.findViewById(R.id.btn_cancel);

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NewAppIntroDialog.this.dismiss();
				// Cancel also finishes the host activity, not only the dialog.
				NewAppIntroDialog.this.activity.finish();
			}
		});

		// The fetch runs at once, so appInfo may still be null when the dialog is first shown.
		new Thread(new AppInfoFetcher()).start();
	}

	@Override
	protected void findViews() {
		super.findViews();
		inflateContent(R.layout.lsdialog_newappintro);
	}

	/**
	 * 
	 * @return If has app info pending to show.
	 */
	public boolean hasAppInfo() {
		// True only after the fetcher has finished and found an entry whose count is below its
		// limit.
		if (appInfo == null) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The views are filled only if the fetch completed before onCreate; otherwise the layout
		// defaults stay.
		if (appInfo != null) {
			if (dialogTitle != null) {
				setTitle(dialogTitle);
			}

			appTitleView.setText(appInfo.title);
			appContentView.setText(appInfo.content);
			appIcon.setImageBitmap(BitmapUtils.decodeByteArrayScaled(activity, Base64.decode(appInfo.iconBase64, Base64.DEFAULT), 50, 50));

			SharedPreferences.Editor editor = prefs.edit();
			// Adds one to the per-app counter each time the dialog is created with this entry.
			// With showcount 3 it is offered at counts 0, 1 and 2, and at 3 findPendingApp skips
			// it.
			editor.putInt("NEW_APP_INTRO_DIALOG_TAG-" + appInfo.marketUrl, prefs.getInt("NEW_APP_INTRO_DIALOG_TAG-" + appInfo.marketUrl, 0) + 1);
			editor.commit();

			marketButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					NewAppIntroDialog.this.dismiss();
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// marketUrl is used as the package id in a market URI; if no activity
						// handles that, the web store intent is tried, then a toast.
						intent.setData(Uri.parse("market://details?id=" + appInfo.marketUrl));
						activity.startActivity(intent);
					} catch (ActivityNotFoundException anfe) {
						try {
							activity.startActivity(IntentUtils.playStoreWebIntent(appInfo.marketUrl));
						} catch (ActivityNotFoundException anfe2) {
							ViewUtils.showToast(activity, "Can't go to playstore...");
						}
					}
				}
			});
		}
		super.onCreate(savedInstanceState);
	}

	private class AppInfo {
		public String title;
		public String content;
		public String iconBase64;
		/**
		 * Maximum number of times this entry is offered, compared against the prefs counter.
		 */
		public int showCount;
		public String marketUrl;
	}

	private class AppInfoFetcher implements Runnable {

		private ArrayList<AppInfo> appInfos = new ArrayList<AppInfo>();

		/**
		 * Returns the first entry, in document order, whose stored count is below showCount. It
		 * returns null if the list is empty or every entry is used up.
		 */
		private AppInfo findPendingApp() {
			AppInfo app = null;
			for (int i = 0; i < appInfos.size(); i++) {
				app = appInfos.get(i);
				if (prefs.getInt("NEW_APP_INTRO_DIALOG_TAG-" + app.marketUrl, 0) < app.showCount) {
					break;
				} else {
					app = null;
				}
			}
			return app;
		}

		@Override
		public void run() {
			try {
				// The device language is sent as a query parameter, for example "?locale=en".
				URL aURL = new URL(url + "?locale=" + Locale.getDefault().getLanguage());

				URLConnection conn = aURL.openConnection();
				// A 3-second limit on connecting only; reads have no timeout set here.
				conn.setConnectTimeout(3000);
				conn.connect();
				XmlPullParserFactory parserFactory = XmlPullParserFactory
						.newInstance();
				XmlPullParser parser = parserFactory.newPullParser();

				parser.setInput(conn.getInputStream(), "utf-8");
				int eventType = parser.getEventType();

				String tag = null;

				AppInfo app = null;
				while (eventType != XmlPullParser.END_DOCUMENT) {

					switch (eventType) {

					case XmlPullParser.START_DOCUMENT:

						break;

					case XmlPullParser.START_TAG:
						tag = parser.getName();
						// tag is cleared at each end tag, so text between tags, such as
						// whitespace, lands in no field.
						if (tag.equals("appinfo")) {
							app = new AppInfo();
						}
						break;

					case XmlPullParser.TEXT:

						// Text is routed by its enclosing tag into dialogTitle or the fields of
						// the current entry.
						if (tag.equals("dialog_title")) {
							dialogTitle = parser.getText();
						}
						else if (tag.equals("title")) {
							app.title = parser.getText();
						} else if (tag.equals("content")) {
							app.content = parser.getText();
						} else if (tag.equals("icon")) {
							app.iconBase64 = parser.getText();
						} else if (tag.equals("marketUrl")) {
							app.marketUrl = parser.getText();
						} else if (tag.equals("showcount")) {
							// A non-numeric showcount throws and ends parsing in the catch below;
							// entries added before that are kept.
							app.showCount = Integer.valueOf(parser.getText());
						}

						break;

					case XmlPullParser.END_TAG:
						tag = "";
						if (parser.getName().equals("appinfo")) {
							// Add to array
							appInfos.add(app);
							// An entry joins the list only at its closing appinfo tag.
							app = null;
						}
						break;
					}

					eventType = parser.next();
				}
			} catch (Exception e) {
				// Any network or parse failure stops parsing, but findPendingApp still runs on
				// whatever was collected.
				e.printStackTrace();
			}

			// Written from this background thread; a dialog created before this runs shows nothing.
			appInfo = findPendingApp();
		}

	}

}
