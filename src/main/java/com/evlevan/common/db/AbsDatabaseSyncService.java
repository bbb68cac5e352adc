/*
 * Runs subclass sync work on a background HandlerThread. onCreate first builds the content
 * observer with a main-looper Handler, then starts the thread and attaches a MediaSyncHandler to
 * it. Each message sent to mSyncHandler is passed to onSyncMessage while syncLock is held.
 * onDestroy unregisters the observer and quits the looper.
 */
package com.evlevan.common.db;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

public abstract class AbsDatabaseSyncService extends Service {

    protected static int ROW_LIMIT = 1000;
    protected ContentObserver mContentObserver;

    protected volatile Looper mServiceLooper;
    protected MediaSyncHandler mSyncHandler;

    // Held while mSyncHandler processes a sync message.
    protected Object syncLock = new Object();

    /**
     * onDestroy unregisters mContentObserver only when it is non-null, so an observer made here is
     * cleaned up only if it is stored in that field.
     */
    protected abstract void createAndConfigureContentObserver(Handler handler);

    protected abstract void onSyncMessage(Message msg);

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());

        createAndConfigureContentObserver(mainThreadHandler);

        HandlerThread thread = new HandlerThread("DatabaseSyncService");
        thread.start();

        mServiceLooper = thread.getLooper();
        mSyncHandler = new MediaSyncHandler(mServiceLooper);

    }

    @Override
    public void onDestroy() {
        if (mContentObserver != null) {
            getContentResolver().unregisterContentObserver(mContentObserver);
        }
        // Quitting stops the HandlerThread, and any sync messages still queued are dropped.
        mServiceLooper.quit();
        super.onDestroy();
    }

    protected class MediaSyncHandler extends Handler {
        public MediaSyncHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Holding syncLock lets other threads that lock it wait until the current sync step is
            // finished.
            synchronized (syncLock) {
                onSyncMessage(msg);
            }
        }
    }
}
