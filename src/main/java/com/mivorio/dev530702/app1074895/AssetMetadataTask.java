/*
 * Reads tag metadata from a bundled asset in doInBackground and hands the result to a
 * TrackInfoCallback in onPostExecute. The retriever is pointed at the asset's byte range,
 * FileMetadataTask reads the tags and releases the retriever, and any I/O or runtime failure
 * returns null, which the callback receives as a null TrackInfo.
 */
package com.mivorio.dev530702.app1074895;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset with MediaMetadataRetriever. Executed with the asset's
 * descriptor, which it closes.
 */
public class AssetMetadataTask extends ItemInfoTask<AssetFileDescriptor> {
    private final TrackInfoCallback callback;

    public AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... descriptors) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try (AssetFileDescriptor descriptor = descriptors[0]) {
            // The start offset and length limit the retriever to this asset's region of the
            // descriptor.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return FileMetadataTask.read(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            FileMetadataTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        callback.onTrackInfo((TrackInfo) result);
    }
}
