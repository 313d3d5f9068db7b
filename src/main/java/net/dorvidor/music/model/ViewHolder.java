/*
 * Groups one row's title, date and icon views in a non-static inner class.
 */
package net.dorvidor.music.model;

import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder {
    public class OffViewHolder {
        public TextView tvTitle, tvDate;
        public ImageView imgIcon;
    }
}
