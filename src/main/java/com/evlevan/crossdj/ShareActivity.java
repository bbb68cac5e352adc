/*
 * Lets the user pick an upload service for a mix. A frame shows either that service's login
 * fragment or a ShareFragment built from the mix_infos bundle of the launching intent. The service
 * list is an UploadServiceAdapter in a ListView, placed in a navigation drawer on phone layouts.
 * Clicks on it, and onStart, go through onItemClick to manageFragmentBehaviour, which swaps
 * fragments by tag. While started, the activity is the static DjMixJuce URL handler and opens URLs
 * in a browser. onNewIntent forwards the received URI to the remote media layer and refreshes the
 * fragment.
 */
package com.evlevan.crossdj;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixJuce;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.crossdj.adapters.UploadServiceAdapter;
import com.evlevan.crossdj.fragments.concrete.MixCloudLoginFragment;
import com.evlevan.crossdj.fragments.concrete.SoundCloudUploadLoginFragment;

import java.util.List;

public class ShareActivity extends ActionBarActivity implements AdapterView.OnItemClickListener, DjMixJuce.UrlHandler {

    /**
     * Argument key that carries the service enum name into ShareFragment.
     */
    public static final String UPLOAD_SERVICE_KEY = "upload_service";
    /**
     * Preference key under which the selected list position survives onStop and onStart.
     */
    public static final String UPLOAD_SERVICE_INDEX_KEY = "upload_service_index";
    private UploadServiceAdapter mUploadAdapter;
    /**
     * Mix description from the launching intent; copied into each ShareFragment's arguments.
     */
    private Bundle mMixInfos;
    /**
     * Created only on phone layouts, so null doubles as the tablet-layout test in the
     * drawer-related methods.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.share_activity);

        boolean isLayoutTablet = getResources().getBoolean(R.bool.isLayoutTablet);
        if (!isLayoutTablet) {
            constructPhoneLayout();
        }
        ListView listUploadServices = (ListView) findViewById(R.id.listUploadServices);
        listUploadServices.setOnItemClickListener(this);
        mUploadAdapter = new UploadServiceAdapter(this);
        listUploadServices.setAdapter(mUploadAdapter);

        // retrieving mixInfos, check if it is null
        mMixInfos = getIntent().getBundleExtra("mix_infos");
        if (mMixInfos != null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // Stored service name, defaulting to MIXCLOUD; the first adapter row whose service
            // name matches is selected, and the loop returns early.
            String fragmentName = sharedPreferences.getString("last_upload_service", DjMixRemoteMedia.RemoteServices.MIXCLOUD.name());
            for (int i = 0; i < mUploadAdapter.getCount(); i++) {
                if (fragmentName.equals(mUploadAdapter.getItem(i).uploadService.name())) {
                    mUploadAdapter.setSelected(i);
                    return;
                }
            }
        } else {
            // Without mix infos, the app's launch intent is started with CLEAR_TASK and this
            // activity finishes.
            Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clears the static handler only if it is still this instance, so a newer activity that
        // registered meanwhile keeps its handler.
        if (DjMixJuce.urlHandler == this)
            DjMixJuce.urlHandler = null;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Persists the selected position so the next onStart restores it.
        sharedPreferences.edit().putInt(UPLOAD_SERVICE_INDEX_KEY, mCurrentIndex).apply();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registers as the URL handler for as long as the activity is started.
        DjMixJuce.urlHandler = this;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Falls back to the current field value, 1 before any selection. Since this runs after
        // onCreate, a saved index overrides the selection made from last_upload_service.
        mCurrentIndex = sharedPreferences.getInt(UPLOAD_SERVICE_INDEX_KEY, mCurrentIndex);
        // onItemClick reads only the position, so null views are passed; this builds or reattaches
        // the fragment for the restored row.
        onItemClick(null, null, mCurrentIndex, 0);
    }

    // On phone layouts, the upload services list lives in a navigation drawer

    private void constructPhoneLayout() {
        // Setup Drawer Layout
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.uploadServiceDrawerLayout);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        // Setup Actionbar Drawer Toggle and bind it with drawer layout
        mDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.open_drawer, R.string.close_drawer);

        // The toggle listens to drawer events to keep the home icon in step with the drawer.
        drawerLayout.setDrawerListener(mDrawerToggle);

        // Make sure menu button is visible
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Enabling the home button lets its taps reach onOptionsItemSelected, where the toggle
        // opens or closes the drawer.
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Syncing after restore makes the icon match the drawer's restored open or closed state.
        if (null != mDrawerToggle) {
            // Sync drawer icon state
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // let DrawerToggle handle configuration changes
        if (null != mDrawerToggle) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // On phone layouts the toggle consumes home taps; other items fall through.
        if (null != mDrawerToggle && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent's data URI is passed on as a string; nothing happens while there is no
        // DjMix instance.
        final Uri uri = intent.getData();

        if (MixSession.getDjMixInstance() != null) {
            final ProgressDialog dialog = ProgressDialog.show(ShareActivity.this, null, getString(R.string.loading), true);
            // Use an AsyncTask to pass the received uri to the remote media in background
            AsyncTask<Void, Void, Boolean> remoteAsyncTask = new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    // Runs off the main thread; the Boolean decides whether the fragment is
                    // refreshed.
                    return MixSession.getDjMixInstance().remoteMedia().anotherInstanceStarted(uri.toString());
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (null != dialog)
                        dialog.dismiss();
                    // A true result re-runs manageFragmentBehaviour for the current service, which
                    // shows the logged fragment if hasAuthInfo now reports auth info.
                    if (result) {
                        manageFragmentBehaviour(mCurrentService);
                    }
                }
            };
            remoteAsyncTask.execute();
        }
    }

    /**
     * Service last shown; updated only by manageFragmentBehaviour.
     */
    private DjMixRemoteMedia.RemoteServices mCurrentService = DjMixRemoteMedia.RemoteServices.MIXCLOUD;
    /**
     * Tag of the fragment now in the frame: the service name plus "::logged" or "::login".
     */
    private String mCurrentFragmentTag;
    /**
     * List position used before anything has been saved.
     */
    private int mCurrentIndex = 1;

