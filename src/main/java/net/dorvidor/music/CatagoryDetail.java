package net.dorvidor.music;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of the playing bar that MusicServicePlay updates when the class name is "CatagoryDetail".
 */
public class CatagoryDetail {
    public static TextView txtPlaying, txtPlaying2;
    public static ImageView btnPlaying;
}
