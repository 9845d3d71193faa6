package com.cyvirix.musicchartmp3downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.blackandwhite.pdmss3.R;
import com.cyvirix.download2.DownloadItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

public class SearchTabTest extends AppTestCase {

	@Test
	public void searchShowsNumberedMatchesAndMorePagesOnUntilDry() {
		// Upper case on purpose: matching ignores case, and "love" below brings back the same
		// first row.
		ListView list = searchFor("LOVE", 10);
		// Ten matches fill one page, and the list holds one extra row: 10 + 1 = 11.
		assertEquals(11, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("1", ((TextView) row.findViewById(R.id.tv_index)).getText().toString());
		assertEquals("Crazy Love.mp3", ((TextView) row.findViewById(R.id.tv_filename)).getText().toString());

		// a second tap while the page loads is refused
		clickMore(list);
		clickMore(list);
		assertTrue(toastIs(string(R.string.msg_not_finish_prev_search)));
		waitUntil(() -> toastIs("Search results : 3 items"));
		// The second page adds the remaining 3 matches: 10 + 3 + 1 = 14.
		assertEquals(14, list.getAdapter().getCount());
		row = list.getAdapter().getView(10, null, list);
		// Numbering runs on across pages, so position 10 shows 11.
		assertEquals("11", ((TextView) row.findViewById(R.id.tv_index)).getText().toString());

		clickMore(list);
		// With all 13 matches shown, a further tap reports that none are left.
		assertTrue(toastIs(string(R.string.msg_no_more_item)));
		// every word of the keyword must match
		searchFor("summer love", 1);
	}

	@Test
	public void theKeyboardsSearchActionSearchesAndNoMatchCountsZero() {
		tabHost.setCurrentTab(1);
		box().setText("no such song");
		box().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitUntil(() -> toastIs("Search results : 0 items"));
		// Even with zero matches, one row stays in the list.
		assertEquals(1, results().getAdapter().getCount());
	}

	@Test
	public void historyShowsUnderTheBoxOnFocusKeepsTenWithoutRepeatsAndOutlivesARestart() {
		// Searches q0 to q10, then q5 again. Ten are kept, newest first, so q0 drops out. The
		// repeat of q5 moves to the top instead of repeating, which leaves q5, q10, q9 ... q6, q4
		// ... q1.
		for (int i = 0; i < 11; i++) {
			searchFor("q" + i, 0);
		}
		searchFor("q5", 0);
		ViewGroup searchTab = (ViewGroup) tabHost.getCurrentView();
		assertEquals("no history while the box has no focus", 2, searchTab.getChildCount());

		box().requestFocus();
		// Once the box has focus, the history comes in as the third child, right under the box
		// (top margin = box bottom).
		ListView history = (ListView) searchTab.getChildAt(2);
		assertEquals(box().getBottom(), ((ViewGroup.MarginLayoutParams) history.getLayoutParams()).topMargin);
		assertEquals(10, history.getAdapter().getCount());
		assertEquals("q5", history.getAdapter().getItem(0));
		assertEquals("q10", history.getAdapter().getItem(1));
		assertEquals("q1", history.getAdapter().getItem(9));
		history.performItemClick(null, 1, 1);
		assertEquals("q10", box().getText().toString());
		box().clearFocus();
		assertEquals(2, searchTab.getChildCount());

		// A new activity, so the history must come from storage, not from the old views.
		activity = Robolectric.buildActivity(FMDMainActivity.class).setup().get();
		tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
		tabHost.setCurrentTab(1);
		box().requestFocus();
		assertEquals("q5", ((ListView) ((ViewGroup) tabHost.getCurrentView()).getChildAt(2)).getAdapter().getItem(0));
	}

	@Test
	public void listenPlaysThePreviewAndDismissReleasesThePlayer() {
		ListView list = searchFor("love", 10);
		Dialog dialog = openResult(list, 0);
		TextView title = (TextView) dialog.findViewById(R.id.title);
		assertEquals("Crazy Love.mp3", title.getText().toString());

		dialog.findViewById(R.id.btn_listen).performClick();
		MiniMusicPlayControlView player = first(dialog.getWindow().getDecorView(), MiniMusicPlayControlView.class);
		assertEquals(View.VISIBLE, player.getVisibility());
		waitUntil(player::isPlaying);
		waitUntil(() -> "Crazy Love.mp3".equals(title.getText().toString()));
		assertEquals(33017 / 16, player.getCurrentSongDuration());

		dialog.dismiss();
		idle();
		MediaPlayer mediaPlayer = ReflectionHelpers.getField(player.player, "player");
		// END is the state a MediaPlayer reaches after release(). idle() lets the dismissal's work
		// run first.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayer).getState());
	}

	@Test
	public void aPreviewThatCantBePlayedSaysSoAndCancelCloses() {
		ListView list = searchFor("love", 10);
		((DownloadItem) list.getAdapter().getItem(1)).setFinalLink("https://www.4shared.com/mp3/0/gone.html");
		Dialog dialog = openResult(list, 1);
		// Row 1 now points at a page with no preview behind it.
		dialog.findViewById(R.id.btn_listen).performClick();
		waitUntil(() -> toastIs(string(R.string.msg_cant_stream)));

		dialog.findViewById(R.id.btn_cancel).performClick();
		assertFalse(dialog.isShowing());
	}
}
