package net.dorvidor.mediaplayer;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.dorvidor.music.CatagoryDetail;
import net.dorvidor.music.Contants;
import net.dorvidor.music.PlayerActivity;
import net.dorvidor.music.R;
import net.dorvidor.music.fragment.HomeFragment;
import net.dorvidor.music.fragment.OffFragment;
import net.dorvidor.music.fragment.Search_Fragment;

public class MusicServicePlay extends MediaBrowserServiceCompat {
    public static final String TAG = "MusicServicePlay";
    private static final int NOTIFICATION_ID = 450;

    public MediaSessionCompat mSession;
    PowerManager.WakeLock wakeLock;
    WifiManager.WifiLock wifiLock;
    BroadcastReceiver mReceiver;

    public MediaNotificationManager mMediaNotificationManager;
    public PlayerAdapter mPlayback;
    public boolean mServiceInStartedState;

    public static WeakReference<TextView>  songTitleLabel;
    public static WeakReference<TextView>  songTitleLabel2;
    public static WeakReference<ImageView> imageView;
    public static WeakReference<ImageView> imgBg;
    public static WeakReference<ImageView> imageDisk;

    public static WeakReference<LinearLayout> relViews;
    public static WeakReference<ProgressBar> progress_bar;
    public static WeakReference<TextView>  textViewTitle;

    public static MediaSessionCallback mCallback;
    public static Integer idCatMedia = 0;
    public ArrayList<HashMap<String, String>> songsList;
    public class MediaSessionCallback extends MediaSessionCompat.Callback {
        private final List<MediaSessionCompat.QueueItem> mPlaylist = new ArrayList<>();
        private MediaMetadataCompat mPreparedMedia;

        @Override
        public void onAddQueueItem(MediaDescriptionCompat description) {

            // The whole list is republished after each change. The queue id is the description's
            // hash code.
            mPlaylist.add(new MediaSessionCompat.QueueItem(description, description.hashCode()));
            mSession.setQueue(mPlaylist);
        }

        @Override
        public void onRemoveQueueItem(MediaDescriptionCompat description) {
            // QueueItem has no equals(), so the item is found by its media id.
            for (MediaSessionCompat.QueueItem item : mPlaylist) {
                if (TextUtils.equals(item.getDescription().getMediaId(), description.getMediaId())) { mPlaylist.remove(item); break; }
            }
            mSession.setQueue(mPlaylist);
        }

        @Override
        public void onPrepare() {
            // The session metadata is whatever MusicLibrary holds at this moment. The playlist
            // methods rebuild it just before calling here.
            mPreparedMedia = MusicLibrary.getMetadata();
            mSession.setMetadata(mPreparedMedia);

            // The session is activated on first prepare and deactivated again only in onStop.
            if (!mSession.isActive()) {
                mSession.setActive(true);
            }
        }

