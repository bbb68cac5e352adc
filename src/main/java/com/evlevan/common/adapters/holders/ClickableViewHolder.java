package com.evlevan.common.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;

/**
 * Row holder that reports clicks on its row and on any child it is set as click listener of;
 * subclasses find their views and wire the listener.
 */
public class ClickableViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public interface OnViewHolderClickListener {
        void onViewHolderClick(RecyclerView.ViewHolder viewHolder, View v);
    }

    public ImageButton contextMenuImageButton;
    private final OnViewHolderClickListener mOnViewHolderClickListener;

    /**
     * The listener may be null; clicks are then ignored.
     */
    public ClickableViewHolder(View itemView, OnViewHolderClickListener onViewHolderClickListener) {
        super(itemView);
        mOnViewHolderClickListener = onViewHolderClickListener;
    }

    /**
     * Set as listener of the row or of a child. The clicked view is passed on, so one listener can
     * tell the row from its children.
     */
    @Override
    public void onClick(View v) {
        if (mOnViewHolderClickListener != null) {
            mOnViewHolderClickListener.onViewHolderClick(this, v);
        }
    }
}
