/*
 * Serves rows held in memory through the Android Cursor interface, with every value stored as a
 * String. Each row is a Long[] in idsOrdered: its first element is a key into infoTracks, which
 * maps it to the row's column values, and its second element is a playlist member id. Both setters
 * must be called before the cursor is moved or read, since getCount and get dereference these
 * fields. Most typed getters parse the String from get and fall back to 0 when it is missing or
 * not numeric.
 */
package com.evlevan.crossdj.cursors;

import android.database.AbstractCursor;
import android.database.CursorIndexOutOfBoundsException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Map;

/**
 * MappedCursor is made of a table of ids ordered by the tracks wanted, a table of information (key is the trackId,
 * value is the row of column values), and a stringTable of columnsNames
 */
public class MappedCursor extends AbstractCursor {

    public MappedCursor(String[] columnNames) {
        this.columnNames = columnNames;
    }

    protected Map<Long, String[]> infoTracks;
    protected ArrayList<Long[]> idsOrdered;
    protected String[] columnNames;

    @Override
    public int getColumnIndexOrThrow(String columnName) {
        final int index = getColumnIndex(columnName);
        if (index < 0) {
            throw new IllegalArgumentException("column '" + columnName + "' does not exist");
        }
        return index;
    }

    /**
     * Checks the column and the inherited position mPos before the lookup. For example, with
     * idsOrdered [[42, 7]] and infoTracks {42: ["Intro", "180000"]}, get(1) at position 0 returns
     * "180000".
     */
    protected String get(int column) {
        String value = null;
        if ((column < 0) || (column >= columnNames.length)) {
            throw new CursorIndexOutOfBoundsException("Requested column: "
                    + column + ", # of columns: " + columnNames.length);
        }
        if (mPos < 0) {
            throw new CursorIndexOutOfBoundsException("Before first row.");
        }
        if (mPos >= idsOrdered.size()) {
            throw new CursorIndexOutOfBoundsException("After last row.");
        }
        try {
            Long realIdInfo = idsOrdered.get(mPos)[AUDIO_ID_INDEX];
            String[] valueTab = infoTracks.get(realIdInfo);
            value = valueTab[column];

        } catch (NullPointerException e) {
            // A row whose key has no entry in infoTracks is logged and read as null instead of
            // throwing.
            Log.e("MappedCursor", "No Value found for specific row");
        }
        return value;
    }

    @Override
    public int getCount() {
        return idsOrdered.size();
    }

    @Override
    public String[] getColumnNames() {
        return columnNames;
    }

    @Override
    public double getDouble(int column) {
        // Double.parseDouble and Float.parseFloat throw NullPointerException on null, so both
        // exception types are caught. Integer.parseInt and Long.parseLong report null as a
        // NumberFormatException.
        String value = get(column);
        double returnValue = 0;
        try {
            returnValue = Double.parseDouble(value);
        } catch (NumberFormatException | NullPointerException e) {
        }
        return returnValue;
    }

    @Override
    public float getFloat(int column) {
        String value = get(column);
        float returnValue = 0;
        try {
            returnValue = Float.parseFloat(value);
        } catch (NumberFormatException | NullPointerException e) {
        }
        return returnValue;
    }

    @Override
    public int getInt(int column) {
        String value = get(column);
        int returnValue = 0;
        try {
            returnValue = Integer.parseInt(value);
        } catch (NumberFormatException e) {
        }
        return returnValue;
    }

    @Override
    public long getLong(int column) {
        String value = get(column);
        long returnValue = 0;
        try {
            returnValue = Long.parseLong(value);
        } catch (NumberFormatException e) {
        }
        return returnValue;
    }

    @Override
    public short getShort(int column) {
        String value = get(column);
        // This getter has no fallback, so a null or non-numeric value propagates a
        // NumberFormatException.
        return Short.parseShort(value);
    }

    @Override
    public String getString(int column) {
        return get(column);
    }

    @Override
    public boolean isNull(int column) {
        String value = get(column);
        return value == null;
    }

    public void setInfoTracks(Map<Long, String[]> infoTracks) {
        this.infoTracks = infoTracks;
    }

    public void setIdsOrdered(ArrayList<Long[]> idsOrdered) {
        this.idsOrdered = idsOrdered;
    }

    protected static final int AUDIO_ID_INDEX = 0;
    private static final int PLAYLIST_MEMBER_ID_INDEX = 1;

    /**
     * Reads the second element of the current row's id pair. It uses the same position checks as
     * get but no column or infoTracks lookup; for [42, 7] it returns 7.
     */
    public long getPlaylistMemberId() {
        if (mPos < 0) {
            throw new CursorIndexOutOfBoundsException("Before first row.");
        }
        if (mPos >= idsOrdered.size()) {
            throw new CursorIndexOutOfBoundsException("After last row.");
        }
        return idsOrdered.get(mPos)[PLAYLIST_MEMBER_ID_INDEX];
    }

}
