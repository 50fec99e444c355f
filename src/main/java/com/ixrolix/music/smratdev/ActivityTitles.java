package com.ixrolix.music.smratdev;

import android.content.Context;

/** The titles of the app's activities, by their index in activity_000_classes. */
final class ActivityTitles {
    private ActivityTitles() {
    }

    /** The app's name for an index that names no activity, such as -1. */
    static String getTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // Any index outside the array, negative or past the end, falls back to the app's name, so
        // callers can pass -1 for "no activity".
        return index >= 0 && index < titles.length ? titles[index] : context.getString(R.string.app_name);
    }
}
