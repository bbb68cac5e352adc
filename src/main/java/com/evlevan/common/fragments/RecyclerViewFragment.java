/*
 * Abstract fragment that binds a RecyclerView from its content view, switches between a progress
 * container and the list, and routes item clicks. The adapter, scroll listener and decorations can
 * be set before the view exists. They are kept in fields and applied when ensureRecyclerView binds
 * the view from onViewCreated. onDestroyView drops every view reference so the next view is bound
 * afresh, and subclasses adjust clicks, popup menus and layout through the protected hooks.
 */
package com.evlevan.common.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import com.evlevan.common.adapters.RecyclerViewAdapter;
import com.evlevan.mvlib.R;

import java.util.HashSet;
import java.util.Set;

public abstract class RecyclerViewFragment extends Fragment {

	private static final String TAG = "TabRecyclerViewFragment";

	public static final String ARG_DATA_INFO = "data_info";

	//Interface used to handle external click from the fragment user
	public interface ItemClickFromFragmentListener {
		boolean onRecyclerItemClick(RecyclerViewFragment ownerFragment, RecyclerView.ViewHolder viewHolder, int position, View v);
	}
	
	/**
	 * When this listener returns true for a click, the fragment's own onRecyclerItemClick hook is
	 * skipped.
	 */
	protected ItemClickFromFragmentListener mItemClickFromFragmentListener;

	public void setItemClickFromFragmentListener(ItemClickFromFragmentListener itemClickListener) {
		mItemClickFromFragmentListener = itemClickListener;
	}

	/**
	 * Kept so ensureRecyclerView can re-add them to a newly bound view; the set ignores an
	 * instance added twice.
	 */
	protected Set<RecyclerView.ItemDecoration> mItemDecorations = new HashSet<>();

	protected RecyclerViewAdapter<?> mAdapter;
	private RecyclerView mRecyclerView;
	private RecyclerView.OnScrollListener mScrollListener;
	private ViewGroup mRecyclerViewContainer;
	private ViewGroup mProgressContainer;
	protected View mEmptyView;
	/**
	 * True while the list container is visible and the progress container hidden;
	 * setRecyclerViewShown acts only when asked for the other state.
	 */
	private boolean mRecyclerViewShown;

	public RecyclerView getRecyclerView() {
		ensureRecyclerView();
		return mRecyclerView;
	}

	@Override
	public void onDestroyView() {
		// Posts still queued on the view's handler are dropped before the references are cleared,
		// so none of them runs against the destroyed view.
		if (mRecyclerView != null) {
			if (mRecyclerView.getHandler() != null)
				mRecyclerView.getHandler().removeCallbacksAndMessages(null);
			mRecyclerView = null;
		}
		mRecyclerViewShown = false;
		mRecyclerViewContainer = null;
		mProgressContainer = null;
		mEmptyView = null;

		super.onDestroyView();
	}

	public void setRecyclerAdapter(final RecyclerViewAdapter<?> recyclerAdapter) {
		boolean hadAdapter = mAdapter != null;
		mAdapter = recyclerAdapter;
		if (mRecyclerView != null) {
			mRecyclerView.setAdapter(recyclerAdapter);
			mAdapter.setOnItemClickListener(mOnItemClickListener);

			// Only the first adapter reveals the list. The change is animated only if the view is
			// attached to a window, which is when a window token exists.
			if (!mRecyclerViewShown && !hadAdapter) {
				setRecyclerViewShown(true, getView().getWindowToken() != null);
			}

		}
	}

	public RecyclerViewAdapter<?> getRecyclerViewAdapter() {
		return mAdapter;
	}

	public boolean changeRecyclerLayoutManager(RecyclerView.LayoutManager layoutManager) {
		boolean ret = false;
		// Returns false and changes nothing when no view is bound yet; the layout manager is not
		// stored for later.
		if (mRecyclerView != null) {
			mRecyclerView.setLayoutManager(layoutManager);
			// Recycled views were laid out for the previous manager, so the pool is emptied. Every
			// decoration is also removed and forgotten, and callers must add them again.
			mRecyclerView.getRecycledViewPool().clear();
			for (RecyclerView.ItemDecoration decor : mItemDecorations) {
				mRecyclerView.removeItemDecoration(decor);
			}
			mItemDecorations.clear();
			ret = true;
		}
		return ret;
	}

	public void addRecyclerItemDecoration(RecyclerView.ItemDecoration itemDecoration) {
		// add returns false for a decoration already present, so the view never gets the same one
		// twice. With no view yet, it is only stored.
		boolean hasBeenChanged = mItemDecorations.add(itemDecoration);
		if (mRecyclerView != null && hasBeenChanged) {
			mRecyclerView.addItemDecoration(itemDecoration);
		}
	}

