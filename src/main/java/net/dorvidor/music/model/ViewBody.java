package net.dorvidor.music.model;

/**
 * A search result row.
 */
public class ViewBody {
    public String tvModelTag, tvModelTitle, tvModelTime, imgModelIcon, tvModelVisit, tvModeGenre, tvModeIntro, tvModelLike;
}