    /**
     * Chooses the fragment for a service by whether remote media reports auth info for it. If the
     * current tag already equals the target, for example "MIXCLOUD::logged" with auth present,
     * nothing changes. Otherwise the old fragment is detached and the target is looked up by tag,
     * then reattached if it exists or created and added if not. Switching from a logged MIXCLOUD
     * to SOUNDCLOUD without auth detaches "MIXCLOUD::logged" and adds "SOUNDCLOUD::login".
     */
    public void manageFragmentBehaviour(DjMixRemoteMedia.RemoteServices service) {
        if (MixSession.getDjMixInstance() != null) {

            boolean hasAuthInfos = MixSession.getDjMixInstance().remoteMedia().hasAuthInfo(service);
            FragmentManager fm = getSupportFragmentManager();

            String oldFragmentTag = mCurrentFragmentTag;

            String tag;
            Fragment currentFragment;
            if (!TextUtils.isEmpty(oldFragmentTag)) {
                if (hasAuthInfos) {
                    if (TextUtils.equals(oldFragmentTag, service.name() + "::logged"))
                        return;
                } else {
                    if (TextUtils.equals(oldFragmentTag, service.name() + "::login"))
                        return;
                }
                currentFragment = fm.findFragmentByTag(oldFragmentTag);
                if (currentFragment != null) {
                    // Detaching keeps the fragment in the manager, so returning to the service
                    // reattaches the same instance.
                    fm.beginTransaction().detach(currentFragment).commit();
                }
            }

            if (hasAuthInfos) {
                mCurrentFragmentTag = service.name() + "::logged";
                tag = mCurrentFragmentTag;
                currentFragment = fm.findFragmentByTag(tag);
                if (currentFragment == null) {
                    // Puts the service name into a copy of the mMixInfos bundle, which is then passed
                    // as the arguments of the new ShareFragment.
                    Bundle fragmentArgs = new Bundle(mMixInfos);
                    // The copy leaves mMixInfos unchanged; the service name is added under
                    // UPLOAD_SERVICE_KEY for ShareFragment.
                    fragmentArgs.putString(UPLOAD_SERVICE_KEY, service.name());
                    Fragment uploadFragment = Fragment.instantiate(this, ShareFragment.class.getName(), fragmentArgs);
                    fm.beginTransaction().add(R.id.share_frame_layout, uploadFragment, tag).commit();
                } else {
                    if (currentFragment.isDetached()) {
                        fm.beginTransaction().attach(currentFragment).commit();
                    }
                }
            } else {
                String loginFragmentClassName = null;
                mCurrentFragmentTag = service.name() + "::login";
                tag = mCurrentFragmentTag;
                // The login fragment class is chosen per service, and the login fragment is
                // created without arguments.
                switch (service) {
                    case SOUNDCLOUD:
                        loginFragmentClassName = SoundCloudUploadLoginFragment.class.getName();
                        break;
                    case MIXCLOUD:
                        loginFragmentClassName = MixCloudLoginFragment.class.getName();
                        break;
                }

                currentFragment = fm.findFragmentByTag(tag);
                if (currentFragment == null) {
                    Fragment uploadLoginFragment = Fragment.instantiate(this, loginFragmentClassName, null);
                    fm.beginTransaction().add(R.id.share_frame_layout, uploadLoginFragment, tag).commit();
                } else {
                    if (currentFragment.isDetached()) {
                        fm.beginTransaction().attach(currentFragment).commit();
                    }
                }
            }
            mCurrentService = service;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The position indexes the adapter rows; it is stored before the swap so onStop saves the
        // latest choice.
        DjMixRemoteMedia.RemoteServices service = mUploadAdapter.getItem(position).uploadService;
        mCurrentIndex = position;
        manageFragmentBehaviour(service);
        mUploadAdapter.setSelected(position);

        // close options panel when an item is clicked
        if (null != mDrawerToggle) {
            // A non-null toggle means a phone layout, where the drawer closes after a choice.
            DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.uploadServiceDrawerLayout);
            drawerLayout.closeDrawers();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // workaround for the menu key on some LG devices
        if (mightCrash(keyCode))
            return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(final int keyCode, @NonNull final KeyEvent event) {
        // The menu key press is swallowed in onKeyDown, and the options menu is opened here on key
        // up instead, for the devices matched by mightCrash.
        if (mightCrash(keyCode)) {
            openOptionsMenu();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    private boolean mightCrash(final int keyCode) {
        // True only for the menu key on devices of one brand running JELLY_BEAN or lower.
        return KeyEvent.KEYCODE_MENU == keyCode
                && "LGE".equalsIgnoreCase(Build.BRAND)
                // on some lg devices, menu button will crash the app, apply a workaround
                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Opens the given url in the default browser, or in the first browser found.
     *
     * @param url the complete url to open
     */
    @Override
    public void handleURL(String url) {
        // test if a browser is set as default handler for plain http request
        Intent intent = new Intent(Intent.ACTION_VIEW);

        // A fixed http address probes for browser activities; the requested URL replaces it once
        // an activity is chosen.
        intent.setData(Uri.parse("http://www.google.com"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
        boolean intentLaunched = false;
        for (ResolveInfo resolve : list) {
            // A default handler wins, otherwise the first resolved activity is used, and with none
            // a plain VIEW intent for the URL is built. NO_HISTORY stays set only on the intents
            // aimed at a chosen activity.
            if (resolve.isDefault) {
                intentLaunched = true;
                intent.setClassName(resolve.activityInfo.packageName, resolve.activityInfo.name);
                intent.setData(Uri.parse(url));// replace www.google.com with the requested url
                break;
            }
        }
        if (!intentLaunched && list.size() > 0) {
            intentLaunched = true;
            ResolveInfo resolve = list.get(0);
            intent.setClassName(resolve.activityInfo.packageName, resolve.activityInfo.name);
            intent.setData(Uri.parse(url));
        }

        if (!intentLaunched)
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // When nothing can handle the intent, a toast is shown instead of calling startActivity,
        // which would throw ActivityNotFoundException.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Toast.makeText(ShareActivity.this, R.string.issue_handle_url, Toast.LENGTH_LONG).show();
        }
    }
}
