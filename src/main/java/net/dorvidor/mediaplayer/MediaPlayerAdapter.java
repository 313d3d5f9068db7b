/*
 * Wraps one shared MediaPlayer, held in static fields, so that a play request for a local path or
 * an http/https URL releases any different source, builds a fresh player, sets audio attributes
 * and the data source, and prepares it asynchronously; onPrepared then starts playback. Every
 * state change goes through setNewState, which records the state, picks the position to report and
 * passes a PlaybackStateCompat with the matching actions to the shared listener. The class also
 * keeps static display data for the current track (link, title, category, stream flag and more),
 * which other classes read and write through static accessors. Because the player, listener and
 * state are static, all instances share them.
 */
package net.dorvidor.mediaplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;

import net.dorvidor.music.PlayerActivity;
import net.dorvidor.music.R;

/**
 * Exposes the functionality of the {@link MediaPlayer} as a {@link PlayerAdapter}.
 */
public final class MediaPlayerAdapter extends PlayerAdapter
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    /**
     * Application context, used for the error toasts and for setting the player's wake mode.
     */
    private final Context mContext;

    /**
     * Single player shared by every instance and by static helpers such as PauseMusic; null before
     * the first load and after a successful release.
     */
    public static MediaPlayer mMediaPlayer;
    /**
     * Set true only in onPrepared, after play() is called; cleared when a player is set up, when a
     * source change begins and on error, so it marks that the current source finished preparing.
     */
    public static boolean mStateLoadding = false;
    /**
     * Source name of the last load; each request is compared with it to decide whether the media
     * changed.
     */
    private String mFilename;

    private static PlaybackInfoListener mPlaybackInfoListener;
    private static MediaMetadataCompat mCurrentMedia;
    /**
     * Set by setNewState when STATE_STOPPED is reported; the next playFile then reloads even an
     * unchanged source and clears the flag.
     */
    private static boolean mCurrentMediaPlayedToCompletion;

    /**
     * Last state passed to setNewState; getAvailableActions reads it, and seekTo reports it again
     * with the new position.
     */
    private static int mState;
    /**
     * -1 means no pending seek; otherwise this value is reported as the position until a PLAYING
     * state or a new source clears it.
     */
    private static int mSeekWhileNotPlaying = -1;

    /**
     * Each construction replaces the static listener, so state updates go to the listener of the
     * most recently created adapter.
     */
    public MediaPlayerAdapter(Context context, PlaybackInfoListener listener) {
        super(context);
        mContext = context.getApplicationContext();
        mPlaybackInfoListener = listener;
    }

    /**
     * Creates the player and attaches this adapter as its prepared, completion and error listener
     * on first use, or resets an existing player to idle so a new data source can be set.
     */
    private void initializeMediaPlayer() {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
        } else {
            mMediaPlayer.reset();
        }
        // Cleared so a new or reset player is not treated as prepared until onPrepared runs again.
        mStateLoadding = false;
    }

    public void onDestroy() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        mMediaPlayer = null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback starts as soon as asynchronous preparation finishes.
        play();
        mStateLoadding = true;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Only logs; no state is reported, so the completion flag is not set here.
        Log.d("MediaPlayer", "SongName onCompletion");
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.d("MediaPlayer", "SongName onCompletion: " + mp);
        mStateLoadding = false;
        // onStop reports STATE_STOPPED, which also marks the media for reload, and then releases
        // the player; returning true tells MediaPlayer the error was handled, so it does not go on
        // to call onCompletion.
        onStop();
        Toast.makeText(mContext, mContext.getResources().getString(R.string.txt_off_none_music), Toast.LENGTH_SHORT).show();
        return true;
    }

    @Override
    public void playFromMedia(String item, MediaMetadataCompat metadata) {
        // The metadata is stored before loading, so getCurrentMedia returns it even when the
        // request is rejected for a null name.
        mCurrentMedia = metadata;
        playFile( item);
    }

    @Override
    public MediaMetadataCompat getCurrentMedia() {
        return mCurrentMedia;
    }

    /**
     * Chooses between resuming and reloading. Example: asking for the same path while paused
     * leaves mediaChanged false, so play() resumes it; asking for it after a stop forces a reload
     * because the completion flag is set; a different path releases the player and loads the new
     * source.
     */
    private void playFile(String filename) {
        System.out.println("lang: " + filename);
        boolean mediaChanged;

        // A null name shows a toast and returns before mFilename or the player is touched.
        if (filename != null ) {
            mediaChanged = (!filename.equals(mFilename));
        } else {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.txt_off_none_music), Toast.LENGTH_LONG).show();
            return;
        }
        // On a change of source, PlayerActivity.RemoveCallBack runs only when playAgain is
        // non-null and false.
        if (mMediaPlayer != null && mediaChanged){
            if (PlayerActivity.playAgain != null) {	if (!PlayerActivity.playAgain) { PlayerActivity.RemoveCallBack(); }	}
        }

        // Same source already playing: the state is reported again and the progress bar refreshed;
        // unless the completion flag forces a reload, the isPlaying check below then skips play().
        if (mMediaPlayer != null && mMediaPlayer.isPlaying() && !mediaChanged){
            setNewState(PlaybackStateCompat.STATE_PLAYING);
            PlayerActivity.updateProgressBar();
        }

        // if we are reusing the same media and we're already at the end, we need to read
        // it from the start.
        if (mCurrentMediaPlayedToCompletion) {
            // Last audio file was played to completion, the resourceId hasn't changed, but the
            // player was released, so force a reload of the media file for playback.
            mediaChanged = true;
            mCurrentMediaPlayedToCompletion = false;
        }

        // Unchanged media keeps its player and any pending seek target.
        if (!mediaChanged) {
            if (!isPlaying()) {
                play();
            }
            return;
        } else {
            // Releasing first means initializeMediaPlayer normally builds a new player with the
            // listeners attached.
            release();
        }

        mStateLoadding = false;
        // Drops a seek target from the previous source so setNewState reports the new player's
        // position.
        mSeekWhileNotPlaying = -1;
        mFilename = filename;

        initializeMediaPlayer();

        // Only names starting with http: or https: take the stream branch; every other name is
        // loaded as a local path.
        if (filename.startsWith("http:") || filename.startsWith("https:")) {
            try {
                // AudioAttributes needs API 21; older releases, and any exception while building
                // or setting the attributes, fall back to the legacy music stream type.
                if (Build.VERSION.SDK_INT >= 21) {
                    try {
                        mMediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                                .build()
                        );
                    } catch (Exception e) {
                        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        System.out.println("Failed to open file:: " + e);
                    }
                } else mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                mMediaPlayer.setDataSource(mFilename);

                /*
                 * Data Video Music
                 * */
                setDataCatId(MusicServicePlay.idCatMedia);

                setDataLink(filename);

                setDataTitle(PlayerActivity.titleName);
                // ON marks a network stream, so onPlay waits for buffering updates before setting
                // isBuffer.
                setDataOnOff("ON");

                System.out.println("URL Pasing Excpetions= " + mFilename);
            } catch (IllegalArgumentException | IOException e) {
                System.out.println("Failed to open filew:: " + e);
            }

            try {
                // The stream branch catches only IllegalStateException here, while the local
                // branch below catches any exception.
                mMediaPlayer.prepareAsync();
            } catch(IllegalStateException e) {
                Log.d("MediaPlayer", "Failed to open filews: " + mFilename, e);
            }
        } else {
            try {
                // Name of the file on disk; currently unused.
                int slash = filename.lastIndexOf('/');
                String name = filename.substring(slash + 1);

                if (Build.VERSION.SDK_INT >= 21) {
                    try {
                        mMediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                                .build()
                        );
                    } catch (Exception e) {
                        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    }
                } else mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                mMediaPlayer.setDataSource(mFilename);

                setDataLink(filename);
                // OFF makes onPlay set isBuffer at once instead of waiting for buffering updates.
                setDataOnOff("OFF");
            } catch (Exception e) {
                Log.d("MediaPlayer", "Failed to open file: " + mFilename, e);
            }

            try {
                mMediaPlayer.prepareAsync();
            } catch(Exception e) {
                Log.d("MediaPlayer", "Failed to open file: " + mFilename, e);
            }
        }

        /*
         * Acquire wakelock
         * */
        try {	mMediaPlayer.setWakeMode(mContext, PowerManager.PARTIAL_WAKE_LOCK);	} catch(Exception e) {}
    }

    /**
     * Static accessors for the current track's display data; playFile sets only the link, stream
     * flag and, for streams, category and title, so callers set the other fields for each new
     * track.
     */
    public static String getDataViews() { return dataViews; }
    public static void setDataViews(String dataViews) {MediaPlayerAdapter.dataViews = dataViews;}
    public static String getDataLikes() { return dataLikes; }
    public static void setDataLikes(String dataLikes) {MediaPlayerAdapter.dataLikes = dataLikes;}
    public static String getGenre() { return dataGenre; }
    public static void setGenre(String dataGenre) {MediaPlayerAdapter.dataGenre = dataGenre;}
    public static String getIntro() { return dataIntro; }
    public static void setIntro(String dataIntro) {MediaPlayerAdapter.dataIntro = dataIntro;}
    public static String getDataPlaytime() { return dataPlaytime; }
    public static void setDataPlaytime(String dataPlaytime) {MediaPlayerAdapter.dataPlaytime = dataPlaytime;}
    public static String getPagePlay() { return pagePlay; }
    public static void setPagePlay(String pagePlay) {MediaPlayerAdapter.pagePlay = pagePlay;}
    public static String getMusicId() { return musicId; }
    public static void setMusicId(String musicId) {MediaPlayerAdapter.musicId = musicId;}
    public static String getPlayType() { return dataPlayType; }
    public static void setPlayType(String dataPlayType) {MediaPlayerAdapter.dataPlayType = dataPlayType;}
    public static void setDataFilePath(String dataFilePath) { MediaPlayerAdapter.dataFilePath = dataFilePath; }
    public static String getDataFilePath() { return dataFilePath; }
    /**
     * Link and category setters are private, so only playFile writes them.
     */
    private static void setDataLink(String dataLink) { MediaPlayerAdapter.dataLink = dataLink; }
    public static String getDataLink() { return dataLink; }
    public static void setDataId(int dataId) { MediaPlayerAdapter.dataId = dataId; }
    public static int getDataId() { return dataId; }
    private static void setDataCatId(int dataCatId) { MediaPlayerAdapter.dataCatId = dataCatId; }
    /**
     * Boxes the int field, so the result is never null.
     */
    public static Integer getDataCatId() { return dataCatId; }
    public static String getDataTitle() { return dataTitle; }
    public static void setDataTitle(String dataTitle) {MediaPlayerAdapter.dataTitle = dataTitle;}
    static Bitmap getBitmap() {return dataBitmap;}
    public static void setBitmap(Bitmap dataBitmap) {MediaPlayerAdapter.dataBitmap = dataBitmap;}
    public static void setIconLink(String iconLink) { MediaPlayerAdapter.iconLink = iconLink; }
    public static String getIconLink() { return iconLink; }
    public static String getDataOnOff() { return dataOnOff; }
    public static void setDataOnOff(String dataOnOff) {MediaPlayerAdapter.dataOnOff = dataOnOff;}
    public static void setClassName(String className) {MediaPlayerAdapter.classname = className;}
    static String getClassName() { return classname; }

    private static String dataFilePath;
    private static String dataLink;
    private static int dataId;
    private static int dataCatId;
    private static String dataTitle;
    private static Bitmap dataBitmap;
    private static String dataViews;
    private static String dataLikes;
    private static String dataIntro;
    private static String dataGenre;
    private static String dataPlaytime;
    /**
     * pagePlay and dataPlayType start as HOME, dataOnOff as ON and classname as the class name;
     * the other fields start as null or 0.
     */
    private static String pagePlay = "HOME";
    private static String musicId;
    private static String dataPlayType = "HOME";
    private static String iconLink;
    private static String dataOnOff = "ON";
    private static String classname= "MediaPlayerAdapter";

    /**
     * True once the current source counts as fully buffered: at once for local files, or when a
     * stream's buffering update reports exactly 100 percent; reset to false each time onPlay
     * starts the player.
     */
    public static boolean isBuffer = false;
    /**
     * Static pause that needs no adapter instance; acts on the shared player like onPause.
     */
    public static void PauseMusic() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                setNewState(PlaybackStateCompat.STATE_PAUSED);
            }
        }
    }

    @Override
    public void onStop() {
        // The state is reported before release, so the reported position comes from the live
        // player unless a pending seek target overrides it.
        setNewState(PlaybackStateCompat.STATE_STOPPED);
        release();
    }

    /**
     * Resets, then releases; any exception is swallowed, and the field then stays non-null.
     */
    private void release() {
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.reset();
                mMediaPlayer.release();
                mMediaPlayer = null;
            } catch (Exception ignored) {}
        }
    }

    @Override
    public boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    @Override
    protected void onPlay() {
        try {
            // Does nothing when there is no player or it is already playing, so repeated play
            // requests do not report the state again.
            if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
                isBuffer = false;
                mMediaPlayer.start();
                Log.d("MediaPlayer", "SongName CLASS 001 start");
                setNewState(PlaybackStateCompat.STATE_PLAYING);
                PlayerActivity.updateProgressBar();

                // Local sources are counted as buffered at once; streams get a listener that sets
                // isBuffer when a buffering update reports 100 percent.
                if (MediaPlayerAdapter.getDataOnOff().equals("OFF")) {
                    isBuffer = true;
                } else {
                    mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                        @Override
                        public void onBufferingUpdate(MediaPlayer mp, int percent) {
                            Log.d("MediaPlayer", "SongName onCompletion Value: " + percent);
                            if (percent == 100) {
                                isBuffer = true;
                            }
                        }
                    });
                }
            } else {
                Log.d("MediaPlayer", "SongName CLASS 001");
            }
        } catch (Exception e) {
            // An exception from start or the callbacks is only logged, and no state is reported
            // for it.
            Log.e("MediaPlayer", "SongName CLASS 001: " + e);
        }
    }

    @Override
    protected void onPause() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            setNewState(PlaybackStateCompat.STATE_PAUSED);
        }
    }

    /**
     * Example: seekTo(5000) while paused at 10000 ms of 60000 sets the target to 15000, so PAUSED
     * is reported at 15000; the first PLAYING report still uses 15000 and clears the target, and
     * later reports use the live position.
     */
    private static void setNewState(@PlaybackStateCompat.State int newPlayerState) {
        mState = newPlayerState;

        // A stop forces the media to be reloaded on the next play request.
        if (mState == PlaybackStateCompat.STATE_STOPPED) {
            mCurrentMediaPlayedToCompletion = true;
        }

        long reportPosition = mSeekWhileNotPlaying;
        if (reportPosition >= 0) {
            if (mState == PlaybackStateCompat.STATE_PLAYING) {
                // Once we start playing, clear the seek.
                mSeekWhileNotPlaying = -1;
            }
        } else {
            // With no player, as after a release, the position is reported as 0.
            reportPosition = mMediaPlayer == null ? 0 : mMediaPlayer.getCurrentPosition();
        }

        final PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
        stateBuilder.setActions(getAvailableActions());
        // Speed 1.0 and the elapsed-realtime timestamp let clients extrapolate the position from
        // this snapshot.
        stateBuilder.setState(
                mState,
                reportPosition,
                1.0f,
                SystemClock.elapsedRealtime()
        );
        mPlaybackInfoListener.onPlaybackStateChange(stateBuilder.build());
    }

    @PlaybackStateCompat.Actions
    private static long getAvailableActions() {
        // Play-from-id, play-from-search and both skip actions are always offered; the switch adds
        // the ones for the current state.
        long actions = PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;

        switch (mState) {
            case PlaybackStateCompat.STATE_STOPPED:
                actions |= PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE;
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                actions |= PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_STOP;
                break;
            case PlaybackStateCompat.STATE_PLAYING:
                actions |= PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_SEEK_TO;
                break;
            // Any other state, such as buffering or none, offers every transport action.
            default:
                actions |= PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP;
        }
        return actions;
    }

    @Override
    public void seekTo(long position) {
        if (mMediaPlayer != null && mMediaPlayer.getDuration() > 1) {
            if (!mMediaPlayer.isPlaying()) {
                // When not playing, the target is also reported as the position until playback
                // starts.
                mSeekWhileNotPlaying = (int) Math.min(mMediaPlayer.getCurrentPosition() + position, mMediaPlayer.getDuration());
            }
            int CurrentTime = mMediaPlayer.getCurrentPosition();
            if ((CurrentTime + position) < mMediaPlayer.getDuration()) {
                mMediaPlayer.seekTo(CurrentTime + (int) position);
            } else {
                mMediaPlayer.seekTo(mMediaPlayer.getDuration());
            }
            // Reports the unchanged state again so clients get the new position.
            setNewState(mState);
        }
    }

    @Override
    public void setVolume(float volume) {
        if (mMediaPlayer != null) {
            // Same gain for left and right; ignored when there is no player.
            mMediaPlayer.setVolume(volume, volume);
        }
    }
}
