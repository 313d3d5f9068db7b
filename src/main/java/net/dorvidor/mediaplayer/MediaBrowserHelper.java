/*
 * Keeps a media browser connected to one service and passes session events on to many listeners.
 * onStart builds and connects the browser once. When the connection succeeds, the connection
 * callback builds a controller from the session token and registers the single forwarding
 * callback. It then pushes the current metadata and playback state through that callback and
 * subscribes to the root, so subclasses get onChildrenLoaded. onStop undoes all of this and also
 * empties the listener list, so listeners must register again after the next onStart.
 */
package net.dorvidor.mediaplayer;

import android.content.ComponentName;
import android.content.Context;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.media.MediaBrowserServiceCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects a {@link MediaBrowserCompat} to the given service, subscribes to its root and gives a
 * {@link MediaControllerCompat} on the service's session; the controller's callbacks go on to
 * every callback registered here.
 */
public class MediaBrowserHelper {

    private static final String TAG = "MediaBrowserHelper";

    private final Context mContext;
    private final Class<? extends MediaBrowserServiceCompat> mServiceClass;
    /**
     * Listeners that get forwarded controller events; registerCallback refuses null and
     * duplicates, and onStop empties the list.
     */
    private final List<MediaControllerCompat.Callback> mCallbacks = new ArrayList<>();

    /**
     * Both are null before onStart and after onStop; the controller stays null until onConnected
     * runs, which is what getTransportControls checks.
     */
    private MediaBrowserCompat mMediaBrowser;
    private MediaControllerCompat mMediaController;

    public MediaBrowserHelper(Context context, Class<? extends MediaBrowserServiceCompat> serviceClass) {
        mContext = context;
        mServiceClass = serviceClass;
    }

    public void registerCallback(MediaControllerCompat.Callback callback) {
        // A callback already in the list is not added again, so it gets each forwarded event once.
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
            // A callback added after the connection gets the current state at once.
            if (mMediaController != null) {
                callback.onMetadataChanged(mMediaController.getMetadata());
                callback.onPlaybackStateChanged(mMediaController.getPlaybackState());
            }
        }
    }

    public void onStart() {
        // The null check means repeated onStart calls without an onStop in between connect only
        // once.
        if (mMediaBrowser == null) {
            mMediaBrowser = new MediaBrowserCompat(mContext, new ComponentName(mContext, mServiceClass),
                    mConnectionCallback, null);
            mMediaBrowser.connect();
        }
    }

    public void onStop() {
        // The forwarding callback is unregistered before the controller is dropped, so the old
        // session no longer calls into it.
        if (mMediaController != null) {
            mMediaController.unregisterCallback(mControllerCallback);
            mMediaController = null;
        }
        if (mMediaBrowser != null) {
            mMediaBrowser.disconnect();
            // Setting the field to null lets the next onStart build a new browser instead of
            // reusing the disconnected one.
            mMediaBrowser = null;
        }
        // After this, listeners from before onStop get no further events.
        mCallbacks.clear();
    }

    /**
     * Throws IllegalStateException while not connected.
     */
    public MediaControllerCompat.TransportControls getTransportControls() {
        if (mMediaController == null) {
            throw new IllegalStateException("MediaBrowserHelper is not connected");
        }
        return mMediaController.getTransportControls();
    }

    /**
     * Returns null while not connected, so subclasses must check before use.
     */
    protected MediaControllerCompat getMediaController() {
        return mMediaController;
    }

    /**
     * Called with the children of the service's root once they have been loaded.
     */
    protected void onChildrenLoaded(@NonNull String parentId, @NonNull List<MediaBrowserCompat.MediaItem> children) {
    }

    private final MediaBrowserCompat.ConnectionCallback mConnectionCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            // The session token is only available once the connection has succeeded, so the
            // controller is built here and not in onStart.
            mMediaController = new MediaControllerCompat(mContext, mMediaBrowser.getSessionToken());
            mMediaController.registerCallback(mControllerCallback);
            // Pushing the current values once gives listeners registered before the connection an
            // initial state without waiting for a change.
            mControllerCallback.onMetadataChanged(mMediaController.getMetadata());
            mControllerCallback.onPlaybackStateChanged(mMediaController.getPlaybackState());
            // Subscribing to the root makes mSubscriptionCallback deliver the children to the
            // overridable onChildrenLoaded.
            mMediaBrowser.subscribe(mMediaBrowser.getRoot(), mSubscriptionCallback);
        }

        @Override
        public void onConnectionFailed() {
            // Only logged; the controller stays null, so getTransportControls keeps throwing.
            Log.d(TAG, "onConnectionFailed: " + mServiceClass.getName());
        }
    };

    private final MediaBrowserCompat.SubscriptionCallback mSubscriptionCallback = new MediaBrowserCompat.SubscriptionCallback() {
        @Override
        public void onChildrenLoaded(@NonNull String parentId, @NonNull List<MediaBrowserCompat.MediaItem> children) {
            MediaBrowserHelper.this.onChildrenLoaded(parentId, children);
        }
    };

    /**
     * The only callback registered on the controller; it loops over mCallbacks, so listeners can
     * come and go without touching the controller.
     */
    private final MediaControllerCompat.Callback mControllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            for (MediaControllerCompat.Callback callback : mCallbacks) {
                callback.onMetadataChanged(metadata);
            }
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            for (MediaControllerCompat.Callback callback : mCallbacks) {
                callback.onPlaybackStateChanged(state);
            }
        }

        @Override
        public void onSessionDestroyed() {
            for (MediaControllerCompat.Callback callback : mCallbacks) {
                callback.onSessionDestroyed();
            }
        }
    };
}
