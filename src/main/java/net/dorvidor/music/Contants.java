package net.dorvidor.music;

public class Contants {
    public static final String PREF_NAME = "MusicPref";
    // A thumbnail or mp3 file name is appended to these.
    public static final String pathThumb = "https://www.tunes-site.example/data/upload/playlist/thumb/";
    public static final String pathMp3 = "https://www.tunes-site.example/data/upload/mp3/";
    // Appended to a storage directory; a file name follows musicFolder and ringMp3Folder directly,
    // ringFolder is followed by "/" and the name.
    public static final String musicFolder = "/RelaxingMusic/";
    public static final String ringFolder = "/RelaxingMusic/Ringtones";
    public static final String ringMp3Folder = "/RelaxingMusic/Mp3/";
    // Comma-separated mp3 names of the online and the offline playlist now loaded.
    public static String listMp3 = null;
    public static String listMp3Off = null;
}
