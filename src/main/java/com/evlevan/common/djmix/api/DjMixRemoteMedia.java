/*
 * Bridges remote media services to native code: the RemoteServices value picks the service for
 * login, query, upload and auth calls, and Java objects subscribe on the REMOTE_MEDIA target to
 * item, progress and global upload events. Listeners for one upload go through
 * registerListenerToUploadTask instead, keyed by the task's unique id but taking the same name,
 * class, callback and descriptor strings. Query results come back as native bytes and are turned
 * into strings by getQueryResultProperty.
 */
package com.evlevan.common.djmix.api;

import android.content.Context;

public class DjMixRemoteMedia extends DjMixListening {
	public enum ListenableParam {
		REMOTE_ITEM,
		QUERY_PROGRESS,
		GLOBAL_UPLOAD_STARTED,
		GLOBAL_UPLOAD_CANCELLED,
		GLOBAL_UPLOAD_TERMINATED
	}

	/**
	 * Passed as the enum object to each native service call.
	 */
	public enum RemoteServices {
		SOUNDCLOUD,
		MIXCLOUD,
		RDIO
	}

	////// Callbacks
	private String ListenableParamName[] = new String[] {
			"remote_item",
			"query_progress",
			"upload_started",
			"upload_cancelled",
			"upload_terminated"
	};
	/**
	 * "remote_item" delivers an int and "query_progress" a double; the three upload events deliver
	 * a String, hence the Ljava/lang/String; descriptor.
	 */
	private String callbackSignature[] = new String[] {
			"(I)V",
			"(D)V",
			"(Ljava/lang/String;)V",
			"(Ljava/lang/String;)V",
			"(Ljava/lang/String;)V",
	};

	/**
	 * Empty; the Context is not used.
	 */
	public void init(Context ctx) {
	}

	public boolean registerListener(ListenableParam paramToListen, String callbackName, Object object) {
		final String listenerClass = getClassName(object);
		return registerListener(CBTarget.REMOTE_MEDIA, ListenableParamName[paramToListen.ordinal()], listenerClass, callbackName, callbackSignature[paramToListen.ordinal()], object);
	}

	public boolean unRegisterListener(Object object) {
		return unRegisterListener(CBTarget.REMOTE_MEDIA, object);
	}
	//// End callback ////

	//// NATIVE METHODS /////
	public native boolean anotherInstanceStarted(String deviceId);

	/**
	 * Unlike registerListener, this takes the callback name and JNI descriptor as raw strings, so
	 * nothing here checks them against ListenableParam.
	 */
	public native boolean registerListenerToUploadTask(String taskUniqueId, String ListenableParamName, String listenerClass, String callbackName, String signature, Object object);
	public native void unRegisterListenerFromUploadTask(String taskUniqueId, Object object);
	public native void addTrackEntry(String mediaPath, String pathArtwork, long fileSize);
	public native void cancelUpload(String taskUniqueId);

	public native byte[] getQueryResultPropertyB(String valueName);
	/**
	 * Returns "" when the native side gives null; otherwise decodes the bytes as UTF-8, which
	 * every Java platform supports, so the catch only satisfies the checked exception, and
	 * malformed bytes become replacement characters rather than errors.
	 */
	public String getQueryResultProperty(String valueName) {
		byte[] bytes = getQueryResultPropertyB(valueName);
		if (bytes == null)
			return "";

		String value = null;
		try {
			value = new String(bytes, "UTF-8");
		} catch (Exception e) {

		}
		return value;
	}

	public native void createUploadDetails(RemoteServices remoteServices, String title, String description, String tags, String genre,String licence);
	public native void fillSoundCloudExtraUploadDetails(String activity, String sharingLevel, boolean downloadable);

	public native boolean ensureLogin(RemoteServices remoteServices);
	public native void setRemoteMediaLogout(RemoteServices remoteServices);
	public native boolean hasAuthInfo(RemoteServices remoteServices);

	public native String getUrl(RemoteServices remoteServices, String endpoint);

	public native boolean query(RemoteServices remoteServices, String query, String ultimateUrl, int code, int id, int queryId);

	public native void queryCanceled(RemoteServices remoteServices, boolean wasCanceled);

	public native void uploadTrack(RemoteServices remoteServices);

	public native String getUrlHttpHeaders(RemoteServices remoteServices);

	public native String getAuthToken(RemoteServices remoteServices);
	public native String getAuthSecret(RemoteServices remoteServices);
	public native String getAuthAppClientId(RemoteServices remoteServices);
	public native String getAuthAppClientSecret(RemoteServices remoteServices);

	public native String getAuthUserName(RemoteServices remoteServices);
	public native String getAuthUserImageUrl(RemoteServices remoteServices);
	public native String getRemoteMediaUserProperty(RemoteServices remoteServices, String propName);
	public native void setRemoteMediaAccessToken(RemoteServices remoteServices, String accessToken);
	public native String setRemoteMediaAuthCodeAndGetAccessToken(RemoteServices remoteServices, String authCode);
	public native String getServiceName(RemoteServices remoteServices);

	public native boolean callCallbackProgressMethod(long progressHandler, long total, int updateStep, int oper);
	//// End NATIVE METHOD /////
}
