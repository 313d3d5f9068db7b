package net.dorvidor.music.model;

/**
 * A saved playlist row.
 */
public class ViewOff {
    public String songId, songTitle, songPath, songDate, songIcon;
}
