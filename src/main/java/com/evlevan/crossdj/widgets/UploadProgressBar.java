/*
 * A progress bar whose update methods may be called off the UI thread. Each wraps its change in a
 * Runnable and runs it through the Activity when the view's context is one, or posts it to the
 * view otherwise. taskStarted resets the progress to 0, and taskProgressListener sets a truncated
 * value.
 */
package com.evlevan.crossdj.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Progress bar showing the progress of an upload task.
 *
 */
public class UploadProgressBar extends ProgressBar {

    public UploadProgressBar(Context context) {
        super(context);
    }

    public UploadProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UploadProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void taskProgressListener(float progress) {
        // The cast truncates toward zero, so 42.9 becomes 42; the value is used as-is against the
        // bar's max.
        final int finalProgress = (int) progress;
        Context context = getContext();
        final Runnable progressRunnable = new Runnable() {
            public void run() {
                setProgress(finalProgress);
                invalidate();
            }

        };
        // runOnUiThread runs the update at once when already on the UI thread, while post always
        // queues it.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            activity.runOnUiThread(progressRunnable);
        } else {
            post(progressRunnable);
        }
    }

    public void taskStarted(String description) {
        Context context = getContext();
        final Runnable progressRunnable = new Runnable() {
            public void run() {
                // The description parameter is not used.
                setProgress(0);
            }

        };
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            activity.runOnUiThread(progressRunnable);
        } else {
            post(progressRunnable);
        }
    }

}
