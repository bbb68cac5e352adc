/*
 * Shows a SoundCloud landing screen whose two buttons each swap in a SoundCloudLibraryFragment
 * through the hosting CollectionActivity. The search button first animates, moving to the top edge
 * and stretching to triple width, then resets itself and passes the library fragment a search
 * content URI. The explore button swaps right away and passes no URI. Both paths hand over this
 * fragment's saved instance state and class name. The action bar offers only login, which goes
 * through the shared MixSession.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.R;

public class SoundCloudWelcomeFragment extends Fragment {
    public SoundCloudWelcomeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu is never called, so the login item would not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.cloud_action_menu, menu);
        // The shared cloud menu holds both login and logout, and only login is offered on this
        // screen.
        menu.findItem(R.id.cloud_logout).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.cloud_login) {
            // Login is handled here and reported as consumed; every other item falls through to
            // the superclass.
            MixSession.getInstance().remoteMedia().ensureLogin(DjMixRemoteMedia.RemoteServices.SOUNDCLOUD);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The casts assume an AppCompatActivity host with a support action bar. Clearing the
        // subtitle stops text left by an earlier screen from staying visible.
        super.onActivityCreated(savedInstanceState);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("SoundCloud");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle("");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.soundcloud_welcome_layout, container, false);
        final View searchWelcomeBtn = rootView.findViewById(R.id.soundcloudWelcomeSearchBtn);
        searchWelcomeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The Y position is kept so the end action can put the button back, because its
                // animated position and stretch would otherwise remain.
                float originalY = v.getY();
                v.animate().y(0).scaleX(3).withEndAction(new Runnable() {
                    public void run() {
                        searchWelcomeBtn.setY(originalY);
                        searchWelcomeBtn.setScaleX(1);
                        final Fragment libraryFragment = new SoundCloudLibraryFragment();

                        Bundle arguments = new Bundle();
                        // Only the search path sets content_uri; the explore path leaves this key
                        // out.
                        arguments.putParcelable("content_uri", Uri.parse("remote-track://SoundCloud/search"));
                        Fragment currentFragment = SoundCloudWelcomeFragment.this;
                        // The state is captured before the replace, while this fragment is still
                        // attached. Together with the class name it is enough for the library
                        // fragment to rebuild this screen.
                        arguments.putParcelable("parent_saved_state", getFragmentManager().saveFragmentInstanceState(currentFragment));
                        arguments.putString("parent_class_name", SoundCloudWelcomeFragment.this.getClass().getName());

                        libraryFragment.setArguments(arguments);
                        CollectionActivity activity = (CollectionActivity) getActivity();
                        // The cast requires the host to be a CollectionActivity, since
                        // replaceFragment is defined there.
                        activity.replaceFragment(libraryFragment);
                    }
                });
            }
        });
        View exploreBtn = rootView.findViewById(R.id.soundcloudWelcomeExploreBtn);
        exploreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same hand-off as the search path, with no animation and no content_uri.
                final Fragment libraryFragment = new SoundCloudLibraryFragment();

                Bundle arguments = new Bundle();
                Fragment currectFragment = SoundCloudWelcomeFragment.this;
                arguments.putParcelable("parent_saved_state", getFragmentManager().saveFragmentInstanceState(currectFragment));
                arguments.putString("parent_class_name", SoundCloudWelcomeFragment.this.getClass().getName());

                libraryFragment.setArguments(arguments);
                CollectionActivity activity = (CollectionActivity) getActivity();
                activity.replaceFragment(libraryFragment);
            }
        });
        return rootView;
    }
}
