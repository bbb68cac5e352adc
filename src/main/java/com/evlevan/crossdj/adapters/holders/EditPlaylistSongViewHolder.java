package com.evlevan.crossdj.adapters.holders;

import android.view.View;
import android.widget.ImageButton;

import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.crossdj.R;

/**
 * Song row of the playlist editor, with the handle that starts a drag; the adapter sets the
 * handle's touch listener.
 */
public class EditPlaylistSongViewHolder extends SongViewHolder {

    public ImageButton moveItemImageButton;

    public EditPlaylistSongViewHolder(View itemView, ClickableViewHolder.OnViewHolderClickListener onViewHolderClickListener) {
        super(itemView, onViewHolderClickListener);
        // Null when the row layout has no moveSongsButton view.
        moveItemImageButton = (ImageButton) itemView.findViewById(R.id.moveSongsButton);
    }
}
