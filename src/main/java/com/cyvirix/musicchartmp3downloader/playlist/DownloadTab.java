/*
 * Lists downloads, one row per item, and plays finished or in-progress files through one shared
 * MusicPlayer. addDownload appends the item to the static downloads list and, in the same
 * UI-thread step, a row to downloadListLayout, so list index and child index stay equal;
 * removeDownload and refreshPlayIcons rely on that. A background task runs
 * DownloadManager.download while a DownloadTask polls the item's progress into the row's bar and,
 * on error, removes the row. All of this class's fields are static, so every instance shares the
 * same list, views and player.
 */
package com.cyvirix.musicchartmp3downloader.playlist;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.blackandwhite.pdmss3.R;
import com.cyvirix.andlibs.media.MediaScanner;
import com.cyvirix.andlibs.media2.DataSource;
import com.cyvirix.andlibs.media2.MusicPlayer;
import com.cyvirix.andlibs.view.ViewUtils;
import com.cyvirix.download.base.BaseDownloader.ApiMode;
import com.cyvirix.download2.DownloadItem;
import com.cyvirix.download2.DownloadManager;
import com.cyvirix.download2.DownloadManager.DownloadStatus;
import com.cyvirix.musicchartmp3downloader.FMDMainActivity;

import java.io.File;
import java.util.ArrayList;

public class DownloadTab extends BaseTabView{
	
	private static LinearLayout downloadLayout = null;
	private static LinearLayout downloadListLayout = null;
	private static TextView pathText = null;

	/**
	 * Built once when the class is initialised, from the context of the shared inflater, so a
	 * BaseTabView must already have been constructed by then.
	 */
	private static MusicPlayer player = new MusicPlayer(inflater.getContext());

	private static ArrayList<DownloadItem> downloads = null;

