package com.ixrolix.music.smratdev;

final class ObjectUtils {
    private ObjectUtils() {
    }

    /** Null-safe equals: two nulls are equal. */
    static boolean areEqual(Object a, Object b) {
        // A non-null a decides through its own equals, so the order of the arguments matters if
        // that equals is not symmetric.
        return a == null ? b == null : a.equals(b);
    }
}
