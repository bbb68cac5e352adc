/*
 * Binds a FolderContainer's entries to RecyclerView rows, passing adsInterval to the
 * RecyclerViewAdapter base class (0 from the short constructor). Adapter positions are turned into
 * content positions through getPositionForContent, and a negative result is not an entry. Folder
 * entries get an ItemViewHolder with a counts subtitle, while file entries reuse
 * SongsAdapter.bindSong so they look like collection song rows. changeData swaps the container and
 * redraws every row.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.weltavo.android.gms.ads.AdRequest;
import com.weltavo.android.gms.ads.NativeExpressAdView;
import com.evlevan.common.adapters.RecyclerViewAdapter;
import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.holders.ItemViewHolder;
import com.evlevan.crossdj.adapters.holders.SongViewHolder;
import com.evlevan.crossdj.objects.FileDesc;
import com.evlevan.crossdj.objects.FolderContainer;
import com.squareup.picasso.Picasso;

/**
 * Entries of a folder: subfolders (view type R.id.media_folder) with their counts, then audio
 * files (R.id.media_file) shown as songs; only the files carry a MediaInfo, so binding needs no
 * file system access.
 */
public class FileAdapter extends RecyclerViewAdapter<ClickableViewHolder> {

    private final LayoutInflater mInflater;
    /**
     * May be null; the count is then 0 and lookups return null.
     */
    private FolderContainer mFolderContainer;

    public FileAdapter(Context context, FolderContainer folderContainer) {
        this(context, folderContainer, 0);
    }

    public FileAdapter(Context context, FolderContainer folderContainer, int adsInterval) {
        super(context, adsInterval);
        mFolderContainer = folderContainer;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void changeData(FolderContainer folderContainer) {
        mFolderContainer = folderContainer;
        notifyDataSetChanged();
    }

    /**
     * Returns null when there is no entry at this position.
     */
    public FileDesc getFileDescAtAdapterPosition(int position) {
        // Adapter positions can include rows added by the base class, so they are mapped to
        // content positions first; a negative content position means no entry.
        int contentPosition = getPositionForContent(position);
        return mFolderContainer == null || contentPosition < 0 ? null : mFolderContainer.getFileDescAt(contentPosition);
    }

    @Override
    protected int getContentCount() {
        return mFolderContainer == null ? 0 : mFolderContainer.getCount();
    }

    @Override
    protected int getContentViewType(int contentPosition) {
        // A null mediaInfo marks a folder; onBindContentViewHolder makes the same test to pick its
        // cast, so both must stay in step.
        return mFolderContainer.getFileDescAt(contentPosition).mediaInfo == null ? R.id.media_folder : R.id.media_file;
    }

    @Override
    public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager currentRecyclerLayoutManager) {
        // The view type from getContentViewType picks the holder class; binding casts to that same
        // class.
        if (viewType == R.id.media_folder) {
            return new ItemViewHolder(mInflater.inflate(R.layout.row_media_item, parent, false), this);
        }
        SongViewHolder svh = new SongViewHolder(mInflater.inflate(R.layout.row_song_item, parent, false), this);
        if (svh.contextMenuImageButton != null) {
            svh.contextMenuImageButton.setOnClickListener(svh);
        }
        return svh;
    }

    @Override
    protected void onBindContentViewHolder(ClickableViewHolder viewHolder, int position) {
        FileDesc fileDesc = getFileDescAtAdapterPosition(position);
        if (fileDesc.mediaInfo == null) {
            ItemViewHolder ivh = (ItemViewHolder) viewHolder;
            ivh.artworkImageView.setImageResource(R.drawable.artwork_default);
            ivh.titleTextView.setText(fileDesc.getFileName());
            // Both count texts are concatenated with no separator added here; for example, 2
            // subfolders and 0 files give the plural text for 2 followed by the no_audio_file
            // string.
            String folders = fileDesc.numFolders > 0 ?
                    mContext.getResources().getQuantityString(R.plurals.subfolder_quantity, fileDesc.numFolders, fileDesc.numFolders) :
                    mContext.getString(R.string.no_subfolder);
            String files = fileDesc.numFiles > 0 ?
                    mContext.getResources().getQuantityString(R.plurals.audio_file_quantity, fileDesc.numFiles, fileDesc.numFiles) :
                    mContext.getString(R.string.no_audio_file);
            ivh.subtitleTextView.setText(folders + files);
        } else {
            MediaInfo mediaInfo = fileDesc.mediaInfo;
            // The duration is cast to long for bindSong, and a null key becomes empty text so a
            // recycled row does not keep an earlier key.
            SongsAdapter.bindSong((SongViewHolder) viewHolder, mediaInfo.title, mediaInfo.artist, mediaInfo.album,
                    (long) mediaInfo.durationMs, mediaInfo.Bpm, mediaInfo.Key != null ? mediaInfo.Key : "",
                    Picasso.with(mContext).load(mediaInfo.artworkPath));
        }
    }

    @Override
    protected String getAdUnitId() {
        return "ca-app-pub-0000000000000000/0000000000";
    }

    @Override
    protected void launchAd(NativeExpressAdView adView) {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("1032AC967E56C1D80542B080DDE9BA3F")
                .build();
        adView.loadAd(adRequest);
    }
}
