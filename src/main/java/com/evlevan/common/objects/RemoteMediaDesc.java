package com.evlevan.common.objects;

import java.util.Map;

/**
 * One item of a remote-media query result: a track or a folder of a streaming service, with the
 * service's extra properties (artist, title, duration...).
 */
public class RemoteMediaDesc {
	public final String name;
	public final String downloadID;
	public final String trackUniqueID;
	public final String fullpath;
	public final boolean mightContainSubItems;
	public final boolean mightContainSubFolders;
	public final Map<String, String> properties;

	/**
	 * The properties map is stored as given, not copied, so later changes made by the caller show
	 * here even though the field is final.
	 */
	public RemoteMediaDesc(String name, String downloadID, String trackUniqueID, String fullpath,
						   boolean mightContainSubItems, boolean mightContainSubFolders, Map<String, String> properties) {
		this.name = name;
		this.downloadID = downloadID;
		this.trackUniqueID = trackUniqueID;
		this.fullpath = fullpath;
		this.mightContainSubItems = mightContainSubItems;
		this.mightContainSubFolders = mightContainSubFolders;
		this.properties = properties;
	}
}
