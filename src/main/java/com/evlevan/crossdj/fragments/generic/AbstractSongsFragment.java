/*
 * Base for list screens that show loader-driven content in one RecyclerView, with an optional
 * search box, sort popup, analysis action, fast scroller and ad banner. onCreate reads the content
 * URI, parent state and filter from saved state and then from arguments, and reads the sort column
 * and direction from shared preferences. onActivityCreated starts the loader with id
 * R.id.loader_content. Sort changes and search changes both restart that same loader, so subclass
 * loaders can read mSortColumns, mSortColumnIndex, mAscendantOrder and mFilterText. Back
 * navigation rebuilds a parent fragment from its class name and hands it, with its saved state, to
 * the ChangeFragmentListener. onDestroyView undoes the listeners, ad and dialog set up with the
 * view.
 */
package com.evlevan.crossdj.fragments.generic;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.weltavo.android.gms.ads.AdRequest;
import com.weltavo.android.gms.ads.AdSize;
import com.weltavo.android.gms.ads.AdView;
import com.evlevan.common.fragments.RecyclerViewFragment;
import com.evlevan.common.objects.LocalQueryMediaInfo;
import com.evlevan.common.view.fastscroller.VerticalRecyclerViewFastScroller;
import com.evlevan.common.widgets.ContextMenuReyclerView;
import com.evlevan.crossdj.AnalysisActivity;
import com.evlevan.crossdj.CrossFragmentInterface;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.InAppBillingManager;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.drawable.ArrowPopupDrawable;

/**
 * Basic truth of that class that everything uses one recyclerView
 */
