package com.evlevan.crossdj.cursors;

import android.database.Cursor;

import java.util.Iterator;

/**
 * Cursor joiner designed to parse two Cursors in the same "order by" order and
 * return a result with elements both in the first Cursor and the second,
 * in objects only in the first Cursor and elements in the second Cursor but not in the first.
 * It is its own iterator, so it can be used directly in a for-each loop.
 */
public class CursorIdJoiner implements Iterable<CursorIdJoiner.Result>, Iterator<CursorIdJoiner.Result> {

    private Cursor mCursorLeft;
    private Cursor mCursorRight;
    private int mColumnIdLeft;
    private int mColumnIdRight;

    private boolean mCompareResultIsValid;
    private Result mCompareResult;

    public enum Result {RIGHT, LEFT, BOTH}

    /**
     * Both cursors must be sorted ascending on their compared columns. compareColumns holds {left
     * column index, right column index}. Both cursors are rewound to the first row.
     */
    public CursorIdJoiner(Cursor cursorLeft, Cursor cursorRight, int[] compareColumns) {
        if (compareColumns.length != 2) {
            throw new IllegalArgumentException(
                    "You must provide 2 columns to compare each Id in tables");
        }

        mCursorLeft = cursorLeft;
        mCursorRight = cursorRight;
        mCursorLeft.moveToFirst();
        mCursorRight.moveToFirst();
        mCompareResultIsValid = false;
        mColumnIdLeft = compareColumns[0];
        mColumnIdRight = compareColumns[1];
    }

    @Override
    public Iterator<Result> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        // After a result, "done" means the cursor or cursors to be advanced next are on their last
        // row and the other one is already past its end.
        final boolean result;
        if (mCompareResultIsValid) {
            switch (mCompareResult) {
                case BOTH:
                    result = !(mCursorLeft.isLast() && mCursorRight.isLast());
                    break;

                case LEFT:
                    result = !(mCursorLeft.isLast() && mCursorRight.isAfterLast());
                    break;

                case RIGHT:
                    result = !(mCursorLeft.isAfterLast() && mCursorRight.isLast());
                    break;

                default:
                    throw new IllegalStateException(
                            "bad value for mCompareResult, " + mCompareResult);
            }
        } else {
            // Before the first result, there is more only while at least one cursor has a row. Two
            // empty cursors give no results.
            result = !(mCursorLeft.isAfterLast() && mCursorRight.isAfterLast());
        }
        return result;
    }

    @Override
    public Result next() {
        if (!hasNext()) {
            throw new IllegalStateException("you must only call next() when hasNext() is true");
        }

        // Cursors are only advanced here, lazily, so after next() returns they still point at the
        // rows just compared and callers can read them.
        incrementCursors();

        // this was not modified in between the call to hasNext() and here, so it must still be true
        assert hasNext();

        final boolean leftHasValue = !(mCursorLeft.isBeforeFirst() || mCursorLeft.isAfterLast());
        // The right check tests mCursorLeft.isBeforeFirst, not mCursorRight; it only matches the
        // left check because the constructor moves both cursors to their first row.
        final boolean rightHasValue = !(mCursorLeft.isBeforeFirst() || mCursorRight.isAfterLast());

        if (leftHasValue && rightHasValue) {
            long left = mCursorLeft.getLong(mColumnIdLeft);
            long right = mCursorRight.getLong(mColumnIdRight);
            // The switch expects exactly -1, 0 or 1; an override of compareIds returning other
            // values leaves the previous result in place.
            int diff = compareIds(left, right);
            switch (diff) {
                // The left id is smaller, so it cannot appear later in the ascending right cursor
                // and is reported as left only.
                case -1:
                    mCompareResult = Result.LEFT;
                    break;

                case 0:
                    mCompareResult = Result.BOTH;
                    break;

                case 1:
                    mCompareResult = Result.RIGHT;
                    break;
            }
        } else if (leftHasValue) {
            mCompareResult = Result.LEFT;
        } else {
            // if the check was done above to make sure that we don't call next()
            // when we shouldn't, this can't happen
            assert rightHasValue;
            mCompareResult = Result.RIGHT;
        }
        mCompareResultIsValid = true;

        return mCompareResult;
    }

    /**
     * Only the cursor or cursors that produced the last result move, which is what keeps the merge
     * in step. For example, left ids 1,3 and right ids 3 give LEFT, then BOTH.
     */
    private void incrementCursors() {
        if (mCompareResultIsValid) {
            switch (mCompareResult) {
                case BOTH:
                    mCursorLeft.moveToNext();
                    mCursorRight.moveToNext();
                    break;
                case LEFT:
                    mCursorLeft.moveToNext();
                    break;
                case RIGHT:
                    mCursorRight.moveToNext();
                    break;
            }
            mCompareResultIsValid = false;
        }
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("not implemented");
    }

    /**
     * Ids are compared directly rather than by subtraction, which could overflow for long values.
     */
    protected int compareIds(long left, long right) {
        final int result;
        if (left == right) {
            result = 0;
        } else {
            result = left < right ? -1 : 1;
        }
        return result;
    }

}
