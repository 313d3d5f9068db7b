/*
 * Lists playlists saved in the local SQLite Playlist table, newest first, with ad placeholder rows
 * mixed in, and returns a chosen playlist's id to the calling activity. onCreate reads the table
 * synchronously on the main thread through loadMusic, which fills mList and binds AdapterOff. It
 * also records the class name in MediaPlayerAdapter and may attach a banner ad that loads on the
 * first layout pass. Tapping a row sends an Intent with result code 101 and finishes. A row's
 * options area opens a context menu whose single entry reads that playlist again by Id and shows
 * its title, play time, genre and song count in a dialog. AdapterOff draws ViewOff entries as
 * playlist rows and every other entry as a native-ad layout.
 */
package net.dorvidor.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowMetrics;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dorvidor.mediaplayer.MediaPlayerAdapter;
import net.dorvidor.music.model.ViewAds;
import net.dorvidor.music.model.ViewHolder;
import net.dorvidor.music.model.ViewOff;
import net.dorvidor.playlist.SqLiteQuerys;

public class PlayListOFFActivity extends Activity {
    /**
     * This is the item id of the single context-menu entry, which onContextItemSelected matches.
     */
    private static final int EDIT_ID = Menu.FIRST+3;
    private ListView mListView;
    AdapterOff adapter;
    private ArrayList<Object> mList;
    ProgressBar progress;
    public View ftViewEnd;
    TextView txtNone;
    /**
     * This is a tap debounce. A tap sets it false, and it returns to true 1000 ms later, so repeat
     * taps in that window are ignored.
     */
    private Boolean nextPrev = true;
    private AdView adView;
    private RelativeLayout adContainerView;
    private boolean initialLayoutComplete = false;
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.taive);
        // Registering the list lets both long presses and showContextMenuForChild reach
        // onCreateContextMenu.
        registerForContextMenu(findViewById(android.R.id.list));
        nextPrev = true;
        txtNone = findViewById(R.id.txtNone);
        progress = findViewById(R.id.progressbar_loading);
        mListView = findViewById(android.R.id.list);
        mList = new ArrayList<Object>();
        ImageView btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ftViewEnd =  layoutInflater.inflate(R.layout.footer_view_error, null, false);

        // loadMusic uses mListView, mList and progress, so it must run after they are assigned
        // above.
        loadMusic();

        MediaPlayerAdapter.setClassName("PlayListOFFActivity");
        // Ads
        if(Constants.coban==0&&Constants.caocap==0){
            adContainerView = findViewById(R.id.homeAds);
            adView = new AdView(this);
            adContainerView.addView(adView);
            adContainerView
                    .getViewTreeObserver()
                    .addOnGlobalLayoutListener(
                            () -> {
                                // The layout listener fires on every pass. The flag limits
                                // loadBanner to the first pass, when the container width is known.
                                if (!initialLayoutComplete) {
                                    initialLayoutComplete = true;
                                    loadBanner();
                                }
                            });
        }
    }
    private void loadBanner() {
        adView.setAdUnitId(getResources().getString(R.string.ad_unit_id));
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }
    /**
     * Uses the container width once it is laid out, else the window width, and divides by density
     * to get dp; for example, 720 px at density 2.0 gives 360 dp. Any exception returns a
     * full-width inline adaptive size.
     */
    private AdSize getAdSize() {
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            int adWidthPixels;
            if (Build.VERSION.SDK_INT >= 30) {
                WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
                Rect bounds = windowMetrics.getBounds();
                adWidthPixels = bounds.width();
            } else {
                this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                adWidthPixels = displayMetrics.widthPixels;
            }
            float density = getResources().getDisplayMetrics().density;
            if (adContainerView.getWidth() != 0) {
                adWidthPixels = adContainerView.getWidth();
            }
            int adWidth = (int) (adWidthPixels / density);
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
        } catch (Exception e) {
            return AdSize.getInlineAdaptiveBannerAdSize(AdSize.FULL_WIDTH, AdSize.AUTO_HEIGHT);
        }
    }
    /**
     * Holds the Id of the row whose menu was opened most recently. It is set in
     * onCreateContextMenu and read in onContextItemSelected.
     */
    int tags = 0;
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // targetView is the whole row under the menu. Its title view carries the playlist Id as a
        // tag.
        TextView songTitle = info.targetView.findViewById(R.id.tvName);
        // Ad rows have no title view and no playlist, so they get no menu.
        if (songTitle == null) {
            return;
        }
        // Get Tags Menu
        tags = Integer.parseInt(songTitle.getTag().toString());
        // Set Title Menu
        menu.setHeaderTitle(getResources().getString(R.string.txt_off_op));
        menu.add(Menu.NONE, EDIT_ID, 0, getResources().getString(R.string.txt_off_inf));
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case EDIT_ID:
                // Dialog
                SqLiteQuerys sqlite = new SqLiteQuerys(getApplicationContext());
                // The integer Id is written into the query text. With _id DESC, the row read first
                // is the most recent match.
                Cursor musicCursor = sqlite.SELECTSQL("SELECT * FROM Playlist WHERE Id="+tags+" ORDER BY _id DESC");
                // Only the first matching row is read.
                musicCursor.moveToNext();
                String Title = musicCursor.getString(musicCursor.getColumnIndex("Title"));
                String PlayTime = musicCursor.getString(musicCursor.getColumnIndex("PlayTime"));
                String Genre = musicCursor.getString(musicCursor.getColumnIndex("Genre"));
                String Link = musicCursor.getString(musicCursor.getColumnIndex("Link"));
                musicCursor.close();
                int sizePl = 0;
                // A null Link shows no dialog, but the selection is still reported as handled.
                if(Link!=null){
                    // The song count is the number of comma-separated entries in Link. For
                    // example, "a,b,c" gives 3, and an empty Link gives 1 because splitting ""
                    // yields one empty string.
                    List<String> itemList = new ArrayList<String>(Arrays.asList(Link.split(",")));
                    sizePl = itemList.size();
                    String dialog= getResources().getString(R.string.txt_off_inf)+": "+Title+"\n\n";
                    dialog+=getResources().getString(R.string.txt_off_disk)+": "+PlayTime+"\n"+getResources().getString(R.string.txt_off_genre)+": "+Genre+"\n"+getResources().getString(R.string.txt_off_total)+": "+sizePl+" songs";
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getResources().getString(R.string.txt_off_inf)).setMessage(dialog).setCancelable(true).setPositiveButton(getResources().getString(R.string.txt_off_close), null);
                    builder.show();
                }
                // Dialog
                    return true;
            default:
                // Other menu ids are passed on to the superclass options handler.
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }
    /**
     * Reads every Playlist row newest first into mList, inserting ViewAds entries between them,
     * then binds the adapter and click handling. This runs on the calling (main) thread.
     */
    private void loadMusic() {
        int position = 0;
        SqLiteQuerys sqlite = new SqLiteQuerys(getApplicationContext());
        Cursor musicCursor = sqlite.SELECTSQL("SELECT * FROM Playlist ORDER BY _id DESC");
        while (musicCursor.moveToNext()) {
            ViewOff playlistsong = new ViewOff();
            // An ad goes before the playlist at zero-based index 2 and before indexes 9, 17, 25
            // and so on. For example, 10 playlists give p0, p1, ad, p2 to p8, ad, p9, which is 12
            // entries.
            if (position == 2 || ((position > 5) && (position % 8 == 1))) {
                mList.add(new ViewAds());
            }
            playlistsong.songId = musicCursor.getString(musicCursor.getColumnIndex("Id"));
            playlistsong.songTitle = musicCursor.getString(musicCursor.getColumnIndex("Title"));
            playlistsong.songPath = musicCursor.getString(musicCursor.getColumnIndex("PlayTime"));
            // songDate, the text shown under the title, is the PlayTime column. songPath receives
            // the same value.
            playlistsong.songDate = musicCursor.getString(musicCursor.getColumnIndex("PlayTime"));
            playlistsong.songIcon = musicCursor.getString(musicCursor.getColumnIndex("Icon"));
            mList.add(playlistsong);
            position++;
        }
        musicCursor.close();
        // The spinner is hidden once the synchronous read is done.
        progress.setVisibility(View.GONE);
        // Set select music
        adapter = new AdapterOff(getApplicationContext(), 0, mList);
        mListView.setAdapter(adapter);
        mListView.setSelector(android.R.color.transparent);
        mListView.setDivider(null);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int index, long id) {
                // Exceptions raised while reading the row's views are caught and printed, so that
                // tap is dropped.
                try {
                    if(nextPrev){
                        nextPrev=false;
                        Handler handler = new Handler();
                        Runnable r = new Runnable() {
                            public void run() {
                                nextPrev=true;
                            }
                        };
                        // The handler is bound to the main looper, so the flag is reset on the UI
                        // thread one second later.
                        handler.postDelayed(r, 1000);
                        // Open Context Menu
                        LinearLayout linOpt = v.findViewById(R.id.linOpt);
                        Log.d("OFF","Result: "+id);
                        linOpt.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                mListView.showContextMenuForChild(v);
                            }
                        });
                        // Send Data Play
                        TextView txt = v.findViewById(R.id.tvName);
                        Intent intent=new Intent(getApplicationContext(), PlayerActivity.class);
                        // The Id is taken from the title view's tag, the songId set in getView,
                        // rather than from the list position.
                        intent.putExtra("Id", txt.getTag().toString().trim());
                        intent.putExtra("OffTitle", txt.getText().toString().trim());
                        intent.putExtra("Check", "OFF");
                        MediaPlayerAdapter.setPlayType("PLAYOFF");
                        // Result code 101 marks an offline pick; PlayListActivity returns 100 for
                        // an online one.
                        setResult(101, intent);
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Two view types let ListView recycle playlist rows and ad rows separately. It only passes a
     * convertView of the matching type, so the holder cast in getView holds.
     */
    public class AdapterOff extends  ArrayAdapter<Object> {
        private final int VIEW_TYPE_OFF = 0;
        private final int VIEW_TYPE_ADS = 1;
        /**
         * This is a cached count, refreshed only in notifyDataSetChanged. Changes to the list
         * without that call leave getCount stale.
         */
        private int size = 0;
        private ArrayList<Object> mListArray;
        private LayoutInflater mInflater;

        AdapterOff(Context context, int resource, ArrayList<Object> listArray) {
            super(context, resource, listArray);
            this.mListArray = new ArrayList<>();
            // The adapter keeps the caller's own list object, so it shares entries with the
            // activity's mList.
            this.mListArray = listArray;
            this.size = mListArray.size();
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            if (type == VIEW_TYPE_OFF) {
                ViewHolder.OffViewHolder holder;
                if (convertView == null){
                    convertView = mInflater.inflate(R.layout.taive_list_nhac, parent, false);
                    holder = new ViewHolder().new OffViewHolder();
                    holder.tvTitle = convertView.findViewById(R.id.tvName);
                    holder.tvDate = convertView.findViewById(R.id.tvDate);
                    holder.imgIcon = convertView.findViewById(R.id.imgIcon);
                    convertView.setTag(holder);
                }else{
                    holder = (ViewHolder.OffViewHolder)convertView.getTag();
                }
                // The songId is stored as the title's tag. The click handler and the context menu
                // both read it back from there.
                holder.tvTitle.setTag(((ViewOff) mListArray.get(position)).songId);
                holder.tvTitle.setText(((ViewOff) mListArray.get(position)).songTitle);
                holder.tvDate.setText(((ViewOff) mListArray.get(position)).songDate);
                // Load Image with Picasso
                String fullPath = getApplication().getCacheDir().getAbsolutePath() + "/";
                File imageFile = new File(fullPath + ((ViewOff) mListArray.get(position)).songIcon);
                Picasso.get().load(imageFile).fit().error(R.mipmap.icon).placeholder(R.mipmap.icon).into(holder.imgIcon);
                // Click Options Lits
                LinearLayout linOpt = convertView.findViewById(R.id.linOpt);
                // The listener is rebound on every bind because recycled rows move between
                // positions. showContextMenuForChild passes the options view, and the list
                // resolves it to its row for AdapterContextMenuInfo.
                linOpt.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        mListView.showContextMenuForChild(v);
                    }
                });
                // Color Layout
                try {
                    convertView.setBackgroundResource(R.drawable.customshape);
                } catch (Exception e) {}
            } else {
                // Ad rows are inflated once and then reused unchanged; no data is bound to them.
                if (convertView == null){
                    Log.d("Tag", "GetCount Post: " + position);
                    convertView = mInflater.inflate(R.layout.ads_native_unified, parent, false);
                }
            }
            return convertView;
        }
        @Override
        public int getViewTypeCount(){
            return 2;
        }
        @Override
        public int getItemViewType(int position) {
            // This reads the activity's mList, which is the same object as mListArray.
            if (mList.get(position) instanceof ViewOff) {
                return VIEW_TYPE_OFF;
            } else {
                return VIEW_TYPE_ADS;
            }
        }
        @Override
        public void notifyDataSetChanged() {
            // The cached size is refreshed here before the superclass tells observers that the
            // data changed.
            if (mListArray != null) {
                size = mListArray.size();
            } else {
                size = 0;
            }
            super.notifyDataSetChanged();
        }
        @Override
        public int getCount() {
            if (mListArray == null) {
                return 0;
            }
            return size;
        }
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        // Clearing mList also empties the list the adapter holds, since both refer to the same
        // object.
        if(mList!=null){
            mList.clear();
            mList = null;
        }
        super.onDestroy();
    }
    /**
     * Recursively detaches background drawable callbacks, clears ImageView bitmaps and empties
     * child ViewGroups. AdapterView is skipped for removeAllViews because that call throws
     * UnsupportedOperationException on it.
     */
    public void unbindDrawables(View view) {
        try {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ImageView) {
                ((ImageView) view).setImageBitmap(null);
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                if (!(view instanceof AdapterView))
                    ((ViewGroup) view).removeAllViews();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
