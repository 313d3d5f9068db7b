/*
 * Feeds a ListView of search results mixed with ad rows, telling them apart by whether the list
 * element is a ViewBody. Result rows take their text from the ViewBody and carry extra values in
 * view tags for the click handler to read. Their icons are loaded with Picasso. Ad rows only
 * inflate their layout. The row count is a cached size that follows the list only when
 * notifyDataSetChanged is called.
 */
package net.dorvidor.music;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import net.dorvidor.music.model.ViewBody;

/**
 * Search results (ViewBody) and ad rows (anything else). Each result row keeps in its views and
 * tags what Search_Fragment's click reads back.
 */
public class AdapterSearch extends ArrayAdapter<Object> {

    /**
     * View types must lie between 0 and getViewTypeCount() - 1, here 0 and 1.
     */
    private final int VIEW_TYPE_BODY = 0;
    private final int VIEW_TYPE_ADS = 1;
    private ArrayList<Object> mListArray;
    private LayoutInflater mInflater;
    private int size = 0;

    public AdapterSearch(Context context, int resource, ArrayList<Object> listArray) {
        super(context, resource, listArray);
        this.mListArray = listArray;
        this.size = listArray.size();
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == VIEW_TYPE_BODY) {
            // ListView recycles views by type, so a result row only ever reuses a search_item
            // layout.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.search_item, parent, false);
            }
            ViewBody body = (ViewBody) mListArray.get(position);
            TextView tvName = convertView.findViewById(R.id.tvName);
            TextView tvViews = convertView.findViewById(R.id.tvViews);
            TextView tvPlayTime = convertView.findViewById(R.id.tvPlayTime);
            TextView tvGenre = convertView.findViewById(R.id.tvGenre);
            ImageView imgIcon = convertView.findViewById(R.id.imgIcon);
            tvName.setText(body.tvModelTitle);
            // Tags keep tvModelTag, tvModelLike, tvModeIntro and the icon address alongside the
            // shown text, for the row click to read back.
            tvName.setTag(body.tvModelTag);
            tvViews.setText(body.tvModelVisit);
            tvPlayTime.setText(body.tvModelTime);
            tvPlayTime.setTag(body.tvModelLike);
            tvGenre.setText(body.tvModeGenre);
            tvGenre.setTag(body.tvModeIntro);
            imgIcon.setTag(body.imgModelIcon);
            // Picasso cancels an earlier load into the same recycled ImageView, so a reused row
            // does not end up with a stale icon.
            Picasso.get().load(body.imgModelIcon)
                    .placeholder(R.mipmap.icon).error(R.mipmap.icon).into(imgIcon);
        } else if (convertView == null) {
            convertView = mInflater.inflate(R.layout.ads_native_unified, parent, false);
        }
        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        return mListArray.get(position) instanceof ViewBody ? VIEW_TYPE_BODY : VIEW_TYPE_ADS;
    }

    @Override
    public void notifyDataSetChanged() {
        // Refreshing the cached size here keeps getCount in step with the list; without it, added
        // rows stay hidden.
        this.size = mListArray == null ? 0 : mListArray.size();
        super.notifyDataSetChanged();
    }

    /**
     * The size kept at construction or at the last notifyDataSetChanged, so rows added to the
     * list by the loading task are counted only once the adapter is told.
     */
    @Override
    public int getCount() {
        return mListArray == null ? 0 : size;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }
}
