package net.dorvidor.music.model;

/**
 * Marks an ad row in a mixed list.
 */
public class ViewAds {
}
