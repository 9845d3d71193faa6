/*
 * Lists the MP3 files that a media-store query finds under the app's storage directory, and plays
 * them through an embedded player control. A background sync task runs the query; then, on the
 * main thread, it replaces the shared item list, refills the player's playlist and rebuilds the
 * rows, but only when the ordered paths differ. Each row shows the file name and an mm:ss
 * duration, and a click on it selects that song in the player. Album art loads lazily when a row
 * becomes selected and is released when it is deselected. Player start and stop callbacks drive a
 * progress ticker on the matching row, and deleting checked rows removes the files before the
 * player and the rows are rebuilt.
 */
package com.cyvirix.musicchartmp3downloader.playlist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.blackandwhite.pdmss3.R;
import com.cyvirix.andlibs.bitmap.BitmapUtils;
import com.cyvirix.andlibs.media.AudioQuery;
import com.cyvirix.andlibs.view.LSAsyncListItemView;
import com.cyvirix.andlibs.view.LSAsyncVListView;
import com.cyvirix.download.util.FileUtils;
import com.cyvirix.musicchartmp3downloader.MusicPlayControlView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class PlaylistTab extends BaseTabView
{
    public static final String TAG = PlaylistTab.class.getSimpleName();
    /**
     * The views and the item list are static, so every instance shares them and each constructor
     * call replaces them.
     */
    private static LinearLayout tabView;

    private static TextView               pathLabel;
    private static CheckBox               selectAllBox;
    private static ImageView              syncButton;
    private static ImageView              deleteButton;
    private static LSAsyncVListView       playlistView;
    private static MusicPlayControlView   playerView;

    /**
     * Index i here is also index i in the player's playlist and in playlistView, because
     * reloadPlayerPlaylist and updateUi both add entries in this list's order.
     */
    private static ArrayList<PlaylistItem>   items;

    /**
     * The default album art decoded with scale.
     * An item whose album art is not loaded is shown with this art.
     */
    protected Bitmap defaultArt;

    /**
     * Holds one song's media-store data plus its row. The view fields are set only by bindView, so
     * isChecked, startTicker and resetTicker need bindView to have run on the current itemView
     * first.
     */
    private class PlaylistItem
    {
        public int     albumId;
        public String  path;
        public long    duration;
        /**
         * Null until startTicker runs, and set back to null by resetTicker.
         */
        public ProgressTicker   ticker;

        public LSAsyncListItemView itemView;

        private CheckBox       checkBox;
        private ImageView      artView;
        private ProgressBar    progressBar;
        private TextView       nameView;
        private TextView       durationView;

        public PlaylistItem() {}

        public void stopTicker()
        {
            if( ticker != null )
                ticker.stop();
        }

        /**
         * The position sets both the background stripe and the player index that a click selects,
         * so rows must be rebound after any change in order.
         */
        public void bindView(final int position)
        {
            checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
            artView  = (ImageView)  itemView.findViewById(R.id.iv_albumart);
            progressBar  = (ProgressBar)  itemView.findViewById(R.id.pb_playing);
            nameView  = (TextView)  itemView.findViewById(R.id.tv_filename);
            durationView = (TextView)  itemView.findViewById(R.id.tv_duration);


            // Even positions get the first background and odd ones the second; position 3, for
            // example, gets background_listitem1.
            if( position % 2 == 0 )
                itemView.setBackgroundResource(R.drawable.background_listitem0);
            else
                itemView.setBackgroundResource(R.drawable.background_listitem1);

            nameView.setText( FileUtils.getFileName(path) );

            // A duration of 185000 ms formats as "03:05". Only minutes within the hour are shown,
            // so 3725000 ms formats as "02:05".
            SimpleDateFormat sdf = new SimpleDateFormat("mm:ss", Locale.getDefault());
            // A duration, not a time of day: no zone offset may shift it.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            durationView.setText(sdf.format(new Date(duration)));

            // A new callback replaces any earlier one on each bind, and its cached artwork starts
            // out empty.
            itemView.setCallback(new ArtworkCallback(artView, albumId, path));
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position was captured at bind time, and it matches the player index only
                    // while the player playlist keeps the same order as items.
                    playerView.selectSong(position, true);
                }
            });
        }

        public boolean isChecked()
        {
            return checkBox.isChecked();
        }

        /**
         * The bar's maximum is the player's current song duration, so the ticker's progress values
         * share its scale. The first tick comes after 400 ms.
         */
        void startTicker()
        {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            progressBar.setMax(playerView.getCurrentSongDuration());
            ticker = new ProgressTicker(progressBar);
            progressBar.postDelayed(ticker, 400);
        }

        /**
         * Stopping only sets a flag, so a run that is already posted sees it and does not post
         * itself again.
         */
        void resetTicker()
        {
            progressBar.setVisibility(View.INVISIBLE);
            if (ticker != null) {
                ticker.stop();
                ticker = null;
            }
        }

        /**
         * Posted through the bar, so each run happens on the main thread. It reschedules itself
         * every 400 ms until stop is called.
         */
        private class ProgressTicker implements Runnable
        {
            private ProgressBar bar;
            private boolean     stopped = false;

            public ProgressTicker(ProgressBar bar)
            {
                this.bar = bar;
            }

            public void stop()
            {
                stopped = true;
            }

            @Override
            public void run() {
                if(!stopped){
                    bar.setProgress(playerView.getProgress());
                    bar.postDelayed(this, 400);
                }
            }
        }

        /**
         * Caches the decoded art for one row. On selection it shows the cached art or starts a
         * load. On deselection with no load running, it shows the default art and frees the row's
         * own bitmap.
         */
        private class ArtworkCallback implements LSAsyncListItemView.OnSelectionChangedListener
        {
            private ImageView   target;
            private String      path;
            private AsyncTask<Void, Void, Void> loader;
            private Bitmap      artwork;
            private int         albumId;
            private Object      lock;

            public ArtworkCallback(ImageView target, int albumId, String path)
            {
                this.target  = target;
                this.albumId = albumId;
                this.path    = path;
                this.artwork = null;
                this.lock    = new Object();
            }

            @Override
            public void onItemSelectedChanged(boolean selected)
            {
                synchronized (lock)
                {
                    if (selected)
                    {
                        // A non-null loader means a load is in progress; a repeated selection then
                        // does nothing, and applyArtwork will show the result when it arrives.
                        if (loader == null)
                        {
                            if (artwork != null) {
                                target.setImageBitmap(artwork);
                            }
                            else
                            {
                                // onPreExecute works out the pixel size on the main thread,
                                // doInBackground decodes the art, and onPostExecute sets the image
                                // and clears loader so a later selection can use the cache.
                                loader = new AsyncTask<Void, Void, Void>()
                                {
                                    int         size;
                                    Context     context;

                                    protected Void loadArtwork(Void... inputs)
                                    {
                                        artwork = BitmapUtils.loadAlbumArt(context, albumId, size, size);
                                        // Falls back to the shared default when no album art is
                                        // found, so artwork is never null after a load finishes.
                                        if (artwork == null) {
                                            Log.d(TAG, "sample bitmap was set");
                                            artwork = defaultArt;
                                        }
                                        return null;
                                    }

                                    protected void applyArtwork(Void in)
                                    {
                                        target.setImageBitmap(artwork);
                                        loader = null;
                                        super.onPostExecute(in);
                                    }

                                    @Override
                                    protected void onPreExecute()
                                    {
                                        super.onPreExecute();
                                        context = getContext();
                                        DisplayMetrics dm = new DisplayMetrics();
                                        ((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
                                        // Converts 60 dp to pixels for a square decode; at a
                                        // density of 2.0 that is 120 by 120 pixels.
                                        size = (int)TypedValue.applyDimension(
                                                TypedValue.COMPLEX_UNIT_DIP, 60, dm);
                                    }

                                    @Override
                                    protected Void doInBackground(Void... inputs) {
                                        return loadArtwork(inputs);
                                    }

                                    @Override
                                    protected void onPostExecute(Void in) {
                                        applyArtwork(in);
                                    }
                                };

                                // On API 11 and up, the serial executor is requested explicitly,
                                // so art loads run one at a time in the order they were started.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                    loader.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                                else
                                    loader.execute();
                            }
                        }
                    }
                    else
                    {
                        // While a load is running, deselection changes nothing, so the loaded art
                        // is still applied when the load completes.
                        if (loader == null)
                        {
                            target.setImageBitmap(defaultArt);
                            // defaultArt is shared by every row, so it is never recycled; only a
                            // bitmap loaded for this row is freed, and the cache is then cleared
                            // so the next selection loads it again.
                            if (artwork != null && artwork != defaultArt)
                            {
                                artwork.recycle();
                                artwork = null;
                            }
                        }
                    }
                }
            }
        };
    };

    /**
     * defaultArt and items are created before any row can bind or any listener can fire, because
     * both are read from those paths.
     */
    public PlaylistTab(Context context)
    {
        super(context);

        // The fallback art, decoded scaled to 70 by 70, is used both while art loads and when none
        // is found.
        defaultArt = BitmapUtils.decodeResourceScaled(context, R.drawable.icon, 70, 70);
        items = new ArrayList<PlaylistItem>();
        tabView = (LinearLayout)inflater.inflate(R.layout.tabview_playlist, null);

        //Register child views
        pathLabel = (TextView)tabView.findViewById(R.id.tv_filepath);
        selectAllBox = (CheckBox)tabView.findViewById(R.id.cb_all);
        selectAllBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked)
            {
                // Reaches each row through playlistView by the same index as items, which relies
                // on updateUi having added the rows in items order.
                for( int i = 0 ; i < items.size(); i++ )
                {
                    CheckBox checkBox = (CheckBox)playlistView.getItem(i).findViewById(R.id.checkbox);
                    checkBox.setChecked(checked);
                }
            }
        });

        syncButton = (ImageView)tabView.findViewById(R.id.iv_sync);
        syncButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                syncPlaylist();
            }
        });
        deleteButton = (ImageView)tabView.findViewById(R.id.iv_delete);
        deleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Asks for confirmation first; only the positive button deletes, and the negative
                // button just closes the dialog.
                new AlertDialog.Builder(getContext()).setTitle(getContext().getString(R.string.ask_delete))
                        .setPositiveButton(getContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int arg1) {
                                deleteSelected();
                            }
                        }).setNegativeButton(getContext().getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int arg1) {
                        dlg.dismiss();
                    }
                }).show();
            }
        });
        playlistView = (LSAsyncVListView)tabView.findViewById(R.id.playlistview);
        playerView = (MusicPlayControlView)tabView.findViewById(R.id.ll_play_controller);

        // Each callback looks for the first item whose path equals the absolute path of the
        // player's current file, and starts or resets only that item's ticker.
        playerView.setOnPlaylistChangedListener(new MusicPlayControlView.PlaylistChangeListener()
        {
            @Override
            public void onTrackStopped()
            {
                for( int i = 0 ; i < items.size(); i++ )
                {
                    PlaylistItem item = items.get(i);
                    if( !item.path.equals(playerView.getCurrentPlaylist().getAbsolutePath()) )
                        continue;
                    item.resetTicker();
                    break;
                }
            }

            @Override
            public void onTrackStarted() {
                for( int i = 0 ; i < items.size(); i++ )
                {
                    PlaylistItem item = items.get(i);
                    if( !item.path.equals(playerView.getCurrentPlaylist().getAbsolutePath()) )
                        continue;

                    item.startTicker();
                    break;
                }
            }
        });
        // Adds the inflated tab into the inherited content layout so that it fills the layout in
        // both directions.
        contentLayout.addView(tabView, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Checked files are deleted from storage and their rows removed; removals are collected in
     * removed and applied after the loop so indices stay valid while iterating.
     */
    private void deleteSelected()
    {
        ArrayList<PlaylistItem>   removed = new ArrayList<PlaylistItem>();
        for( int i = 0 ; i < items.size(); i ++ )
        {
            PlaylistItem item = items.get(i);
            if( !item.isChecked())
                continue;

            File f = new File(item.path);
            f.delete();

            playlistView.removeItem( item.itemView );
            removed.add(item);
            item.stopTicker();
        }

        items.removeAll(removed);

        // The player playlist is rebuilt from the remaining items so its indexes match the rows
        // again, and then the rows are rebound with their new positions.
        reloadPlayerPlaylist();
        updateItemsAfterChange();
    }

    /**
     * Clears the player and adds every item's file in list order, so player index i refers to
     * items index i; an empty list leaves the player with no songs.
     */
    private void reloadPlayerPlaylist()
    {
        playerView.clearPlaylist();
        for( int i = 0 ; i < items.size(); i++ )
        {
            File f = new File(items.get(i).path);
            playerView.addSong(f);
        }
    }

    /**
     * Rebinds every row with its current position and stops its ticker. The row whose path equals
     * the player's current file is then reselected in the player at its new index and gets a fresh
     * ticker. A null current path restarts nothing.
     */
    private void updateItemsAfterChange()
    {
        String currentSong = playerView.getCurrentPlaylistFilePath();
        for( int i = 0 ; i < items.size(); i++ )
        {
            File f = new File(items.get(i).path);
            items.get(i).bindView(i);
            items.get(i).resetTicker();

            if(currentSong != null && f.getAbsolutePath().equals(currentSong)) {
                playerView.selectSong(i, false);
                items.get(i).startTicker();
            }
        }
    }

    /**
     * The sync button also calls this. On API 11 and up, it queues the task on the serial executor
     * so syncs run one after another.
     */
    public void syncPlaylist()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            new SyncTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        else
            new SyncTask().execute();
    }

    /**
     * onPreExecute hides the list and shows progress, doInBackground runs the query, and
     * onPostExecute compares the results and rebuilds the list on the main thread.
     */
    private class SyncTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Owned by this task: it is filled on the worker thread and read on the main thread only
         * after doInBackground has returned.
         */
        private ArrayList<PlaylistItem> scannedFiles;

        public SyncTask()
        {
            scannedFiles = new ArrayList<PlaylistItem>();
        }

        private void queryMediaFiles()
        {
            Cursor cursor = AudioQuery.queryAudioUnderPath(AppStorage.storageDir, getContext().getContentResolver());
            if( cursor == null )
                return;

            // The walk starts at the last row and moves backwards, so scannedFiles ends up in the
            // reverse of the cursor's order. An empty cursor is closed and leaves scannedFiles
            // empty.
            if( !cursor.moveToLast() ) {
                cursor.close();
                return;
            }

            do
            {
                int     albumId = cursor.getInt(cursor.getColumnIndex(android.provider.MediaStore.Audio.AudioColumns.ALBUM_ID));
                String  songPath = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.AudioColumns.DATA));
                long    duration = cursor.getLong(cursor.getColumnIndex(android.provider.MediaStore.Audio.AudioColumns.DURATION));

                File f  = new File(songPath);

                // Keeps only paths that end in "mp3" in any letter case and that still exist as
                // files, so "Song.MP3" is kept and "song.m4a" is skipped. Inside the do-while,
                // continue jumps to moveToPrevious, so skipping a row still moves the cursor on.
                if( !songPath.toLowerCase(Locale.getDefault()).endsWith("mp3") || !f.exists() )
                    continue;

                PlaylistItem item = new PlaylistItem();
                item.albumId = albumId;
                item.path = songPath;
                item.duration = duration;
                scannedFiles.add(item);
            }while( cursor.moveToPrevious() );
            cursor.close();
        }

        /**
         * Reports a change when the sizes differ or when any position holds a different path.
         * Order therefore counts: an old list [a, b] and a scan [b, a] differ.
         */
        private boolean hasChanged()
        {
            if( scannedFiles.size() != items.size() )
                return true;

            for( int i = 0 ; i < scannedFiles.size(); i++ )
            {
                PlaylistItem oldItem = items.get(i);
                PlaylistItem item    = scannedFiles.get(i);
                if( !oldItem.path.equals(item.path) )
                    return true;
            }

            return false;
        }

        private void updateUi()
        {
            // Shows how many items are listed; zero gives "Total : 0 files".
            pathLabel.setText("Total : "+items.size()+" files");

            // Removes the old rows, then inflates, binds and adds one row per item in list order.
            playlistView.clear();

            for( int i = 0 ; i < items.size(); i++ )
            {
                PlaylistItem item = items.get(i);

                item.itemView = (LSAsyncListItemView)inflater.inflate(
                        R.layout.playlist_music_item, null);
                item.bindView(i);
                playlistView.addItem(item.itemView);
            }
        }

        /**
         * This runs on the worker thread and only reads the media store; the shared items list
         * and the player playlist are compared and refilled on the main thread in onSyncFinished,
         * where the rows and the player read them.
         */
        protected Void syncInBackground(Void... params)
        {
            queryMediaFiles();
            return null;
        }

        /**
         * Items, player playlist and views are rebuilt only when the file list changed; the
         * progress indicator is hidden and the list animated back in either way.
         */
        protected void onSyncFinished(Void result)
        {
            // The comparison runs on the main thread, where items is also read by the rows and the
            // player callbacks.
            boolean changed = hasChanged();
            if( changed ) {
                // Old tickers are stopped before their items are dropped, so they stop
                // rescheduling themselves.
                for( int i = 0 ; i < items.size(); i++ )
                    items.get(i).stopTicker();

                items.clear();
                items.addAll(scannedFiles);

                reloadPlayerPlaylist();
                // updateUi must come first, because it creates the itemView that
                // updateItemsAfterChange binds and uses to restore the current song's ticker.
                updateUi();
                updateItemsAfterChange();
            }

            // Runs whether or not anything changed, which undoes the animateOut and showProgress
            // from onPreExecute.
            animateIn();
            hideProgress();

            super.onPostExecute(result);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return syncInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onSyncFinished(result);
        }

        @Override
        protected void onPreExecute()
        {
            animateOut();
            showProgress();

            super.onPreExecute();
        }
    }
}
