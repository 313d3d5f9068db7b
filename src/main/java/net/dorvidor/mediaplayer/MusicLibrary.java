/*
 * Builds MediaMetadataCompat for the track being played and keeps each one in a static map keyed
 * by media id, which getMediaItems turns into playable browser items. createMediaMetadataCompat
 * records the item as the playing one and then stores its metadata, so getMetadata reflects the
 * last item created; before any item exists it returns fixed default metadata.
 */
package net.dorvidor.mediaplayer;

import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MusicLibrary {

  /**
   * A repeat call with the same id replaces the earlier entry.
   */
  public static final HashMap<String, MediaMetadataCompat> music = new HashMap<>();

  public static List<MediaBrowserCompat.MediaItem> getMediaItems() {
    List<MediaBrowserCompat.MediaItem> result = new ArrayList<>();
    // HashMap iteration order is unspecified, so items are not listed in the order they were
    // added.
    for (MediaMetadataCompat metadata : music.values()) {
      result.add(
          new MediaBrowserCompat.MediaItem(metadata.getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
    }
    return result;
  }

  private static MusicRetrieverBox.Item playingItem;
  public static MediaMetadataCompat getMetadata() {
	MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
	if (playingItem != null) {
	  builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, playingItem.getId());
	  builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, playingItem.getAlbum());
	  builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, playingItem.getArtist());
	  builder.putString(MediaMetadataCompat.METADATA_KEY_GENRE, playingItem.getDuration());
	  // Art and icon URIs come from the adapter's shared icon link, not from the item.
	  builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, MediaPlayerAdapter.getIconLink());
	  builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, MediaPlayerAdapter.getIconLink());
	  builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, playingItem.getTitle());
	} else {
	  builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "123456789");
	  builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "\u25b6 Sleeping Music");
	  builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "Relaxing Music");
	  builder.putString(MediaMetadataCompat.METADATA_KEY_GENRE, "4:10");
	  builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Relaxing music for sleeping");
	}
	return builder.build();

  }

  public static void createMediaMetadataCompat(String id, String album, String duration, String path, String title) {
	// playingItem must be set first because getMetadata reads it.
	playingItem   = new MusicRetrieverBox.Item(id, title, album, duration, path);
	music.put(id, getMetadata());
  }

  public static String getRoot() {
    // Fixed root id for media browsing.
    return "root";
  }


}
