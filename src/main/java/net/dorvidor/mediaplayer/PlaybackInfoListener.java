package net.dorvidor.mediaplayer;

import android.support.v4.media.session.PlaybackStateCompat;

/**
 * Listener to provide state updates from
 * {@link MediaPlayerAdapter} (the media player).
 */
public abstract class PlaybackInfoListener {

  /**
   * Called on every state change the adapter reports.
   */
  public abstract void onPlaybackStateChange(PlaybackStateCompat state);

  /**
   * Empty by default, so subclasses override it only if needed.
   */
  public void onPlaybackCompleted() {
  }
}
