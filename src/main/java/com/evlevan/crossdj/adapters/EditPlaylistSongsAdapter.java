/*
 * Playlist-editing adapter whose rows can be dragged to a new place. Touching a row's move handle
 * hands the gesture to the DragAndDropRecyclerView, which reports the drag through
 * setElementsAreFloating and updateFloatingElements. While an element floats,
 * getPositionForContent remaps positions so the list shows the dragged song at its current target
 * without touching the cursor. Stable ids from playlist member ids let RecyclerView track rows
 * through these remaps.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.common.widgets.DragAndDropRecyclerView;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.holders.EditPlaylistSongViewHolder;
import com.evlevan.crossdj.cursors.MappedCursor;

public class EditPlaylistSongsAdapter extends SongsAdapter {

    private boolean mElementsAreFloating = false;
    /**
     * Both positions are -1 whenever no element is floating.
     */
    private int mCurrentToPosition = -1;
    private int mOriginalFromPosition = -1;
    public EditPlaylistSongsAdapter(Context context, Cursor c) {
        super(context, c);
        setHasStableIds(true);
    }

    /**
     * Starting a drag sets both the origin and the current target to fromPosition, so nothing
     * shifts until the target moves; ending a drag resets both to -1.
     */
    public void setElementsAreFloating(boolean areElementsFloating, int fromPosition) {
        mElementsAreFloating = areElementsFloating;
        mOriginalFromPosition = fromPosition;
        mCurrentToPosition = fromPosition;
        if (!mElementsAreFloating) {
            mCurrentToPosition = -1;
            mOriginalFromPosition = -1;
        }
    }

    public void updateFloatingElements(int fromPosition, int toPosition) {
        // Rebinding only when the target changes avoids a full refresh on every touch move within
        // the same slot.
        if (toPosition != mCurrentToPosition) {
            mCurrentToPosition = toPosition;
            notifyDataSetChanged();
        }
    }

    @Override
    public ClickableViewHolder onCreateViewHolder(ViewGroup parent,
                                             int viewType,
                                             RecyclerView.LayoutManager currentRecyclerLayoutManager) {
        ViewGroup rowContainer = (ViewGroup)mInflater.inflate(R.layout.row_edit_song_item, parent, false);
        final EditPlaylistSongViewHolder epsvh = new EditPlaylistSongViewHolder(rowContainer, EditPlaylistSongsAdapter.this);

        // Assumes the adapter is attached to a DragAndDropRecyclerView; any other parent makes
        // this cast throw.
        final DragAndDropRecyclerView rv = (DragAndDropRecyclerView) parent;
        epsvh.moveItemImageButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean eventConsumed = false;
                // Only DOWN and UP are consumed; other actions return false.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    rv.manageMoveFromTouch(event, epsvh.itemView, v.getTop());
                    eventConsumed = true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    rv.touchEventsEnded();
                    eventConsumed = true;
                }
                return eventConsumed;
            }
        });
        return epsvh;
    }

    @Override
    public int getPositionForContent(int position) {
        int cursorPosition = super.getPositionForContent(position);
        // Dragging from 2 to 5 maps positions 2, 3, 4 and 5 to cursor rows 3, 4, 5 and 2. Dragging
        // from 5 to 2 maps positions 2, 3, 4 and 5 to rows 5, 2, 3 and 4. Positions outside the
        // span keep the base result.
        if (mElementsAreFloating) {
            if (position == mCurrentToPosition) {
                cursorPosition = mOriginalFromPosition;
            } else if (position > mCurrentToPosition && position < mOriginalFromPosition) {
                cursorPosition = position - 1;
            } else if (position < mCurrentToPosition && position > mOriginalFromPosition) {
                cursorPosition = position + 1;
            } else if (position == mOriginalFromPosition) {
                // When the target equals the origin neither branch applies, so the origin keeps
                // the base result.
                if (mCurrentToPosition > mOriginalFromPosition)
                    cursorPosition = position + 1;
                else if (mCurrentToPosition < mOriginalFromPosition) {
                    cursorPosition = position - 1;
                }
            }
        }

        return cursorPosition;
    }

    @Override
    public long getItemId(int position) {
        // The cursor must be a MappedCursor; its playlist member id is the stable id RecyclerView
        // uses to follow rows while positions are remapped.
        Cursor c = getCursorAtAdapterPosition(position);
        return ((MappedCursor)c).getPlaylistMemberId();
    }
}
