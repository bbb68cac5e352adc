package com.evlevan.common.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.mvlib.R;
import com.weltavo.android.gms.ads.AdSize;
import com.weltavo.android.gms.ads.NativeExpressAdView;

/**
 * Adapter whose content rows can be interleaved with native ad rows: once setupAndLoadAds has
 * run, one ad follows every adsInterval content rows. Content positions (rows of the data) and
 * adapter positions (rows shown, ads included) are mapped by getPositionForContent.
 */
public abstract class RecyclerViewAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements ClickableViewHolder.OnViewHolderClickListener {

    public interface OnItemClickListener {
        void onItemClick(RecyclerView.ViewHolder viewHolder, int position, View v);
    }

    protected Context mContext;
    private OnItemClickListener mOnItemClickListener;
    /**
     * Content rows between two ads; 0 or less means no ads.
     */
    private final int mAdsInterval;
    /**
     * Null until setupAndLoadAds is called, so no ad row exists before that.
     */
    private AdSize mAdSize;

    public RecyclerViewAdapter(Context context, int adsInterval) {
        mContext = context;
        mAdsInterval = adsInterval;
    }

    protected abstract int getContentCount();

    public abstract T onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager currentRecyclerLayoutManager);

    /**
     * @param position adapter position of the content row
     */
    protected abstract void onBindContentViewHolder(T viewHolder, int position);

    protected int getContentViewType(int contentPosition) {
        return 0;
    }

    protected String getAdUnitId() {
        return null;
    }

    protected void launchAd(NativeExpressAdView adView) {
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * Sizes are in dp. Ads show only for an adapter built with an interval and an ad unit id.
     */
    public void setupAndLoadAds(int adWidth, int adHeight) {
        // Ads need a positive interval and an ad unit id. The refresh is needed because the item
        // count and every position after the first ad change.
        if (mAdsInterval > 0 && getAdUnitId() != null) {
            mAdSize = new AdSize(adWidth, adHeight);
            notifyDataSetChanged();
        }
    }

    private boolean hasAds() {
        return mAdSize != null;
    }

    private boolean isAdPosition(int position) {
        // Every (interval + 1)th adapter position is an ad: with an interval of 3, positions 3, 7
        // and 11.
        return hasAds() && (position + 1) % (mAdsInterval + 1) == 0;
    }

    /**
     * With an interval of 3, adapter positions 0,1,2 are content 0,1,2, position 3 is an ad and
     * position 4 is content 3.
     */
    public int getPositionForContent(int position) {
        // (position + 1) / (interval + 1) counts the ads at or before this position.
        return hasAds() ? position - (position + 1) / (mAdsInterval + 1) : position;
    }

    @Override
    public int getItemCount() {
        int count = getContentCount();
        // One ad follows each full group of interval rows: 7 content rows with an interval of 3
        // give 7 + 2 = 9 rows. hasAds means the interval is above 0 here.
        return hasAds() ? count + count / mAdsInterval : count;
    }

    @Override
    public int getItemViewType(int position) {
        // Ad rows use R.id.ad_banner as their view type, so content view types must differ from it
        // or they get an ad holder.
        return isAdPosition(position) ? R.id.ad_banner : getContentViewType(getPositionForContent(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == R.id.ad_banner) {
            NativeExpressAdView adView = new NativeExpressAdView(mContext);
            // mAdSize is set here, since ad view types exist only once hasAds is true.
            adView.setAdSize(mAdSize);
            adView.setAdUnitId(getAdUnitId());
            adView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            launchAd(adView);
            return new RecyclerView.ViewHolder(adView) {
            };
        }
        // The cast holds while this adapter is attached to a RecyclerView, which is the parent
        // here.
        return onCreateViewHolder(parent, viewType, ((RecyclerView) parent).getLayoutManager());
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Ad rows are not bound; their ad was set up and launched when the holder was made.
        if (!isAdPosition(position)) {
            // The cast holds because every non-ad holder comes from the subclass's
            // onCreateViewHolder.
            onBindContentViewHolder((T) holder, position);
        }
    }

    @Override
    public void onViewHolderClick(RecyclerView.ViewHolder viewHolder, View v) {
        int position = viewHolder.getAdapterPosition();
        // NO_POSITION means the holder is no longer tied to a row. The position given is an
        // adapter position, with ads counted.
        if (mOnItemClickListener != null && position != RecyclerView.NO_POSITION) {
            mOnItemClickListener.onItemClick(viewHolder, position, v);
        }
    }
}
