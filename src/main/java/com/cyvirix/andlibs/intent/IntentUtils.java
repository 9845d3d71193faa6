package com.cyvirix.andlibs.intent;

import android.content.Intent;
import android.net.Uri;

public class IntentUtils {

	/**
	 * Opens the store's web page of the package, for devices without the market app.
	 */
	public static Intent playStoreWebIntent(String packageName) {
		// The package name goes into the query as given, without URL encoding.
		return new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
	}
}
