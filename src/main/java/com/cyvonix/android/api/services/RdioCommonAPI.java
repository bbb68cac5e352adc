package com.cyvonix.android.api.services;

import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import oauth.signpost.OAuthConsumer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Static helpers for signed POST calls to the Rdio API. Every failure reaches the caller as a
 * thrown exception, never as a null result.
 */
public class RdioCommonAPI {
    public static final String URL_API_ENDPOINT = url("https://api.cyvonix.com", "/1/");
    public static final String URL_REQUEST_ENDPOINT = url("https://api.cyvonix.com", "/oauth/request_token");
    public static final String URL_ACCESS_ENDPOINT = url("https://api.cyvonix.com", "/oauth/access_token");
    public static final String URL_AUTH_ENDPOINT = url("https://www.cyvonix.com", "/oauth/authorize_token");

    /**
     * A URL of the service: its host, or the base URL the system property "cyvonix.url" sets
     * (another server, e.g. on this machine), then the path.
     */
    public static String url(String host, String path) {
        return System.getProperty("cyvonix.url", host) + path;
    }

    public static final int RESULT_AUTHORISATION_ACCEPTED = 100;
    public static final int RESULT_AUTHORISATION_REJECTED = 101;

    public static final String AUTHORISATION_EXTRA_KEY = "extra.appkey";
    public static final String AUTHORISATION_EXTRA_SECRET = "extra.appsecret";

    public static final String INTENT_RDIO_USER_SIGNED_IN = "com.cyvonix.android.intent.broadcast.UserSignedIn";
    public static final String RESPONSE_STATUS_SUCCESS = "ok";

    public static final String RESPONSE_STATUS = "status";
    public static final String RESPONSE_RESULT = "result";

    /**
     * Sent as the User-Agent on every request. It is built once, when the class loads, from the
     * device name and OS release.
     */
    public static String userAgent = "Android Device "+Build.DEVICE+", Build "+Build.VERSION.RELEASE;

    /**
     * Executes a method on the Rdio API.
     * @param method The name of the API method to call.
     * @param params The parameters required for the call.
     * @param consumer The OAuthConsumer, which should have an app key and secret set.
     * @return The JSONObject of the result (which may be an error).
     */
    public static JSONObject apiMethodRequest(String method, List<NameValuePair> params, OAuthConsumer consumer) {
        // A null list is replaced with a new one so the "method" parameter can still be added. A
        // list the caller passes in is changed in place and keeps the added entry.
        if(params == null) {
            params = new ArrayList<NameValuePair>(2);
        }
        params.add(new BasicNameValuePair("method", method));

        // Every API method shares one endpoint. The method name travels as a form parameter.
        return request(URL_API_ENDPOINT, params, consumer);
    }

    /**
     * Executes a OAuth-signed request to the specified endpoint.
     * @param url The endpoint for the request, i.e. "https://api.cyvonix.com/1/";
     * @param params The parameters that make up the request.
     * @param consumer The OAuthConsumer to sign the request.
     * @return The JSONOBject of the result (which could be an error).
     */
    public static JSONObject request(String url, List<NameValuePair> params, OAuthConsumer consumer) {
        // A new client is made for each call, so no connection state carries over between calls.
        return request(url, params, consumer, new DefaultHttpClient());
    }

    /**
     * Executes a OAuth-signed request to the specified endpoint with the specified HttpClient.
     * @param url The endpoint for the request, i.e. "https://api.cyvonix.com/1/";
     * @param params The parameters that make up the request.
     * @param consumer The OAuthConsumer to sign the request.
     * @param client A HttpClient instance used to execute the request.
     * @return The JSONOBject of the result (which could be an error).
     */
    public static JSONObject request(String url, List<NameValuePair> params, OAuthConsumer consumer, HttpClient client) {
        try {
            HttpPost postMethod = new HttpPost(url);
            // The form body has to be set before signing. The OAuth signature covers form-encoded
            // body parameters, so a body added later would not match the signature.
            postMethod.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            postMethod.addHeader("User-Agent", userAgent);
            // Asks proxies along the way not to alter the response body.
            postMethod.addHeader("Cache-Control", "no-transform");
            consumer.sign(postMethod);

            HttpResponse response = client.execute(postMethod);
            // Any status other than 200 is treated as a failure, including other 2xx codes.
            if(response.getStatusLine().getStatusCode() != 200) {
                String errorMessage = "Request failed with status "+response.getStatusLine();
                Log.e("RdioCommonAPI", errorMessage);
                // 401 gets its own exception type so callers can tell a rejected authorisation
                // apart from other failures.
                if(response.getStatusLine().getStatusCode() == 401) {
                    throw new RdioAuthorisationException(errorMessage);
                } else {
                    throw new Exception(errorMessage);
                }
            } else {
                HttpEntity entity = response.getEntity();
                if(entity != null) {
                    String responseString = EntityUtils.toString(entity);
                    // A body that is not valid JSON throws here and is rethrown below like any
                    // other error.
                    return new JSONObject(responseString);
                } else {
                    Log.e("RdioCommonAPI", "Null entity in response");
                    throw new Exception("Null entity in response");
                }
            }
        } catch(Throwable e) {
            // Rethrows the original throwable unwrapped, even when it is a checked exception,
            // without declaring it in the method signature.
            sneakyThrow(e);
        }

        // This line is never reached, because sneakyThrow always throws. It exists only so the
        // method compiles.
        return null;
    }

    /**
     * The unchecked cast to T lets a checked exception pass through as if it were unchecked. The
     * RuntimeException return type is never produced.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T)t;
    }

}
