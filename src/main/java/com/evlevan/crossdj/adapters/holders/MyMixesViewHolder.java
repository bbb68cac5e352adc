/*
 * Holds the views of one mix row: artwork, title, duration and three action buttons. The row and
 * each button register the holder as their click listener, so row clicks and button clicks reach
 * the same handler.
 */
package com.evlevan.crossdj.adapters.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.crossdj.R;

public class MyMixesViewHolder extends ClickableViewHolder {
    public ImageView songArtworkImageView;
    public TextView songTitleTextView;
    public TextView songDurationTextView;
    public View shareMixBtn;
    public View editMixBtn;
    public View playMixBtn;

    public MyMixesViewHolder(View itemView, OnViewHolderClickListener onViewHolderClickListener) {
        super(itemView, onViewHolderClickListener);
        // Every row gets the same fixed id, the one SongViewHolder also assigns.
        itemView.setId(R.id.item_recycler_parent_view);
        itemView.setOnClickListener(this);

        this.songTitleTextView = ((TextView) itemView.findViewById(R.id.song_title_text_view));
        this.songDurationTextView = ((TextView) itemView.findViewById(R.id.song_duration_text_view));
        this.songArtworkImageView = (ImageView) itemView.findViewById(R.id.song_artwork_image_view);
        // The three buttons are used right after lookup, so the layout must contain
        // shareMixButton, editMixButton and playMixButton, or construction throws a
        // NullPointerException.
        this.shareMixBtn = itemView.findViewById(R.id.shareMixButton);
        this.shareMixBtn.setOnClickListener(this);
        this.editMixBtn = itemView.findViewById(R.id.editMixButton);
        this.editMixBtn.setOnClickListener(this);
        this.playMixBtn = itemView.findViewById(R.id.playMixButton);
        this.playMixBtn.setOnClickListener(this);

    }
}
