package com.cyvirix.musicchartmp3downloader;

import com.cyvirix.andlibs.appintro.BaseApplication;

public class FMDApplication extends BaseApplication {

	/**
	 * The update feed address this app hands to BaseApplication.
	 */
	@Override
	protected String getUpdateUrl() {
		return "http://www.vendor.example/apps/common/update.php";
	}
}
