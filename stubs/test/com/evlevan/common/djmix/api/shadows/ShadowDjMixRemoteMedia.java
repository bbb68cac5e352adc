/*
 * Keeps the remote-media state in static maps that all instances share, each read or write taken
 * under the class lock: the configured service rows, the tokens won by the code exchange, the
 * pending upload fields and track list, and the properties of the catalogue item announced last.
 * Sign-in, user info, query and getUrl give false or null for a service that configure gave no
 * row. createUploadDetails clears the previous upload, so fillSoundCloudExtraUploadDetails and
 * addTrackEntry must follow it, not precede it. Each queried item replaces the last before its
 * remote_item call, so a listener must read getQueryResultPropertyB during that call. Every HTTP
 * exchange goes through request, which treats a status outside 2xx as failure, and the Robolectric
 * resetter empties all of this between tests.
 */
package com.evlevan.common.djmix.api.shadows;

import android.net.Uri;

import com.evlevan.common.djmix.api.DjMixJuce;
import com.evlevan.common.djmix.api.DjMixListening;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.djmix.api.DjMixRemoteMedia.RemoteServices;
import com.evlevan.standins.RemoteMediaServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the native engine's remote-media part (DjMixRemoteMedia's natives, from
 * libcross_native): sign-in, user info, upload and catalogue of the services, done over HTTP
 * against the services the app configures (DjMixInitializer.getRemoteMediaConfiguration, handed
 * over by the engine's initialize: one row per service, {service name, base URL, redirect URI}).
 * <ul>
 * <li>ensureLogin opens the service's authorize page through DjMixJuce.urlHandler; the redirect the
 * app then receives (anotherInstanceStarted) carries a code that is exchanged for a token, or an
 * error, which refuses the login.</li>
 * <li>Upload details arrive as the call sites pass them: createUploadDetails(service, mix path,
 * title, description, cover path, tags), addTrackEntry(title, artist, start ms),
 * fillSoundCloudExtraUploadDetails(tags, sharing, post the track list). uploadTrack posts them with
 * the files (multipart); REMOTE_MEDIA listeners hear upload_started, then upload_terminated (or
 * upload_cancelled on failure) with the task id (the mix path); the result is shown in a JUCE
 * message box.</li>
 * <li>query(service, path, search text, offset, limit, query id) lists the catalogue: each item is
 * told by remote_item (query id), during the call, and read through getQueryResultPropertyB.
 * getUrl gives an item's stream URL.</li>
 * </ul>
 */
@Implements(DjMixRemoteMedia.class)
public class ShadowDjMixRemoteMedia extends ShadowDjMixListening {

    private static final Map<RemoteServices, String[]> services = new EnumMap<>(RemoteServices.class);
    private static final Map<RemoteServices, String> tokens = new EnumMap<>(RemoteServices.class);
    private static final Map<String, String> upload = new HashMap<>();
    private static final List<String> trackList = new ArrayList<>();
    private static Map<String, String> queryItem = new HashMap<>();

    @Resetter
    public static synchronized void resetRemoteMedia() {
        services.clear();
        tokens.clear();
        upload.clear();
        trackList.clear();
        queryItem = new HashMap<>();
    }

    /** The remote-media configuration the app gives the engine at its start. */
    public static synchronized void configure(String[][] rows) {
        services.clear();
        for (String[] row : rows)
            services.put(RemoteServices.valueOf(row[0]), row);
    }

    // region sign-in
    @Implementation
    protected boolean ensureLogin(RemoteServices service) {
        if (hasAuthInfo(service))
            return true;
        String[] config = config(service);
        if (config != null && DjMixJuce.urlHandler != null)
            DjMixJuce.urlHandler.handleURL(config[1] + "/oauth/authorize?response_type=code&client_id="
                    + encode(clientId()) + "&redirect_uri=" + encode(config[2]));
        return false;
    }

    @Implementation
    protected boolean anotherInstanceStarted(String redirect) {
        for (RemoteServices service : RemoteServices.values()) {
            String[] config = config(service);
            if (config == null || !redirect.startsWith(config[2]))
                continue;
            String code = Uri.parse(redirect).getQueryParameter("code");
            if (code == null)
                return false;
            try {
                JSONObject answer = new JSONObject(new String(request("POST", config[1] + "/oauth/token", null,
                        "application/x-www-form-urlencoded", ("grant_type=authorization_code&code=" + encode(code)
                                + "&client_id=" + encode(clientId()) + "&redirect_uri=" + encode(config[2])).getBytes("UTF-8")), "UTF-8"));
                synchronized (ShadowDjMixRemoteMedia.class) {
                    tokens.put(service, answer.getString("access_token"));
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    @Implementation
    protected boolean hasAuthInfo(RemoteServices service) {
        synchronized (ShadowDjMixRemoteMedia.class) {
            return tokens.containsKey(service);
        }
    }

    @Implementation
    protected String getAuthToken(RemoteServices service) {
        synchronized (ShadowDjMixRemoteMedia.class) {
            return tokens.get(service);
        }
    }

    @Implementation
    protected void setRemoteMediaLogout(RemoteServices service) {
        synchronized (ShadowDjMixRemoteMedia.class) {
            tokens.remove(service);
        }
    }

    @Implementation
    protected String getRemoteMediaUserProperty(RemoteServices service, String name) {
        String token = getAuthToken(service);
        String[] config = config(service);
        if (token == null || config == null)
            return null;
        try {
            JSONObject me = new JSONObject(new String(request("GET", config[1] + "/me", token, null, null), "UTF-8"));
            return me.optString("UserName".equals(name) ? "username" : "UserImageUrl".equals(name) ? "avatar_url" : name, null);
        } catch (Exception e) {
            return null;
        }
    }

    @Implementation
    protected String getServiceName(RemoteServices service) {
        return service == RemoteServices.SOUNDCLOUD ? "SoundCloud" : service == RemoteServices.MIXCLOUD ? "Mixcloud" : "Rdio";
    }
    // endregion

    // region upload
    @Implementation
    protected void createUploadDetails(RemoteServices service, String mixPath, String title, String description,
                                       String coverPath, String tags) {
        synchronized (ShadowDjMixRemoteMedia.class) {
            upload.clear();
            trackList.clear();
            upload.put("track", mixPath);
            upload.put("title", title);
            upload.put("description", description);
            upload.put("artwork", coverPath);
            upload.put("tags", tags);
        }
    }

    @Implementation
    protected void fillSoundCloudExtraUploadDetails(String tags, String sharing, boolean postTrackList) {
        synchronized (ShadowDjMixRemoteMedia.class) {
            if (tags != null && !tags.isEmpty())
                upload.put("tags", tags);
            upload.put("sharing", sharing);
            upload.put("post_tracklist", String.valueOf(postTrackList));
        }
    }

    @Implementation
    protected void addTrackEntry(String title, String artist, long startMs) {
        synchronized (ShadowDjMixRemoteMedia.class) {
            trackList.add(String.format("%d:%02d %s - %s", startMs / 60000, startMs / 1000 % 60, artist, title));
        }
    }

    @Implementation
    protected void uploadTrack(RemoteServices service) {
        Map<String, String> details;
        String tracks;
        synchronized (ShadowDjMixRemoteMedia.class) {
            details = new HashMap<>(upload);
            tracks = String.join("\n", trackList);
        }
        String taskId = details.get("track");
        String[] config = config(service);
        String token = getAuthToken(service);
        fire(DjMixListening.CBTarget.REMOTE_MEDIA, "upload_started", taskId);
        try {
            String boundary = "----CrossDJUpload" + System.nanoTime();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (String field : new String[]{"title", "description", "tags", "sharing"})
                if (details.get(field) != null)
                    part(body, boundary, field, null, details.get(field).getBytes("UTF-8"));
            if (!tracks.isEmpty() && !"false".equals(details.get("post_tracklist")))
                part(body, boundary, "tracklist", null, tracks.getBytes("UTF-8"));
            File track = new File(taskId);
            part(body, boundary, "track", track.getName(), Files.readAllBytes(track.toPath()));
            if (details.get("artwork") != null && new File(details.get("artwork")).isFile())
                part(body, boundary, "artwork", new File(details.get("artwork")).getName(), Files.readAllBytes(new File(details.get("artwork")).toPath()));
            body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
            request("POST", config[1] + "/tracks", token, "multipart/form-data; boundary=" + boundary, body.toByteArray());
            fire(DjMixListening.CBTarget.REMOTE_MEDIA, "upload_terminated", taskId);
            ShadowDjMixJuce.message(getServiceName(service), "upload of " + details.get("title") + " finished");
        } catch (Exception e) {
            fire(DjMixListening.CBTarget.REMOTE_MEDIA, "upload_cancelled", taskId);
            ShadowDjMixJuce.message(getServiceName(service), "upload of " + details.get("title") + " failed");
        }
    }

    private static void part(ByteArrayOutputStream body, String boundary, String name, String fileName, byte[] content) throws IOException {
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\""
                + (fileName == null ? "" : "; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream")
                + "\r\n\r\n").getBytes("UTF-8"));
        body.write(content);
        body.write("\r\n".getBytes("UTF-8"));
    }
    // endregion

    // region catalogue
    @Implementation
    protected boolean query(RemoteServices service, String path, String searchText, int offset, int limit, int queryId) {
        String[] config = config(service);
        if (config == null)
            return false;
        try {
            String search = path != null && path.endsWith("/search") && searchText != null ? "&q=" + encode(searchText) : "";
            JSONArray items = new JSONArray(new String(request("GET", config[1] + "/tracks?offset=" + offset
                    + "&limit=" + limit + search, getAuthToken(service), null, null), "UTF-8"));
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                Map<String, String> properties = new HashMap<>();
                for (java.util.Iterator<String> keys = item.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    properties.put(key, item.getString(key));
                }
                properties.put("name", item.getString("title"));
                properties.put("downloadID", item.getString("id"));
                properties.put("trackUniqueID", service.name().toLowerCase() + ":" + item.getString("id"));
                properties.put("fullpath", "remote-track://" + getServiceName(service) + "/tracks/" + item.getString("id"));
                properties.put("mightContainSubItems", "false");
                properties.put("mightContainSubFolders", "false");
                properties.put("permalink", config[1] + "/tracks/" + item.getString("id"));
                synchronized (ShadowDjMixRemoteMedia.class) {
                    queryItem = properties;
                }
                fire(DjMixListening.CBTarget.REMOTE_MEDIA, "remote_item", queryId);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Implementation
    protected byte[] getQueryResultPropertyB(String name) {
        String value;
        synchronized (ShadowDjMixRemoteMedia.class) {
            value = queryItem.get(name);
        }
        try {
            return value == null ? null : value.getBytes("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    @Implementation
    protected String getUrl(RemoteServices service, String endpoint) {
        String[] config = config(service);
        if (config == null || endpoint == null)
            return null;
        Uri uri = Uri.parse(endpoint);
        if ("remote-track".equals(uri.getScheme()))
            return config[1] + "/tracks/" + uri.getLastPathSegment() + "/stream";
        return endpoint.startsWith("http") ? endpoint : config[1] + endpoint;
    }

    /**
     * What the engine's player reads for a path: a local file as is, a stream URL downloaded to a
     * file first (null when that fails).
     */
    public static String localFile(String path) {
        if (path == null || !(path.startsWith("http://") || path.startsWith("https://")))
            return path;
        try {
            File file = File.createTempFile("stream", ".wav");
            file.deleteOnExit();
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(request("GET", path, null, null, null));
            }
            return file.getPath();
        } catch (IOException e) {
            return null;
        }
    }
    // endregion

    private static synchronized String[] config(RemoteServices service) {
        return services.get(service);
    }

    private static String clientId() {
        return RuntimeEnvironment.getApplication().getPackageName();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One HTTP exchange. Throws on a status other than 2xx. */
    private static byte[] request(String method, String url, String token, String contentType, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setInstanceFollowRedirects(false);
        if (token != null)
            connection.setRequestProperty("Authorization", "OAuth " + token);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        int status = connection.getResponseCode();
        if (status / 100 != 2)
            throw new IOException(method + " " + url + ": " + status);
        try (InputStream in = connection.getInputStream()) {
            return RemoteMediaServer.readAll(in);
        }
    }
}
