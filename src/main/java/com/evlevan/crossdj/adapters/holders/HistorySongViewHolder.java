/*
 * Extends the song row holder with a track number view and a label view, looked up after the
 * superclass has set up the shared song fields and the row click.
 */
package com.evlevan.crossdj.adapters.holders;

import android.view.View;
import android.widget.TextView;

import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.crossdj.R;

public class HistorySongViewHolder extends SongViewHolder {

    public TextView songTrackNumberTextView;
    public TextView songLabelTextView;

    public HistorySongViewHolder(View itemView, ClickableViewHolder.OnViewHolderClickListener onViewHolderClickListener) {
        super(itemView, onViewHolderClickListener);
        songTrackNumberTextView = (TextView) itemView.findViewById(R.id.trackNumber);
        songLabelTextView = (TextView) itemView.findViewById(R.id.song_label_text_view);

    }
}
