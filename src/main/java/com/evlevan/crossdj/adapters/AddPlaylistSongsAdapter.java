/*
 * Song list adapter for choosing tracks to add to a playlist. Each row has a checkbox whose state
 * is kept as a set of track_id values rather than row positions. Taps go through checkPosition,
 * which toggles the id, and rebinding reads the set back. The caller collects the result with
 * getTrackIdsAddedSet.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.holders.AddPlaylistSongsViewHolder;

import java.util.HashSet;
import java.util.Set;

public class AddPlaylistSongsAdapter extends SongsAdapter {

    /**
     * Keyed by track id, so the choice stays with the track however rows are recycled or
     * repositioned.
     */
    private Set<Long> mTrackIdsAddedSet = new HashSet<>();

    public AddPlaylistSongsAdapter(Context context, Cursor c) {
        super(context, c);

    }

    @Override
    public ClickableViewHolder onCreateViewHolder(ViewGroup parent,
                                             int viewType,
                                             RecyclerView.LayoutManager currentRecyclerLayoutManager) {
        ViewGroup rowContainer = (ViewGroup) mInflater.inflate(R.layout.row_add_song_item, parent, false);
        AddPlaylistSongsViewHolder apsvh = new AddPlaylistSongsViewHolder(rowContainer, AddPlaylistSongsAdapter.this);
        return apsvh;
    }

    @Override
    public void onBindCursorToViewHolder(ClickableViewHolder viewHolder, int position) {
        super.onBindCursorToViewHolder(viewHolder, position);
        AddPlaylistSongsViewHolder apsvh = (AddPlaylistSongsViewHolder) viewHolder;
        long id = mCursor.getLong(mCursor.getColumnIndexOrThrow("track_id"));
        // Recycled holders keep the previous row's checkbox state, so each bind resets it from the
        // set.
        apsvh.songToAddCheckBox.setChecked(mTrackIdsAddedSet.contains(id));
    }

    public void checkPosition(AddPlaylistSongsViewHolder apsvh, int position){
        // Moves the shared cursor to the tapped row as a side effect, so it no longer points at
        // the row last bound.
        int contentPosition = getPositionForContent(position);
        mCursor.moveToPosition(contentPosition);
        long id = mCursor.getLong(mCursor.getColumnIndexOrThrow("track_id"));
        boolean idAlreadyAdded = mTrackIdsAddedSet.contains(id);
        // Toggle: a second tap on the same track removes it, so a track is never added twice.
        if (idAlreadyAdded) {
            mTrackIdsAddedSet.remove(id);
            apsvh.songToAddCheckBox.setChecked(false);
        } else {
            mTrackIdsAddedSet.add(id);
            apsvh.songToAddCheckBox.setChecked(true);
        }
    }

    public Set<Long> getTrackIdsAddedSet() {
        // The live set is returned, so later taps keep changing what the caller holds.
        return mTrackIdsAddedSet;
    }

}
