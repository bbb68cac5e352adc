/*
 * Shows a fixed table of upload services in a list, each row with a logo and a name. getView
 * inflates a row only when it has no reusable view, keeps the two child views in a ViewHolder
 * stored as the view's tag, and rebinds them by position. setSelected stores one position and asks
 * the list to redraw, so that row's title is drawn bold italic and the others normal.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.crossdj.R;

public class UploadServiceAdapter extends BaseAdapter {

    /**
     * The array is static and shared by every adapter, and its order fixes each service's
     * position. Reordering it changes which row getItem and setSelected refer to.
     */
    public static final UploadServiceGUIObject uploadServices[] = {new UploadServiceGUIObject(DjMixRemoteMedia.RemoteServices.SOUNDCLOUD,
            R.drawable.soundcloud_logo, "SoundCloud")
            , new UploadServiceGUIObject(DjMixRemoteMedia.RemoteServices.MIXCLOUD, R.drawable.mixcloud_logo_small
            , "Mixcloud")};
    private LayoutInflater mInflater;
    /**
     * This defaults to 0, so the first row shows as selected until setSelected is called.
     */
    private int selectedPosition;

    public UploadServiceAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return uploadServices.length;
    }

    @Override
    public UploadServiceGUIObject getItem(int position) {
        // With the two entries, positions such as -1 or 2 return null instead of throwing.
        return position >= 0 && position < uploadServices.length ? uploadServices[position] : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setSelected(int pos) {
        this.selectedPosition = pos;
        // This makes the list call getView again, and that is where the bold style moves to the
        // new row.
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;
        //first let's check if a cached view can be used
        if (v == null || v.getTag() == null) {
            //no cached view so let's inflate a new one
            v = mInflater.inflate(R.layout.list_with_two_icons, null);
            // A reused view without a tag is treated like no view, so every row this returns
            // carries a ViewHolder for later reuse.
            holder = new ViewHolder();
            holder.titleView = (TextView) v.findViewById(R.id.itemName);
            holder.logoView = (ImageView) v.findViewById(R.id.leftIcon);
            v.setTag(holder);
        }
        //cached view found so we get our ViewHolder from the view
        else holder = (ViewHolder) v.getTag();

        //now we fill in the ViewHolder
        holder.logoView.setImageResource(uploadServices[position].logoId);
        holder.titleView.setText(uploadServices[position].serviceName);
        // Both branches set the typeface because a reused row may still be bold from an earlier
        // position.
        if (selectedPosition == position) {
            holder.titleView.setTypeface(null, Typeface.BOLD_ITALIC);
        } else {
            holder.titleView.setTypeface(null, Typeface.NORMAL);
        }

        return v;
    }

    public static final class UploadServiceGUIObject {

        public DjMixRemoteMedia.RemoteServices uploadService;
        public int logoId;
        public String serviceName;

        public UploadServiceGUIObject(DjMixRemoteMedia.RemoteServices uploadService, int logoId, String serviceName) {
            this.uploadService = uploadService;
            this.logoId = logoId;
            this.serviceName = serviceName;
        }
    }

    /**
     * View Holder caching the logo and name views of an upload service row
     */
    private class ViewHolder {

        private ImageView logoView;
        private TextView titleView;

        public ViewHolder() {
        }

    }
}
