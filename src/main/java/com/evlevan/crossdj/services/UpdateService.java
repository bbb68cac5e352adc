package com.evlevan.crossdj.services;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.evlevan.crossdj.R;
import com.evlevan.crossdj.Update;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks once per start whether a newer version of the app exists and, if so, shows the Update
 * prompt, then stops. The latest version is read from the URL of the "update_check_url" setting
 * (by default a server on this machine): its first line is the latest version code, an optional
 * second line the package id to install (this app's by default). Update stops this service when
 * the user cancels and starts it again later.
 */
public class UpdateService extends Service {

    public static final String PREF_UPDATE_CHECK_URL = "update_check_url";

    private Thread mCheckThread;
    private volatile boolean mStopped;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the first start of an instance begins a check; starts while it runs add nothing.
        if (mCheckThread == null) {
            mCheckThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    checkForUpdate();
                    // This stops the service even if it was started again during the check.
                    stopSelf();
                }
            });
            mCheckThread.start();
        }
        // If the process is killed, the service is not restarted; the next check waits for an
        // explicit start.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The check thread reads this flag, so no prompt appears after destroy, though the request
        // may still finish.
        mStopped = true;
        super.onDestroy();
    }

    private void checkForUpdate() {
        String checkUrl = PreferenceManager.getDefaultSharedPreferences(this)
                .getString(PREF_UPDATE_CHECK_URL, getString(R.string.update_check_url));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(checkUrl).openConnection();
            // Each timeout is 10 seconds, in milliseconds.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String versionLine = reader.readLine();
            String packageLine = reader.readLine();
            reader.close();
            if (versionLine == null) {
                return;
            }
            // Trimming tolerates spaces and a trailing carriage return. A non-numeric line throws
            // and is caught below, so no prompt appears.
            int latestVersionCode = Integer.parseInt(versionLine.trim());
            int installedVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            // Only a strictly greater code prompts: a latest of 42 against an installed 42 does
            // nothing.
            if (latestVersionCode > installedVersionCode && !mStopped) {
                // A missing or blank second line means this app's own package.
                String packageId = packageLine == null || packageLine.trim().isEmpty() ? getPackageName() : packageLine.trim();
                // NEW_TASK is required to start an activity from a service context.
                startActivity(new Intent(this, Update.class)
                        .putExtra("package", packageId)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } catch (java.io.IOException | NumberFormatException | PackageManager.NameNotFoundException e) {
            // no answer or a wrong one: no prompt this time
        } finally {
            if (connection != null) {
                // This runs on the early returns as well.
                connection.disconnect();
            }
        }
    }
}
