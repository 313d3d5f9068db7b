/*
 * Builds the playback notification for the music service from session metadata and playback state.
 * The constructor creates four actions once, each with a media-button pending intent for previous,
 * play, pause or next, so a tap reaches the session through MediaButtonReceiver. getNotification
 * makes sure the low-importance channel exists on Android O and later and falls back to
 * MusicLibrary's metadata when none is given. It uses pause or play as the middle button depending
 * on whether the state is playing. The content intent reopens PlayerActivity with a marker that
 * tells a saved file from a stream.
 */
package net.dorvidor.mediaplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.media.app.NotificationCompat.MediaStyle;
import androidx.media.session.MediaButtonReceiver;

import java.io.File;

import net.dorvidor.music.PlayerActivity;
import net.dorvidor.music.R;

/**
 * Builds the media-style notification of {@link MusicServicePlay}: previous, play or pause, next.
 */
public class MediaNotificationManager {

    /**
     * The same id is used to create the channel and to build each notification, so the lookup
     * below finds the channel after the first call.
     */
    private static final String CHANNEL_ID = "net.dorvidor.music.playback";
    /**
     * A fixed request code makes each new content intent update the earlier one through
     * FLAG_UPDATE_CURRENT instead of adding another.
     */
    private static final int REQUEST_CODE = 501;

    private final MusicServicePlay mService;
    private final NotificationManager mNotificationManager;

    private final NotificationCompat.Action mPrevAction;
    private final NotificationCompat.Action mPlayAction;
    private final NotificationCompat.Action mPauseAction;
    private final NotificationCompat.Action mNextAction;

    public MediaNotificationManager(MusicServicePlay service) {
        mService = service;
        mNotificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        mPrevAction = new NotificationCompat.Action(android.R.drawable.ic_media_previous,
                service.getString(R.string.txt_noti_prev),
                MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));
        mPlayAction = new NotificationCompat.Action(android.R.drawable.ic_media_play,
                service.getString(R.string.txt_noti_play),
                MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_PLAY));
        mPauseAction = new NotificationCompat.Action(android.R.drawable.ic_media_pause,
                service.getString(R.string.txt_noti_pause),
                MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_PAUSE));
        mNextAction = new NotificationCompat.Action(android.R.drawable.ic_media_next,
                service.getString(R.string.txt_noti_next),
                MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_SKIP_TO_NEXT));
    }

    public NotificationManager getNotificationManager() {
        return mNotificationManager;
    }

    /**
     * The service posts the only notification of the app, so all of them go.
     */
    public void onDestroy() {
        mNotificationManager.cancelAll();
    }

    public Notification getNotification(MediaMetadataCompat metadata, PlaybackStateCompat state,
                                        MediaSessionCompat.Token token) {
        // Channels exist only from API 26; the lookup means the channel is created once and then
        // reused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && mNotificationManager.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    mService.getString(R.string.txt_noti_channel), NotificationManager.IMPORTANCE_LOW);
            mNotificationManager.createNotificationChannel(channel);
        }
        // Null metadata is replaced, because getDescription on a null reference would throw.
        if (metadata == null) {
            metadata = MusicLibrary.getMetadata();
        }
        MediaDescriptionCompat description = metadata.getDescription();
        // Only STATE_PLAYING counts, so paused, buffering or stopped states all show the play
        // button.
        boolean isPlaying = state.getState() == PlaybackStateCompat.STATE_PLAYING;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mService, CHANNEL_ID);
        // Compact-view indices 0, 1 and 2 refer to the three actions added below, in order:
        // previous, play or pause, and next.
        builder.setStyle(new MediaStyle().setMediaSession(token).setShowActionsInCompactView(0, 1, 2))
                .setSmallIcon(R.mipmap.icon)
                .setLargeIcon(MediaPlayerAdapter.getBitmap())
                .setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setContentIntent(createContentIntent())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(mPrevAction)
                .addAction(isPlaying ? mPauseAction : mPlayAction)
                .addAction(mNextAction);
        return builder.build();
    }

    /**
     * Reopens the player on what plays now, told apart as the now-playing bars do: OFFAGAIN for a
     * saved file, AGAIN for a stream.
     */
    private PendingIntent createContentIntent() {
        String link = MediaPlayerAdapter.getDataLink();
        // A file longer than 100 bytes counts as saved; for a URL or a missing path File.length
        // returns 0, so it counts as a stream.
        boolean saved = link != null && new File(link).length() > 100;
        Intent intent = new Intent(mService, PlayerActivity.class);
        intent.putExtra("Check", saved ? "OFFAGAIN" : "AGAIN");
        // SINGLE_TOP reuses a PlayerActivity already on top instead of stacking a new one;
        // NEW_TASK allows starting it from outside an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE exists from API 23, and newer Android versions require a pending
            // intent to state whether it is mutable.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity(mService, REQUEST_CODE, intent, flags);
    }
}
