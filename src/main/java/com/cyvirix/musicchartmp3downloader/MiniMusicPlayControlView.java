package com.cyvirix.musicchartmp3downloader;

import android.content.Context;
import android.media.MediaPlayer;

import com.cyvirix.andlibs.media2.DataSource;

/**
 * The search dialog's preview player: the player bar playing one stream.
 */
public class MiniMusicPlayControlView extends MusicPlayControlView {

	public MiniMusicPlayControlView(Context context) {
		// There are no attributes because this bar is built in code.
		super(context, null);
	}

	/**
	 * Prepares and plays the source, or stops with null; runs off the main thread, so it touches
	 * no view.
	 */
	public void setMusic(DataSource source) {
		if (source == null) {
			player.stop();
			return;
		}
		player.setDataSourceAndPrepare(source);
		player.play();
	}

	/**
	 * The bar's secondary progress follows the buffering.
	 */
	public void setBufferingListener() {
		player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				// Scales percent to the bar's max: a max of 200000 at 50 gives 100000.
				progressBar.setSecondaryProgress(progressBar.getMax() * percent / 100);
			}
		});
	}
}
