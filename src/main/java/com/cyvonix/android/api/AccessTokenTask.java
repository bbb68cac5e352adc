/*
 * Exchanges the single string given to execute, passed to the provider as the OAuth verifier, for
 * an access token, working off the UI thread through the activity's shared provider and consumer.
 * On success it hands the token and secret back to the caller as the activity's OK result and
 * finishes it. Library exceptions are mapped to ErrorCode values through activity.reportError. The
 * activity's provider and consumer must be set before execute is called.
 */
package com.cyvonix.android.api;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

final class AccessTokenTask extends AsyncTask<String, Void, Boolean> {
    /**
     * Source of the provider and consumer used by the request, and the target of setResult, finish
     * and reportError.
     */
    private OAuth1WebViewActivity activity;

    AccessTokenTask(OAuth1WebViewActivity activity) {
        this.activity = activity;
    }

    private Boolean requestAccessToken(String... params) {
        // Any count other than one returns false without reporting an error, so onPostExecute
        // returns early and the activity stays open.
        if (params.length != 1) {
            return false;
        }

        // Errors are reported to the activity; the result is then false.
        try {
            // On success the library stores the access token and secret in the consumer, where
            // onPostExecute reads them.
            activity.provider.retrieveAccessToken(activity.consumer, params[0]);
            return true;
        } catch (OAuthMessageSignerException e) {
            // reportError runs on the background thread here.
            activity.reportError(OAuth1WebViewActivity.ErrorCode.OAUTH_MESSAGE_SIGNING_EXCEPTION, e.getMessage());
        } catch (OAuthNotAuthorizedException e) {
            activity.reportError(OAuth1WebViewActivity.ErrorCode.UNAUTHORIZED_RESPONSE, e.getMessage());
        } catch (OAuthExpectationFailedException e) {
            activity.reportError(OAuth1WebViewActivity.ErrorCode.MISSING_VALUE, e.getMessage());
        } catch (OAuthCommunicationException e) {
            activity.reportError(OAuth1WebViewActivity.ErrorCode.NETWORK_EXCEPTION, e.getMessage());
        }
        return false;
    }

    @Override
    protected final Boolean doInBackground(String... values) {
        return requestAccessToken(values);
    }

    @Override
    protected final void onPostExecute(Boolean result) {
        // A failed request already reported its error, which stays the result.
        if (!result) {
            return;
        }
        // Runs on the UI thread, after a successful exchange.
        if (activity.consumer.getToken() == null) {
            activity.reportError(OAuth1WebViewActivity.ErrorCode.MISSING_VALUE, "OAuth token wasn't generated");
        }
        if (activity.consumer.getTokenSecret() == null) {
            activity.reportError(OAuth1WebViewActivity.ErrorCode.MISSING_VALUE, "OAuth token secret wasn't generated");
        }

        Intent data = new Intent();
        data.putExtra(OAuth1WebViewActivity.EXTRA_TOKEN, activity.consumer.getToken());
        data.putExtra(OAuth1WebViewActivity.EXTRA_TOKEN_SECRET, activity.consumer.getTokenSecret());
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }
}
