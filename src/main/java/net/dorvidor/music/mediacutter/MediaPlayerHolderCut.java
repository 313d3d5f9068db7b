package net.dorvidor.music.mediacutter;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * Plays the file being cut. The player is static so that RingCatNhac's ticker can read it;
 * each loadMedia releases the one before.
 */
public class MediaPlayerHolderCut implements PlayerAdapterCut {

    public static MediaPlayer mMediaPlayer;
    /**
     * True once a file is prepared, false after release or a failed load.
     */
    public static boolean isLoadding = false;

    public MediaPlayerHolderCut(Context context) {
    }

    /**
     * Prepares synchronously, so the length is known when this returns.
     */
    @Override
    public void loadMedia(String path) {
        release();
        mMediaPlayer = new MediaPlayer();
        try {
            mMediaPlayer.setDataSource(path);
            mMediaPlayer.prepare();
            isLoadding = true;
        } catch (Exception e) {
            Log.e("Cut", "loadMedia: " + path, e);
        }
    }

    @Override
    public void release() {
        if (mMediaPlayer != null) {
            RingCatNhac.RemoveCallBack();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        isLoadding = false;
    }

    @Override
    public boolean isPlaying() {
        return mMediaPlayer != null && isLoadding && mMediaPlayer.isPlaying();
    }

    /**
     * Starts playback and the screen's ticker; the ticker is removed first so only one runs.
     */
    @Override
    public void play() {
        if (mMediaPlayer != null && isLoadding && !mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
            RingCatNhac.RemoveCallBack();
            RingCatNhac.updateProgressBar();
        }
    }

    /**
     * Back to the start of the same file, paused, with the ticker stopped.
     */
    @Override
    public void reset() {
        if (mMediaPlayer != null && isLoadding) {
            RingCatNhac.RemoveCallBack();
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
            }
            mMediaPlayer.seekTo(0);
        }
    }

    @Override
    public void pause() {
        if (isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    @Override
    public void seekTo(int position) {
        if (mMediaPlayer != null && isLoadding) {
            mMediaPlayer.seekTo(position);
        }
    }

    /**
     * Length in ms, 0 when nothing is loaded.
     */
    @Override
    public int getTotalTime() {
        return mMediaPlayer != null && isLoadding ? mMediaPlayer.getDuration() : 0;
    }
}
