/*
 * Writes the query fields into a Parcel and rebuilds them from it, so the query can travel in an
 * Intent or Bundle. Every field is public and may be null, and null survives the round trip.
 */
package com.evlevan.common.objects;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The parts of a content query (uri, projection, selection and its args, sort order), so a list's
 * query can be replayed elsewhere, e.g. by automix or analysis.
 */
public class LocalQueryMediaInfo implements Parcelable {

    public Uri contentMediaUri;
    public String[] columnNames;
    public String selectionAndFilterStr;
    public String[] selectionAndFilterArgs;
    public String sortOrder;

    public LocalQueryMediaInfo() {
    }

    /**
     * Reads the fields in the same order that writeToParcel writes them: uri, columns, selection,
     * args, sort order. Changing one order without the other misreads every later field.
     */
    protected LocalQueryMediaInfo(Parcel in) {
        // The Uri class loader is needed to rebuild the nested Uri parcelable.
        contentMediaUri = in.readParcelable(Uri.class.getClassLoader());
        columnNames = in.createStringArray();
        selectionAndFilterStr = in.readString();
        selectionAndFilterArgs = in.createStringArray();
        sortOrder = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(contentMediaUri, flags);
        dest.writeStringArray(columnNames);
        dest.writeString(selectionAndFilterStr);
        dest.writeStringArray(selectionAndFilterArgs);
        dest.writeString(sortOrder);
    }

    @Override
    public int describeContents() {
        // Nothing here writes file descriptors, so no special content flags are reported.
        return 0;
    }

    public static final Creator<LocalQueryMediaInfo> CREATOR = new Creator<LocalQueryMediaInfo>() {
        @Override
        public LocalQueryMediaInfo createFromParcel(Parcel in) {
            return new LocalQueryMediaInfo(in);
        }

        @Override
        public LocalQueryMediaInfo[] newArray(int size) {
            return new LocalQueryMediaInfo[size];
        }
    };
}