	public DownloadTab(Context context) {
		super(context);
		downloads = new ArrayList<DownloadItem>(); 

		downloadLayout = (LinearLayout)inflater.inflate(R.layout.tabview_download, null);

		pathText= (TextView)downloadLayout.findViewById(R.id.et_downloadpath);
		pathText.setText(AppStorage.storageDir);
		
		pathText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FMDMainActivity.showPlaylistTab();				
			}
		});

		downloadListLayout = (LinearLayout) downloadLayout.findViewById(R.id.ll_itemlist);

		contentLayout.addView(downloadLayout, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				try {
					// Reload the source; if it grew meanwhile, continue from where playback ended
					int duration = player.getDuration();
					player.setDataSourceAndPrepare(DataSource.fromFileDescriptor(player.getDataSource().fileDescriptor));
					// Worked case: a length of 100 before the reload and 140 after seeks to 100
					// and plays on; 100 and 100 clears the source and resets every row to the play
					// icon. Any failure also clears it.
					if (duration >= player.getDuration()) {
						player.setDataSourceAndPrepare(null);

						refreshPlayIcons();
					}else{
						player.seekTo(duration);
						player.play();
					}
				} catch (Exception e) {
					player.setDataSourceAndPrepare(null);						
					refreshPlayIcons();
					e.printStackTrace();
				}				
			}
		});
	}

	/**
	 * Removes the row at the item's index in downloads together with the item, so the two stay
	 * aligned; an item not in the list changes nothing.
	 */
	private synchronized void removeDownload(DownloadItem item){
		for (int index = 0; index < downloads.size(); index++) {
			if (downloads.get(index).equals(item)) {
				downloadListLayout.removeViewAt(index);
				downloads.remove(item);
				break;
			}
		}
	}

	/**
	 * Walks the rows in step with downloads by index: the row whose file path equals the player's
	 * current source gets the stop icon, all others the play icon, and with no source every row
	 * shows play.
	 */
	private static void refreshPlayIcons(){
		String path = player.getDataSourcePath();
		for (int index = 0; index < downloadListLayout.getChildCount(); index++) {
			LinearLayout linear = (LinearLayout)downloadListLayout.getChildAt(index);
			ImageView playImageView = (ImageView)linear.findViewById(R.id.iv_play);				
			if (path != null) {
				if (path.equals(downloads.get(index).getFilePath())) {
					playImageView.setImageResource(R.drawable.icon_stop_);
				}else {  
					playImageView.setImageResource(R.drawable.icon_play_);
				}
			}else {  
				playImageView.setImageResource(R.drawable.icon_play_);
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	public void addDownload(final DownloadItem item, final ApiMode apiMode) {
		// An item equal to one already listed is refused with a toast, and no second row or
		// download starts.
		for (int index = 0; index < downloads.size(); index++) {
			if (downloads.get(index).equals(item)) {
				ViewUtils.showToast(getContext(), getContext().getString(R.string.msg_already_added_track));
				return;				
			}	
		}

		downloads.add(item);

		AsyncTask<DownloadItem, Integer, Void> task = new AsyncTask<DownloadItem, Integer, Void>(){
			@Override
			protected Void doInBackground(DownloadItem... params) {
				DownloadManager.getInstance().download(params[0], AppStorage.storageDir, apiMode);
				return null;
			} 

			@Override
			protected void onPreExecute() {
				ViewUtils.showToast(getContext(), getContext().getString(R.string.msg_add_track));
				
				// Runs on the UI thread inside execute(), right after downloads.add, so the row is
				// appended at the same index as the item.
				LinearLayout linear = (LinearLayout) inflater.inflate(R.layout.download_music_item, null, false);

				downloadListLayout.addView(linear);

				TextView filenameView = (TextView)linear.findViewById(R.id.tv_filename); 
				final ProgressBar progressView = (ProgressBar)linear.findViewById(R.id.pb_download);

				final ImageView playImageView = (ImageView)linear.findViewById(R.id.iv_play);

				filenameView.setText(item.getSongName());

				// An item already COMPLETED just shows a full bar; otherwise a poller is started
				// for the last index, which is this item.
				if (item.getStatus() != DownloadStatus.COMPLETED) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						new DownloadTask(progressView, downloads.size() - 1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						new DownloadTask(progressView, downloads.size() - 1).execute();
					}	
				}else{
					progressView.setProgress(100);
				}

				playImageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only a completed or downloading file may be played; anything else stops
						// the player and explains why.
						if (item.getStatus() != DownloadStatus.COMPLETED && item.getStatus() != DownloadStatus.DOWNLOADING) {
							player.setDataSourceAndPrepare(null);
							Toast.makeText(getContext(), getContext().getString(R.string.msg_can_play_after_download), Toast.LENGTH_SHORT).show();
							return;
						}

						// Tapping the row that is playing stops it; tapping another row switches
						// the player to that file. Either way the icons are refreshed afterwards.
						String path =  player.getDataSourcePath();
						if (path != null) {
							if (path.equals(item.getFilePath())) {
								player.setDataSourceAndPrepare(null);
								Toast.makeText(getContext(), getContext().getString(R.string.msg_stop), Toast.LENGTH_SHORT).show();
							}else {
								try {
									player.setDataSourceAndPrepare(DataSource.fromLocalFile(item.getFilePath()));
									player.play();

									Toast.makeText(getContext(), getContext().getString(R.string.msg_play), Toast.LENGTH_SHORT).show();
								} catch (Exception e) {
									player.setDataSourceAndPrepare(null);
									e.printStackTrace();
								}
							}
						}else{
							try {
								player.setDataSourceAndPrepare(DataSource.fromLocalFile(item.getFilePath()));
								player.play();
								Toast.makeText(getContext(), getContext().getString(R.string.msg_play), Toast.LENGTH_SHORT).show();
							} catch (Exception e) {
								player.setDataSourceAndPrepare(null);
								Toast.makeText(getContext(), getContext().getString(R.string.msg_can_play_after_download), Toast.LENGTH_SHORT).show();
							}
						}

						refreshPlayIcons();
					}
				});

				// Coloured by the count after adding: the first row (size 1) gets
				// background_listitem1, the second background_listitem0.
				if (downloads.size() % 2 == 0) {
					linear.setBackgroundResource(R.drawable.background_listitem0);
				}else {
					linear.setBackgroundResource(R.drawable.background_listitem1);
				}

				super.onPreExecute();
			}
		};
		// The thread pool lets this task and the DownloadTask started in its onPreExecute run at
		// once; with the serial default of execute() on Honeycomb and later, the poller would
		// queue behind this task.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item);
		} else {
			task.execute(item);
		}
	}
	
	/**
	 * Counts every listed item whose status is not COMPLETED; failed items drop out once their
	 * DownloadTask removes them.
	 */
	public int getDownloadingListSize(){
		int count = 0;
		for (int i = 0; i < downloads.size(); i++) {
			if (downloads.get(i).getStatus() != DownloadStatus.COMPLETED) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Polls a download's progress and updates its progress bar until it finishes or fails.
	 */
	class DownloadTask extends AsyncTask<Void, Integer, Void>{
		private int index = 0;
		private ProgressBar progressBar;
		private Context context = getContext();
		private int lastProgress = 0;

		private DownloadItem item;

		public DownloadTask(ProgressBar progressBar, int index) {
			this.progressBar = progressBar;
			this.index = index;

			item = downloads.get(this.index);
		}

		@Override
		protected void onPreExecute() {	
			progressBar.setProgress(lastProgress);

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Checks every 400 ms and publishes only when the progress value changed, so the bar
			// gets one update per change.
			while (item.getStatus() != DownloadStatus.COMPLETED && item.getStatus() != DownloadStatus.ERROR) {
				if (lastProgress != item.getProgress()) {
					lastProgress = item.getProgress(); 
					publishProgress(lastProgress);
				}
				try {
					Thread.sleep(400);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			if (item.getStatus() == DownloadStatus.COMPLETED) {
				MediaScanner.scanFile(context, new File(item.getFilePath()));
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			progressBar.setProgress(values[0]);
			super.onProgressUpdate(values);
		}
		@Override
		protected void onPostExecute(Void result) {
			// COMPLETED fills the bar and announces it; ERROR shows the song name and takes its
			// row out; in every case the download badge is then updated.
			switch (item.getStatus()) {
			case COMPLETED:
				progressBar.setProgress(100);
				ViewUtils.showToast(getContext(), getContext().getString(R.string.msg_finish_download));
				break;
			case ERROR:
				ViewUtils.showToast(getContext(), "Failed to download! " + item.getSongName());
				removeDownload(item);
				break;
			default:
				break;
			}
			FMDMainActivity.updateDownloadBadge();
			super.onPostExecute(result);
		}
	}
}
