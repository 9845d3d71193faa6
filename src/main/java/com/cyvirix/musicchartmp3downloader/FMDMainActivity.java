package com.cyvirix.musicchartmp3downloader;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.TextView;

import com.blackandwhite.pdmss3.R;
import com.cyvirix.andlibs.appintro.NewAppIntroDialog;
import com.cyvirix.andlibs.appintro.UpdateChecker;
import com.cyvirix.download.base.BaseDownloader.ApiMode;
import com.cyvirix.download2.DownloadItem;
import com.cyvirix.musicchartmp3downloader.playlist.BaseTabView;
import com.cyvirix.musicchartmp3downloader.playlist.ChartSearchTab;
import com.cyvirix.musicchartmp3downloader.playlist.DownloadTab;
import com.cyvirix.musicchartmp3downloader.playlist.PlaylistTab;
import com.cyvirix.musicchartmp3downloader.playlist.SearchTab;

/**
 * The one screen: a tab host of the chart, search, download and playlist pages.
 */
public class FMDMainActivity extends Activity {
	/**
	 * These indexes follow the addTab order in onCreate: chart 0, search 1, download 2, playlist
	 * 3. Reordering the tabs means changing these too.
	 */
	private static final int TAB_SEARCH = 1;
	private static final int TAB_DOWNLOAD = 2;
	private static final int TAB_PLAYLIST = 3;

	/**
	 * Static so the static helpers below can reach the pages. They hold the latest activity's
	 * views and stay null until onCreate runs.
	 */
	private static TabHost tabHost;
	private static SearchTab searchTab;
	private static DownloadTab downloadTab;

	private NewAppIntroDialog newAppIntroDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		// A TabHost found by id needs setup() before any addTab.
		tabHost.setup();

		// DownloadTab's static player needs BaseTabView.inflater, set by the pages built before it.
		addTab(R.string.tab_chart, new ChartSearchTab(this));
		searchTab = new SearchTab(this);
		addTab(R.string.tab_search, searchTab);
		downloadTab = new DownloadTab(this);
		addTab(R.string.tab_download, downloadTab);
		addTab(R.string.tab_playlist, new PlaylistTab(this));

		// Set after the tabs are added, so the first tab's selection earns no credit. Switches
		// made from code count too.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				AppUsageTracker.getInstance().incrementTabSwitchCount();
			}
		});

		// Each dialog keeps its own preferences file; the tests write "update" to silence the
		// prompt.
		new UpdateChecker.UpdateTask(this, getSharedPreferences("update", Context.MODE_PRIVATE)).execute();
		newAppIntroDialog = new NewAppIntroDialog(this, getSharedPreferences("appintro", Context.MODE_PRIVATE),
				"http://www.vendor.example/apps/common/new_app_intro.php");
	}

	private void addTab(int titleId, BaseTabView page) {
		String title = getString(titleId);
		// The title doubles as the tab tag, so getCurrentTabTag returns the title.
		tabHost.addTab(tabHost.newTabSpec(title).setIndicator(title).setContent(page));
	}

	@Override
	public void onBackPressed() {
		if (newAppIntroDialog.hasAppInfo()) {
			newAppIntroDialog.show();
		} else {
			finish();
		}
	}

	public static void searchFor(String keyword) {
		// Changing the tab here also earns a tab-switch credit, through the listener.
		tabHost.setCurrentTab(TAB_SEARCH);
		searchTab.searchFor(keyword);
	}

	public static void showPlaylistTab() {
		tabHost.setCurrentTab(TAB_PLAYLIST);
	}

	public static void addToDownloads(DownloadItem item, ApiMode apiMode) {
		downloadTab.addDownload(item, apiMode);
		// Refreshed right away so the new item is counted.
		updateDownloadBadge();
	}

	/**
	 * The download tab's title shows the downloads not yet complete.
	 */
	public static void updateDownloadBadge() {
		// The title is looked up by index, so TAB_DOWNLOAD must match the addTab order.
		TextView title = (TextView) tabHost.getTabWidget().getChildTabViewAt(TAB_DOWNLOAD).findViewById(android.R.id.title);
		String name = tabHost.getContext().getString(R.string.tab_download);
		int count = downloadTab.getDownloadingListSize();
		// For example, 3 unfinished downloads give "Download (3)" and 0 gives plain "Download".
		title.setText(count > 0 ? name + " (" + count + ")" : name);
	}
}