	private RecyclerViewAdapter.OnItemClickListener mOnItemClickListener = new RecyclerViewAdapter.OnItemClickListener() {
		@Override
		public void onItemClick(final RecyclerView.ViewHolder viewHolder, final int position, final View v) {

			// A tap on the menu button opens a popup that the subclass hooks fill and handle. Any
			// other tap goes first to the external listener, then to onRecyclerItemClick unless
			// that listener returned true.
			if (v.getId() == R.id.item_menu_image_button) {
				PopupMenu popup = new PopupMenu(getActivity(), v, Gravity.CENTER);
				onPopulatePopupMenu(popup.getMenuInflater(), popup.getMenu(), viewHolder, position);
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						return onPopupMenuItemSelected(item, viewHolder, position);
					}
				});
				popup.show();
			} else {
				boolean alreadyHandled = false;
				if (mItemClickFromFragmentListener != null) {
					alreadyHandled = mItemClickFromFragmentListener.onRecyclerItemClick(RecyclerViewFragment.this, viewHolder, position, v);
				}
				if (!alreadyHandled) {
					onRecyclerItemClick(viewHolder, position, v);
				}
			}


		}
	};

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ensureRecyclerView();
	}


	public void setRecyclerViewShown(boolean shown) {
		setRecyclerViewShown(shown, true);
	}

	public void setRecyclerViewShownNoAnimation(boolean shown) {
		setRecyclerViewShown(shown, false);
	}

	public RecyclerView.ViewHolder findViewHolderForPosition(int positionRelativeToAdapter) {
		return mRecyclerView.findViewHolderForPosition(positionRelativeToAdapter);
	}
	
	/**
	 * Returns early with no activity or when the state is unchanged. Showing fades the progress
	 * out and the list in, or cancels running animations when animate is false, then swaps both
	 * visibilities; hiding does the reverse.
	 */
	private void setRecyclerViewShown(boolean shown, boolean animate) {
		ensureRecyclerView();
		if (getActivity() == null)
			return;
		if (mProgressContainer == null) {
			Log.e(TAG, "Can't be used without progressContainer");
		}
		if (mRecyclerViewShown != shown) {
			mRecyclerViewShown = shown;
			if (shown) {
				if (animate) {
					mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
							android.R.anim.fade_out));
					mRecyclerViewContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
							android.R.anim.fade_in));
				} else {
					mProgressContainer.clearAnimation();
					mRecyclerViewContainer.clearAnimation();
				}
				mProgressContainer.setVisibility(View.GONE);
				mRecyclerViewContainer.setVisibility(View.VISIBLE);
			} else {
				if (animate) {
					mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
							android.R.anim.fade_in));
					mRecyclerViewContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
							android.R.anim.fade_out));
				} else {
					mProgressContainer.clearAnimation();
					mRecyclerViewContainer.clearAnimation();
				}

				mProgressContainer.setVisibility(View.VISIBLE);
				mRecyclerViewContainer.setVisibility(View.GONE);
			}
		}
	}

	public void setRecyclerScrollListener(RecyclerView.OnScrollListener listener) {
		// Stored so ensureRecyclerView can attach it to a view bound later.
		mScrollListener = listener;
		if (mRecyclerView != null) {
			mRecyclerView.setOnScrollListener(mScrollListener);
		}
	}

	public void manageEmptyView(boolean isRecyclerViewEmpty) {
		if (mEmptyView != null)
			mEmptyView.setVisibility((isRecyclerViewEmpty) ? View.VISIBLE : View.GONE);
	}

	/**
	 * Binds at most once per view and returns true only when it did. False means the view is
	 * already bound or no content view exists yet. A root that is itself a RecyclerView is used
	 * directly, and no empty, progress or container views are looked up.
	 */
	private boolean ensureRecyclerView() {

		if (mRecyclerView != null) {
			return false;
		}
		final View root = getView();
		if (root == null) {
			Log.e(TAG, "Content View not yet created.");
			return false;
		}

		if (root instanceof RecyclerView) {
			mRecyclerView = (RecyclerView) root;
		} else {
			mRecyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);

			if (mRecyclerView == null) {
				throw new RuntimeException("Your content must have a RecyclerView whose id attribute is 'R.id.recycler_view'");
			}
			mEmptyView = root.findViewById(android.R.id.empty);

			mProgressContainer = (ViewGroup) root.findViewById(R.id.progress_container);
			mRecyclerViewContainer = (ViewGroup) root.findViewById(R.id.recycler_container);

			// Marked shown first so the setRecyclerViewShown(false, false) below sees a change and
			// hides the list. Its own ensureRecyclerView call returns at once because
			// mRecyclerView is already set.
			mRecyclerViewShown = true;

			if (mAdapter != null) {
				mRecyclerView.setAdapter(mAdapter);
				mAdapter.setOnItemClickListener(mOnItemClickListener);
				if (!mItemDecorations.isEmpty()) {
					for (RecyclerView.ItemDecoration decor : mItemDecorations) {
						mRecyclerView.addItemDecoration(decor);
					}
				}
			} else if (mProgressContainer != null) {
				// We are starting without an adapter, so assume we won't
				// have our data right away and start with the progress indicator.
				setRecyclerViewShown(false, false);
			}
			mRecyclerView.setOnScrollListener(mScrollListener);

			registerForContextMenu(mRecyclerView);

		}
		// Runs after the adapter is attached on every successful bind, so subclasses can set the
		// layout manager here.
		onRecyclerViewCreated(mRecyclerView);
		return true;
	}
	

	protected void onRecyclerItemClick(final RecyclerView.ViewHolder viewHolder, final int position, final View v) {
	};

	protected void onPopulatePopupMenu(MenuInflater menuInflater, Menu menu, final RecyclerView.ViewHolder itemViewHolder, final int position) {

	};
	protected boolean onPopupMenuItemSelected(MenuItem item, final RecyclerView.ViewHolder itemViewHolder, final int position){
		return false;
	};

	/**
	 * Default vertical list, skipped when the fragment has no activity.
	 */
	protected void onRecyclerViewCreated(RecyclerView rv) {
		if (getActivity()!=null) {
			rv.setLayoutManager(new LinearLayoutManager(getActivity()));
		}
	};

}
