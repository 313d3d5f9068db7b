package net.dorvidor.music.model;

/**
 * One playlist of a grid page; icon is the full thumbnail URL and time the formatted length.
 */
public class Item {
    private String id;
    public String name, icon, time, genre, intro, views, liked;

    public Item(String id, String name, String icon, String time, String genre, String intro, String views, String liked) {
        this.id = id;
        this.name = name;
        this.icon = icon;
        this.time = time;
        this.genre = genre;
        this.intro = intro;
        this.views = views;
        this.liked = liked;
    }

    public String getId() {
        return id;
    }

    public String getIcon() {
        return icon;
    }
}