public abstract class AbstractSongsFragment<D> extends RecyclerViewFragment
        implements LoaderManager.LoaderCallbacks<D>, CrossFragmentInterface {


    /**
     * Host callbacks: performBackOperation calls onNeedToChangeFragment with this fragment, a
     * newly instantiated parent and the parent's saved state, and onActionBarTitleChanged calls
     * refreshTitleIfNeeded instead of writing the action bar itself.
     */
    public interface ChangeFragmentListener {
        void onNeedToChangeFragment(Fragment previousFragment, Fragment newFragment, Fragment.SavedState mParentSavedState);

        void refreshTitleIfNeeded(AbstractSongsFragment<?> fragment);
    }
    /**
     * These keys serve both fragment arguments and saved instance state, because
     * retrieveInfoFromBundle reads the same names from either bundle.
     */
    public static final String CONTENT_URI_KEY = "content_uri";
    public static final String PARENT_CONTENT_URI_KEY = "parent_content_uri";
    public static final String PARENT_SAVED_STATE_KEY = "parent_saved_state";
    public static final String PARENT_CLASS_NAME = "parent_class_name";
    public static final String QUERY = "search_query";

    /**
     * When null, titles are written straight to the action bar and performBackOperation returns
     * false.
     */
    protected ChangeFragmentListener mChangeFragmentListener;
    protected String mTitle = "";
    protected String mSubtitle = "";
    /**
     * mParentClassName and mParentSavedState are only useful together: onSaveInstanceState saves
     * them as a pair, and back navigation needs both.
     */
    protected String mParentClassName;
    protected Fragment.SavedState mParentSavedState;
    protected SearchView mSearchView;
    /**
     * Filled by handleSectionIndexer from the layout; it stays null when the layout has no view
     * with that id.
     */
    protected VerticalRecyclerViewFastScroller mFastScroller = null;
    /**
     * Non-null only from onViewCreated, when ads are shown, until onDestroyView. The null checks
     * in onResume and onPause rely on this.
     */
    protected AdView mAdView;

    //Features for subclasses
    protected boolean mHasAnalysisOptions = true;
    protected boolean mHasSortOrderOptions = true;
    protected boolean mHasSearchOptions = true;
    protected boolean mHasFastScrollerOptions = true;


    /**
     * Filled lazily from getSortColumns. mSortColumnIndex indexes into it, and onCreateOptionsMenu
     * resets an out-of-range index to 0.
     */
    protected SortColumnItem[] mSortColumns = null;
    protected int mSortColumnIndex = 0;
    protected boolean mAscendantOrder = true;

    /**
     * onCreate replaces this with getDefaultContentUri before any bundle can override it.
     */
    protected Uri mContentUri = CrossMediaStore.Collection.CONTENT_URI;
    protected Dialog mSortPopupDialog;
    /**
     * Null or empty means no filter. A non-empty value is saved and reopens the search view with
     * that text.
     */
    protected String mFilterText = null;

    /**
     * A null or empty preference name turns off saving and loading of that sort setting, since
     * TextUtils.isEmpty treats both the same.
     */
    protected abstract String getSortColumnIndexPrefName();
    protected abstract String getSortOrientationPrefName();
    protected abstract SortColumnItem[] getSortColumns();
    protected abstract View createMainView(LayoutInflater inflater,
                                           ViewGroup container);
    protected abstract Uri getDefaultContentUri();
    protected abstract int getDefaultSearchHintRes();

    public void setChangeFragmentListener(ChangeFragmentListener changeFragmentListener){
        this.mChangeFragmentListener = changeFragmentListener;
    }

    /**
     * Passes scroll-state changes to the overridable hook below.
     */
    private class RecyclerScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            onRecyclerViewScrollStateChanged(recyclerView, newState);
        }
    }

    protected void onRecyclerViewScrollStateChanged(RecyclerView rv, int newState) {
        //do nothing by default
    }


    /**
     * One shared instance, so onDestroyView removes exactly the listener that
     * onRecyclerViewCreated added; a new instance would not match on removal.
     */
    private RecyclerScrollListener mRecyclerScrollListener = new RecyclerScrollListener();

    @Override
    public void onDestroyView() {
        // Detaches the scroll listeners so the RecyclerView stops calling into this fragment once
        // its view is gone.
        getRecyclerView().removeOnScrollListener(mRecyclerScrollListener);
        if (mFastScroller != null) {
            getRecyclerView().removeOnScrollListener(mFastScroller.getOnScrollListener());
        }
        super.onDestroyView();
        // Tears the banner down: clears its listener, destroys it and detaches it from the layout.
        // The field is then nulled so the onResume and onPause checks skip it.
        if (mAdView != null) {
            mAdView.removeAllViews();
            mAdView.setAdListener(null);
            mAdView.destroy();
            removeAdViewFromRootView(getView());
            mAdView = null;
        }
        if (mSearchView != null) {
            //make sure we don't serve after destroyed
            mSearchView.setOnQueryTextListener(null);
        }

        // Dismisses the sort popup so it does not outlive the view that anchored it.
        if (mSortPopupDialog != null && mSortPopupDialog.isShowing()) {
            mSortPopupDialog.dismiss();
        }
    }

    /**
     * Puts the banner at child index 0, the top, of the view with id linear_songs_fragment_layout,
     * or of the root when that id is absent; the root must then be a ViewGroup or the cast throws.
     */
    protected void addAdViewToRootView(View rootView) {
        ViewGroup mainLayout = (ViewGroup) rootView.findViewById(R.id.linear_songs_fragment_layout);
        if (mainLayout == null) {
            ((ViewGroup) rootView).addView(mAdView, 0);
        } else {
            mainLayout.addView(mAdView, 0);
        }
    }


    /**
     * Uses the same lookup as addAdViewToRootView, so removal targets the parent the banner was
     * added to.
     */
    protected void removeAdViewFromRootView(View rootView) {
        ViewGroup mainLayout = (ViewGroup) rootView.findViewById(R.id.linear_songs_fragment_layout);
        if (mainLayout == null) {
            ((ViewGroup) rootView).removeView(mAdView);
        } else {
            mainLayout.removeView(mAdView);
        }
    }

    protected void setHasAnalysisOptions(boolean hasAnalysisOptions) {
        this.mHasAnalysisOptions = hasAnalysisOptions;
    }

    protected void setHasSortOrderOptions(boolean hasSortOrderOptions) {
        this.mHasSortOrderOptions = hasSortOrderOptions;
    }

    protected void setHasSearchOptions(boolean hasSearchOptions) {
        this.mHasSearchOptions = hasSearchOptions;
    }

    protected void setHasFastScrollerOptions(boolean hasFastScrollerOptions) {
        this.mHasFastScrollerOptions = hasFastScrollerOptions;
    }

    /**
     * Builds a new dialog only when none is showing, so repeated taps do not stack popups. It
     * lists the sort columns and places the dialog under the anchor, with its arrow pointing at
     * the anchor's centre.
     */
    private void displaySortOrderPopupWindow(View anchorView) {
        if (mSortPopupDialog == null || !mSortPopupDialog.isShowing()) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View sortOrderRootView = inflater.inflate(R.layout.menu_sort_view, (ViewGroup) getView(), false);
            ListView sortOrderListView = (ListView) sortOrderRootView.findViewById(R.id.sortChoice);
            // The theme's colorPrimary marks the selected row, with white as the fallback; recycle
            // releases the TypedArray.
            TypedArray typedArray = getActivity().obtainStyledAttributes(new int[]{R.attr.colorPrimary});
            final int colorSelected = typedArray.getColor(0, Color.WHITE);
            typedArray.recycle();

            ArrayAdapter<SortColumnItem> sortColumnAdapter = new ArrayAdapter<SortColumnItem>(getActivity(),
                    R.layout.centered_list,
                    R.id.itemName,
                    mSortColumns) {

                // The selected row gets the theme colour plus an up arrow for ascending or a down
                // arrow for descending. Other rows get white. Rows are recycled, so the else
                // branch must reset the colour.
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    ViewGroup layout = (ViewGroup) super.getView(position, convertView, parent);
                    TextView itemTextView = (TextView) layout.getChildAt(0);
                    if (position == mSortColumnIndex) {
                        itemTextView.setTextColor(colorSelected);
                        itemTextView.setText(mSortColumns[position] + (mAscendantOrder ? " \u2191" : " \u2193"));
                    } else {
                        itemTextView.setTextColor(Color.WHITE);
                    }
                    return layout;
                }
            };

            sortOrderListView.setAdapter(sortColumnAdapter);

            ViewGroup.LayoutParams lp = sortOrderListView.getLayoutParams();
            int popupSize = getActivity().getResources().getDimensionPixelSize(R.dimen.sort_order_popup_size);
            // The height is pinned to popupSize only for five or more columns; shorter lists keep
            // the layout's own height.
            if (mSortColumns.length >= 5) {
                lp.height = popupSize;
            }

            mSortPopupDialog = new Dialog(getActivity(), R.style.CrossDJDialog_SortPopup);
            mSortPopupDialog.setContentView(sortOrderRootView);

            View parentAnchorView = (View) anchorView.getParent();
            final int positionPopupOffset = getResources().getDimensionPixelSize(R.dimen.sort_order_popup_x_offset);
            // This is the distance from the anchor's centre to the parent's right edge. Example:
            // parent width 1080, anchor right 1000, anchor width 200 gives a centre at 900 and an
            // offset of 180. With popupSize 600 and positionPopupOffset 120, the arrow centre is
            // 600 - min(180, 120) = 480.
            final int rightOffsetAnchor = parentAnchorView.getWidth() - (anchorView.getRight() - anchorView.getWidth() / 2);
            final int arrowCenterPosition = popupSize -
                    (rightOffsetAnchor < positionPopupOffset ? rightOffsetAnchor : positionPopupOffset);
            Drawable backgroundDrawable = getPopupBackground(arrowCenterPosition);
            sortOrderRootView.setBackground(backgroundDrawable);

            mSortPopupDialog.getWindow().setGravity(Gravity.START | Gravity.TOP);
            mSortPopupDialog.setCanceledOnTouchOutside(true);


            sortOrderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Tapping the current column flips the direction, while tapping another column
                    // keeps the current direction. Example: ascending on column 0, tap 0 gives
                    // descending; tap 2 instead gives column 2 ascending.
                    boolean ascendantOrder = mAscendantOrder;
                    if (position == mSortColumnIndex) {
                        ascendantOrder = !ascendantOrder;
                    }
                    onSortChanged(position, ascendantOrder);
                    // Redraws the rows so the highlight and arrow follow the new state while the
                    // dialog stays open.
                    sortColumnAdapter.notifyDataSetChanged();
                }
            });


            // START|TOP gravity makes x and y offsets from the top-left, and y places the popup
            // just below the anchor.
            WindowManager.LayoutParams attributes = mSortPopupDialog.getWindow().getAttributes();
            attributes.y = (int) (anchorView.getY() + anchorView.getHeight());
            // Shifts the popup left by the arrow centre so the arrow tip lands on the anchor's
            // centre. With the numbers above, anchor left 800 plus half width 100 minus 480 gives
            // parent x + 420.
            attributes.x = (int) (parentAnchorView.getX() + anchorView.getLeft() + anchorView.getWidth() / 2 - arrowCenterPosition);
            attributes.width = popupSize;
            attributes.format = PixelFormat.TRANSLUCENT;
            attributes.windowAnimations = android.R.style.Animation_Dialog;

            mSortPopupDialog.show();
        }
    }

    /**
     * Stores the direction as "ASC" or "DESC" plus the index, and invalidates the options menu so
     * the sort button label is rebuilt. It restarts the loader so the new order is queried. The
     * index itself is not range-checked here.
     */
    public void onSortChanged(int sortColumnIndex, boolean ascendantOrder) {
        this.mAscendantOrder = ascendantOrder;
        this.mSortColumnIndex = sortColumnIndex;
        saveOrientationOrder(mAscendantOrder ? "ASC" : "DESC");
        saveSortColumnIndex(mSortColumnIndex);
        getActivity().invalidateOptionsMenu();
        getLoaderManager().restartLoader(R.id.loader_content, null, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(CONTENT_URI_KEY, mContentUri);
        // The parent info is saved only when both parts are present, the same condition
        // performBackOperation needs.
        if (!TextUtils.isEmpty(mParentClassName) && mParentSavedState != null) {
            outState.putString(PARENT_CLASS_NAME, mParentClassName);
            outState.putParcelable(PARENT_SAVED_STATE_KEY, mParentSavedState);
        }
        if (!TextUtils.isEmpty(mFilterText)) {
            outState.putString(QUERY, mFilterText);
        }
    }

    /**
     * toString returns columnPresentableNameIndex, which ArrayAdapter shows as each row's text.
     */
    public static class SortColumnItem {
        public String columnDBName;
        public String columnPresentableNameIndex;

        @Override
        public String toString() {
            return columnPresentableNameIndex;
        }
    }

    protected ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Does nothing while detached. Otherwise it defers to the listener when one is set, or else
     * writes mTitle and mSubtitle directly.
     */
    protected void onActionBarTitleChanged(){
        if (getActivity() != null) {
            if (mChangeFragmentListener != null) {
                mChangeFragmentListener.refreshTitleIfNeeded(this);
            } else {
                generateTitleAndSubtitle(getActionBar());
            }
        }
    }

    /**
     * arrowCenter is in pixels from the popup's left edge; the arrow sits on the top edge.
     */
    protected Drawable getPopupBackground(int arrowCenter) {
        ArrowPopupDrawable arrowPopupDrawable = new ArrowPopupDrawable();
        arrowPopupDrawable.setArrowGravity(Gravity.TOP);
        int arrowSize = getResources().getDimensionPixelSize(R.dimen.popup_arrow_size);
        arrowPopupDrawable.setArrowHeight(arrowSize);
        arrowPopupDrawable.setArrowCenter(arrowCenter);
        arrowPopupDrawable.setRoundedCorners(getResources().getDimensionPixelSize(R.dimen.popup_rounded_corners));
        arrowPopupDrawable.setBackgroundColor(getActivity().getResources().getColor(R.color.background_material_dark));
        return arrowPopupDrawable;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A banner above the list, unless the user bought the way out of ads.
        if (InAppBillingManager.shouldDisplayAds()) {
            mAdView = new AdView(getActivity());
            mAdView.setId(R.id.ad_banner);
            mAdView.setAdSize(new AdSize(320, 50));
            mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            addAdViewToRootView(view);
            // The banner is loaded after it is attached to the layout.
            mAdView.loadAd(new AdRequest.Builder().build());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setHasOptionsMenu makes the host call onCreateOptionsMenu. initLoader reuses an existing
        // loader with the same id rather than restarting it.
        setHasOptionsMenu(true);
        onActionBarTitleChanged();
        getLoaderManager().initLoader(R.id.loader_content, null, this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Skips menu creation when the fragment is not attached.
        if (!isAdded() || getActivity() == null) {
            return;
        }
        super.onCreateOptionsMenu(menu, inflater);

        if (mHasSearchOptions) {
            inflater.inflate(R.menu.search_menu, menu);
            mSearchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
            mSearchView.setQueryHint(getString(getDefaultSearchHintRes()));
            // Restores a saved or passed filter by expanding the search action and setting the
            // text without submitting. The listener is attached only afterwards, so this restore
            // does not reach manageTextChange or restart the loader.
            if (!TextUtils.isEmpty(mFilterText)) {
                menu.findItem(R.id.action_search).expandActionView();
                mSearchView.setQuery(mFilterText, false);
            }
            mSearchView.setOnQueryTextListener(mOnQueryTextListener);
        }

        if (mHasSortOrderOptions) {
            // Tries getSortColumns again. If it still yields null, the early return also skips the
            // analysis item inflated below.
            if (mSortColumns == null) {
                mSortColumns = getSortColumns();
            }
            if (mSortColumns == null) {
                Log.e("CrossDJ", "Cannot have sortOrderOptions without sort columns !");
                return;
            }
            // Example: a stored index of 4 with three columns becomes 0.
            if (mSortColumnIndex >= mSortColumns.length) {
                mSortColumnIndex = 0;
            }
            inflater.inflate(R.menu.sort_order_menu, menu);
            MenuItem sortItem = menu.findItem(R.id.sort_item);
            TextView sortBtn = (TextView) sortItem.getActionView();
            SortColumnItem currentSortItem = mSortColumns[mSortColumnIndex];
            sortBtn.setText(currentSortItem.columnPresentableNameIndex + (mAscendantOrder ? " \u2191" : " \u2193"));
            sortBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    displaySortOrderPopupWindow(v);
                }
            });
        }
        if (mHasAnalysisOptions) {
            inflater.inflate(R.menu.analysis_action_menu, menu);
        }
    }

    /**
     * The analysis item opens AnalysisActivity with computeAnalysisQuery's result under
     * "analysis_info_key"; the base version returns null. All other items go to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        if (item.getItemId() == R.id.action_analysis && mHasAnalysisOptions) {
            Intent activityIntent = new Intent(getActivity(), AnalysisActivity.class);
            activityIntent.putExtra("analysis_info_key", computeAnalysisQuery());
            startActivity(activityIntent);
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * The banner follows the fragment's resume and pause.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mAdView != null) {
            mAdView.pause();
        }
    }

    /**
     * Final, so subclasses change the title through mTitle and mSubtitle and then call
     * onActionBarTitleChanged.
     */
    @Override
    public final void generateTitleAndSubtitle(ActionBar actionBar) {
        actionBar.setTitle(mTitle);
        actionBar.setSubtitle(mSubtitle);
    }


    /**
     * Typing and submitting both take the same path.
     */
    protected SearchView.OnQueryTextListener mOnQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String newText) {
            return manageTextChange(newText);
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            return manageTextChange(query);
        }

    };

    /**
     * Returns false when detached or when old and new text are both empty, since null and "" count
     * as equal here. It restarts the loader and returns true only when the text differs. Example:
     * with filter "ab", typing "abc" restarts it; submitting "abc" again returns false.
     */
    private boolean manageTextChange(String newText) {
        if (getActivity() != null) {
            boolean emptyOne = TextUtils.isEmpty(mFilterText);
            boolean emptyTwo = TextUtils.isEmpty(newText);
            if (emptyOne && emptyTwo) {
                return false;
            } else if (!TextUtils.equals(newText, mFilterText) && !(emptyOne && emptyTwo)) {
                mFilterText = newText;
                getLoaderManager().restartLoader(R.id.loader_content, null, this);
                return true;
            }
        }
        return false;
    }

    /**
     * Only keys that are present overwrite fields. "titleName" is read here but never written by
     * onSaveInstanceState.
     */
    private void retrieveInfoFromBundle(Bundle arguments) {
        if (arguments.containsKey("titleName")) {
            mTitle = arguments.getString("titleName");
        }
        if (arguments.containsKey(CONTENT_URI_KEY)) {
            mContentUri = arguments.getParcelable(CONTENT_URI_KEY);
        }
        if (arguments.containsKey(PARENT_SAVED_STATE_KEY)) {
            mParentSavedState = arguments.getParcelable(PARENT_SAVED_STATE_KEY);
        }
        if (arguments.containsKey(PARENT_CLASS_NAME)) {
            mParentClassName = arguments.getString(PARENT_CLASS_NAME);
        }
        if (arguments.containsKey(QUERY)) {
            mFilterText = arguments.getString(QUERY);
        }
    }

    /**
     * Order matters: default URI, then saved state, then arguments, so arguments win for shared
     * keys. Preferences then override the sort fields, defaulting to index 0 and "ASC".
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContentUri = getDefaultContentUri();
        if (savedInstanceState != null) {
            retrieveInfoFromBundle(savedInstanceState);
        }

        Bundle arguments = getArguments();
        if (arguments != null) {
            retrieveInfoFromBundle(arguments);
        }

        if (mSortColumns == null) {
            //columns are not assign by special subclasses
            mSortColumns = getSortColumns();
        }
        if (!TextUtils.isEmpty(getSortColumnIndexPrefName())) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            mSortColumnIndex = sharedPrefs.getInt(getSortColumnIndexPrefName(), 0);
        }
        if (!TextUtils.isEmpty(getSortOrientationPrefName())) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Any stored value other than "ASC" means descending.
            mAscendantOrder = TextUtils.equals("ASC", sharedPrefs.getString(getSortOrientationPrefName(), "ASC"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return createMainView(inflater, container);
    }

    /**
     * A null result leaves the analysis extra null.
     */
    protected LocalQueryMediaInfo computeAnalysisQuery() {
        //subclasses with analysis options override this
        return null;
    }


    /**
     * commit writes synchronously; nothing is written without a preference name.
     */
    protected void saveOrientationOrder(String orientationValue) {
        if (!TextUtils.isEmpty(getSortOrientationPrefName())) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(getSortOrientationPrefName(), orientationValue);
            editor.commit();
        }
    }


    protected void saveSortColumnIndex(int columnIndex) {
        if (!TextUtils.isEmpty(getSortColumnIndexPrefName())) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putInt(getSortColumnIndexPrefName(), columnIndex);
            editor.commit();
        }
    }

    /**
     * Returns true only when the parent state, listener and parent class name are all present.
     * Fragment.instantiate builds the parent by class name, and the listener performs the swap.
     */
    @Override
    public boolean performBackOperation() {
        boolean performedBackOperation = false;
        if (mParentSavedState != null
                && mChangeFragmentListener != null
                && !TextUtils.isEmpty(mParentClassName)) {
            Fragment prevFragment = Fragment.instantiate(getActivity(), mParentClassName);
            mChangeFragmentListener.onNeedToChangeFragment(this, prevFragment, mParentSavedState);
            performedBackOperation = true;
        }
        return performedBackOperation;
    }

    /**
     * The base version always reports 0.
     */
    @Override
    public int getFirstVisibleIndex() {
        return 0;
    }

    /**
     * Acts on the layout manager's focused child as if clicked, and does nothing when no child has
     * focus; deckId is unused here.
     */
    @Override
    public void performLoadInDeck(int deckId) {
        if (getRecyclerView() != null && getRecyclerView().getLayoutManager() != null) {
            View v = getRecyclerView().getLayoutManager().getFocusedChild();
            if (v != null) {
                this.onRecyclerItemClick(getRecyclerView().getChildViewHolder(v), getRecyclerView().getLayoutManager().getPosition(v), v);
            }
        }
    }

    /**
     * Same handling as performLoadInDeck: the focused child is treated as clicked.
     */
    @Override
    public void performSelection(int deckId) {
        if (getRecyclerView() != null && getRecyclerView().getLayoutManager() != null) {
            View v = getRecyclerView().getLayoutManager().getFocusedChild();
            if (v != null) {
                this.onRecyclerItemClick(getRecyclerView().getChildViewHolder(v), getRecyclerView().getLayoutManager().getPosition(v), v);
            }
        }
    }

    /**
     * A deckId of 0 is ignored. A positive value passes true and a negative one false to
     * moveControlledSelection, only on a ContextMenuReyclerView.
     */
    @Override
    public void performNavigation(int deckId) {
        if (!isAdded() || deckId == 0) {
            return;
        }
        RecyclerView rv = getRecyclerView();
        if (rv instanceof ContextMenuReyclerView) {
            ((ContextMenuReyclerView) rv).moveControlledSelection((deckId > 0 ? true : false));
        }
    }

    /**
     * Finds the scroller in getView(), so the view must exist. When enabled it binds to the list;
     * when disabled it is removed from its parent, though the field still holds it.
     */
    protected void handleSectionIndexer(RecyclerView rv) {
        mFastScroller = (VerticalRecyclerViewFastScroller)getView().findViewById(R.id.recycler_fast_scroll);
        if (mHasFastScrollerOptions) {
            if (mFastScroller != null) {
                mFastScroller.setRecyclerView(rv);
                rv.addOnScrollListener(mFastScroller.getOnScrollListener());
            }
        } else {
            if (mFastScroller != null) {
                if (mFastScroller.getParent() != null) {
                    ((ViewGroup) mFastScroller.getParent()).removeView(mFastScroller);
                }
            }
        }
    }

    /**
     * Sets up the fast scroller first, then the linear layout manager, then the shared scroll
     * listener that onDestroyView removes.
     */
    @Override
    protected void onRecyclerViewCreated(RecyclerView rv) {
        super.onRecyclerViewCreated(rv);
        handleSectionIndexer(rv);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv.addOnScrollListener(mRecyclerScrollListener);
    }


}
