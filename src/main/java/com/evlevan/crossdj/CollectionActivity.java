/*
 * Hosts the library screens in one fragment container and goes between them and the calling deck.
 * onCreate restores the drawer choice and either rebuilds the screen the deck sent back, from its
 * class name and saved state, or makes the screen for the drawer item. replaceFragment is where
 * every screen swap goes through, and it also hands each songs screen the change listener so that
 * screen can swap itself. On leaving, createResultData packs the current screen's saved state,
 * whether a song was picked or the user backed out. The static track id fields are refreshed at
 * each creation for the song lists to read.
 */
package com.evlevan.crossdj;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.common.objects.LocalQueryMediaInfo;
import com.evlevan.crossdj.fragments.concrete.FileExplorerFragment;
import com.evlevan.crossdj.fragments.concrete.HistoryFragment;
import com.evlevan.crossdj.fragments.concrete.LocalLibraryPagerFragment;
import com.evlevan.crossdj.fragments.concrete.MyMixesFragment;
import com.evlevan.crossdj.fragments.concrete.SoundCloudWelcomeFragment;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;

import java.util.HashSet;
import java.util.Set;

/**
 * The music library a deck opens for a result (request code = deck index). The drawer picks the
 * screen (library tabs, history, folders, my mixes, SoundCloud). Picking a song finishes with
 * RESULT_OK and "mediaInfoKey"; every result carries the screen shown ("fragmentState",
 * "fragmentClassName", "drawerItem") so the deck reopens the library where it was left.
 */
public class CollectionActivity extends AppCompatActivity implements View.OnClickListener {

    /** Track ids (the "track_id" column) the song lists colour: automix track, deck A, deck B, already loaded. */
    public static String trackAutomixPlayingStr;
    public static String trackLoadedPlayerAStr;
    public static String trackLoadedPlayerBStr;
    /**
     * refreshTrackStates only ever adds to this set, putting in the ids of both decks' tracks at
     * each creation.
     */
    public static final Set<String> trackPlayed = new HashSet<>();

    /**
     * Id of the drawer entry whose screen is shown; it defaults to the local library.
     */
    private int mDrawerItem;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;

    /** Lets a screen hosted here (history, folders) replace itself, e.g. to open a session or a folder. */
    private final AbstractSongsFragment.ChangeFragmentListener mChangeFragmentListener = new AbstractSongsFragment.ChangeFragmentListener() {
        @Override
        public void onNeedToChangeFragment(Fragment previousFragment, Fragment newFragment, Fragment.SavedState savedState) {
            // Saved state has to be set before the fragment is added, so it comes ahead of
            // replaceFragment.
            if (savedState != null)
                newFragment.setInitialSavedState(savedState);
            replaceFragment(newFragment);
        }

        @Override
        public void refreshTitleIfNeeded(AbstractSongsFragment<?> fragment) {
            // Only the screen on show may set the action bar title, so a screen that was already
            // replaced cannot overwrite it.
            if (fragment == getCurrentFragment())
                fragment.generateTitleAndSubtitle(getSupportActionBar());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.collection_activity);
        Intent intent = getIntent();
        // The intent's value is the starting point and saved instance state overrides it, so a
        // rotation keeps a drawer change made here.
        mDrawerItem = intent.getIntExtra("drawerItem", R.id.nav_localLibrary);
        if (savedInstanceState != null)
            mDrawerItem = savedInstanceState.getInt("drawerItem", mDrawerItem);
        // The fields are static, so they are cleared and read again at every creation, rotation
        // included.
        refreshTrackStates();

        mDrawerLayout = (DrawerLayout) findViewById(R.id.collection_drawer_layout);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.open_drawer, R.string.close_drawer);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // Every drawer entry goes to onClick, which uses the clicked view's id as the drawer item.
        for (int id : new int[]{R.id.nav_localLibrary, R.id.nav_history, R.id.nav_folders, R.id.nav_myMixes, R.id.nav_soundcloud})
            findViewById(id).setOnClickListener(this);

