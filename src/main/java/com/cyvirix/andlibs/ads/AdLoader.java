/*
 * Fetches an XML list of ads from a fixed server on a background thread and keeps, in a static
 * list, the entries whose package_name attribute matches the app's package. loadAds starts the
 * fetch, and fetchAds parses the feed and returns the matches; the thread appends them to the
 * shared list and then sets the loaded flag.
 */
package com.cyvirix.andlibs.ads;

import android.util.Log;

import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class AdLoader {
	public static class Ad {
		private final String adType, adId;

		public Ad(String adType, String adId) {
			this.adType = adType;
			this.adId = adId;
		}
	}

	/**
	 * Shared across the process and filled only by the loader thread, after fetchAds returns.
	 */
	private static final ArrayList<Ad> ads = new ArrayList<Ad>();

	/**
	 * called from {@code applicaton.onCreate()}
	 */
	public static void loadAds(final String packageName) {
		// The flag turns true only once a fetch thread has finished, so a call made after that
		// returns without a new request.
		if (!loaded) {
			new Thread() {
				@Override
				public void run() {
					ArrayList<Ad> fetched = fetchAds(packageName);
					ads.addAll(fetched);
					loaded = true;
				}
			}.start();
		}
	}

	private static volatile boolean loaded = false;

	private static ArrayList<Ad> fetchAds(String packageName) {
		ArrayList<Ad> fetchedAds = new ArrayList<Ad>();
		URLConnection urlConnection;

		try {
			URL url = new URL("http://www.vendor.example/apps/common/ads.php");
			urlConnection = url.openConnection();

			// open the XML
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(urlConnection.getInputStream(), "utf-8");

			// loop all contents in XML
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;

				case XmlPullParser.START_TAG:
					String tag = xpp.getName();

					// if current tag is <ad>
					if (tag.equals("ad")) {
						String pkg_name = xpp.getAttributeValue(null, "package_name");

						// A missing package_name attribute makes getAttributeValue return null,
						// and the resulting exception ends parsing in the catch below, which
						// returns the ads matched so far.
						if (pkg_name.equals(packageName)) {
							String adType = xpp.getAttributeValue(null, "ad_type");
							String adId = xpp.getAttributeValue(null, "ad_ID");

							Ad ad = new Ad(adType, adId);
							Log.d("tag", ad.adId);
							fetchedAds.add(ad);
						}
					}

					break;
				case XmlPullParser.TEXT:
					break;
				case XmlPullParser.END_TAG:
					break;
				default:
					break;
				}

				eventType = xpp.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fetchedAds;
	}
}
