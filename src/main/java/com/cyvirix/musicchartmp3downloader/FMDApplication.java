package com.cyvirix.musicchartmp3downloader;

import android.content.pm.ApplicationInfo;

import com.cyvirix.andlibs.appintro.BaseApplication;

public class FMDApplication extends BaseApplication {

	@Override
	protected boolean isDebugBuild() {
		return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	@Override
	protected String getUpdateUrl() {
		return "http://www.vendor.example/apps/common/update.php";
	}
}
