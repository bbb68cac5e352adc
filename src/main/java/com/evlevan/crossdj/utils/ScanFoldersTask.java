/*
 * Recursively collects audio files under a root folder off the UI thread, then asks the platform
 * media scanner to index them. Once every path has reported back, it starts a non-full song
 * synchronization. The progress dialog built in the constructor opens in onPreExecute and stays up
 * through both the folder walk and the media scan. Dismissing it, including through its cancel
 * button, cancels the task. The walk polls cancellation, so a cancelled task stops early and shows
 * a cancellation toast instead of scanning.
 */
package com.evlevan.crossdj.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

import com.evlevan.crossdj.R;
import com.evlevan.crossdj.SongsSynchronizer;
import com.evlevan.crossdj.loaders.FileLoader;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class ScanFoldersTask extends AsyncTask<File, Void, String[]> {
    /**
     * The Handler binds to the thread that constructs the task, which must have a Looper; the
     * scan-completion callback posts its toasts and sync start through it rather than running them
     * directly.
     */
    private Handler mMainThreadHandler = new Handler();
    private final Context mContext;
    ProgressDialog scanDialog;

    public ScanFoldersTask(Context context) {
        mContext = context;
        scanDialog = new ProgressDialog(context, R.style.CrossDJDialogSpecial);
        scanDialog.setMessage(context.getString(R.string.scanning_files_it_can_take_time));
        scanDialog.setCanceledOnTouchOutside(false);
        scanDialog.setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        scanDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // cancel(false) does not interrupt the worker; the recursive walk notices through
                // its isCancelled() checks and stops descending.
                ScanFoldersTask.this.cancel(false);
            }
        });
    }

    @Override
    protected void onPreExecute() {
        if (scanDialog != null) scanDialog.show();
    }

    @Override
    protected String[] doInBackground(File... params) {
        String[] ss = null;
        if (params != null && params.length > 0) {
            File rootFile = params[0];
            List<String> fileNamefullpath = new ArrayList<String>();
            computeFiles(rootFile, fileNamefullpath, new FileLoader.SoundtrackFilter());
            int fileSize = fileNamefullpath.size();
            // After cancellation AsyncTask calls onCancelled instead of onPostExecute, so the
            // partial list is dropped here.
            if (!isCancelled()) {
                ss = fileNamefullpath.toArray(new String[fileSize]);
            }
        }
        return ss;
    }

    private void computeFiles(File rootFile, List<String> filePathes, FileFilter filter) {
        // A folder holding a .nomedia marker is skipped together with all of its subfolders.
        if (!new File(rootFile, ".nomedia").exists()) {
            // Only entries the filter accepts are visited, so a subdirectory is descended into
            // only if the filter lets it through; listFiles can return null for an unreadable
            // folder.
            File[] files = rootFile.listFiles(filter);
            if (files != null && files.length > 0) {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    if (files[i].isDirectory()) {
                        computeFiles(files[i], filePathes, filter);
                    } else {
                        filePathes.add(files[i].getPath());
                    }
                }
            }
        }
    }

    @Override
    protected void onCancelled() {
        if (scanDialog != null) scanDialog.dismiss();
        Toast.makeText(mContext, R.string.folder_scan_has_been_cancelled, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onPostExecute(String[] result) {
        // An empty result, such as a root with no matching files, is reported as a failure.
        if (result != null && result.length > 0) {
            launchMediaScanner(result);
        } else {
            if (scanDialog != null) scanDialog.dismiss();
            Toast.makeText(mContext, R.string.folder_scan_has_failed_try_later, Toast.LENGTH_SHORT).show();
        }
    }

    private void launchMediaScanner(String[] filePaths) {
        final int fileSize = filePaths.length;
        MediaScannerConnection.scanFile(mContext.getApplicationContext(), filePaths, null, new MediaScannerConnection.OnScanCompletedListener() {

            // Counts down the outstanding paths: with 3 files it goes 3, 2, 1, 0, and only the
            // third callback finishes the scan.
            private int progressionIndex = fileSize;

            @Override
            public void onScanCompleted(String path, Uri uri) {
                if (mContext != null) {
                    // The dialog dismissal and follow-up run once, at zero, and only the uri of
                    // that last reported path decides whether the whole scan counts as failed.
                    if (--progressionIndex <= 0) {
                        if (scanDialog != null) scanDialog.dismiss();
                        if (uri == null) {
                            mMainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Toast.makeText(mContext, R.string.folder_scan_has_failed_try_later, Toast.LENGTH_SHORT).show();
                                    } catch (Throwable t) {
                                        t.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            mMainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Toast.makeText(mContext, R.string.file_scanning_completed, Toast.LENGTH_SHORT).show();
                                        SongsSynchronizer songsSynchroTask = new SongsSynchronizer(mContext);
                                        songsSynchroTask.setFullSync(false);
                                        // The thread pool lets this sync run in parallel with
                                        // other AsyncTasks instead of queuing behind them on the
                                        // default serial executor.
                                        songsSynchroTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    } catch (Throwable t) {
                                        t.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });
    }
}
