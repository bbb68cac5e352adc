/*
 * Lists recorded mixes from a content provider, optionally filtered by title and ordered by
 * descending _ID, and lets each row be previewed, shared, edited or opened. A CursorLoader
 * supplies rows to a MyMixesAdapter, and row clicks are dispatched by the id of the clicked view.
 * Preview playback shares one MediaPlayer among startPlay, stopPlay and updatePosition, with a
 * Handler re-posting a runnable to move the seek bar. The player is released in onPause and onStop
 * and recreated when the next preview starts. Opening a mix first finds its file in the device
 * media store on a background task, then passes a MediaInfo to the host activity.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.EditMyMixActivity;
import com.evlevan.crossdj.InAppBillingManager;
import com.evlevan.crossdj.MyMixesActivity;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.ShareActivity;
import com.evlevan.crossdj.adapters.MyMixesAdapter;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;

import java.io.IOException;
import java.text.Normalizer;

public class MyMixesFragment extends AbstractSongsFragment<Cursor> {

    /**
     * Bundle keys; MIX_INFOS_KEY names the intent extra that carries a Bundle holding the other
     * five keys, as filled by retrieveBundleInfosAtPosition.
     */
    public static final String MIX_ID_KEY = "mix_id";
    public static final String MIX_COVER_KEY = "mix_cover";
    public static final String MIX_TITLE_KEY = "mix_title";
    public static final String MIX_COMMENT_KEY = "mix_comment";
    public static final String MIX_INFOS_KEY = "mix_infos";
    public static final String MIX_PATH_KEY = "mix_path";

    private TextView mTitleMixPlayTextView;

    private final Handler mHandler = new Handler();
    /**
     * When a preview ends on its own, this resets the player, rewinds the seek bar and clears the
     * adapter's playing mark by passing -1.
     */
    private MediaPlayer.OnCompletionListener mOnCompletionlistener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            stopPlay();
            if (mMediaSeekBar != null)
                mMediaSeekBar.setProgress(0);
            if (mAdapter != null)
                ((MyMixesAdapter) mAdapter).setCurrentMixIdPlaying(-1);
        }
    };
    private SeekBar mMediaSeekBar;
    /**
     * Created with the fragment, but onPause and onStop release it and set it to null, so every
     * use either checks for null or recreates it as startPlay does.
     */
    private MediaPlayer mPlayer = new MediaPlayer();
    private View mBottomBar;

    /**
     * No sort preferences or columns are offered, because onCreate turns sort-order options off
     * and the loader fixes its own order.
     */
    @Override
    protected String getSortOrientationPrefName() {
        return null;
    }

    @Override
    protected String getSortColumnIndexPrefName() {
        return null;
    }

    @Override
    protected SortColumnItem[] getSortColumns() {
        return null;
    }

    @Override
    protected View createMainView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.my_mixes_fragment, container, false);
    }

    @Override
    protected Uri getDefaultContentUri() {
        return CrossMediaStore.MyMixes.CONTENT_URI;
    }

    @Override
    protected int getDefaultSearchHintRes() {
        return R.string.search_for_recorded_mixes;
    }

    /**
     * A playTrack of false stops playback, clears the playing mark and fades the bottom bar out,
     * while true starts the mix and fades the bar in. The visibility checks keep the fade from
     * replaying when the bar is already in the target state. The adapter receives the adapter
     * position, not a row id.
     */
    private void playMixAtPosition(int selectedMixPosition, boolean playTrack) {
        if (!playTrack) {
            stopPlay();
            ((MyMixesAdapter) mAdapter).setCurrentMixIdPlaying(-1);
            if (mBottomBar.getVisibility() != View.GONE) {
                mBottomBar.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out));
                mBottomBar.setVisibility(View.GONE);
            }
        } else {
            startPlay(selectedMixPosition);
            ((MyMixesAdapter) mAdapter).setCurrentMixIdPlaying(selectedMixPosition);

            if (mBottomBar.getVisibility() != View.VISIBLE) {
                mBottomBar.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
                mBottomBar.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Releases the player if onPause has not already done so.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * Stops the preview and frees the player's native resources while the fragment is not in the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopPlay();
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        super.onPause();
    }

    /**
     * Milliseconds between seek bar refreshes, since postDelayed takes a delay in milliseconds.
     */
    private static final int UPDATE_FREQUENCY = 500;

    private final Runnable updatePositionRunnable = new Runnable() {
        public void run() {
            updatePosition();
        }
    };

    /**
     * Also removes the pending refresh runnable, which ends the updatePosition loop.
     */
    private void stopPlay() {
        //only need to do it if audio track is currently playing
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
                mPlayer.stop();
            }
            // calling reset() so it needs to be setDataSource before another begin to play.
            mPlayer.reset();
        }
        if (mMediaSeekBar != null) {
            mMediaSeekBar.setProgress(0);
        }
        mHandler.removeCallbacks(updatePositionRunnable);
    }

    private void startPlay(int mixIdPosition) {
        // Resetting first returns the player to idle, so setDataSource does not fail on a player
        // that already holds a source.
        stopPlay();

        Cursor cursor = ((RecyclerViewCursorAdapter) mAdapter).getCursorAtAdapterPosition(mixIdPosition);

        mTitleMixPlayTextView.setText(cursor.getString(cursor.getColumnIndex("title")));

        // Recreates the player after onPause or onStop has released it.
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
        }
        try {
            mPlayer.setDataSource( /* Getting the file path from content provider */
                    cursor.getString(cursor.getColumnIndex("_data")));

            // prepare() runs synchronously on the calling thread. On any of the caught failures
            // the method returns with the player idle and the seek bar not reconfigured.
            mPlayer.prepare();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // The seek bar max is the duration in milliseconds, so getCurrentPosition and seekTo use
        // the same units as its progress. For example, a three-minute mix gives a max of 180000.
        mMediaSeekBar.setMax(mPlayer.getDuration());
        mPlayer.setOnCompletionListener(mOnCompletionlistener);
        mPlayer.start();

        // Starts the refresh loop, which keeps running until stopPlay removes the runnable.
        updatePosition();
    }

    private void updatePosition() {
        // Removing the pending runnable first keeps only one in the queue, even when startPlay
        // calls this while a loop is already running. Each run re-posts itself 500 ms later, so a
        // 180000 ms mix gets about 360 refreshes.
        mHandler.removeCallbacks(updatePositionRunnable);

        mMediaSeekBar.setProgress(mPlayer.getCurrentPosition());
        mHandler.postDelayed(updatePositionRunnable, UPDATE_FREQUENCY);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasSortOrderOptions(false);
        setHasFastScrollerOptions(false);
        mTitle = getString(R.string.my_mixes);
    }

    /**
     * With no filter text, selection and args stay null and every row loads. Otherwise the title
     * is matched against both the NFD form and the raw text. For example, "é" becomes "e" plus a
     * combining accent in NFD, so titles stored in either form can match.
     */
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] selectionArgs = null;
        String selection = null;
        if (!TextUtils.isEmpty(mFilterText)) {
            String currentFilterAccentDecomposed = Normalizer.normalize(mFilterText, Normalizer.Form.NFD);
            selection = "(title LIKE ? OR title LIKE ?)";
            selectionArgs = new String[]{"%" + currentFilterAccentDecomposed + "%", "%" + mFilterText + "%"};
        }
        return new CursorLoader(getActivity(), CrossMediaStore.MyMixes.CONTENT_URI, null, selection, selectionArgs, BaseColumns._ID + " DESC");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The seek bar listener seeks only for user drags, so the setProgress calls from
        // updatePosition and stopPlay never move playback.
        super.onViewCreated(view, savedInstanceState);
        ((TextView) mEmptyView).setText(R.string.you_haven_t_recorded_any_mixes_yet);
        mBottomBar = view.findViewById(R.id.myMixBottomLayout);
        mMediaSeekBar = (SeekBar) view.findViewById(R.id.myMixSeekBar);
        mMediaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser)
                    if (mPlayer != null)
                        mPlayer.seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        mTitleMixPlayTextView = (TextView) view.findViewById(R.id.selectedMix);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Ignores results that arrive after the fragment has detached.
        if (getActivity() == null)
            return;

        // The first load creates the adapter, with ads when billing allows them, and later loads
        // only swap the cursor.
        if (mAdapter == null) {
            if (InAppBillingManager.shouldDisplayAds()) {
                setRecyclerAdapter(new MyMixesAdapter(getActivity(), data, getResources().getInteger(R.integer.ads_interval)));
                // Posting defers the ad setup until the list has been laid out and has a width.
                // The pixel width is converted to dp, rounded, then reduced by 32. For example,
                // 1080 px at density 3.0 gives 360 dp and an ad width of 328, with a height of 80.
                getRecyclerView().post(new Runnable() {
                    @Override
                    public void run() {
                        if (getRecyclerView() != null)
                            mAdapter.setupAndLoadAds((int) ((getRecyclerView().getWidth() / getResources().getDisplayMetrics().density) + 0.5f) - 32, 80);
                    }
                });
            } else {
                setRecyclerAdapter(new MyMixesAdapter(getActivity(), data));
            }
        } else
            ((RecyclerViewCursorAdapter) mAdapter).changeCursor(data);


        // The subtitle count is updated only when rows exist.
        boolean noItem = data == null || data.getCount() <= 0;
        manageEmptyView(noItem);
        if (!noItem) {
            mSubtitle = getResources().getQuantityString(R.plurals.number_of_records, data.getCount(), data.getCount());
            onActionBarTitleChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor once the loader's data is no longer valid.
        if (mAdapter != null)
            ((RecyclerViewCursorAdapter) mAdapter).changeCursor(null);
    }

    /**
     * The play button toggles, because its selected state marks the mix that is playing, so
     * passing !isSelected stops a playing mix and starts any other. A click anywhere else on the
     * row builds a MediaInfo from the row and opens that mix.
     */
    protected void onRecyclerItemClick(RecyclerView.ViewHolder clickedVH, int position, View view) {
        switch (view.getId()) {
            case R.id.shareMixButton:
                showShareDialog(position);
                break;
            case R.id.editMixButton:
                showEditDialog(position);
                break;
            case R.id.playMixButton:
                playMixAtPosition(position, !view.isSelected());
                break;
            default:
                Cursor cursor = ((RecyclerViewCursorAdapter) mAdapter).getCursorAtAdapterPosition(position);
                MediaInfo mixMediaInfos = new MediaInfo();
                mixMediaInfos.Id = cursor.getLong(cursor.getColumnIndex("_id"));
                mixMediaInfos.title = cursor.getString(cursor.getColumnIndex("title"));
                // The artist is always the fixed personal-mix string, since these rows are the
                // user's own recordings.
                mixMediaInfos.artist = getActivity().getString(R.string.personal_mix);
                mixMediaInfos.artworkPath = cursor.getString(cursor.getColumnIndex("cover_art"));
                mixMediaInfos.sourceType = 1;
                mixMediaInfos.filePath = cursor.getString(cursor.getColumnIndex("_data"));
                mixMediaInfos.durationMs = cursor.getLong(cursor.getColumnIndex("duration"));
                // Stores the position as mapped by the adapter's getPositionForContent, not the
                // raw adapter position.
                mixMediaInfos.tmpQueueIndex = mAdapter.getPositionForContent(position);

                retrieveMediaIdAndSelectMix(mixMediaInfos);

                break;
        }

    }

    /**
     * The media store lookup matches on the file path and runs off the UI thread while a loading
     * dialog is shown. The id stays -1 when the cursor is null or no row matches.
     */
    private void retrieveMediaIdAndSelectMix(final MediaInfo mixMediaInfos) {
        final ProgressDialog progress = ProgressDialog.show(getActivity(), null, getString(R.string.loading), true);
        final ContentResolver contentResolver = getActivity().getContentResolver();
        AsyncTask<Void, Void, Long> task = new AsyncTask<Void, Void, Long>() {
            @Override
            protected Long doInBackground(Void... params) {
                long mediaId = -1;
                final Cursor cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        new String[]{AudioColumns._ID, AudioColumns.TITLE, AudioColumns.ARTIST, AudioColumns.DURATION},
                        AudioColumns.DATA + " = ?", new String[]{mixMediaInfos.filePath}, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        mediaId = cursor.getLong(cursor.getColumnIndex(AudioColumns._ID));
                    }
                    cursor.close();

                }
                return mediaId;
            }

            @Override
            protected void onPostExecute(final Long mediaId) {
                // Acts only if the fragment is still attached. An unindexed file yields an
                // mvUniqueId of "-1". A CollectionActivity host gets the fragment-aware callback,
                // and any other host is cast to MyMixesActivity.
                if (getActivity() != null) {
                    mixMediaInfos.mvUniqueId = String.valueOf(mediaId);
                    if (progress != null)
                        progress.dismiss();
                    if (getActivity() instanceof CollectionActivity)
                        ((CollectionActivity) getActivity()).onMediaSelected(MyMixesFragment.this, mixMediaInfos, null, null);
                    else
                        ((MyMixesActivity) getActivity()).onMediaSelected(mixMediaInfos);
                }
            }
        };
        task.execute();
    }

    /**
     * Share and edit send the same row bundle and differ only in the activity they start.
     */
    private void showShareDialog(int mixIdPosition) {
        Intent intent = new Intent(getActivity(), ShareActivity.class);
        Bundle infos = retrieveBundleInfosAtPosition(mixIdPosition);
        intent.putExtra(MIX_INFOS_KEY, infos);
        startActivity(intent);
    }

    private void showEditDialog(int mixIdPosition) {
        Intent intent = new Intent(getActivity(), EditMyMixActivity.class);
        Bundle infos = retrieveBundleInfosAtPosition(mixIdPosition);
        intent.putExtra(MIX_INFOS_KEY, infos);
        startActivity(intent);
    }

    /**
     * Copies the row's id, cover art, title, comments and file path under the MIX_* keys that the
     * share and edit screens read.
     */
    private Bundle retrieveBundleInfosAtPosition(int mixIdPosition) {
        Cursor cursor = ((RecyclerViewCursorAdapter) mAdapter).getCursorAtAdapterPosition(mixIdPosition);
        Bundle infos = new Bundle();
        infos.putLong(MIX_ID_KEY, cursor.getLong(cursor.getColumnIndex("_id")));
        infos.putString(MIX_COVER_KEY, cursor.getString(cursor.getColumnIndex("cover_art")));
        infos.putString(MIX_TITLE_KEY, cursor.getString(cursor.getColumnIndex("title")));
        infos.putString(MIX_COMMENT_KEY, cursor.getString(cursor.getColumnIndex("comments")));
        infos.putString(MIX_PATH_KEY, cursor.getString(cursor.getColumnIndex("_data")));
        return infos;
    }
}
