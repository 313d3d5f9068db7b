package net.dorvidor.music.mediacutter;

/**
 * The cut screen's player: one local file, loaded and prepared before its length is read.
 */
public interface PlayerAdapterCut {

    void loadMedia(String path);

    void release();

    boolean isPlaying();

    void play();

    void reset();

    void pause();

    void seekTo(int position);

    int getTotalTime();
}
