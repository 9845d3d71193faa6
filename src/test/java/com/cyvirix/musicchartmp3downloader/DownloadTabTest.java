package com.cyvirix.musicchartmp3downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.blackandwhite.pdmss3.R;
import com.cyvirix.download2.DownloadItem;
import com.cyvirix.download2.DownloadManager;
import com.cyvirix.musicchartmp3downloader.playlist.AppStorage;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class DownloadTabTest extends AppTestCase {

	private static byte[] served(String name) throws Exception {
		// Source files compared byte for byte with what was saved.
		return Files.readAllBytes(new File("stubs/data/mp3", name).toPath());
	}

	private static byte[] downloaded(String name) throws Exception {
		return Files.readAllBytes(new File(AppStorage.storageDir, name).toPath());
	}

	private LinearLayout rows() {
		// Download rows are child views of this layout, so they are counted with getChildCount.
		return (LinearLayout) tabHost.getTabContentView().findViewById(R.id.ll_itemlist);
	}

	private String badge() {
		// The title of tab 2, the download tab, including its count badge.
		return ((TextView) tabHost.getTabWidget().getChildTabViewAt(2).findViewById(android.R.id.title)).getText().toString();
	}

	private void download(ListView list, int position, int button) {
		openResult(list, position).findViewById(button).performClick();
	}

	private ImageView playIcon(int row) {
		return (ImageView) rows().getChildAt(row).findViewById(R.id.iv_play);
	}

	@Test
	public void webDownloadFollowsTheTransferIntoTheAppFolder() throws Exception {
		// Shown once so the download page sits under the tab content, where rows() looks.
		tabHost.setCurrentTab(2);
		ListView list = searchFor("love", 10);
		download(list, 4, R.id.btn_download);
		assertTrue(toastIs(string(R.string.msg_add_track)));
		// The badge counts the one download that has not finished.
		assertEquals("Download (1)", badge());
		ProgressBar bar = (ProgressBar) rows().getChildAt(0).findViewById(R.id.pb_download);

		waitUntil(() -> toastIs(string(R.string.msg_finish_download)));
		// The bar ends full.
		assertEquals(100, bar.getProgress());
		assertEquals("Download", badge());
		assertArrayEquals(served("Love Is Blue.mp3"), downloaded("Love Is Blue.mp3"));

		// The same item again is refused and adds no row.
		download(list, 4, R.id.btn_download);
		assertTrue(toastIs(string(R.string.msg_already_added_track)));
		assertEquals(1, rows().getChildCount());

		// a new search keeps the one downloader, whose one executor queues every download
		Object downloader = ReflectionHelpers.getStaticField(DownloadManager.class, "downloader");
		searchFor("love", 10);
		assertSame(downloader, ReflectionHelpers.getStaticField(DownloadManager.class, "downloader"));
	}

	@Test
	public void aFailedDownloadLeavesTheList() {
		tabHost.setCurrentTab(2);
		ListView list = searchFor("love", 10);
		((DownloadItem) list.getAdapter().getItem(0)).setFinalLink("https://www.4shared.com/mp3/0/gone.html");
		download(list, 0, R.id.btn_download);
		waitUntil(() -> toastIs("Failed to download! Crazy Love.mp3"));
		// The failed row is removed.
		assertEquals(0, rows().getChildCount());
	}

	@Test
	public void restDownloadSpendsASavedTabSwitchOrGoesAheadWithoutAnAd() throws Exception {
		tabHost.setCurrentTab(2);
		ListView list = searchFor("love", 10);
		AppUsageTracker tracker = AppUsageTracker.getInstance();
		int saved = tracker.getSavedCount();
		// setCurrentTab(2) and searchFor's switch to tab 1 each saved a credit.
		assertTrue(saved > 0);
		download(list, 5, R.id.btn_download_origin);
		// Starting a REST download spends exactly one credit.
		assertEquals(saved - 1, tracker.getSavedCount());
		waitUntil(() -> toastIs(string(R.string.msg_finish_download)));
		assertArrayEquals(served("Love Letter.mp3"), downloaded("Love Letter.mp3"));

		// Spend every credit to take the path with none left.
		while (tracker.getSavedCount() > 0) {
			tracker.decrementTabSwitchCount();
		}
		download(list, 6, R.id.btn_download_origin);
		// With no credit the count stays 0, and the download still runs.
		assertEquals(0, tracker.getSavedCount());
		// Also waits for the file, because the finish toast is already showing from the previous
		// download.
		waitUntil(() -> toastIs(string(R.string.msg_finish_download)) && new File(AppStorage.storageDir, "Love Me Do Over.mp3").isFile());
		assertArrayEquals(served("Love Me Do Over.mp3"), downloaded("Love Me Do Over.mp3"));
	}

	@Test
	public void aFinishedFilePlaysAndStopsAndTheLabelLeadsToThePlaylist() {
		tabHost.setCurrentTab(2);
		ListView list = searchFor("love", 10);
		download(list, 1, R.id.btn_download);
		waitUntil(() -> toastIs(string(R.string.msg_finish_download)));
		// Queued after the first download finished, so one row can play and the other cannot.
		download(list, 2, R.id.btn_download);
		// not yet downloading
		playIcon(1).performClick();
		assertTrue(toastIs(string(R.string.msg_can_play_after_download)));

		playIcon(0).performClick();
		assertTrue(toastIs(string(R.string.msg_play)));
		// Only the playing row shows the stop icon.
		assertEquals(R.drawable.icon_stop_, shadowOf(playIcon(0).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.icon_play_, shadowOf(playIcon(1).getDrawable()).getCreatedFromResId());
		playIcon(0).performClick();
		assertTrue(toastIs(string(R.string.msg_stop)));
		assertEquals(R.drawable.icon_play_, shadowOf(playIcon(0).getDrawable()).getCreatedFromResId());

		// The path label switches to the playlist tab, index 3.
		tabHost.getTabContentView().findViewById(R.id.et_downloadpath).performClick();
		assertEquals(3, tabHost.getCurrentTab());
		// Lets the second download finish before the test ends.
		waitUntil(() -> toastIs(string(R.string.msg_finish_download)));
	}
}