        @Override
        public void onPlay() {
            Log.d("MediaPlayer Ms", "onPlay: OK");

            if (!isReadyToPlay()) {
                return;
            }

            if (mPreparedMedia == null) {
                onPrepare();
            }

            // With no file path, a toast is shown and the next track is tried after 500 ms instead
            // of playing.
            if(MediaPlayerAdapter.getDataFilePath()!=null){
                if(wifiLock!=null && !wifiLock.isHeld()){  wifiLock.acquire(); }
                mPlayback.playFromMedia(MediaPlayerAdapter.getDataFilePath(), mPreparedMedia);
            }else{
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.txt_off_none_music), Toast.LENGTH_LONG).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onSkipToNext();
                    }
                }, 500);
            }

            ViewTitleBack(MediaPlayerAdapter.getClassName(),MediaPlayerAdapter.getDataTitle());

            if(MediaPlayerAdapter.mMediaPlayer!=null) {
                MediaPlayerAdapter.mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // Repeat replays the stored file path with the same prepared metadata.
                            // Otherwise the queue advances through onSkipToNext.
                            if (PlayerActivity.isRepeat) {
                                mPlayback.playFromMedia(MediaPlayerAdapter.getDataFilePath(), mPreparedMedia);
                            } else {
                                onSkipToNext();
                            }
                        }
                    });
                    // Toggles the progress bar while the player buffers. Returning false leaves
                    // the info event unhandled here. Exceptions from a missing view are ignored.
                    MediaPlayerAdapter.mMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                        @Override
                        public boolean onInfo(MediaPlayer mp, int what, int extra) {
                            Log.d("MediaPlayer","onDestroysnd: "+what);
                            try{
                                switch (what) {
                                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                                        // The weak reference may be cleared once the view is
                                        // collected, so get() is checked each time.
                                        if(progress_bar.get()!=null) progress_bar.get().setVisibility(View.VISIBLE);
                                        break;
                                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                                        if(progress_bar.get()!=null) progress_bar.get().setVisibility(View.GONE);
                                        break;
                                    default:
                                        break;
                                }
                            }catch(Exception ex){ };
                            return false;
                        }
                    });
                } else if (MediaPlayerAdapter.getDataFilePath() != null) {
                    // If no player exists after playFromMedia, playback is stopped and a skip is
                    // retried after 300 ms.
                    onStop();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onSkipToNext();
                        }
                    }, 300);
            }
            try{
                // The link prefix separates streamed tracks from local ones. A null link throws
                // and is ignored, leaving the player views unchanged.
                if(MediaPlayerAdapter.getDataLink().startsWith("http")){ PlayerActivity.ViewON();} else { PlayerActivity.ViewOFF();}
            }catch (Exception ex){}
        }

        @Override
        public void onPause() {
            Log.d("MediaPlayer Ms", "onPause: OK");
            mPlayback.pause();
        }

        @Override
        public void onStop() {
            // The wake lock is nulled after release, so onDestroy and the screen receiver skip it
            // later. The Wi-Fi lock is kept, and onPlay acquires it again.
            mPlayback.stop();
            mSession.setActive(false);
            System.out.println("newWakeLock: onStop");

            if(wifiLock!=null && wifiLock.isHeld()){  wifiLock.release(); }
            if(wakeLock!=null){  wakeLock.release(); wakeLock=null; }
        }

        @Override
        public void onSkipToNext() {          
            if (!isReadyToPlay()) {
                return;
            }
            // A missing link or play type makes the skip a no-op, and nothing else plays.
            if(MediaPlayerAdapter.getDataLink()==null){    return;  }            
            if(MediaPlayerAdapter.getPlayType()==null){    return;  }
            // Only a PLAYLIST whose link is an http URL walks listMp3. Every other combination
            // walks the offline list.
            if(MediaPlayerAdapter.getPlayType().equals("PLAYLIST") && MediaPlayerAdapter.getDataLink().startsWith("http")){
                NextMusicPLAYLIST();
            }else{
                NextMusicPLAYLISTOFF();
            }
        }

        @Override
        public void onSkipToPrevious() {
            if (!isReadyToPlay()) {
                return;
            }
            if(MediaPlayerAdapter.getDataLink()==null){    return;  }
            if(MediaPlayerAdapter.getPlayType()==null){    return;  }
            // Same routing as onSkipToNext, but moving backwards.
            if(MediaPlayerAdapter.getPlayType().equals("PLAYLIST") && MediaPlayerAdapter.getDataLink().startsWith("http")){
                PrevMusicPLAYLIST();
            }else{
                PrevMusicPLAYLISTOFF();
            }
        }

        @Override
        public void onSeekTo(long position) {
            mPlayback.seekTo(position);
        }

        /**
         * Always true, so the readiness guards in onPlay and the skip methods never return early.
         */
        private boolean isReadyToPlay() { return true;}
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mSession = new MediaSessionCompat(this, "MusicService");
        // Kept in a static field, so the playlist methods and their completion listeners reach the
        // same callback.
        mCallback = new MediaSessionCallback();

        mSession.setCallback(mCallback);
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
                | MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);
        setSessionToken(mSession.getSessionToken());
        mMediaNotificationManager = new MediaNotificationManager(this);
        mPlayback = new MediaPlayerAdapter(this, new MediaPlayerListener());
        onLoadActivity();
        songsList = new ArrayList<HashMap<String, String>>();

        try {
            // WIFI_MODE_FULL_LOW_LATENCY exists from API 29. Older versions fall back to
            // WIFI_MODE_FULL. Any failure leaves wifiLock null.
            if (Build.VERSION.SDK_INT >= 29) {
                wifiLock = ((WifiManager) getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "mylock");
            } else {
                wifiLock = ((WifiManager) getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
            }
            wifiLock.acquire();
        }catch (Exception ex){ }
        // registerBroadcastReceiver
        try {
            // The screen receiver, and with it the wake lock, is only set up above Android O.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) { registerBroadcastReceiver(); }
        }catch (Exception ex){ }
    }

    /**
     * Holds a partial wake lock while the screen is off and audio is playing. It is released on
     * screen-on or user-present.
     */
    private void registerBroadcastReceiver() {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);

            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        String nAction = intent.getAction();

                        if (nAction != null) {
                            if (nAction.equals(Intent.ACTION_SCREEN_OFF)) {
                                try {
                                    System.out.println("RelaxApp Screen off:  " + nAction);
                                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                                        // Acquired only when none is held and playback is running,
                                        // so repeated screen-off events don't stack locks.
                                        if (wakeLock == null && mPlayback.isPlaying()) {
                                            // for acquire partial wakelock
                                            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);

                                            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RelaxApp::WakelockTag");
                                            wakeLock.acquire();
                                            System.out.println("RelaxApp wakeLock ON");
                                        }
                                    }
                                } catch (Exception ex) {
                                    System.out.println("newWakeLock: " + ex);
                                }
                            } else {
                                // Any other filtered action (screen on or user present) drops the
                                // wake lock.
                                if (wakeLock != null) {
                                    wakeLock.release();
                                    wakeLock = null;
                                    System.out.println("RelaxApp wakeLock OFF");
                                }
                            }
                        }
                    } catch (Exception ex) {
                    }
                }
            };

            // Registered on the application context rather than on the service, until onDestroy.
            getApplicationContext().registerReceiver(mReceiver, filter);
        } catch (Exception e) {
        }
    }

    /**
     * Wraps the player screen's static views. Any of them may be null if that screen has not been
     * created.
     */
    public void onLoadActivity(){
        // Weak Load Class
           songTitleLabel = new WeakReference<>(PlayerActivity.songTitleLabel);
           imageView      = new WeakReference<>(PlayerActivity.imageView);
           imgBg          = new WeakReference<>(PlayerActivity.imgBg);
           progress_bar   = new WeakReference<>(PlayerActivity.progress_bar);
           relViews       = new WeakReference<>(PlayerActivity.relViews);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.d("MediaPlayer", "onTaskRemoved: OK");
    }

    @Override
    public void onDestroy() {
        if(mMediaNotificationManager!=null){    mMediaNotificationManager.onDestroy();   }
        if(mPlayback!=null){                    mPlayback.stop();                        }
        if(mSession!=null){                     mSession.release();                      }

        if(wifiLock!=null && wifiLock.isHeld()){  wifiLock.release(); wifiLock=null; }
        if(wakeLock!=null){  wakeLock.release(); wakeLock=null; }
        if(mReceiver!=null){ getApplicationContext().unregisterReceiver(mReceiver); mReceiver=null; }

    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // Every client gets the same root, and no extras are passed.
        return new BrowserRoot(MusicLibrary.getRoot(), null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        result.sendResult(MusicLibrary.getMediaItems());
    }

    public class MediaPlayerListener extends PlaybackInfoListener {

        private final ServiceManager mServiceManager;

        MediaPlayerListener() {
            mServiceManager = new ServiceManager();
        }

        @Override
        public void onPlaybackStateChange(PlaybackStateCompat state) {
            mSession.setPlaybackState(state);

            // Only playing, paused and stopped change the service state. Other states just update
            // the session.
            switch (state.getState()) {
                case PlaybackStateCompat.STATE_PLAYING:
                    mServiceManager.moveServiceToStartedState(state);
                    break;
                case PlaybackStateCompat.STATE_PAUSED:
                    mServiceManager.updateNotificationForPause(state);
                    break;
                case PlaybackStateCompat.STATE_STOPPED:
                    mServiceManager.moveServiceOutOfStartedState(state);
                    break;
            }
        }

        class ServiceManager {

            /**
             * The service is started once per play session, tracked by mServiceInStartedState.
             * startForeground runs on every call so the notification reflects the new state.
             */
            private void moveServiceToStartedState(PlaybackStateCompat state) {
                Notification notification =
                        mMediaNotificationManager.getNotification(
                                mPlayback.getCurrentMedia(), state, getSessionToken());
                if (!mServiceInStartedState) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        System.out.println("Android 12 or +");
                        startService(new Intent(MusicServicePlay.this, MusicServicePlay.class));
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        System.out.println("Android 8 -> 11");
                        ContextCompat.startForegroundService(
                                MusicServicePlay.this,
                                new Intent(MusicServicePlay.this, MusicServicePlay.class));
                    } else {
                        System.out.println("Android 4 -> 7");
                        startService(new Intent(MusicServicePlay.this, MusicServicePlay.class));
                    }
                    mServiceInStartedState = true;
                }

                // From Android Q the foreground type is declared as media playback.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                } else {
                    startForeground(NOTIFICATION_ID, notification);
                }
            }

            /**
             * The service leaves the foreground but keeps its notification. It is then reposted
             * with the paused state under the same id.
             */
            private void updateNotificationForPause(PlaybackStateCompat state) {
                stopForeground(false);
                Notification notification =
                        mMediaNotificationManager.getNotification(
                                mPlayback.getCurrentMedia(), state, getSessionToken());
                mMediaNotificationManager.getNotificationManager()
                        .notify(NOTIFICATION_ID, notification);
            }

            /**
             * The notification is removed and the service stops. Clearing the flag makes the next
             * play start the service again.
             */
            private void moveServiceOutOfStartedState(PlaybackStateCompat state) {
                stopForeground(true);
                stopSelf();
                mServiceInStartedState = false;
            }
        }
    }
    String MEDIA_PATH10 = Environment.getExternalStorageDirectory().getAbsolutePath() + Contants.musicFolder;
    String MEDIA_PATH11 = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)+ Contants.musicFolder;

    public void NextMusicPLAYLIST() {
        if(Contants.listMp3==null)return;

        String musicId ="";

        // Example: listMp3 "a,b,c" with current id "c" gives index 2, and 2+1 equals the size 3,
        // so playback wraps to "a". An id not in the list also starts from the first entry. An
        // empty listMp3 splits into one empty entry, so get(0) still succeeds.
        List<String> list = new ArrayList<String>(Arrays.asList(Contants.listMp3.split(",")));
        int index = list.indexOf(MediaPlayerAdapter.getMusicId());
        if (index >= 0) {
            if((index+1)!=list.size()) {
                musicId = list.get(index+1);
            }else{
                musicId = list.get(0);
            }
        } else {
            musicId = list.get(0);
        }

        String filePath = Contants.pathMp3 + musicId;

        onLoadActivity();

        MusicLibrary.createMediaMetadataCompat(""+musicId,//musicFileId
                                                    ""+MediaPlayerAdapter.getDataTitle(),//titleAlbum,
                                                    ""+MediaPlayerAdapter.getGenre(),//genreAlbum
                                                    MediaPlayerAdapter.getDataTitle(),//songTitle
                                                    getResources().getString(R.string.txt_noti_genre));
        mCallback.onPrepare(); //media_prepare

        // Id and path are stored before playFromMedia, so the completion listener below replays
        // this new track when repeat is on.
        MediaPlayerAdapter.setMusicId(musicId);
        MediaPlayerAdapter.setDataFilePath(filePath);

        mPlayback.playFromMedia(filePath, mCallback.mPreparedMedia);

        // The static player is checked only after playFromMedia. If it is null, the session is
        // stopped and the next track is tried 300 ms later on this thread's looper.
        if(MediaPlayerAdapter.mMediaPlayer!=null) {
            MediaPlayerAdapter.mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (PlayerActivity.isRepeat) {
                        mPlayback.playFromMedia(MediaPlayerAdapter.getDataFilePath(), mCallback.mPreparedMedia);
                    } else {
                        mCallback.onSkipToNext();
                    }
                }
            });
        }else {
            mCallback.onStop();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mCallback.onSkipToNext();
                }
            }, 300);
        }
    }

    public void PrevMusicPLAYLIST() {
        if(Contants.listMp3==null)return;

        String musicId ="";

        List<String> list = new ArrayList<String>(Arrays.asList(Contants.listMp3.split(",")));
        int index = list.indexOf(MediaPlayerAdapter.getMusicId());
        // index <= 0 covers both the first entry and an id that is not found (-1). Both step back
        // to the last entry. Example: "a,b,c" with current "a" gives "c".
        if (index <= 0) {
            musicId = list.get(list.size()-1);
        } else {
            musicId = list.get(index-1);
        }
        String filePath = Contants.pathMp3 + musicId;

        onLoadActivity();

      MusicLibrary.createMediaMetadataCompat(""+musicId,//musicFileId
                                                    ""+MediaPlayerAdapter.getDataTitle(),//titleAlbum,
                                                    ""+MediaPlayerAdapter.getGenre(),//genreAlbum
                                                    MediaPlayerAdapter.getDataTitle(),//songTitle
                                                    getResources().getString(R.string.txt_noti_genre));
        mCallback.onPrepare(); //media_prepare
        MediaPlayerAdapter.setMusicId(musicId);
        MediaPlayerAdapter.setDataFilePath(filePath);
        mPlayback.playFromMedia(filePath, mCallback.mPreparedMedia);

        if(MediaPlayerAdapter.mMediaPlayer!=null) {
            MediaPlayerAdapter.mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (PlayerActivity.isRepeat) {
                        mPlayback.playFromMedia(MediaPlayerAdapter.getDataFilePath(), mCallback.mPreparedMedia);
                    } else {
                        mCallback.onSkipToNext();
                    }
                }
            });
        }else {
            mCallback.onStop();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mCallback.onSkipToNext();
                }
            }, 300);
        }
    }

    public void NextMusicPLAYLISTOFF() {
        if(Contants.listMp3Off==null)return;

        String musicId ="";

        // Same wrap-around as the online list, applied to listMp3Off. An id that is not found
        // starts from the first entry.
        List<String> list = new ArrayList<String>(Arrays.asList(Contants.listMp3Off.split(",")));
        int index = list.indexOf(MediaPlayerAdapter.getMusicId());
        if (index >= 0) {
            if((index+1)!=list.size()) {
                musicId = list.get(index+1);
            }else{
                musicId = list.get(0);
            }
        } else {
            musicId = list.get(0);
        }

        onLoadActivity();
        MediaPlayerAdapter.setDataOnOff("OFF");
        // From Android R the public Music directory is used and created if absent. Older versions
        // use the external storage root. The file name is appended with no separator, so
        // musicFolder must carry its own trailing separator.
        String musicPath = MEDIA_PATH10;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            File direct = new File(MEDIA_PATH11);
            if (!direct.exists()) {
                direct.mkdirs();
            }
            musicPath =MEDIA_PATH11;
        }
        musicPath = musicPath + musicId;

        File fileLink = new File(musicPath);
        MediaPlayerAdapter.setDataFilePath(fileLink.getAbsolutePath());

        MusicLibrary.createMediaMetadataCompat(""+musicId,//musicFileId
                ""+MediaPlayerAdapter.getDataTitle(),//titleAlbum,
                ""+MediaPlayerAdapter.getGenre(),//genreAlbum
                MediaPlayerAdapter.getDataTitle(),//songTitle
                getResources().getString(R.string.txt_noti_genre));
        mCallback.onPrepare(); //media_prepare
        MediaPlayerAdapter.setMusicId(musicId);

        mPlayback.playFromMedia(fileLink.getAbsolutePath(), mCallback.mPreparedMedia);

        if(MediaPlayerAdapter.mMediaPlayer!=null) {
            MediaPlayerAdapter.mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (PlayerActivity.isRepeat) {
                        mPlayback.playFromMedia(MediaPlayerAdapter.getDataFilePath(), mCallback.mPreparedMedia);
                    } else {
                        mCallback.onSkipToNext();
                    }
                }
            });
        }else {
            mCallback.onStop();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mCallback.onSkipToNext();
                }
            }, 300);
        }
    }

    public void PrevMusicPLAYLISTOFF() {
        if(Contants.listMp3Off==null)return;

        String musicId ="";

        // As in PrevMusicPLAYLIST, the first entry or an unknown id wraps to the last entry of
        // listMp3Off.
        List<String> list = new ArrayList<String>(Arrays.asList(Contants.listMp3Off.split(",")));
        int index = list.indexOf(MediaPlayerAdapter.getMusicId());
        if (index <= 0) {
            musicId = list.get(list.size()-1);
        } else {
            musicId = list.get(index-1);
        }

        onLoadActivity();
        MediaPlayerAdapter.setDataOnOff("OFF");
        String musicPath = MEDIA_PATH10;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            File direct = new File(MEDIA_PATH11);
            if (!direct.exists()) {
                direct.mkdirs();
            }
            musicPath =MEDIA_PATH11;
        }
        musicPath = musicPath + musicId;

        File fileLink = new File(musicPath);
        MediaPlayerAdapter.setDataFilePath(fileLink.getAbsolutePath());

        MusicLibrary.createMediaMetadataCompat(""+musicId,//musicFileId
                ""+MediaPlayerAdapter.getDataTitle(),//titleAlbum,
                ""+MediaPlayerAdapter.getGenre(),//genreAlbum
                MediaPlayerAdapter.getDataTitle(),//songTitle
                getResources().getString(R.string.txt_noti_genre));
        mCallback.onPrepare(); //media_prepare
        MediaPlayerAdapter.setMusicId(musicId);

        mPlayback.playFromMedia(fileLink.getAbsolutePath(), mCallback.mPreparedMedia);

        if(MediaPlayerAdapter.mMediaPlayer!=null) {
            MediaPlayerAdapter.mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (PlayerActivity.isRepeat) {
                        mPlayback.playFromMedia(MediaPlayerAdapter.getDataFilePath(), mCallback.mPreparedMedia);
                    } else {
                        mCallback.onSkipToNext();
                    }
                }
            });
        }else {
            mCallback.onStop();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mCallback.onSkipToNext();
                }
            }, 300);
        }
    }

    private void setDiskImg(){
        // "ON" loads the icon by URL through Picasso, with the disc image as placeholder and
        // fallback. Otherwise the icon link is read as a local file.
        if(MediaPlayerAdapter.getDataOnOff().equals("ON")){
            try {
                String imgUrl = MediaPlayerAdapter.getIconLink();
                Picasso.get().load(imgUrl)
                        .placeholder(R.mipmap.discplay)
                        .error(R.mipmap.discplay)
                        .into(imageDisk.get());
            } catch (Exception e) {}
        }else{
            // Files of 200 bytes or less, including missing ones (length 0), fall back to the
            // bundled disc image.
            if ((new File(MediaPlayerAdapter.getIconLink())).length() > 200) {
                Bitmap myBitmap = BitmapFactory.decodeFile(MediaPlayerAdapter.getIconLink());
                imageDisk.get().setImageBitmap(myBitmap);
            }else{
                Bitmap myBitmap = BitmapFactory.decodeResource(MusicServicePlay.this.getResources(),R.mipmap.discplay);
                imageDisk.get().setImageBitmap(myBitmap);
            }
        }
    }

    /**
     * CLASS_NAME selects which screen's static views show the title and disc image. A null name or
     * a cleared view throws, and the remaining updates for that case are skipped.
     */
    private void ViewTitleBack(String CLASS_NAME,String value){
        try {
            switch (CLASS_NAME) {
                case "HomeFragment":
                    songTitleLabel = new WeakReference<>(HomeFragment.txtPlaying);
                    songTitleLabel.get().setText(value);
                    imageDisk = new WeakReference<>(HomeFragment.btnPlaying);
                    setDiskImg();
                    break;
                case "OffFragment":
                    songTitleLabel = new WeakReference<>(OffFragment.txtPlaying);
                    songTitleLabel.get().setText(value);
                    songTitleLabel2 = new WeakReference<>(OffFragment.txtPlaying2);
                    songTitleLabel2.get().setText(value);
                    imageDisk = new WeakReference<>(OffFragment.btnPlaying);
                    setDiskImg();
                    break;
                case "Search_Fragment":
                    songTitleLabel = new WeakReference<>(Search_Fragment.txtPlaying);
                    songTitleLabel.get().setText(value);
                    songTitleLabel2 = new WeakReference<>(Search_Fragment.txtPlaying2);
                    songTitleLabel2.get().setText(value);
                    imageDisk = new WeakReference<>(Search_Fragment.btnPlaying);
                    setDiskImg();
                    break;
                case "CatagoryDetail":
                    songTitleLabel = new WeakReference<>(CatagoryDetail.txtPlaying);
                    songTitleLabel.get().setText(value);
                    songTitleLabel2 = new WeakReference<>(CatagoryDetail.txtPlaying2);
                    songTitleLabel2.get().setText(value);
                    imageDisk = new WeakReference<>(CatagoryDetail.btnPlaying);
                    setDiskImg();
                    break;
                // The player screen only gets the title, not the disc image.
                case "PlayerActivity":
                    textViewTitle = new WeakReference<>(PlayerActivity.songTitleLabel);
                    textViewTitle.get().setText(value);
                    break;
                default:  break;
            }
        }catch (Exception ex){ }
    }
}
