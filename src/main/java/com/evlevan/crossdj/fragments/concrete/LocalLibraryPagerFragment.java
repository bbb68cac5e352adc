/*
 * Hosts the local library as a five-tab ViewPager (playlists, songs, albums, artists, genres)
 * under a tab strip, and forwards remote-control actions to whichever page is current.
 * CollectionViewPagerAdapter creates each page lazily and caches it in fragmentPages. Later direct
 * calls to getItem return that same cached page. A page can replace itself in place through
 * mChangeFragmentListener: setFragment swaps the cached entry and runs a child transaction, and
 * getItemPosition then reports the old fragment as gone so the pager rebuilds that slot. Created
 * pages are written to the pager's saved state and put back, with the listener reattached, on
 * restore.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.content.res.Resources.Theme;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.common.utils.Utils;
import com.evlevan.common.view.CrossViewPager;
import com.evlevan.common.widgets.PagerSlidingTabStrip;
import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.CrossFragmentInterface;
import com.evlevan.crossdj.InAppBillingManager;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;

import java.util.ArrayList;

public class LocalLibraryPagerFragment extends Fragment implements CrossFragmentInterface {

    /**
     * Both paging methods need onCreateView to have run first, since mLibraryPager is assigned
     * there.
     */
    public boolean pageRight() {
        return mLibraryPager.pageRight();
    }

    public boolean pageLeft() {
        return mLibraryPager.pageLeft();
    }

    public CrossViewPager getViewPager() {
        return mLibraryPager;
    }

    public FragmentPagerAdapter getPagerAdapter() {
        return mPagerAdapter;
    }

    private static final String PAGE_INDEX_KEY = "page_index";
    private CrossViewPager mLibraryPager;
    private CollectionViewPagerAdapter mPagerAdapter;

    /**
     * The page count is fixed. getItem and getPageTitle handle positions 0 to 4, so adding a page
     * means extending both switches along with this value.
     */
    public static final int PAGE_NUMBER = 5;

    /**
     * Every page shares this listener, so any page, including a replacement, can ask to be swapped
     * or to refresh the title.
     */
    AbstractSongsFragment.ChangeFragmentListener mChangeFragmentListener = new AbstractSongsFragment.ChangeFragmentListener() {
        @Override
        public void onNeedToChangeFragment(final Fragment currentFragment, final Fragment newFragment, Fragment.SavedState savedStateToRestore) {
            // The replacement gets the same listener so that it can itself be replaced later.
            if (newFragment instanceof AbstractSongsFragment) {
                ((AbstractSongsFragment) newFragment).setChangeFragmentListener(this);
            }
            // Initial saved state has to be set before the fragment is added, which setFragment
            // does next.
            if(savedStateToRestore != null)
                newFragment.setInitialSavedState(savedStateToRestore);
            // The swap targets the pager's current item. notifyDataSetChanged then makes the pager
            // call getItemPosition, which removes the old fragment from that slot.
            mPagerAdapter.setFragment(newFragment, mLibraryPager.getCurrentItem(), true);
            mPagerAdapter.notifyDataSetChanged();
        }

        @Override
        public void refreshTitleIfNeeded(AbstractSongsFragment<?> currentFragment) {
            if(getActivity() != null) {
                Fragment f = mPagerAdapter.getItem(mLibraryPager.getCurrentItem());
                // Only the page currently shown may write the action bar title, so a background
                // page that finishes loading later does not overwrite it.
                if (f == currentFragment) {
                    currentFragment.generateTitleAndSubtitle(((AppCompatActivity) getActivity()).getSupportActionBar());
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_library_pager, container, false);
        mLibraryPager = (CrossViewPager) rootView.findViewById(R.id.view_pager);
        if (InAppBillingManager.FULL_APP || !InAppBillingManager.shouldDisplayAds()) {
            // in full version margin top can be larger
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mLibraryPager.getLayoutParams();
            mlp.topMargin = getResources().getDimensionPixelSize(R.dimen.margin_large);
        }

        mPagerAdapter = new CollectionViewPagerAdapter(getChildFragmentManager());
        mLibraryPager.setAdapter(mPagerAdapter);
        // on start, display Songs unless a page index was saved
        int pageIndex = 1;
        // Bundle.getInt returns 0 when the key is absent, so a saved state without a page index
        // opens page 0 rather than Songs.
        if (savedInstanceState != null) {
            pageIndex = savedInstanceState.getInt(PAGE_INDEX_KEY);
        }
        mLibraryPager.setCurrentItem(pageIndex);

        // 4dp margin between pages
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        mLibraryPager.setPageMargin(margin);

        // The tab strip is bound after the adapter is set, so it can read page titles through
        // getPageTitle.
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) rootView.findViewById(R.id.pager_header);
        tabs.setViewPager(mLibraryPager);

        // back button
        View backBtn = rootView.findViewById(R.id.FAB_back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CollectionActivity) getActivity()).onBackPressed();
            }
        });

        // Before Lollipop, the back button background is tinted with the theme's colorAccent using
        // ADD blending.
        if (!Utils.hasLollipop()) {
            TypedValue typedValue = new TypedValue();
            Theme theme = getActivity().getTheme();
            theme.resolveAttribute(R.attr.colorAccent, typedValue, true);

            int color = typedValue.data;
            //noinspection deprecation
            backBtn.getBackground().setColorFilter(color, PorterDuff.Mode.ADD);
        }

        return rootView;
    }

    @Override
    public boolean performBackOperation() {
        // getItem returns the cached page and creates it if it is missing, so a page is always
        // found for the current item. Back is reported as not consumed when that page does not
        // implement CrossFragmentInterface.
        Fragment currentFragment = mPagerAdapter.getItem(mLibraryPager.getCurrentItem());
        // performBackOperation return true when consumed;
        return currentFragment instanceof CrossFragmentInterface && ((CrossFragmentInterface) currentFragment).performBackOperation();
    }

    @Override
    public int getFirstVisibleIndex() {
        // Always reports 0; this fragment does not track a visible list index itself.
        return 0;
    }

    @Override
    public void performNavigation(int value) {
        // Navigation, load-in-deck and selection values are passed unchanged to the current page
        // when it implements CrossFragmentInterface, and are dropped otherwise.
        Fragment currentFragment = mPagerAdapter.getItem(mLibraryPager.getCurrentItem());
        if (currentFragment instanceof CrossFragmentInterface) {
            ((CrossFragmentInterface) currentFragment).performNavigation(value);
        }
    }

    @Override
    public void performLoadInDeck(int value) {
        Fragment currentFragment = mPagerAdapter.getItem(mLibraryPager.getCurrentItem());
        if (currentFragment instanceof CrossFragmentInterface) {
            ((CrossFragmentInterface) currentFragment).performLoadInDeck(value);
        }
    }

    @Override
    public void performSelection(int value) {
        Fragment currentFragment = mPagerAdapter.getItem(mLibraryPager.getCurrentItem());
        if (currentFragment instanceof CrossFragmentInterface) {
            ((CrossFragmentInterface) currentFragment).performSelection(value);
        }
    }


    /**
     * Adapter for the library ViewPager.
     */
    private class CollectionViewPagerAdapter extends FragmentPagerAdapter {

        /**
         * Holds the last fragment seen as primary, so the title is refreshed only when the primary
         * page changes.
         */
        private Fragment mCurrentFragment = null;
        /**
         * getItem passes fragmentState as arguments only to the page whose position equals
         * restoredPosition. It then resets restoredPosition to MIN_VALUE, so those arguments are
         * applied at most once.
         */
        private Bundle fragmentState = new Bundle();
        /**
         * setFragment sets this to the fragment being replaced, and getItemPosition clears it
         * after reporting POSITION_NONE once.
         */
        private Fragment fragmentToBeInvalidated = null;
        int restoredPosition = Integer.MIN_VALUE;
        /**
         * One slot per page. The constructor fills every slot with null so that set(position, ...)
         * works for each index.
         */
        private ArrayList<AbstractSongsFragment<?>> fragmentPages = new ArrayList<>(PAGE_NUMBER);

        public CollectionViewPagerAdapter(FragmentManager fm) {
            super(fm);
            for (int i = 0; i < PAGE_NUMBER; i++) {
                fragmentPages.add(null);
            }
        }

        @Override
        public void setPrimaryItem(ViewGroup container,
                                   int position, Object object) {
            super.setPrimaryItem(container, position, object);
            Fragment fragment = (Fragment) object;
            // The title is regenerated only when the primary page changes, not on every
            // setPrimaryItem call during scrolling.
            if (fragment != mCurrentFragment) {
                if (fragment != null) {
                    if(fragment instanceof CrossFragmentInterface)
                        ((CrossFragmentInterface) fragment).generateTitleAndSubtitle(getActionBar());
                }
                mCurrentFragment = fragment;
            }
        }

        @Override
        public Fragment getItem(int position) {
            AbstractSongsFragment<?> page = fragmentPages.get(position);
            // Pages are created once and cached, so FragmentPagerAdapter and the forwarding
            // methods above get the same instance back.
            if (page == null) {
                switch (position) {
                    case 0:
                        if (restoredPosition == position) {
                            PlaylistsFragment pfs = new PlaylistsFragment();
                            page = pfs;
                            page.setArguments(fragmentState);
                            restoredPosition = Integer.MIN_VALUE;
                        } else {
                            page = new PlaylistsFragment();
                        }
                        break;
                    case 1:
                        page = new SongsFragment();
                        if(restoredPosition == position) {
                            page.setArguments(fragmentState);
                            restoredPosition = Integer.MIN_VALUE;
                        }
                        break;
                    case 2:
                        if (restoredPosition == position) {
                            page = new AlbumsFragment();
                            page.setArguments(fragmentState);
                            restoredPosition = Integer.MIN_VALUE;
                        } else {
                            page = new AlbumsFragment();
                        }
                        break;
                    case 3:
                        if (restoredPosition == position) {
                            page = new ArtistsFragment();
                            page.setArguments(fragmentState);
                            restoredPosition = Integer.MIN_VALUE;
                        } else {
                            page = new ArtistsFragment();
                        }
                        break;
                    case 4:
                        if (restoredPosition == position) {
                            GenresFragment fragment = new GenresFragment();
                            page = fragment;
                            page.setArguments(fragmentState);
                            restoredPosition = Integer.MIN_VALUE;
                        } else {
                            page = new GenresFragment();
                        }
                        break;
                }
                // Every new page gets the listener before it is cached.
                page.setChangeFragmentListener(mChangeFragmentListener);
                fragmentPages.set(position, page);
            }
            return page;
        }

        @Override
        public Parcelable saveState() {
            Bundle state = new Bundle();
            FragmentManager fragmentManager = getChildFragmentManager();
            // only the pages that were created are saved
            for (int i = 0; i < fragmentPages.size(); i++) {
                final Fragment f = fragmentPages.get(i);
                if (f != null) {
                    // Example: the page at index 3 is stored under fragmentPage3, and restoreState
                    // parses that suffix back to 3.
                    String key = "fragmentPage" + i;
                    fragmentManager.putFragment(state, key, f);
                }
            }
            return state;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            if (state != null) {
                Bundle restoringState = (Bundle) state;
                // The class loader is set before any read so that the stored fragment state can be
                // unparcelled.
                restoringState.setClassLoader(loader);
                FragmentManager fragmentManager = getChildFragmentManager();
                Iterable<String> keys = restoringState.keySet();
                for (String key : keys) {
                    if (key.startsWith("fragmentPage")) {
                        int index = Integer.parseInt(key.substring("fragmentPage".length()));
                        // getFragment looks up, in the child FragmentManager, the fragment whose
                        // reference putFragment stored under this key.
                        AbstractSongsFragment<?> f = (AbstractSongsFragment<?>) fragmentManager.getFragment(restoringState, key);
                        if (f != null) {
                            // do not restore menu visibility
                            f.setMenuVisibility(false);
                            fragmentPages.set(index, f);
                            f.setChangeFragmentListener(mChangeFragmentListener);
                        }
                    }
                }
            }
        }

        @Override
        public int getCount() {
            return PAGE_NUMBER;
        }

        @Override
        public int getItemPosition(Object object) {
            int position;
            // POSITION_NONE is returned once for the replaced fragment, so the pager destroys that
            // slot and instantiates it again, this time finding the new fragment. All other
            // fragments keep the superclass answer.
            if (object == fragmentToBeInvalidated) {
                fragmentToBeInvalidated = null;
                position = POSITION_NONE;
            } else {
                position = super.getItemPosition(object);
            }
            return position;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            CharSequence string;
            switch (position) {
                case 0:
                    string = getString(R.string.playlists);
                    break;
                case 1:
                    string = getString(R.string.songs);
                    break;
                case 2:
                    string = getString(R.string.albums);
                    break;
                case 3:
                    string = getString(R.string.artists);
                    break;
                case 4:
                    string = getString(R.string.genres);
                    break;
                default:
                    // Positions outside 0 to 4 fall back to the superclass title.
                    string = super.getPageTitle(position);
                    break;
            }
            return string;
        }

        /**
         * @return the ActionBar of the {@link CollectionActivity}
         */
        private ActionBar getActionBar() {
            // The cast requires the host to be an AppCompatActivity.
            return ((AppCompatActivity) getActivity()).getSupportActionBar();
        }

        public void setFragment(Fragment fragment, int position, boolean doTransaction) {
            // The old fragment is remembered before its cached entry is overwritten, because both
            // the transaction and getItemPosition need it.
            fragmentToBeInvalidated = fragmentPages.get(position);
            fragmentPages.set(position, (AbstractSongsFragment<?>) fragment);
            if (doTransaction) {
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                // The new fragment reuses the old one's tag, which FragmentPagerAdapter uses to
                // find the fragment for this position, so re-instantiating the slot picks up the
                // replacement. The add and the remove run in one transaction.
                ft.add(R.id.view_pager, fragment, fragmentToBeInvalidated.getTag());
                ft.remove(fragmentToBeInvalidated);
                // commitAllowingStateLoss lets the swap commit even after state has been saved,
                // though such a commit may be lost on restore. Running the pending transactions
                // immediately applies the change before notifyDataSetChanged runs.
                ft.commitAllowingStateLoss();
                // be sure its executed
                getChildFragmentManager().executePendingTransactions();
            }
        }
    }

    @Override
    public void generateTitleAndSubtitle(ActionBar actionBar) {
        // do nothing
    }
}
