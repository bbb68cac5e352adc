/*
 * Holds a mix's metadata and passes it through Android Parcels. writeToParcel and the Parcel
 * constructor must write and read the same fields in the same order. positionInfos is not
 * parceled, so a copy rebuilt from a Parcel has it null. Two instances are equal when their ids
 * match.
 */
package com.evlevan.common.media;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class MixInfo implements Parcelable {

    public String name;
    public String description;
    public String artworkPath;
    public String genre;
    public ArrayList<String> tags;
    public boolean isSaved;

    public String avgKey;

    public long id;
    public long totalDurationMs;
    public long avgBpm;
    public int numTracks;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here is the contract with MixInfo(Parcel); reordering either side
        // misreads every field after the change.
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeStringList(tags);
        dest.writeLong(totalDurationMs);
        dest.writeInt(numTracks);
        dest.writeString(avgKey);
        dest.writeLong(avgBpm);
        dest.writeString(genre);
        dest.writeString(artworkPath);
        // The boolean is written as 1 or 0 and read back as equal to 1.
        dest.writeInt(isSaved ? 1 : 0);
    }

    public MixInfo(Parcel in) {
        id = in.readLong();
        name = in.readString();
        description = in.readString();
        tags = in.createStringArrayList();
        totalDurationMs = in.readLong();
        numTracks = in.readInt();
        avgKey = in.readString();
        avgBpm = in.readLong();
        genre = in.readString();
        artworkPath = in.readString();
        isSaved = in.readInt() == 1;
    }

    /**
     * Only this constructor creates the tag and position lists.
     */
    public MixInfo() {
        tags = new ArrayList<>();
        positionInfos = new ArrayList<>();
    }

    public static final Parcelable.Creator<MixInfo> CREATOR = new Parcelable.Creator<MixInfo>() {
        @Override
        public MixInfo createFromParcel(Parcel source) {
            return new MixInfo(source);
        }

        @Override
        public MixInfo[] newArray(int size) {
            return new MixInfo[size];
        }
    };

    /**
     * Kept in memory only, never written to a Parcel.
     */
    public ArrayList<PositionInfo> positionInfos;



    public static class PositionInfo {
        public String mediaName;
        public double positionOffsetMs;
    }




    /**
     * Equality uses the id alone, so objects with different names but the same id are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof MixInfo)) {
            return false;
        } else {
            return ((MixInfo) o).id == id;
        }
    }
}
