package com.mivorio.dev530702.app1074895;

import android.os.AsyncTask;

/**
 * A background lookup of a track's information that calls back once on the main thread, and not
 * at all once cancelled.
 */
public abstract class ItemInfoTask<P> extends AsyncTask<P, Void, Object> {
}
