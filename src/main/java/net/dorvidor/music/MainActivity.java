/*
 * Shows the home page and connects four buttons, each starting an activity for its given class.
 */
package net.dorvidor.music;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import net.dorvidor.music.fragment.HomeFragment;
import net.dorvidor.music.fragment.OffFragment;
import net.dorvidor.music.fragment.Played_Fragment;
import net.dorvidor.music.fragment.Playlist_Fragment;
import net.dorvidor.music.fragment.Search_Fragment;

/**
 * Hosts HomeFragment and opens the search, saved, history and liked screens.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Runs only on a fresh start; after recreation the fragment manager restores HomeFragment
        // itself, and replacing it would throw away the restored instance.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.mainContent, new HomeFragment(), HomeFragment.ARG_ITEM_ID)
                    .commit();
        }
        open(R.id.btnSearch, Search_Fragment.class);
        open(R.id.btnSaved, OffFragment.class);
        open(R.id.btnHistory, Played_Fragment.class);
        open(R.id.btnLiked, Playlist_Fragment.class);
    }

    /**
     * Sets the view with this id to start an Intent for the given class on each click.
     */
    private void open(int id, final Class<?> screen) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, screen));
            }
        });
    }
}
