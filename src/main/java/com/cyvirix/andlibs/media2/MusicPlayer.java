/*
 * Wraps one MediaPlayer and tracks its readiness in the prepared and preparing flags.
 * setDataSourceAndPrepare resets, applies and prepares on the calling thread; setDataSourceAsync
 * instead lets the prepared listener set in the constructor finish the job, and that listener
 * starts playback if play was called meanwhile. The flags are shared between caller threads and
 * that listener, so their checks sit in blocks synchronized on this object. release must come
 * last, since a released MediaPlayer cannot be used again.
 */
package com.cyvirix.andlibs.media2;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.PowerManager;
import android.util.Log;

import java.io.IOException;

/**
 * android.media.MediaPlayer를 조금 더 사용하기 쉽게 하기 위해서 만든 클래스.
 * 1. setDataSource를 문제없이 하기 위해서 적절한 prepare를 수행해 준다...
 * 2. seekPosition과 currentPosition을 이상없이 처리해준다.
 *
 */
public class MusicPlayer {
	public static final String TAG = MusicPlayer.class.getSimpleName();

	protected final MediaPlayer player;
    protected DataSource dataSource = null;
    /**
     * prepared means start and getCurrentPosition are usable; preparing means prepareAsync is in
     * flight; playWhenPrepared records a play call made during that time.
     */
    protected boolean prepared = false;
    protected boolean preparing = false;
    protected boolean playWhenPrepared = false;
    protected final Context context;

	public MusicPlayer(Context context) {
		this.context = context;
		this.player = new MediaPlayer();
        // Keeps a partial wake lock while playing so the CPU keeps running with the screen off;
        // Android requires the WAKE_LOCK permission for this.
        player.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setLooping(false);
        player.setVolume(1.0f, 1.0f);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                synchronized (MusicPlayer.this) {
                    // Acts only while preparing is set; both prepare methods clear it first, so a
                    // callback arriving after they ran changes nothing.
                    if (preparing) {
                        preparing = false;
                        prepared = true;
                        if (playWhenPrepared) {
                            player.start();
                        }
                    }
                }
            }
        });
	}

    private void applyDataSource(DataSource datasrc) throws IOException {
        // Picks the setDataSource overload from the tag, with HTTPSTREAM and LOCALFILE sharing the
        // path one. Callers reset the player first, because setDataSource needs the idle state.
        switch(datasrc.type) {
        case FILEDESCRIPTOR :
            player.setDataSource(datasrc.fileDescriptor);
            break;
        case HTTPSTREAM:
        case LOCALFILE:
            player.setDataSource(datasrc.path);
            break;
        case URI :
            player.setDataSource(datasrc.context, datasrc.uri);
            break;
        }
    }
    
    private void prepareSource() {
        // Flags are cleared before reset, so if applying or preparing throws, both exceptions are
        // only logged and the player stays reported as unprepared.
        prepared = false;
        preparing = false;
        player.reset();
        if (dataSource != null) {
            try {
                applyDataSource(dataSource);
                player.prepare();
                prepared = true;
            } catch (IllegalStateException e) {
                Log.e(TAG, "LSMusicPlayer에 잘못된 부분이 있다. 수정할 것");
                e.printStackTrace();
            } catch (IOException e) {
                Log.e(TAG, "Music의 DataSource가 잘못되거나 재생할 수 없는 Music이다");
                e.printStackTrace();
            }
        }
    }

    /**
     * prepared becomes true in the prepared listener; with a null source it skips reset and leaves
     * the old source loaded.
     */
    private void prepareSourceAsync() {
        prepared = false;
        preparing = false;
        // Also cancels an auto-start request that play left during an earlier async prepare.
        playWhenPrepared = false;
        if (dataSource != null) {
            player.reset();
            try {
                applyDataSource(dataSource);
                // The listener locks the same object, so it cannot test preparing before this
                // block has set it to true.
                synchronized (this) {
                    player.prepareAsync();
                    preparing = true;
                }
            } catch (IllegalStateException e) {
                Log.e(TAG, "LSMusicPlayer에 잘못된 부분이 있다. 수정할 것");
                e.printStackTrace();
            } catch (IOException e) {
                Log.e(TAG, "Music의 DataSource가 잘못되거나 재생할 수 없는 Music이다");
                e.printStackTrace();
            }
        }
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public void seekTo(int msec) {
        player.seekTo(msec);
    }
    
    /**
     * 버퍼 업데이트 리스너 설정
     * @param listener
     */
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        if (player != null) {
            player.setOnBufferingUpdateListener(listener);
        }
    }
    
    /**
     * 재생이 완료됬을 때 호출
     * @param listener
     */
    public void setOnCompletionListener(OnCompletionListener listener) {
        if (player != null) {
            player.setOnCompletionListener(listener);
        }
    }
    
    /**
     * 데이터소스를 설정하고 Prepare 상태로 돌입한다.
     * @param datasrc 사용하려는 데이터 소스
     */
    public void setDataSourceAndPrepare(DataSource datasrc) {
        dataSource = datasrc;
        prepareSource();
    }

    /**
     * While an async prepare runs, playback starts once it is prepared; exceptions are only
     * printed.
     */
    public void play() {
        if (player.isPlaying() == false) {
            try {
                synchronized (this) {
                    // During an async prepare only the request is recorded and the listener starts
                    // playback; otherwise an unprepared player, for example after stop, is
                    // prepared synchronously first.
                    if (preparing) {
                        playWhenPrepared = true;
                        return;
                    }
                    if (prepared == false) {
                        player.prepare();
                    }
                    player.start();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }
    
    public void setDataSourceAsync(DataSource datasrc) {
        dataSource = datasrc;
        prepareSourceAsync();
    }

    public void pause() {
    	player.pause();
    }

    public void stop() {
        // Clearing playWhenPrepared keeps a pending async prepare from starting; prepared drops
        // only when a playing player was stopped, since MediaPlayer must be prepared again after
        // stop.
        playWhenPrepared = false;
        if(player.isPlaying()) {
            player.stop();
            synchronized (this) {
                prepared = false;
            }
        }
    }

    public boolean isPlaying(){
    	return player.isPlaying();
    }
    
    public void release() {
    	if (player.isPlaying()) {
            player.stop();
        }
    	player.release();
    }

    public int getCurrentPosition() {
        return (prepared == true) ? player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return player.getDuration();
    }

    public boolean isPrepared() {
        return prepared;
    }

    public String getDataSourcePath() {
        // Null when no source is set or the source carries no path, as with fromFileDescriptor.
        return dataSource != null ? dataSource.path : null;
    }

}
