/*
 * IntentService that loads a saved cache map from the app's private files and reports the outcome
 * in a local broadcast. Each intent is handled on the service's worker thread. The map is read
 * with AudioCacheService.getMaxCacheSize as its capacity, handed to AudioCacheService.putCache,
 * and a reply intent carries the result action.
 */
package com.mivorio.dev530702.app1074895;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache map from app storage, registers it with AudioCacheService.putCache and answers
 * LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent sends no broadcast at all.
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action;
        // A missing or empty name is reported as ERROR without opening any file.
        if (fileName == null || fileName.isEmpty()) {
            action = "com.mivorio.dev530702.app1074895.AudioCacheLoader.broadcast.ERROR";
        } else {
            try (InputStream in = openFileInput(fileName)) {
                AudioCacheService.putCache(fileName, AudioCacheMap.readFrom(in, AudioCacheService.getMaxCacheSize()));
                action = "com.mivorio.dev530702.app1074895.AudioCacheLoader.broadcast.LOADED";
            } catch (FileNotFoundException e) {
                action = "com.mivorio.dev530702.app1074895.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } catch (IOException e) {
                action = "com.mivorio.dev530702.app1074895.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        // MERGE_AND_DELETE defaults to false and is sent back unchanged, so the receiver can act
        // on what the request asked for.
        reply.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
