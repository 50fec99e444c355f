package com.ixrolix.music.smratdev;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours of the app's themes: what a theme attribute names, a theme's primary colour and the
 * colours that contrast with or lie between others.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource that a theme attribute names, 0 when the theme doesn't set it. */
    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false, an attribute holding a reference leaves its resource id in data.
        // A literal value comes back as it is.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    /** The primary colour of the given theme, black when it has none. */
    static int getThemeColor(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[] {R.attr.colorPrimary});
        int color = a.getColor(0, Color.BLACK);
        // The TypedArray is pooled, so it is recycled once the colour is read and must not be used
        // after.
        a.recycle();
        return color;
    }

    /** The colour of a theme attribute of the context's theme, black when it has none. */
    static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    /** White on a dark colour, black on a light one. */
    static int contrastColor(int color) {
        // This is weighted brightness from 0 to 1, and alpha is ignored. Pure red gives 0.299, so
        // white.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** The colour halfway between the two. */
    static int blendColors(int a, int b) {
        // Each channel, alpha included, is averaged and rounded down, so 255 and 0 give 127.
        return Color.argb((Color.alpha(a) + Color.alpha(b)) / 2, (Color.red(a) + Color.red(b)) / 2,
                (Color.green(a) + Color.green(b)) / 2, (Color.blue(a) + Color.blue(b)) / 2);
    }
}
