/*
 * Gates app startup on storage write permission, then launches the main screen. The activity
 * listens for mix-session mode changes only between onStart and onStop. Each change checks the
 * permission: if it is denied, the activity requests it, and if it is granted it calls
 * manageActions. manageActions starts a full song synchronization in the background and opens
 * CrossDJActivity, either once the in-app billing inventory query reports back or on the next
 * main-loop pass when FULL_APP is set. A denial shows an explanation and a retry button, and opens
 * this app's system settings page when the system will no longer show the request dialog.
 */
package com.evlevan.crossdj;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.service.MixEngineActivity;
import com.evlevan.common.service.MixEngineService;
import com.evlevan.crossdj.services.MusicService;

public class SplashScreenActivity extends MixEngineActivity implements MixSession.ModeListener {
    /**
     * Shared by the retry button and modeHasChanged, so onRequestPermissionsResult handles the
     * answer to either request the same way.
     */
    private static int REQUEST_STORAGE = 10;
    private TextView messageTextView;
    private Button unlockPermissionBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        unlockPermissionBtn = (Button) findViewById(R.id.unlock_permission_btn);
        // The button is made visible by displayPermissionDenialInfos and hidden again on a grant;
        // tapping it asks for the same permission again.
        unlockPermissionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityCompat.requestPermissions(SplashScreenActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
            }
        });

        messageTextView = (TextView) findViewById(R.id.message_tv);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means permission checks and navigation are
        // only driven by mode changes while the splash is visible.
        MixSession.registerModeListener(this);
    }

    @Override
    protected void onStop() {
        MixSession.unRegisterModeListener(this);
        super.onStop();
    }

    @Override
    public void modeWillChange() {

    }

    @Override
    public void modeHasChanged() {
        // This runs on each mode change, so an already granted permission goes straight to
        // manageActions without a dialog.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
        } else {
            manageActions();
        }
    }

    @Override
    protected Class<? extends MixEngineService> getMusicServiceClass() {
        return MusicService.class;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, which Android delivers when the request is interrupted, is
        // ignored; only the first result is read because each request here asks for a single
        // permission.
        if (requestCode == REQUEST_STORAGE && permissions.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                unlockPermissionBtn.setVisibility(View.GONE);
                manageActions();
            } else {
                // Right after a denial this returns false when the user chose not to be asked
                // again, so the dialog can no longer appear and the settings page is the only way
                // to grant access.
                boolean shouldShowRequestPermissionWithDenialInfos =
                        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                displayPermissionDenialInfos();
                if (!shouldShowRequestPermissionWithDenialInfos) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // A "package" URI carrying this app's package name makes the settings screen
                    // open on this app's details.
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                }
            }
        }
    }

    private void displayPermissionDenialInfos() {
        messageTextView.setVisibility(View.VISIBLE);
        messageTextView.setText(getString(R.string.message_info_access_storage, getString(R.string.app_name)));
        unlockPermissionBtn.setVisibility(View.VISIBLE);
    }

    private void manageActions() {
        // Running on THREAD_POOL_EXECUTOR keeps the sync off AsyncTask's serial queue, and
        // navigation below does not wait for it to finish.
        SongsSynchronizer songsSynchroTask = new SongsSynchronizer(this);
        songsSynchroTask.setFullSync(true);
        songsSynchroTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Without the full app, navigation waits for the billing query; a failed query only shows
        // a toast and still proceeds to the main screen.
        if (!InAppBillingManager.FULL_APP) {
            InAppBillingManager.QueryInAppBillingListener listener = new InAppBillingManager.QueryInAppBillingListener() {
                @Override
                public void onQueryDone(boolean success) {
                    if (!success) {
                        Toast.makeText(SplashScreenActivity.this,
                                getString(R.string.issue_store),
                                Toast.LENGTH_LONG).show();
                    }
                    Intent i = new Intent(SplashScreenActivity.this, CrossDJActivity.class);
                    startActivity(i);
                    // finish removes the splash from the back stack, and the fade transition is
                    // set after startActivity and finish so it applies to that switch.
                    finish();
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            };
            CrossDJApplication.iabManager.registerOrCallQueryInventoryListener(listener);
        } else {
            // Posting defers navigation to a later pass of the main loop instead of running it
            // inside the current callback.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    Intent i = new Intent(SplashScreenActivity.this, CrossDJActivity.class);
                    startActivity(i);
                    finish();
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            });
        }
    }

}
