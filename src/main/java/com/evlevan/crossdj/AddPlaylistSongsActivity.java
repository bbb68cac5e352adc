/*
 * Hosts the track picker fragment full screen and turns the save action into one bulk add to the
 * playlist manager. The fragment is created once and found again by its container id after
 * recreation, so mFragment points at the instance that holds the ticks.
 */
package com.evlevan.crossdj;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.evlevan.common.db.PlaylistManager;
import com.evlevan.crossdj.fragments.concrete.AddPlaylistSongsFragment;

/**
 * Lists the collection with check boxes (AddPlaylistSongsFragment); save appends the ticked tracks
 * to the playlist given by "playlist_uri" (its members uri).
 */
public class AddPlaylistSongsActivity extends AppCompatActivity {

    private AddPlaylistSongsFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Only on first creation; after recreation the fragment manager has already restored the
        // fragment, and a second replace would put a fresh, unticked one in its place.
        if (savedInstanceState == null) {
            mFragment = new AddPlaylistSongsFragment();
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, mFragment).commit();
        } else {
            mFragment = (AddPlaylistSongsFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is built in code, with save always shown in the action bar.
        menu.add(Menu.NONE, R.id.action_save_playlist, Menu.NONE, R.string.save)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save_playlist) {
            Uri playlistUri = getIntent().getParcelableExtra("playlist_uri");
            // The ticked ids are read from the fragment at the moment of saving, and finish
            // follows straight after the add.
            PlaylistManager.getInstance(this).addSetOfTracks(playlistUri, mFragment.retrieveTrackIdsAdded());
            finish();
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
