package com.mivorio.dev530702.app1074895;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Marks a finished download (KEY, PATH) as downloaded in the map of a cache file that is not the
 * current one, saves that file and answers SAVED or ERROR with all the request's extras. A map
 * registered under the file name is updated in place; otherwise it is read from the file, or
 * started empty when there is none.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showForegroundNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra("com.mivorio.dev530702.app1074895.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev530702.app1074895.extra.PATH");
        String action = "com.mivorio.dev530702.app1074895.AudioCacheUpdater.broadcast.ERROR";
        if (fileName != null && !fileName.isEmpty() && key != null && !key.isEmpty()) {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                try (InputStream in = openFileInput(fileName)) {
                    map = AudioCacheMap.readFrom(in, AudioCacheService.getMaxCacheSize());
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                } catch (IOException e) {
                    map = null;
                }
            }
            if (map != null) {
                map.setFilePath(key, path);
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                if (AudioCacheSaver.write(this, fileName, map)) {
                    action = "com.mivorio.dev530702.app1074895.AudioCacheUpdater.broadcast.SAVED";
                }
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
