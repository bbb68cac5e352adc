/*
 * Keeps the child views of one song row and makes the whole row a single focusable, clickable unit
 * whose clicks go to this holder. Only the title and duration views are required by the layout
 * contract. The artist/album, artwork, menu, BPM and key lookups return null when a layout lacks
 * them, and nothing here dereferences them.
 */
package com.evlevan.crossdj.adapters.holders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.crossdj.R;

public class SongViewHolder extends ClickableViewHolder {

    public ImageView songArtworkImageView;
    public TextView songTitleTextView;
    public TextView songArtistAlbumTextView;
    public TextView songDurationTextView;
    public TextView songBpmTextView;
    public TextView songKeyTextView;

    /**
     * @param itemView                   Parent view that must contain a "R.id.song_title_text_view" and a "R.id.song_duration_text_view"
     * @param onViewHolderClickListener  listener notified of clicks on the item
     */
    public SongViewHolder(View itemView, OnViewHolderClickListener onViewHolderClickListener) {
        super(itemView, onViewHolderClickListener);

        // The cast requires itemView to be a ViewGroup such as a layout root. A plain View throws
        // ClassCastException.
        ViewGroup layoutView = (ViewGroup) itemView;
        layoutView.setFocusable(true);
        itemView.setId(R.id.item_recycler_parent_view);
        itemView.setOnClickListener(this);

        // Blocking descendant focus keeps focus on the row itself rather than on inner views such
        // as the menu button.
        layoutView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        songTitleTextView = ((TextView) layoutView.findViewById(R.id.song_title_text_view));
        songArtistAlbumTextView = ((TextView) layoutView.findViewById(R.id.song_artist_and_album_text_view));
        songDurationTextView = ((TextView) layoutView.findViewById(R.id.song_duration_text_view));
        songArtworkImageView = (ImageView) layoutView.findViewById(R.id.song_artwork_image_view);
        // contextMenuImageButton is inherited, so this fills the superclass field. No click
        // listener is attached to it here.
        contextMenuImageButton = (ImageButton) layoutView.findViewById(R.id.item_menu_image_button);
        songBpmTextView = (TextView) layoutView.findViewById(R.id.song_bpm_text_view);
        songKeyTextView = (TextView) layoutView.findViewById(R.id.song_key_text_view);
    }
}
