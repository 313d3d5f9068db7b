/*
 * Shows playlist items in a RecyclerView. Each holder remembers the Item last bound to it, so a
 * tap passes that item to the listener. Names and lengths come straight from the Item. Icons are
 * loaded with Picasso, which uses the app icon both as placeholder and on error.
 */
package net.dorvidor.music.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import net.dorvidor.music.R;
import net.dorvidor.music.model.Item;

/**
 * Grid of playlists: icon, name and length; a tap hands the item to the listener.
 */
public class PageAdapter extends RecyclerView.Adapter<PageAdapter.ItemHolder> {

    public interface ItemListener {
        void onItemClick(Item item);
    }

    private final Context mContext;
    /**
     * Held by reference; changes to the list appear only after the owner notifies the adapter.
     */
    private final ArrayList<Item> mValues;
    private final ItemListener mListener;

    public PageAdapter(Context context, ArrayList<Item> values, ItemListener itemListener) {
        mContext = context;
        mValues = values;
        mListener = itemListener;
    }

    class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView imgIcon;
        TextView tvName, tvTime;
        /**
         * Reassigned on every bind, so a recycled holder reports the item it currently shows.
         */
        Item item;

        ItemHolder(View v) {
            super(v);
            imgIcon = v.findViewById(R.id.imgIcon);
            tvName = v.findViewById(R.id.tvName);
            tvTime = v.findViewById(R.id.tvPlayTime);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // With a null listener, taps do nothing.
            if (mListener != null) {
                mListener.onItemClick(item);
            }
        }
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.page_item, parent, false);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
        Item item = mValues.get(position);
        holder.item = item;
        holder.tvName.setText(item.name);
        holder.tvTime.setText(item.time);
        // Loading on every bind replaces the icon a recycled holder showed before.
        Picasso.get().load(item.icon).placeholder(R.mipmap.icon).error(R.mipmap.icon).into(holder.imgIcon);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }
}
