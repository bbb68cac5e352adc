/*
 * Holds rows of String values in memory and serves them through the Android cursor API, with
 * string-to-number getters that mostly fall back to 0. Rows are appended with addRow, then sortBy
 * reorders them by one column and rebuilds a section index that maps each section label to the
 * first sorted row carrying it. getSections, getPositionForSection and getSectionForPosition read
 * that index, so sortBy must run before them, and rows added after a sort are not indexed until
 * the next sortBy.
 */
package com.evlevan.crossdj.cursors;

import android.database.AbstractCursor;
import android.database.CursorIndexOutOfBoundsException;
import android.util.Log;

import com.evlevan.crossdj.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class SortableMatrixCursor extends AbstractCursor {


    private String[] columnNames;

    /**
     * One String array per row, in column order; addRow stores the caller's array itself, so later
     * changes to that array show through the cursor.
     */
    private ArrayList<String[]> values;

    /**
     * Comparator built by the last sortBy, already wrapped in reverseOrder for descending sorts.
     */
    private Comparator<String[]> rowsComparator;

    /**
     * Section labels in index order, rebuilt by each sortBy and null until the first one.
     */
    private String[] sections;

    /**
     * Maps each section label to the position of its first row after sorting, ordered by
     * CollectionUtils.alphaNumericComparator and reversed for descending sorts.
     */
    private TreeMap<String, Integer> alphaIndexer;

    /**
     * @param columnNames A list of columns to represent this cursor
     */
    public SortableMatrixCursor(String[] columnNames) {
        this.columnNames = columnNames;
        values = new ArrayList<>();
    }

    public SortableMatrixCursor(String[] columnNames, int initialCapacity) {
        this.columnNames = columnNames;
        values = new ArrayList<>(initialCapacity);
    }


    @Override
    public int getColumnIndex(String columnName) {
        // A qualified name such as "tracks.title" is logged as an error with a stack trace and
        // then matched as "title"; matching ignores case, the first match wins, and -1 means no
        // column matched.
        final int periodIndex = columnName.lastIndexOf('.');
        if (periodIndex != -1) {
            Exception e = new Exception();
            Log.e("TAG", "requesting column name with table name -- " + columnName, e);
            columnName = columnName.substring(periodIndex + 1);
        }
        String[] columns = getColumnNames();
        int length = columns.length;
        for (int i = 0; i < length; i++) {
            if (columns[i].equalsIgnoreCase(columnName)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getColumnIndexOrThrow(String columnName) {
        final int index = getColumnIndex(columnName);
        if (index < 0) {
            throw new IllegalArgumentException("column '" + columnName
                    + "' does not exist");
        }
        return index;
    }

    /**
     * Every getter goes through here: the column is checked against columnNames and the
     * AbstractCursor position mPos against the row count, so reading before moveToFirst or past
     * the last row throws CursorIndexOutOfBoundsException.
     */
    private String get(int column) {
        if (column < 0 || column >= columnNames.length) {
            throw new CursorIndexOutOfBoundsException("Requested column: "
                    + column + ", # of columns: " + columnNames.length);
        }
        if (mPos < 0) {
            throw new CursorIndexOutOfBoundsException("Before first row.");
        }
        if (mPos >= values.size()) {
            throw new CursorIndexOutOfBoundsException("After last row.");
        }

        return values.get(mPos)[column];
    }


    @Override
    public String[] getColumnNames() {
        return columnNames;
    }

    @Override
    public int getCount() {
        return values.size();
    }


    @Override
    public double getDouble(int column) {
        String s = get(column);
        double d;
        try {
            // Double.parseDouble throws NullPointerException on a null cell, hence the extra
            // catch; null and unparsable values both read as 0.
            d = Double.parseDouble(s);
        } catch (NumberFormatException | NullPointerException e) {
            d = 0;
        }
        return d;
    }

    @Override
    public float getFloat(int column) {
        String s = get(column);
        float f;
        try {
            f = Float.parseFloat(s);
        } catch (NumberFormatException | NullPointerException e) {
            f = 0;
        }
        return f;
    }

    @Override
    public int getInt(int column) {
        String s = get(column);
        int i;
        try {
            // Integer.parseInt reports a null cell as NumberFormatException, so null and "abc"
            // both give 0 here, and the same holds for getLong.
            i = Integer.parseInt(s);
        } catch (NumberFormatException e) {
            i = 0;
        }
        return i;
    }

    @Override
    public long getLong(int column) {
        String s = get(column);
        long l;
        try {
            l = Long.parseLong(s);
        } catch (NumberFormatException e) {
            l = 0;
        }
        return l;
    }

    @Override
    public short getShort(int column) {
        String s = get(column);
        // Unlike the other numeric getters there is no fallback: a null or non-numeric cell throws
        // NumberFormatException.
        return Short.parseShort(s);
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

    /**
     * Adds a new row to the end.
     *
     * @param columnValues the values for this new row, the order of the values
     *                     correspond to the column names specified in the constructor
     */
    public void addRow(String[] columnValues) {
        // Rows whose length differs from the column count are rejected; individual cells may still
        // be null, which isNull reports.
        final int N = columnValues.length;
        if (N != columnNames.length) {
            throw new IllegalArgumentException(
                    "columnNames.length = " + columnNames.length
                            + ", columnValues.size() = " + N);
        }
        values.add(columnValues);
    }


    /**
     * Parses orderBy as "column" or "column DESC"; only the uppercase word DESC after a single
     * space selects descending, so "title desc" sorts ascending. The named column must exist, and
     * so must columns named bpm and duration, because the indexer choice below looks both up with
     * getColumnIndexOrThrow.
     */
    public void sortBy(String orderBy) {
        boolean ascendant = true;
        final String[] split = orderBy.split(" ");
        String columnToSortStr = null;
        if (split.length > 1) {
            columnToSortStr = split[1].trim();
        }
        String columnToSort = split[0];
        if (columnToSortStr != null && columnToSortStr.equals("DESC")) {
            ascendant = false;
        }
        int columnIndex = getColumnIndexOrThrow(columnToSort);
        rowsComparator = new RowsComparator(columnIndex, ascendant);
        // Descending order comes only from wrapping the comparator here.
        if (!ascendant) {
            rowsComparator = Collections.reverseOrder(rowsComparator);
        }
        Collections.sort(values, rowsComparator);

        if (ascendant) {
            alphaIndexer = new TreeMap<>(CollectionUtils.alphaNumericComparator);
        } else {
            alphaIndexer = new TreeMap<>(Collections.reverseOrder(CollectionUtils.alphaNumericComparator));
        }
        // 10-BPM ranges for the bpm column, whole minutes for duration, and the first letter for
        // any other column.
        if (columnIndex == getColumnIndexOrThrow("bpm")) {
            constructBPMIndexer(ascendant, columnIndex);
        } else if (columnIndex == getColumnIndexOrThrow("duration")) {
            constructDurationIndexer(ascendant, columnIndex);
        } else {
            constructAlphaNumericIndexer(ascendant, columnIndex);
        }
        // Position i in this array is section number i for the lookup methods.
        sections = alphaIndexer.keySet().toArray(new String[alphaIndexer.keySet().size()]);

    }

    /**
     * Rows are walked in sorted order, so containsKey keeps the first row of each bucket. A cell
     * holding a single space goes to " N/A"; any other cell must parse as a number or
     * Double.parseDouble throws.
     */
    private void constructBPMIndexer(boolean ascendant, int columnIndex) {
        int rangeBPM = (ascendant ? 0 : -1);

        for (int index = 0; index < values.size(); index++) {
            final String[] row = values.get(index);
            final String bpmValueStr = row[columnIndex];
            if (bpmValueStr.equals(" ")) {
                if (!alphaIndexer.containsKey(" N/A")) {
                    alphaIndexer.put(" N/A", index);
                }
            } else {
                final int bpmValue = (int) Double.parseDouble(bpmValueStr);
                if (ascendant) {
                    // rangeBPM only grows, in steps of 10, until the value is at most range+10, so
                    // the label is the lower end of (range, range+10]: 125 gives "120" but 120
                    // gives "110".
                    while (bpmValue > rangeBPM + 10) {
                        rangeBPM += 10;
                    }
                    if (!alphaIndexer.containsKey(rangeBPM + "")) {
                        alphaIndexer.put(rangeBPM + "", index);
                    }
                } else {
                    // The first numeric value sets the range to its floor multiple of 10 (128
                    // gives 120), and later values step it down while below it (115 gives 110).
                    if (rangeBPM < 0) {
                        rangeBPM = bpmValue / 10 * 10;
                    }
                    while (bpmValue < rangeBPM) {
                        rangeBPM -= 10;
                    }
                    if (!alphaIndexer.containsKey(rangeBPM + "")) {
                        alphaIndexer.put(rangeBPM + "", index);
                    }
                }
            }
        }
    }

    /**
     * Same bucketing as the BPM index with 60000 ms steps, labelled in minutes; every cell must be
     * an integer string, since Integer.parseInt has no fallback here. Ascending, 150000 climbs to
     * 120000 and gives "2 min", while exactly 120000 stops at 60000 and gives "1 min"; descending,
     * 150000/60000*60000 = 120000 also gives "2 min".
     */
    private void constructDurationIndexer(boolean ascendant, int columnIndex) {
        int rangeMinutes = (ascendant ? 0 : -1);
        final int oneMinuteInMs = 60000;
        for (int index = 0; index < values.size(); index++) {
            final String[] row = values.get(index);
            final String durationValueStr = row[columnIndex];
            final int durationValue = Integer.parseInt(durationValueStr);
            if (ascendant) {
                while (durationValue > rangeMinutes + oneMinuteInMs) {
                    rangeMinutes += oneMinuteInMs;
                }
                int minutes = rangeMinutes / oneMinuteInMs;
                if (!alphaIndexer.containsKey(minutes + " min")) {
                    alphaIndexer.put(minutes + " min", index);
                }
            } else {
                if (rangeMinutes < 0) {
                    rangeMinutes = durationValue / oneMinuteInMs * oneMinuteInMs;
                }
                while (durationValue < rangeMinutes) {
                    rangeMinutes -= oneMinuteInMs;
                }
                int minutes = rangeMinutes / oneMinuteInMs;
                if (!alphaIndexer.containsKey(minutes + " min")) {
                    alphaIndexer.put(minutes + " min", index);
                }
            }
        }
    }

    private void constructAlphaNumericIndexer(boolean ascendant, int columnIndex) {
        for (int index = 0; index < values.size(); index++) {
            final String[] row = values.get(index);
            final String titleValue = row[columnIndex];
            // A null or empty cell throws here, since substring(0,1) needs one character; anything
            // outside A to Z after upper-casing, such as a digit or an accented letter, shares the
            // "#" section.
            String firstCharacter = titleValue.substring(0,1).toUpperCase(Locale.ENGLISH);
            if (firstCharacter.matches("[a-zA-Z]")) {
                if (!alphaIndexer.containsKey(firstCharacter)) {
                    alphaIndexer.put(firstCharacter, index);
                }
            } else {
                if (!alphaIndexer.containsKey("#")) {
                    alphaIndexer.put("#", index);
                }
            }
        }
    }

    public int getPositionForSection(int section) {

        // Section numbers out of range map to getCount(), one past the last row.
        return section >= 0 && section < sections.length ? alphaIndexer.get(sections[section]) : getCount();
    }


    public String[] getSections() {

        return sections;
    }

    /**
     * Counts entries whose first row is at or before position and returns the last one's section
     * number, or -1 if position precedes them all; with entries at rows 0, 5 and 9, position 6
     * gives 1. The result is right only while map order matches increasing row positions.
     */
    public int getSectionForPosition(int position) {
        int count = -1;
        for (Map.Entry<String, Integer> index : alphaIndexer.entrySet()) {
            if (index.getValue() > position) {
                return count;
            }
            count++;
        }
        return count;
    }

    /**
     * Compares two rows on the sort column with CollectionUtils.alphaNumericComparator; the
     * direction is applied by sortBy.
     */
    private class RowsComparator implements Comparator<String[]> {
        private int columnIndex;
        private boolean ascendant;

        public RowsComparator(int columnToSort, boolean ascendant) {
            columnIndex = columnToSort;
            this.ascendant = ascendant;
        }

        @Override
        public int compare(String[] lhs, String[] rhs) {
            final String leftColumnValue = lhs[columnIndex];
            final String rightColumnValue = rhs[columnIndex];
            return CollectionUtils.alphaNumericComparator.compare(leftColumnValue,rightColumnValue);
        }
    }


}
