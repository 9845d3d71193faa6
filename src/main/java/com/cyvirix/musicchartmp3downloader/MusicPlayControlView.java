package com.cyvirix.musicchartmp3downloader;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.blackandwhite.pdmss3.R;
import com.cyvirix.andlibs.media2.DataSource;
import com.cyvirix.andlibs.media2.MusicPlayer;

import java.io.File;
import java.util.ArrayList;

/**
 * Player bar over one MusicPlayer: previous, play/pause and next buttons over a playlist of files,
 * and a bar that follows the playback.
 */
public class MusicPlayControlView extends LinearLayout {

	/**
	 * Told when selectSong starts or resumes a track, and when a loaded track is unloaded.
	 */
	public interface PlaylistChangeListener {
		void onTrackStarted();

		void onTrackStopped();
	}

	protected final MusicPlayer player;
	protected final ProgressBar progressBar;
	private final ImageView prevButton;
	private final ImageView playButton;
	private final ImageView nextButton;

	private final ArrayList<File> playlist = new ArrayList<File>();
	/**
	 * Index into playlist; it is -1 while nothing is selected, as after clearPlaylist.
	 */
	private int current = -1;
	private PlaylistChangeListener listener;
	/**
	 * Set only by stopAndRelease, so the follower stops touching the released player.
	 */
	private boolean released = false;

	/**
	 * Reposts itself every 400 ms while playing. It stops on pause or release, and resetProgress
	 * restarts it.
	 */
	private final Runnable progressFollower = new Runnable() {
		@Override
		public void run() {
			if (!released && player.isPlaying()) {
				progressBar.setProgress(getProgress());
				progressBar.postDelayed(this, 400);
			}
		}
	};

	public MusicPlayControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.view_music_player, this, true);
		progressBar = (ProgressBar) findViewById(R.id.pb_player);
		prevButton = (ImageView) findViewById(R.id.iv_prev);
		playButton = (ImageView) findViewById(R.id.iv_playpause);
		nextButton = (ImageView) findViewById(R.id.iv_next);

		player = new MusicPlayer(context);
		// At the end of a track the track is unloaded; the player does not move on to the next.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stopTrack();
			}
		});

		prevButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// selectSong ignores indexes outside the playlist, so prev on the first song and
				// next on the last do nothing.
				selectSong(current - 1, true);
			}
		});
		nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectSong(current + 1, true);
			}
		});
		playButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (player.isPlaying()) {
					player.pause();
				} else if (player.getDataSource() == null) {
					selectSong(Math.max(current, 0), true);
				} else {
					player.play();
					// Restarts the follower, which stopped when playback paused.
					resetProgress();
				}
				refreshPlayButton();
			}
		});
	}

	public void setOnPlaylistChangedListener(PlaylistChangeListener listener) {
		this.listener = listener;
	}

	public synchronized void addSong(File file) {
		playlist.add(file);
	}

	public synchronized void clearPlaylist() {
		// The player is not unloaded, so a loaded track keeps playing after the list is cleared.
		playlist.clear();
		current = -1;
	}

	/**
	 * Makes the song at index the current one; a song that is already loaded keeps playing, any
	 * other is loaded, and played when play is set.
	 */
	public synchronized void selectSong(int index, boolean play) {
		// An out-of-range index, including any index on an empty playlist, changes nothing.
		if (index < 0 || index >= playlist.size()) {
			return;
		}
		current = index;
		String path = playlist.get(index).getAbsolutePath();
		// Compared by absolute path, so reselecting the loaded file neither reloads nor restarts
		// it.
		if (!path.equals(player.getDataSourcePath())) {
			// Runs first so the listener hears onTrackStopped for the old track before the new one
			// loads.
			stopTrack();
			player.setDataSourceAndPrepare(DataSource.fromLocalFile(path));
		}
		// A paused song that is already loaded resumes here, and the listener hears onTrackStarted
		// again.
		if (play && !player.isPlaying()) {
			player.play();
			resetProgress();
			if (listener != null) {
				listener.onTrackStarted();
			}
		}
		refreshPlayButton();
	}

	/**
	 * Unloads the current track, telling the listener while the track is still current.
	 */
	private void stopTrack() {
		// Nothing loaded means nothing to report, so two stops in a row are reported once.
		if (player.getDataSource() == null) {
			return;
		}
		if (listener != null) {
			listener.onTrackStopped();
		}
		player.setDataSourceAndPrepare((DataSource) null);
		refreshPlayButton();
	}

	public File getCurrentPlaylist() {
		String path = player.getDataSourcePath();
		// Null when nothing is loaded.
		return path == null ? null : new File(path);
	}

	public String getCurrentPlaylistFilePath() {
		return player.getDataSourcePath();
	}

	public int getCurrentSongDuration() {
		// Stays 0 until the player is prepared, so an unloaded track gives the bar a max of 0.
		return player.isPrepared() ? player.getDuration() : 0;
	}

	public int getProgress() {
		return player.getCurrentPosition();
	}

	/**
	 * The bar to 0, then it follows the playback.
	 */
	public void resetProgress() {
		// Drops any pending follower first, so repeated resets never run two followers at once.
		progressBar.removeCallbacks(progressFollower);
		// Max and progress both come from the player, so the bar is full at the track's end.
		progressBar.setMax(getCurrentSongDuration());
		progressBar.setProgress(0);
		// The first tick comes after 400 ms; until then the bar shows 0.
		progressBar.postDelayed(progressFollower, 400);
	}

	public boolean isPlaying() {
		return player.isPlaying();
	}

	private void refreshPlayButton() {
		playButton.setImageResource(player.isPlaying() ? R.drawable.icon_pause : R.drawable.icon_play_);
	}

	public void hideNextButton() {
		nextButton.setVisibility(View.GONE);
	}

	public void hidePrevButton() {
		prevButton.setVisibility(View.GONE);
	}

	public void hidePlayButton() {
		playButton.setVisibility(View.GONE);
	}

	public void stopAndRelease() {
		// Set before releasing, so a follower that is already queued returns without calling the
		// player.
		released = true;
		progressBar.removeCallbacks(progressFollower);
		player.release();
	}
}
