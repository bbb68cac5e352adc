/*
 * Adds a checkbox to the song row holder and registers the holder itself as the checkbox's click
 * listener, as is done for the row.
 */
package com.evlevan.crossdj.adapters.holders;

import android.view.View;
import android.widget.CheckBox;

import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.crossdj.R;

public class AddPlaylistSongsViewHolder extends SongViewHolder {

    public CheckBox songToAddCheckBox;

    public AddPlaylistSongsViewHolder(View itemView, ClickableViewHolder.OnViewHolderClickListener onViewHolderClickListener) {
        super(itemView, onViewHolderClickListener);

        songToAddCheckBox = (CheckBox) itemView.findViewById(R.id.song_to_add_check_box);
        songToAddCheckBox.setOnClickListener(this);
    }
}
