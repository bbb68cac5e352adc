/*
 * Binds a sessions cursor to ItemViewHolder rows that show the default artwork, the session name
 * and a formatted creation time. Columns are looked up by name, so a cursor lacking name or
 * creation_time throws while binding.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.holders.ItemViewHolder;

import java.text.DateFormat;
import java.util.Date;

/**
 * Session rows: name and creation date, with the menu button that opens, renames or deletes the
 * session.
 */
public class HistoryAdapter extends RecyclerViewCursorAdapter<ClickableViewHolder> {

    protected LayoutInflater mInflater;

    public HistoryAdapter(Context context, Cursor c) {
        super(context, c);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onBindCursorToViewHolder(ClickableViewHolder viewHolder, int position) {
        ItemViewHolder ivh = (ItemViewHolder) viewHolder;
        ivh.artworkImageView.setImageResource(R.drawable.artwork_default);
        ivh.titleTextView.setText(mCursor.getString(mCursor.getColumnIndexOrThrow("name")));
        // creation_time holds milliseconds since the epoch
        long creationTime = mCursor.getLong(mCursor.getColumnIndexOrThrow("creation_time"));
        // Formatted in the device's locale and time zone, with a medium date and a short time.
        ivh.subtitleTextView.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(creationTime)));
    }

    @Override
    public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager currentRecyclerLayoutManager) {
        ViewGroup rowContainer = (ViewGroup) mInflater.inflate(R.layout.row_media_item, parent, false);
        ItemViewHolder ivh = new ItemViewHolder(rowContainer, this);
        // The menu button is shown on every row created here; clicks on the holder are reported to
        // this adapter.
        ivh.contextMenuImageButton.setVisibility(View.VISIBLE);
        return ivh;
    }
}
