/*
 * Static ad hooks that the playlist activity calls on create, on a delayed ad load and on restart;
 * both bodies are empty, so these calls change nothing.
 */
package com.mivorio.dev530702.app1074895;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad and leaves the ad
 * container empty.
 */
public final class AdManager {

    private AdManager() {
    }

    /**
     * Would fill the container with a content ad; the stand-in leaves it empty.
     */
    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    /**
     * Would drop the current ad so the next load fetches a new one; the stand-in holds none.
     */
    public static void reset() {
    }
}
