/*
 * Shows the about layout, titles the action bar and fills the version line from the app's own
 * PackageInfo.
 */
package com.evlevan.crossdj.app;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.evlevan.crossdj.R;

/**
 * About screen, opened from the settings: the app name and its version.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);
        getSupportActionBar().setTitle(R.string.pref_about);

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            ((TextView) findViewById(R.id.about_version))
                    .setText(getString(R.string.about_version, packageInfo.versionName != null
                            ? packageInfo.versionName : String.valueOf(packageInfo.versionCode)));
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup is for the app's own package; on failure the version view keeps its
            // layout text.
            e.printStackTrace();
        }
    }
}
