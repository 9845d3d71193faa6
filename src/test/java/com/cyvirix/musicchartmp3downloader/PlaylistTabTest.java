package com.cyvirix.musicchartmp3downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.blackandwhite.pdmss3.R;
import com.cyvirix.andlibs.media2.DataSource;
import com.cyvirix.andlibs.media2.MusicPlayer;
import com.cyvirix.andlibs.view.LSAsyncVListView;
import com.cyvirix.musicchartmp3downloader.playlist.AppStorage;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

public class PlaylistTabTest extends AppTestCase {
	private LSAsyncVListView list;
	private MusicPlayControlView player;

	private static void put(String name, File dir) throws Exception {
		dir.mkdirs();
		// Files.copy throws if the target exists; each test starts from wiped storage.
		Files.copy(new File("stubs/data/mp3", name).toPath(), new File(dir, name).toPath());
	}

	private void sync() throws Exception {
		File storage = new File(AppStorage.storageDir);
		put("Love Letter.mp3", storage);
		put("Love Story.mp3", storage);
		put("First Love.mp3", storage);
		// One file in a subfolder and one in the parent folder; sync lists neither.
		put("Ocean Blue.mp3", new File(storage, "sub"));
		put("Night Drive.mp3", storage.getParentFile());
		tabHost.setCurrentTab(3);
		activity.findViewById(R.id.iv_sync).performClick();
		TextView label = (TextView) activity.findViewById(R.id.tv_filepath);
		// 3 files: only those directly in the app folder count.
		waitUntil(() -> label.getText().toString().equals("Total : 3 files"));
		list = (LSAsyncVListView) activity.findViewById(R.id.playlistview);
		player = (MusicPlayControlView) activity.findViewById(R.id.ll_play_controller);
	}

	private String name(int row) {
		return ((TextView) list.getItem(row).findViewById(R.id.tv_filename)).getText().toString();
	}

	private ProgressBar bar(int row) {
		return (ProgressBar) list.getItem(row).findViewById(R.id.pb_playing);
	}

	private static void play(Duration time) {
		// Moving the main looper's clock forward is what plays the track here.
		shadowOf(Looper.getMainLooper()).idleFor(time);
	}

	@Test
	public void syncListsTheFilesDirectlyInTheAppFolderWithTheirDurations() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// a zone half an hour off the hour shifts no duration
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			sync();
		} finally {
			// Restored even if sync fails, so other tests keep the default zone.
			TimeZone.setDefault(zone);
		}
		Map<String, String> rows = new HashMap<String, String>();
		for (int i = 0; i < list.getItemCount(); i++) {
			rows.put(name(i), ((TextView) list.getItem(i).findViewById(R.id.tv_duration)).getText().toString());
		}
		// Compared as a map, so row order does not matter.
		assertEquals(Map.of("Love Letter.mp3", "00:02", "Love Story.mp3", "00:03", "First Love.mp3", "00:01"), rows);
	}

	@Test
	public void aRowPlaysInThePlayerBarWhoseButtonsPauseResumeAndStep() throws Exception {
		sync();
		list.getItem(0).performClick();
		assertTrue(player.isPlaying());
		assertTrue(player.getCurrentPlaylistFilePath().endsWith(name(0)));
		assertEquals(View.VISIBLE, bar(0).getVisibility());
		// The bar's max is the track's duration.
		assertEquals(player.getCurrentSongDuration(), bar(0).getMax());
		play(Duration.ofMillis(800));
		// 800 ms of play includes at least one follower tick at 400 ms.
		assertTrue(bar(0).getProgress() >= 400);

		player.findViewById(R.id.iv_playpause).performClick();
		assertFalse(player.isPlaying());
		player.findViewById(R.id.iv_playpause).performClick();
		assertTrue(player.isPlaying());

		player.findViewById(R.id.iv_next).performClick();
		assertTrue(player.getCurrentPlaylistFilePath().endsWith(name(1)));
		// Only the current row shows its bar.
		assertEquals(View.INVISIBLE, bar(0).getVisibility());
		assertEquals(View.VISIBLE, bar(1).getVisibility());
		player.findViewById(R.id.iv_prev).performClick();
		assertTrue(player.getCurrentPlaylistFilePath().endsWith(name(0)));

		// played to its end, the track stops
		play(Duration.ofSeconds(5));
		assertFalse(player.isPlaying());
		assertEquals(View.INVISIBLE, bar(0).getVisibility());

		// a player preparing in the background plays once it is ready
		MusicPlayer background = new MusicPlayer(activity);
		// as on a device, a call in the wrong state throws
		shadowOf((MediaPlayer) ReflectionHelpers.getField(background, "player"))
				.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		// Playing before prepare finishes must wait for the prepared state instead of throwing.
		background.setDataSourceAsync(DataSource.fromLocalFile(new File(AppStorage.storageDir, name(0)).getPath()));
		background.play();
		waitUntil(background::isPlaying);
	}

	@Test
	public void deleteRemovesTheCheckedFilesAndThePlayersPlaylistFollows() throws Exception {
		sync();
		// Row 2 plays and is kept, because it is unchecked below.
		list.getItem(2).performClick();
		String playing = name(2);
		((CheckBox) activity.findViewById(R.id.cb_all)).setChecked(true);
		// cb_all checks every row.
		for (int i = 0; i < 3; i++) {
			assertTrue(((CheckBox) list.getItem(i).findViewById(R.id.checkbox)).isChecked());
		}
		((CheckBox) list.getItem(2).findViewById(R.id.checkbox)).setChecked(false);

		activity.findViewById(R.id.iv_delete).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.ask_delete), shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		// Only the unchecked row remains, and it moves to row 0.
		assertEquals(1, list.getItemCount());
		assertEquals(playing, name(0));
		// Two of the three files are gone from the folder.
		assertEquals(1, new File(AppStorage.storageDir).list((d, n) -> n.endsWith(".mp3")).length);
		// Deleting other files does not stop the playing one.
		assertTrue(player.isPlaying());
		assertEquals(View.VISIBLE, bar(0).getVisibility());
		// With one song left, next and prev both stay on it.
		player.findViewById(R.id.iv_next).performClick();
		player.findViewById(R.id.iv_prev).performClick();
		assertTrue(player.getCurrentPlaylistFilePath().endsWith(playing));
	}
}
