package com.evlevan.crossdj.cursors;

import static org.junit.Assert.assertEquals;

import android.database.MatrixCursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CursorIdJoinerTest {

    /**
     * Rows keep the order given. Both tests pass ids in ascending order.
     */
    private static MatrixCursor ids(long... values) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
        for (long v : values) {
            cursor.addRow(new Object[]{v});
        }
        return cursor;
    }

    @Test
    public void joinsTwoAscendingCursorsById() {
        List<CursorIdJoiner.Result> results = new ArrayList<>();
        for (CursorIdJoiner.Result r : new CursorIdJoiner(ids(1, 3, 5), ids(3, 4, 5, 7), new int[]{0, 0})) {
            results.add(r);
        }
        // 1 is only left, 3 both, 4 only right, 5 both, 7 only right.
        assertEquals(Arrays.asList(CursorIdJoiner.Result.LEFT, CursorIdJoiner.Result.BOTH,
                CursorIdJoiner.Result.RIGHT, CursorIdJoiner.Result.BOTH, CursorIdJoiner.Result.RIGHT), results);
    }

    @Test
    public void emptyLeftCursorGivesOnlyRightRows() {
        List<CursorIdJoiner.Result> results = new ArrayList<>();
        for (CursorIdJoiner.Result r : new CursorIdJoiner(ids(), ids(2, 9), new int[]{0, 0})) {
            results.add(r);
        }
        // With nothing on the left, each of 2 and 9 gives RIGHT.
        assertEquals(Arrays.asList(CursorIdJoiner.Result.RIGHT, CursorIdJoiner.Result.RIGHT), results);
    }
}
