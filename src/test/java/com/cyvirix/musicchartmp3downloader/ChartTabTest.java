package com.cyvirix.musicchartmp3downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.blackandwhite.pdmss3.R;
import com.cyvirix.chart.ChartService;
import com.cyvirix.chart.ChartType;
import com.cyvirix.download2.DownloadManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ChartTabTest extends AppTestCase {

	private ListView showChart(int radioId) {
		activity.findViewById(radioId).performClick();
		ListView list = first(tabHost.getCurrentView(), ListView.class);
		// 11 rows: the first page's 10 entries plus the More row.
		waitUntil(() -> list.getAdapter().getCount() == 11);
		return list;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void billboardShowsNumberedDecodedRowsAndMoreAppendsUntilTheLastPage() {
		ListView list = showChart(R.id.rd_billboard);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("2", text(row, R.id.tv_index));
		assertEquals("Don't Stop & Go", text(row, R.id.tv_title));
		assertEquals("Mira Vale", text(row, R.id.tv_artist));

		// a second tap while the page loads asks for no page
		clickMore(list);
		clickMore(list);
		// The second page adds 10 rows: 20 entries plus More.
		waitUntil(() -> list.getAdapter().getCount() == 21);
		clickMore(list);
		// The third page holds only 5: 25 entries plus More.
		waitUntil(() -> list.getAdapter().getCount() == 26);
		row = list.getAdapter().getView(24, null, list);
		assertEquals("25", text(row, R.id.tv_index));
		assertEquals("Good Things Take Time", text(row, R.id.tv_title));

		// the fourth page is empty: the rows stay
		clickMore(list);
		waitUntil(() -> toastIs(string(R.string.msg_last_chart)));
		// Still 25 entries plus More.
		assertEquals(26, list.getAdapter().getCount());
	}

	@Test
	public void nationChartShowsItsOwnRows() {
		ListView list = showChart(R.id.rd_nation_chart);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("봄날의 약속", text(row, R.id.tv_title));
		assertEquals("하늘빛", text(row, R.id.tv_artist));
	}

	@Test
	public void pagesEndAtEachChartsLimit() {
		// Limits: HOT100 ends at 10 and KPOPHOT100 at 5. ASIA_TOP30_THAILAND has nothing more from
		// 3, and KOREA_REALTIME_100 never ends.
		assertTrue(ChartService.hasMorePages(ChartType.HOT100, 9));
		assertFalse(ChartService.hasMorePages(ChartType.HOT100, 10));
		assertTrue(ChartService.hasMorePages(ChartType.KPOPHOT100, 4));
		assertFalse(ChartService.hasMorePages(ChartType.KPOPHOT100, 5));
		assertFalse(ChartService.hasMorePages(ChartType.ASIA_TOP30_THAILAND, 3));
		assertTrue(ChartService.hasMorePages(ChartType.KOREA_REALTIME_100, 1000));
		// a chart with no feed reads as empty
		assertTrue(ChartService.getInstance().getChartEntries(ChartType.KOREA_REALTIME_100, 0).isEmpty());
	}

	@Test
	public void aRowSearchesForTitleAndArtistOnTheSearchTab() {
		ListView list = showChart(R.id.rd_billboard);
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.ask_search), shadowOf(dialog).getTitle().toString());
		// Choice 2 searches for the title and artist together.
		shadowOf(dialog).clickOnItem(2);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the posted tab switch and the start of the search.
		idle();

		assertEquals(1, tabHost.getCurrentTab());
		assertEquals("Neon Summer Blue Harbor", ((TextView) activity.findViewById(R.id.et_search)).getText().toString());
		// This query finds no results.
		waitUntil(() -> toastIs("Search results : 0 items"));
	}

	@Test
	public void aSearchIsRefusedWhileAnotherRuns() {
		FMDMainActivity.searchFor("love");
		long end = System.nanoTime() + 5_000_000_000L;
		// Spins for up to 5 s until the first search holds the manager busy, so the second one
		// surely overlaps it.
		while (!DownloadManager.getInstance().isBusy() && System.nanoTime() < end) {
			Thread.onSpinWait();
		}
		FMDMainActivity.searchFor("rain");
		// Refused at once: the toast appears without idling, and the box keeps the first keyword.
		assertTrue(toastIs(string(R.string.msg_not_finish_prev_search)));
		assertEquals("love", ((TextView) activity.findViewById(R.id.et_search)).getText().toString());
		waitUntil(() -> toastIs("Search results : 10 items"));
	}
}
