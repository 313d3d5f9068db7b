package net.dorvidor.music.model;

/**
 * Id of the playlist the player last opened.
 */
public class CatId {
    private static int catId;

    public static void setCatId(int id) {
        catId = id;
    }

    public static int getCatId() {
        return catId;
    }
}
