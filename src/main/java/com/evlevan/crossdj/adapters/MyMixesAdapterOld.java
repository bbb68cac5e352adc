/*
 * Binds mix rows from an audio cursor to list item views through the support CursorAdapter.
 * newView inflates each row once and adds one upload progress row per remote service. bindView
 * then fills the row, reuses a ViewHolder kept in the view's tag, and wires the play, cover, share
 * and edit clicks. Play and cover clicks go to an OnActionItemListener, while share and edit open
 * ShareActivity or EditMyMixActivity with the mix's data under the MIX_ key constants.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.crossdj.EditMyMixActivity;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.ShareActivity;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.widgets.MixUploadLayout;
import com.squareup.picasso.Picasso;

import java.io.File;

public class MyMixesAdapterOld extends CursorAdapter {
    private LayoutInflater inflater = null;
    protected Context mContext;
    /**
     * Keys shared with the activities that receive the mix data; showEditDialog puts the values
     * straight on the intent, showPublishDialog inside a bundle.
     */
    public static final String MIX_ID_KEY = "mix_id";
    public static final String MIX_COVER_KEY = "mix_cover";
    public static final String MIX_PATH_KEY = "mix_path";
    public static final String MIX_TITLE_KEY = "mix_title";
    public static final String MIX_COMMENT_KEY = "mix_comment";

    /**
     * Row action callbacks; position is the cursor position the row had when it was bound, and
     * view is the whole row rather than the clicked button.
     */
    public interface OnActionItemListener {
        void onPlayClick(long mixId, View view, int position);
        void onLongPlayClick(long mixId, View view, int position);
        void onCoverChooserClick(long mixId);
    }

    /**
     * flags go to the support CursorAdapter unchanged; the context is kept for Picasso and for
     * starting the share and edit activities.
     */
    public MyMixesAdapterOld(Context context, Cursor c, int flags) {
        super(context, c, flags);
        inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
    }

    private OnActionItemListener onActionItemListener;

    /**
     * Sets the single listener for all three callbacks. With none set, play and cover clicks are
     * ignored, while share and edit still work because they never use it.
     */
    public void setOnCoverChooserListener(OnActionItemListener listener) {
        onActionItemListener = listener;
    }

    /**
     * Only stores the id; rows already on screen keep their button state until they are bound
     * again, for example after notifyDataSetChanged.
     */
    public void setMixIdPreviewing(long mixIdPreviewing) {
        currentMixIdPreviewing = mixIdPreviewing;
    }

    private long currentMixIdPreviewing;

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = inflater.inflate(R.layout.my_mix_list_item,parent, false);
        constructProgressLayout(mContext,(MixUploadLayout) v);
        return v;
    }

    /**
     * Adds one upload progress row per remote service below the mix title.
     */
    private void constructProgressLayout(Context context,MixUploadLayout parent) {
        LinearLayout uploadLayouts = new LinearLayout(context);
        // These params and the BELOW rule take effect only if the parent lays out as a
        // RelativeLayout with a mixTitle child.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, R.id.mixTitle);
        uploadLayouts.setOrientation(LinearLayout.VERTICAL);
        // Exactly two rows are built, for the first two RemoteServices values; an enum with fewer
        // constants would throw ArrayIndexOutOfBoundsException. Each row is tagged with its
        // service name, which is all that tells the rows apart.
        for (int i = 0; i < 2; i++) {
            RelativeLayout uploadProgressLayout = (RelativeLayout) inflater.inflate(R.layout.upload_progress_layout, uploadLayouts, false);
            uploadLayouts.addView(uploadProgressLayout);

            String serviceName = MixSession.getDjMixInstance().remoteMedia().getServiceName(DjMixRemoteMedia.RemoteServices.values()[i]);

            uploadProgressLayout.setTag(serviceName);
        }
        parent.addView(uploadLayouts,lp);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final long mixId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
        final String titleMix = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
        final String mixPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
        final String coverPath = cursor.getString(cursor.getColumnIndexOrThrow("cover_art"));
        final String mixComment = cursor.getString(cursor.getColumnIndexOrThrow("comments"));
        // Captured now so onPlayClick reports the position the row had at bind time.
        final int positionMix = cursor.getPosition();

        ((MixUploadLayout)view).setFilePath(mixPath);

        ViewHolder viewHolder;
        // A freshly inflated view has no tag, so its child views are looked up once and cached;
        // later binds of the same recycled view skip findViewById.
        if (view.getTag() == null) {
            viewHolder = new ViewHolder();
            viewHolder.mixId = mixId;
            viewHolder.coverView = (ImageView) view.findViewById(R.id.cover);
            viewHolder.titleTextView = (TextView) view.findViewById(R.id.mixTitle);
            viewHolder.durationTextView = (TextView) view.findViewById(R.id.mixDuration);
            viewHolder.playButton = (ImageView) view.findViewById(R.id.playMixButton);
            viewHolder.shareButton = (ImageView) view.findViewById(R.id.shareMixButton);
            viewHolder.editButton = (ImageView) view.findViewById(R.id.editMixButton);

            view.setTag(viewHolder);
        }

        viewHolder = (ViewHolder) view.getTag();

        removeTextWatchers(viewHolder);

        // mixId records which mix the view showed last; when a recycled view switches to another
        // mix, the reset hook runs before the new values are bound.
        if (viewHolder.mixId != mixId) {
            resetViewHolder(viewHolder);
            viewHolder.mixId = mixId;
        }

        // Listeners are replaced on every bind, so a recycled view never fires for the mix it
        // showed before.
        viewHolder.playButton .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onActionItemListener != null) {
                    onActionItemListener.onPlayClick(mixId, view, positionMix);
                }
            }
        });

        // Selected only when this row's id equals the id last passed to setMixIdPreviewing.
        viewHolder.playButton.setSelected(currentMixIdPreviewing == mixId);

        viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPublishDialog(mixId, titleMix, mixComment, coverPath, mixPath);
            }
        });

        viewHolder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditDialog(mixId, titleMix, mixComment, coverPath, mixPath);
            }
        });

        // Unlike MyMixesAdapter, the cover is loaded with no resize; an empty path shows the
        // placeholder and a bare file path is loaded as a file.
        Picasso.with(mContext).load(TextUtils.isEmpty(coverPath) ? null
                : coverPath.startsWith("/") ? Uri.fromFile(new File(coverPath)) : Uri.parse(coverPath))
                .placeholder(R.drawable.artwork_default)
                .centerCrop()
                .into(viewHolder.coverView);

        viewHolder.coverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onActionItemListener != null) {
                    onActionItemListener.onCoverChooserClick(mixId);
                }
            }
        });

        viewHolder.titleTextView.setText(titleMix);

        // Duration is in milliseconds, as stored in the MediaStore DURATION column.
        long durationInMs = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));

        viewHolder.durationTextView.setText(CollectionUtils.convertTimeToPresentableString(durationInMs, true));
    }

    private void resetViewHolder(ViewHolder viewHolder) {

    }

    private void removeTextWatchers(ViewHolder viewHolder) {

    }

    /**
     * Cached child views plus the id of the mix last bound, stored as the row view's tag.
     */
    private static class ViewHolder {
        private long mixId;
        private ImageView coverView;
        private TextView titleTextView;
        private TextView durationTextView;
        private ImageView playButton;
        private ImageView shareButton;
        private ImageView editButton;
    }

    /**
     * Passes each value as a top-level extra. No FLAG_ACTIVITY_NEW_TASK is set, so mContext must
     * be able to start activities directly, as an Activity can.
     */
    private void showEditDialog(long mixId, String mixTitle, String mixComment, String coverPath, String filePath) {
        Intent dataFromMix = new Intent(mContext, EditMyMixActivity.class);
        dataFromMix.putExtra(MIX_ID_KEY,mixId);
        dataFromMix.putExtra(MIX_COVER_KEY, coverPath);
        dataFromMix.putExtra(MIX_TITLE_KEY, mixTitle);
        dataFromMix.putExtra(MIX_COMMENT_KEY, mixComment);
        dataFromMix.putExtra(MIX_PATH_KEY, filePath);
        mContext.startActivity(dataFromMix);
    }

    /**
     * Packs the same five values into one Bundle under the extra name mix_infos, so ShareActivity
     * has to read them from that bundle rather than from the intent.
     */
    private void showPublishDialog(long mixId, String mixTitle, String mixComment, String coverPath, String filePath) {
        Intent dataFromMix = new Intent(mContext,ShareActivity.class);
        Bundle mixInfos = new Bundle();
        mixInfos.putLong(MIX_ID_KEY,mixId);
        mixInfos.putString(MIX_COVER_KEY, coverPath);
        mixInfos.putString(MIX_TITLE_KEY, mixTitle);
        mixInfos.putString(MIX_COMMENT_KEY, mixComment);
        mixInfos.putString(MIX_PATH_KEY, filePath);

        dataFromMix.putExtra("mix_infos",mixInfos);
        mContext.startActivity(dataFromMix);
    }
}
