package com.evlevan.common.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

/**
 * Adapter over the rows of a cursor; subclasses bind the cursor, already moved to the row shown.
 */
public abstract class RecyclerViewCursorAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerViewAdapter<VH> {

    protected Cursor mCursor;
    /**
     * Optional view type of each content row, by content position; rows past the array get 0.
     */
    private int[] mItemViewTypes;

    public RecyclerViewCursorAdapter(Context context, Cursor c) {
        this(context, c, 0);
    }

    public RecyclerViewCursorAdapter(Context context, Cursor c, int adsInterval) {
        super(context, adsInterval);
        mCursor = c;
    }

    public RecyclerViewCursorAdapter(Context context, Cursor c, int[] itemViewTypes) {
        // Chained with an interval of 0, so an adapter with per-row view types never shows ads.
        this(context, c, 0);
        mItemViewTypes = itemViewTypes;
    }

    /**
     * @param position adapter position; mCursor is on the matching row
     */
    public abstract void onBindCursorToViewHolder(VH viewHolder, int position);

    @Override
    protected int getContentCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    @Override
    protected int getContentViewType(int contentPosition) {
        return mItemViewTypes != null && contentPosition < mItemViewTypes.length ? mItemViewTypes[contentPosition] : 0;
    }

    @Override
    protected void onBindContentViewHolder(VH viewHolder, int position) {
        // The cursor is moved to the content row. The subclass still gets the adapter position,
        // and a row the cursor cannot reach is left unbound.
        if (mCursor.moveToPosition(getPositionForContent(position))) {
            onBindCursorToViewHolder(viewHolder, position);
        }
    }

    /**
     * Returns the cursor moved to the row shown at this adapter position, or null if there is none.
     */
    public Cursor getCursorAtAdapterPosition(int position) {
        if (mCursor == null || !mCursor.moveToPosition(getPositionForContent(position))) {
            return null;
        }
        return mCursor;
    }

    /**
     * Shows the new cursor and closes the old one.
     */
    public void changeCursor(Cursor cursor) {
        // The same cursor again is ignored; going on would close the cursor still in use.
        if (cursor == mCursor) {
            return;
        }
        Cursor oldCursor = mCursor;
        mCursor = cursor;
        // The adapter switches to the new cursor before the old one is closed. A null cursor shows
        // an empty list.
        notifyDataSetChanged();
        if (oldCursor != null) {
            oldCursor.close();
        }
    }
}
