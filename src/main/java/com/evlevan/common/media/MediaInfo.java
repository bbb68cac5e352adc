/*
 * A parcelable record of one track: identity, source type, tags, artwork, transition settings, and
 * its position in the queue. The Parcel constructor and writeToParcel must read and write the same
 * fields in the same order, with booleans stored as 0 or 1. Mix-in and mix-out transition areas
 * use -1 to mean unset.
 */
package com.evlevan.common.media;

import android.os.Parcel;
import android.os.Parcelable;

public class MediaInfo implements Parcelable {
	/**
	 * These constants are the values stored in sourceType and are compared in equals.
	 */
	public static final int srcType_Local = 0;
	public static final int srcType_MyMix = 1;
	public static final int srcType_Rdio = 2;
	public static final int srcType_Soundcloud = 3;

	public long Id;
	public String mvUniqueId;
	public String title;
	public String album;
	public String artist;
	public String genre;
	public double durationMs;
	public int transitionId;
	public int transitionLength;
	/**
	 * TransitionArea is an inner (non-static) class, so each instance is created here, tied to its
	 * MediaInfo.
	 */
	public TransitionArea mixInTransitionArea = new TransitionArea();
	public TransitionArea mixOutTransitionArea = new TransitionArea();
	public long Bpm;
	public String Key;
	public boolean Favorite;
	public int sourceType;
	public String artworkPath;
	public String artistPortraitPath;
	public boolean hidden;
	public String filePath;
	/**
	 * Holds the track's index in the current queue; CurrentMedia and AbstractCurrentMix read it,
	 * and it is carried through the parcel.
	 */
	public int tmpQueueIndex;

	public MediaInfo() {
	}

	public MediaInfo(Parcel in) {
		Id = in.readLong();
		mvUniqueId = in.readString();
		filePath = in.readString();
		title = in.readString();
		artist = in.readString();
		album = in.readString();
		genre = in.readString();
		durationMs = in.readDouble();
		// Any positive int is read as true; writeToParcel writes 1 or 0.
		Favorite = in.readInt() > 0;
		Bpm = in.readLong();
		Key = in.readString();
		sourceType = in.readInt();
		artworkPath = in.readString();
		artistPortraitPath = in.readString();
		hidden = in.readInt() > 0;

		transitionId = in.readInt();
		transitionLength = in.readInt();
		mixInTransitionArea.mixPos = in.readDouble();
		mixInTransitionArea.mixLength = in.readDouble();
		mixOutTransitionArea.mixPos = in.readDouble();
		mixOutTransitionArea.mixLength = in.readDouble();
		// The last field read, matching the last write below; adding a field means appending it at
		// the same spot on both sides.
		tmpQueueIndex = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(Id);
		dest.writeString(mvUniqueId);
		dest.writeString(filePath);
		dest.writeString(title);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(genre);
		dest.writeDouble(durationMs);
		dest.writeInt(Favorite ? 1 : 0);
		dest.writeLong(Bpm);
		dest.writeString(Key);
		dest.writeInt(sourceType);
		dest.writeString(artworkPath);
		dest.writeString(artistPortraitPath);
		dest.writeInt(hidden ? 1:0);

		dest.writeInt(transitionId);
		dest.writeInt(transitionLength);
		dest.writeDouble(mixInTransitionArea.mixPos);
		dest.writeDouble(mixInTransitionArea.mixLength);
		dest.writeDouble(mixOutTransitionArea.mixPos);
		dest.writeDouble(mixOutTransitionArea.mixLength);
		dest.writeInt(tmpQueueIndex);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof MediaInfo)) return false;

		MediaInfo mediaInfo = (MediaInfo) o;

		// Two infos are equal on unique id and source type alone; an info with a null mvUniqueId
		// equals only itself. hashCode is not overridden, so hashed collections do not group equal infos.
		return mvUniqueId != null && mvUniqueId.equals(mediaInfo.mvUniqueId) && sourceType == mediaInfo.sourceType;
	}

	@Override
	public int describeContents() {
		// Zero declares that no file descriptors are written into the parcel.
		return 0;
	}

	/**
	 * Android's Parcelable contract requires this public static CREATOR field to rebuild
	 * instances.
	 */
	public static final Creator<MediaInfo> CREATOR = new Creator<MediaInfo>() {
		@Override
		public MediaInfo createFromParcel(Parcel in) {
			return new MediaInfo(in);
		}

		@Override
		public MediaInfo[] newArray(int size) {
			return new MediaInfo[size];
		}
	};

	public class TransitionArea {
		public double mixPos = -1.0d;
		public double mixLength = -1.0d;

		/**
		 * Both values must be set; for example, mixPos 12000 with mixLength -1 is not valid.
		 */
		public boolean isValid() {return mixPos != -1.0d && mixLength != -1.0d;}
	}
}
