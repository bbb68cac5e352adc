/*
 * Shows a playlist's songs in play order and lets the user reorder them by drag and drop or remove
 * one by swiping its row sideways. onCreate builds a MediaPlaylist over mContentUri and reads the
 * swipe thresholds. The loader's cursor feeds an EditPlaylistSongsAdapter. onRecyclerViewCreated
 * attaches a drag listener and a swipe touch listener, and both write their changes through
 * mPlaylist. Both listeners cast mAdapter to EditPlaylistSongsAdapter, so they rely on
 * onLoadFinished having set it first.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.media.MediaPlaylist;
import com.evlevan.common.widgets.DragAndDropRecyclerView;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.EditPlaylistSongsAdapter;
import com.evlevan.crossdj.cursors.MappedCursor;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;
import com.evlevan.crossdj.loaders.PlaylistSongsLoader;

public final class EditPlaylistSongsFragment extends AbstractSongsFragment<Cursor> {

    /**
     * Created in onCreate over the same URI the loader queries; receives every move and removal.
     */
    MediaPlaylist mPlaylist;
    /**
     * Horizontal distance in pixels a touch must travel before it counts as a swipe; at zero or
     * below, swiping is turned off entirely.
     */
    private float mSlop;
    /**
     * Pixels per second, scaled to screen density, bounding the speed that counts as a dismissing
     * fling.
     */
    private int mMinFlingVelocity, mMaxFlingVelocity;
    /**
     * Milliseconds for the snap-back animation when a swipe does not dismiss its row.
     */
    private long mAnimationTime;
    /**
     * Zero means not yet measured; it is read from the view on the first swipe touch, once the
     * view has been laid out.
     */
    private int mRecyclerViewWidth = 0;
    private String mPlaylistName;
    /**
     * While a drag is in progress, the adapter shows rows in their moved order without touching
     * the cursor; the playlist is written only once, when the drop ends.
     */
    private DragAndDropRecyclerView.OnMoveElementListener mOnMoveListener = new DragAndDropRecyclerView.OnMoveElementListener() {

        @Override
        public void startMove(int position) {
            EditPlaylistSongsAdapter adapter = (EditPlaylistSongsAdapter) mAdapter;
            adapter.setElementsAreFloating(true, position);

        }

        @Override
        public void onElementMoved(int initialPosition, int newPosition) {
            EditPlaylistSongsAdapter adapter = (EditPlaylistSongsAdapter) mAdapter;
            // Called for each step of the drag with the original position and the current one, so
            // the adapter can shift the rows in between.
            adapter.updateFloatingElements(initialPosition, newPosition);
        }

        @Override
        public void endMove(int initialPosition, int newPosition) {
            // A negative position marks a drop that did not land on a row. In that case the
            // playlist is left untouched, and the rows are shown again in their own order.
            EditPlaylistSongsAdapter adapter = (EditPlaylistSongsAdapter) mAdapter;
            // Floating mode is cleared on every drop, including one that is discarded.
            adapter.setElementsAreFloating(false, -1);
            if (initialPosition >= 0 && newPosition >= 0) {
                mPlaylist.move(initialPosition, newPosition);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Swipe-to-remove handler; swipingView, cellIsMobile, initialXPosition and velocityTracker
     * carry one gesture across the intercept, touch and end steps.
     */
    private RecyclerView.OnItemTouchListener mOnTouchListener = new RecyclerView.OnItemTouchListener() {
        View swipingView;
        boolean cellIsMobile = false;
        float initialXPosition;
        VelocityTracker velocityTracker;

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            boolean wantToInterceptMotionEvent = false;
            // Only an idle list starts a swipe, so a touch that scrolls the list vertically never
            // drags a row.
            if (rv.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialXPosition = e.getRawX();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float currentXPos = e.getRawX();
                        // With a slop of 24, a down at x=100 and a move to x=130 give an offset of
                        // 30, which exceeds the slop, so the row becomes mobile.
                        float moveOffset = Math.abs(initialXPosition - currentXPos);
                        if (mSlop <= 0) {
                            return false;
                        } else if (moveOffset > mSlop) {
                            cellIsMobile = true;
                            // The row under the finger becomes the swiped view; if there is none,
                            // the swipe is abandoned.
                            swipingView = rv.findChildViewUnder(currentXPos, e.getY());
                            if (swipingView == null) {
                                cellIsMobile = false;
                                return false;
                            }
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        cellIsMobile = false;
                        break;
                    default:
                        break;
                }
                // Keep intercepting for as long as a row is being swiped
                wantToInterceptMotionEvent = cellIsMobile;
            }
            return wantToInterceptMotionEvent;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            // Does nothing until the intercept step has picked a row.
            if (swipingView != null) {

                if (velocityTracker == null) {
                    // Obtained lazily on the first event of a swipe and released in
                    // manageEndSwipe.
                    velocityTracker = VelocityTracker.obtain();
                }

                if (mRecyclerViewWidth <= 0) {
                    mRecyclerViewWidth = rv.getWidth();
                }

                switch (e.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        float currentXPosition = e.getX();
                        float moveOffset = currentXPosition - initialXPosition;
                        velocityTracker.addMovement(e);
                        // The row follows the finger horizontally.
                        swipingView.setTranslationX(moveOffset);
                        break;
                    case MotionEvent.ACTION_UP:
                        cellIsMobile = false;
                        manageEndSwipe(rv, e);
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }

        // Decides on finger up whether the row is dismissed, which slides it off and removes it,
        // or springs back to its place.
        private void manageEndSwipe(final RecyclerView rv, MotionEvent e) {
            if (velocityTracker != null) {

                velocityTracker.addMovement(e);
                // Units of 1000 give pixels per second, the same units as the fling limits.
                velocityTracker.computeCurrentVelocity(1000);
                float absXVelocity = Math.abs(velocityTracker.getXVelocity());
                float absYVelocity = Math.abs(velocityTracker.getYVelocity());
                // Recycled and set to null so the next swipe obtains a new tracker.
                velocityTracker.clear();
                velocityTracker.recycle();
                velocityTracker = null;

                float absOffsetXPosition = Math.abs(initialXPosition - e.getRawX());
                final ViewPropertyAnimatorCompat animation = ViewCompat.animate(swipingView);
                // Dismisses when the row was dragged past half the width, or on a fling that is
                // mostly horizontal, within the fling speed limits and at least 20% of the width
                // long. With width 1000, an offset of 600 dismisses; an offset of 250 at an x
                // velocity of 2000 and a y velocity of 300 dismisses if 2000 lies within the
                // limits; an offset of 150 springs back.
                if (absOffsetXPosition > mRecyclerViewWidth / 2
                        || mMinFlingVelocity <= absXVelocity && absXVelocity <= mMaxFlingVelocity && absYVelocity < absXVelocity && absOffsetXPosition >= mRecyclerViewWidth * 0.2f) {
                    RecyclerView.ViewHolder vh = rv.getChildViewHolder(swipingView);
                    // Captured now because the removal runs later, when the animation ends.
                    final int position = vh.getPosition();
                    float targetXPosition;
                    // A row moved left, or not moved at all, leaves to the left; otherwise it
                    // leaves to the right.
                    if (swipingView.getTranslationX() <= 0) {
                        targetXPosition = -swipingView.getWidth();
                    } else {
                        targetXPosition = swipingView.getWidth();
                    }
                    swipingView.clearAnimation();
                    animation.translationX(targetXPosition).setDuration(300).setInterpolator(AnimationUtils.loadInterpolator(getActivity(), android.R.interpolator.overshoot)).setListener(new ViewPropertyAnimatorListener() {

                        // Set by onAnimationCancel, so a cancelled slide resets the row instead of
                        // deleting the song.
                        boolean hasBeenCanceled = false;

                        @Override
                        public void onAnimationStart(View view) {

                        }

                        @Override
                        public void onAnimationEnd(View view) {
                            if (hasBeenCanceled) {
                                view.setTranslationX(0); // for good measure.
                            } else {
                                EditPlaylistSongsAdapter adapter = (EditPlaylistSongsAdapter) mAdapter;
                                // The playlist member row id from the cursor identifies the entry
                                // to remove from the playlist.
                                MappedCursor c = (MappedCursor) adapter.getCursorAtAdapterPosition(position);
                                long playlistMemberRowId = c.getPlaylistMemberId();
                                mPlaylist.removeMedia(playlistMemberRowId);

                            }
                        }

                        @Override
                        public void onAnimationCancel(View view) {
                            hasBeenCanceled = true;
                        }
                    }).start();
                } else {
                    // Not dismissed: the row bounces back to its resting position.
                    animation.translationX(0)
                            .setDuration(mAnimationTime)
                            .setInterpolator(AnimationUtils.loadInterpolator(getActivity(), android.R.interpolator.bounce))
                            .start();
                }
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Analysis, search and sort menus are hidden, which is why the sort hooks below return
        // null.
        setHasAnalysisOptions(false);
        setHasSearchOptions(false);
        setHasSortOrderOptions(false);
        Bundle args = getArguments();
        if (args != null) {
            mPlaylistName = args.getString("playlist_name");
        }
        // Without a playlist name the title keeps whatever value the superclass set.
        if (!TextUtils.isEmpty(mPlaylistName)) {
            mTitle = getString(R.string.edit_stuff, mPlaylistName);
        }
        // mContentUri is inherited from the superclass, and the loader below queries the same URI.
        mPlaylist = new MediaPlaylist(getActivity(), mContentUri);
        mSlop = getResources().getDimension(R.dimen.min_swipe_touch_slop);
        ViewConfiguration viewConfiguration = ViewConfiguration.get(getActivity());
        mMinFlingVelocity = viewConfiguration.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = viewConfiguration.getScaledMaximumFlingVelocity();
        // Platform short animation time, used for the snap-back.
        mAnimationTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Ordered by play_order so adapter positions line up with the positions passed to
        // mPlaylist.move.
        return new PlaylistSongsLoader(getActivity(), mContentUri, null, null, null,
                "play_order", false, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The first load creates the adapter; later loads swap in the new cursor and keep the
        // adapter and its listeners.
        if (mAdapter == null) {
            setRecyclerAdapter(new EditPlaylistSongsAdapter(getActivity(), data));
        } else {
            RecyclerViewCursorAdapter adapter = (RecyclerViewCursorAdapter) mAdapter;
            adapter.changeCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (mAdapter != null) {
            RecyclerViewCursorAdapter adapter = (RecyclerViewCursorAdapter) mAdapter;
            // Releases the cursor when the loader resets; the adapter stays attached.
            adapter.changeCursor(null);
        }
    }

    @Override
    protected SortColumnItem[] getSortColumns() {
        // No sort columns, matching the disabled sort options.
        return null;
    }

    @Override
    protected String getSortColumnIndexPrefName() {
        return null;
    }

    @Override
    protected String getSortOrientationPrefName() {
        return null;
    }

    @Override
    protected Uri getDefaultContentUri() {
        // Default URI the superclass falls back on.
        return CrossMediaStore.Collection.CONTENT_URI;
    }

    @Override
    protected int getDefaultSearchHintRes() {
        return R.string.search_for_tracks;
    }

    @Override
    protected View createMainView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.edit_playlist_songs_fragment, container, false);
    }

    @Override
    protected void onRecyclerViewCreated(RecyclerView rv) {
        super.onRecyclerViewCreated(rv);
        // Row changes never alter the list's own size.
        rv.setHasFixedSize(true);
        ((DragAndDropRecyclerView) rv).setOnMoveListener(mOnMoveListener);
        // Registered with the drag listener, so vertical drag and horizontal swipe both act on the
        // same list.
        rv.addOnItemTouchListener(mOnTouchListener);
    }
}
