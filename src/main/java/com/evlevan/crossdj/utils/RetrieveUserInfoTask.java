/*
 * Fetches a set of named user properties for one remote service on a background thread and hands
 * them to a listener on the UI thread. onPreExecute shows the optional progress view.
 * doInBackground asks MixSession's remote media for each key in turn. onPostExecute hides the view
 * and delivers the map. The first execute argument only gates the work: it is checked for presence
 * and never passed to the lookup.
 */
package com.evlevan.crossdj.utils;

import android.os.AsyncTask;
import android.view.View;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;

import java.util.HashMap;

public class RetrieveUserInfoTask extends AsyncTask<String, Void, HashMap<String, String>> {
    /**
     * An interface for caller who need user info retrieval feedback.
     */
    public interface UserInfoRetrievalListener {
        /**
         * Called when user info where retrieved.
         * <p/>may be null in case of failure</p>
         *
         * @param userInfos
         */
        void userInfoRetrieved(HashMap<String, String> userInfos);
    }

    private View mProgressView;
    private DjMixRemoteMedia.RemoteServices mService;
    private String[] mUserKeys;
    private UserInfoRetrievalListener mUserInfoListener;

    public RetrieveUserInfoTask(View progressView, DjMixRemoteMedia.RemoteServices service, String[] userKeys, UserInfoRetrievalListener userInfoListener) {
        mProgressView = progressView;
        mService = service;
        mUserKeys = userKeys;
        mUserInfoListener = userInfoListener;
    }

    @Override
    protected void onPreExecute() {
        if (mProgressView != null) {
            mProgressView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected HashMap<String, String> doInBackground(String... params) {
        HashMap<String, String> userValues = null;
        // An empty params array or a null first entry skips every lookup, and the listener then
        // receives null instead of an empty map.
        if (params.length >= 1) {
            String tokenStr = params[0];
            if (tokenStr != null) {
                userValues = new HashMap<String, String>();
                for (int i = 0; i < mUserKeys.length; i++) {
                    // Duplicate keys overwrite the same entry, so the map can hold fewer entries
                    // than mUserKeys.
                    userValues.put(mUserKeys[i], MixSession.getInstance().remoteMedia().getRemoteMediaUserProperty(mService, mUserKeys[i]));
                }
            }
        }
        return userValues;
    }

    @Override
    protected void onPostExecute(HashMap<String, String> userInfos) {
        if (mProgressView != null) {
            mProgressView.setVisibility(View.GONE);
        }
        if (mUserInfoListener != null) {
            mUserInfoListener.userInfoRetrieved(userInfos);
        }
    }
}
