package com.evlevan.crossdj.utils;

import java.util.Arrays;
import java.util.List;

/**
 * Harmonic keys in Camelot notation; a key is stored in the collection as its index here.
 */
public final class KeyUtils {

    /**
     * The list index is the stored value, so reordering shifts stored keys: index 0 is "1A", index
     * 2 is "2A".
     */
    public static final List<String> CamelotKeys = Arrays.asList(
            "1A", "1B", "2A", "2B", "3A", "3B", "4A", "4B", "5A", "5B", "6A", "6B",
            "7A", "7B", "8A", "8B", "9A", "9B", "10A", "10B", "11A", "11B", "12A", "12B");

    private KeyUtils() {
    }
}
