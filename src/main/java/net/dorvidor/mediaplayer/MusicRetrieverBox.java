package net.dorvidor.mediaplayer;

/**
 * Holds the details of one track, as MusicLibrary turns them into session metadata.
 */
public class MusicRetrieverBox {

    public static class Item {
        private final String id;
        private final String title;
        private final String album;
        private final String duration;
        private final String artist;

        /**
         * The fifth value is what getArtist() returns; MusicLibrary passes the track's path there.
         */
        public Item(String id, String title, String album, String duration, String artist) {
            this.id = id;
            this.title = title;
            this.album = album;
            this.duration = duration;
            this.artist = artist;
        }

        public String getId() { return id; }
        public String getTitle() { return title; }
        public String getAlbum() { return album; }
        public String getDuration() { return duration; }
        public String getArtist() { return artist; }
    }
}
