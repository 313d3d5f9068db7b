package net.dorvidor.music;

/**
 * Purchase state for this run: 0 until the matching product is found bought, then 1.
 */
public class Constants {
    public static int coban = 0;
    public static int caocap = 0;
    public static int vip = 0;
}