        // On first creation a screen is built; after recreation the fragment manager has restored
        // it, and only the change listener has to be attached again.
        if (savedInstanceState == null) {
            String className = intent.getStringExtra("fragmentClassName");
            Fragment fragment;
            // A class name from the deck means reopening the last screen with its saved state;
            // without one, the screen for the drawer item is built.
            if (className != null) {
                fragment = Fragment.instantiate(this, className);
                Fragment.SavedState state = intent.getParcelableExtra("fragmentState");
                if (state != null)
                    fragment.setInitialSavedState(state);
            } else {
                fragment = createDrawerFragment(mDrawerItem);
            }
            replaceFragment(fragment);
        } else {
            listenToChanges(getCurrentFragment());
        }
    }

    /**
     * The deck ids come from the session's loaded media; a track that was on a deck stays in
     * trackPlayed once it is replaced.
     */
    private static void refreshTrackStates() {
        // With no mix session, all three ids stay null.
        MixSession session = MixSession.getInstance();
        trackLoadedPlayerAStr = null;
        trackLoadedPlayerBStr = null;
        trackAutomixPlayingStr = null;
        if (session != null) {
            // Index 0 fills the deck A field and index 1 the deck B field.
            MediaInfo deckAMedia = session.mediaLoader().getMedia(0);
            MediaInfo deckBMedia = session.mediaLoader().getMedia(1);
            if (deckAMedia != null)
                trackPlayed.add(trackLoadedPlayerAStr = deckAMedia.mvUniqueId);
            if (deckBMedia != null)
                trackPlayed.add(trackLoadedPlayerBStr = deckBMedia.mvUniqueId);
            // The automix id is set only while automix is running and the queue has a current
            // media.
            if (session.autoMixEngine() != null && session.autoMixEngine().isAutomixStarted()
                    && MediaQueue.currentMedia != null && MediaQueue.currentMedia.getCurrentMedia() != null)
                trackAutomixPlayingStr = MediaQueue.currentMedia.getCurrentMedia().mvUniqueId;
        }
    }

    private Fragment createDrawerFragment(int drawerItem) {
        String className = LocalLibraryPagerFragment.class.getName();
        // Any id other than the four checked, the library entry included, gives the library pager.
        if (drawerItem == R.id.nav_history)
            className = HistoryFragment.class.getName();
        else if (drawerItem == R.id.nav_folders)
            className = FileExplorerFragment.class.getName();
        else if (drawerItem == R.id.nav_myMixes)
            className = MyMixesFragment.class.getName();
        else if (drawerItem == R.id.nav_soundcloud)
            className = SoundCloudWelcomeFragment.class.getName();
        return Fragment.instantiate(this, className);
    }

    @Override
    public void onClick(View v) {
        // Recorded first, so the result data and the saved state name the new screen.
        mDrawerItem = v.getId();
        mDrawerLayout.closeDrawers();
        replaceFragment(createDrawerFragment(mDrawerItem));
    }

    private Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.collection_fragment_container);
    }

    private void listenToChanges(Fragment fragment) {
        if (fragment instanceof AbstractSongsFragment)
            ((AbstractSongsFragment<?>) fragment).setChangeFragmentListener(mChangeFragmentListener);
    }

    public void replaceFragment(Fragment fragment) {
        listenToChanges(fragment);
        // commitAllowingStateLoss lets the swap go ahead even after state has been saved, at the
        // cost of leaving it out of that saved state.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.collection_fragment_container, fragment)
                .commitAllowingStateLoss();
    }

    /**
     * The result data holds the state of the screen shown, whichever screen the track was picked
     * from.
     */
    private Intent createResultData() {
        Intent data = new Intent();
        Fragment current = getCurrentFragment();
        if (current != null) {
            // Saved state of the screen shown, which comes back as the "fragmentState" extra when
            // the deck reopens the library.
            data.putExtra("fragmentState", getSupportFragmentManager().saveFragmentInstanceState(current));
            data.putExtra("fragmentClassName", current.getClass().getName());
        }
        data.putExtra("drawerItem", mDrawerItem);
        return data;
    }

    /**
     * A pick from a list (localQueryInfo set) also sends that list to automix.
     */
    public void onMediaSelected(Fragment fragment, MediaInfo mediaInfo, LocalQueryMediaInfo localQueryInfo, String automixDescription) {
        // A pick made without a list query leaves the automix list as it was.
        if (localQueryInfo != null)
            AutomixController.getInstance().setAutomixList(getApplicationContext(), localQueryInfo, automixDescription);
        // The result data is built before finish, while the current fragment can still be saved.
        Intent data = createResultData();
        data.putExtra("mediaInfoKey", mediaInfo);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawers();
            return;
        }
        Fragment current = getCurrentFragment();
        // A screen implementing CrossFragmentInterface gets first go at back, and a true return
        // keeps the activity open.
        if (current instanceof CrossFragmentInterface && ((CrossFragmentInterface) current).performBackOperation())
            return;
        // Backing out sends RESULT_CANCELED with no mediaInfoKey but still with the screen state.
        setResult(RESULT_CANCELED, createResultData());
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the drawer choice across recreation; onCreate reads it back over the intent's
        // value.
        outState.putInt("drawerItem", mDrawerItem);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer indicator once the drawer layout has restored its open or closed state.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes the new configuration on so the drawer toggle can update its indicator.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle takes the home press to open or close the drawer; any other item goes to the
        // default handling.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
}
