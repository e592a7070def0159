/*
 * Picks the string resource that names the app in share text: resolve prefers the manifest's label
 * resource, and getShareName turns an id into text, using app_name for any id of 0 or below.
 */
package com.mivorio.dev530702.app1074895;

import android.content.Context;

/**
 * Finds the app's own label for the share text.
 */
public final class AppLabelResolver {

    private AppLabelResolver() {
    }

    /**
     * The resource of the app's label.
     */
    public static int resolve(Context context) {
        int label = context.getApplicationInfo().labelRes;
        return label != 0 ? label : R.string.app_name;
    }

    /**
     * The app's name for the label resource that resolve gave.
     */
    public static String getShareName(Context context, int labelRes) {
        return context.getString(labelRes > 0 ? labelRes : R.string.app_name);
    }
}
