/*
 * Hosts the playlist editor on a temporary copy of a playlist. onCreate passes the copy's uri and
 * the playlist name to EditPlaylistSongsFragment. The save menu item reads the copy's member ids
 * in play order and replaces the original playlist's members with them. onDestroy deletes the
 * temporary playlist by its fixed name once the activity is finishing, so saving has to happen
 * before finish().
 */
package com.evlevan.crossdj;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.evlevan.common.db.PlaylistManager;
import com.evlevan.crossdj.fragments.concrete.EditPlaylistSongsFragment;

/**
 * Edits a copy of a playlist ("temp_playlist_uri", made by PlaylistSongsFragment) with
 * EditPlaylistSongsFragment; save writes the copy's tracks, in order, over the original
 * ("original_playlist_uri"). Leaving in any way drops the copy.
 */
public class EditPlaylistSongsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Only on a fresh start: after a recreation the fragment manager restores the existing
        // fragment, and adding another here would stack a second editor.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            // The fragment edits the temporary copy, so nothing reaches the original playlist
            // until save runs.
            args.putParcelable("content_uri", getIntent().getParcelableExtra("temp_playlist_uri"));
            args.putString("playlist_name", getIntent().getStringExtra("playlist_name"));
            EditPlaylistSongsFragment fragment = new EditPlaylistSongsFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.action_save_playlist, Menu.NONE, R.string.save)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save_playlist) {
            // Save runs before finish so the copy's rows are read before onDestroy deletes the
            // temporary playlist.
            saveTempPlaylist();
            finish();
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void saveTempPlaylist() {
        Uri tempUri = getIntent().getParcelableExtra("temp_playlist_uri");
        Uri originalUri = getIntent().getParcelableExtra("original_playlist_uri");
        Cursor cursor = getContentResolver().query(tempUri, new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID},
                null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);
        // With no cursor nothing is written, and the original playlist keeps its old members.
        if (cursor == null)
            return;
        long[] mediaIds = new long[cursor.getCount()];
        // Cursor positions are 0-based and match the array index; rows come sorted by play order,
        // so members with play orders 5, 2 and 9 land at indexes 1, 0 and 2.
        while (cursor.moveToNext())
            mediaIds[cursor.getPosition()] = cursor.getLong(0);
        cursor.close();
        PlaylistManager playlistManager = PlaylistManager.getInstance(this);
        // The original is emptied first and then refilled, so its final order is exactly the
        // copy's order; an empty copy leaves the original empty.
        playlistManager.removeAll(originalUri);
        playlistManager.addTo(originalUri, new PlaylistManager.AddPlaylistParameter(mediaIds));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing tells a real exit from a configuration change, where the copy must survive
        // for the recreated activity.
        if (isFinishing()) {
            getContentResolver().delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                    MediaStore.Audio.PlaylistsColumns.NAME + " = ?", new String[]{"Cross_Temp_Playlist"});
        }
    }
}
