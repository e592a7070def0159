/*
 * Static helpers that read values from a context's theme and derive a disabled colour from it;
 * each TypedArray is recycled in a finally block once it has been read.
 */
package com.mivorio.dev530702.app1074895;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource an attribute of the theme points at, 0 when it is not set.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so the resource at the end of the chain is returned.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The colour of an attribute of the theme, -1 when it is not set.
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : -1;
    }

    /**
     * Returns a context whose theme is the given style, laid over the wrapped context.
     */
    public static Context createThemedContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    /**
     * The theme's primary text colour, used for text and icons.
     */
    public static int getForegroundColor(Context context) {
        TypedArray array = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            // White is the fallback when the attribute gives no colour.
            return array.getColor(0, Color.WHITE);
        } finally {
            array.recycle();
        }
    }

    /**
     * The colour with the theme's disabled alpha, for controls that are off.
     */
    public static int getDisabledColor(Context context, int color) {
        TypedArray array = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        try {
            float alpha = array.getFloat(0, 0.5f);
            // Only alpha is scaled, with rounding: opaque 255 with disabledAlpha 0.5 becomes 128,
            // and the colour channels stay as they are.
            return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
        } finally {
            array.recycle();
        }
    }
}
