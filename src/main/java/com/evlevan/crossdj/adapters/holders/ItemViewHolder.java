package com.evlevan.crossdj.adapters.holders;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.crossdj.R;

/**
 * Generic row holder with artwork, title, subtitle and an optional context menu button.
 */
public final class ItemViewHolder extends ClickableViewHolder {

    public ImageView artworkImageView;
    public TextView titleTextView;
    public TextView subtitleTextView;
    /**
     * Artwork lookup running for this row, so a rebind can cancel it (see ArtistsAdapter).
     */
    public AsyncTask<Long, Void, Long> currentTask;

    /**
     * @param itemView                   Parent view that must contain a "R.id.title_text_view" and a "R.id.subtitle_text_view"
     * @param onViewHolderClickListener  listener notified of clicks on the item and its context menu button
     */
    public ItemViewHolder(View itemView, OnViewHolderClickListener onViewHolderClickListener) {
        super(itemView, onViewHolderClickListener);

        // Every row gets the same id, so a listener can tell a click on the row from a click on
        // the menu button.
        itemView.setId(R.id.item_recycler_parent_view);
        itemView.setOnClickListener(this);

        // Throws ClassCastException if itemView is not a ViewGroup.
        ViewGroup layoutView = (ViewGroup) itemView;
        layoutView.setFocusable(true);
        // Children cannot take focus, so the row is focused and clicked as a single item.
        layoutView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        titleTextView = ((TextView) layoutView.findViewById(R.id.title_text_view));
        subtitleTextView = ((TextView) layoutView.findViewById(R.id.subtitle_text_view));
        artworkImageView = (ImageView) layoutView.findViewById(R.id.song_artwork_image_view);
        contextMenuImageButton = (ImageButton) layoutView.findViewById(R.id.item_menu_image_button);

        // The menu button is optional; layouts without one still work.
        if (contextMenuImageButton != null) {
            contextMenuImageButton.setOnClickListener(this);
        }
    }
}
