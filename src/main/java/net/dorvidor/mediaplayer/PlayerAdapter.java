/*
 * Wraps playback with audio-focus and headphone-unplug handling and leaves the real player work to
 * subclasses through onPlay, onPause and onStop. play requests focus, and only when it is granted
 * does it register the noisy receiver and call onPlay. pause and stop release the focus and the
 * receiver before calling the subclass. The focus listener lowers the volume on a duck. On a
 * transient loss it pauses but keeps the request and flags a resume, and on a permanent loss it
 * runs the full pause.
 */
package net.dorvidor.mediaplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.support.v4.media.MediaMetadataCompat;

/**
 * Base of the players: play(), pause() and stop() hold and give back the audio focus and listen
 * for the output becoming noisy, then hand over to the subclass.
 */
public abstract class PlayerAdapter {

    /**
     * Factors passed to setVolume: the full level, and the lowered level used while another app
     * ducks this one.
     */
    private static final float VOLUME_NORMAL = 1.0f;
    private static final float VOLUME_DUCK = 0.2f;

    private final Context mAppContext;
    private final AudioManager mAudioManager;

    /**
     * True while a granted focus request is held (also through a transient loss).
     */
    private boolean mHasFocus = false;
    /**
     * Set when a transient focus loss paused playback, so the next gain starts it again.
     */
    private boolean mResumeOnFocusGain = false;
    /**
     * Keeps registerReceiver and unregisterReceiver paired, since unregistering a receiver that is
     * not registered throws.
     */
    private boolean mNoisyRegistered = false;

    private final AudioManager.OnAudioFocusChangeListener mFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    // Restores the volume after a duck; playback resumes only if the transient
                    // loss paused it and nothing has restarted it since.
                    setVolume(VOLUME_NORMAL);
                    if (mResumeOnFocusGain && !isPlaying()) {
                        play();
                    }
                    // Cleared after every gain, so a flag serves only one gain.
                    mResumeOnFocusGain = false;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    setVolume(VOLUME_DUCK);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // The focus request is kept, so the gain comes back to this listener.
                    if (isPlaying()) {
                        mResumeOnFocusGain = true;
                        unregisterNoisyReceiver();
                        // onPause is called directly instead of pause(), so the focus request is
                        // kept and the later gain still reaches this listener.
                        onPause();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // The full pause abandons the focus, so this listener gets no later gain and
                    // playback stays paused.
                    pause();
                    break;
            }
        }
    };

    private final BroadcastReceiver mNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unplugging headphones pauses only while playing, so sound does not switch over to
            // the speaker.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()) && isPlaying()) {
                pause();
            }
        }
    };

    public PlayerAdapter(Context context) {
        // The application context is kept, so the receiver and the audio manager do not hold a
        // short-lived activity.
        mAppContext = context.getApplicationContext();
        mAudioManager = (AudioManager) mAppContext.getSystemService(Context.AUDIO_SERVICE);
    }

    public abstract void playFromMedia(String item, MediaMetadataCompat metadata);

    public abstract MediaMetadataCompat getCurrentMedia();

    public abstract boolean isPlaying();

    /**
     * Starts only when the audio focus is granted.
     */
    public final void play() {
        // If focus is denied, nothing plays and no receiver is registered.
        mHasFocus = mAudioManager.requestAudioFocus(mFocusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        if (mHasFocus) {
            registerNoisyReceiver();
            onPlay();
        }
    }

    protected abstract void onPlay();

    public final void pause() {
        // Clearing the flag first stops a pending focus gain from restarting playback after the
        // user has paused.
        mResumeOnFocusGain = false;
        abandonFocus();
        unregisterNoisyReceiver();
        onPause();
    }

    protected abstract void onPause();

    public final void stop() {
        mResumeOnFocusGain = false;
        abandonFocus();
        unregisterNoisyReceiver();
        onStop();
    }

    protected abstract void onStop();

    public abstract void seekTo(long position);

    public abstract void setVolume(float volume);

    private void abandonFocus() {
        // Abandons focus only while a request is held, so repeated pause or stop calls do nothing
        // extra.
        if (mHasFocus) {
            mAudioManager.abandonAudioFocus(mFocusListener);
            mHasFocus = false;
        }
    }

    private void registerNoisyReceiver() {
        if (!mNoisyRegistered) {
            mAppContext.registerReceiver(mNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
            mNoisyRegistered = true;
        }
    }

    private void unregisterNoisyReceiver() {
        if (mNoisyRegistered) {
            mAppContext.unregisterReceiver(mNoisyReceiver);
            mNoisyRegistered = false;
        }
    }
}
