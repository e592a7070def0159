/*
 * IntentService that writes one registered cache map to a private app file and reports the result
 * in a local broadcast. The map is found by the FILENAME extra through AudioCacheService.getCache
 * and written through AtomicFile, and the reply echoes the same name. The service enters the
 * foreground in onCreate, before any intent is handled, and leaves it in onDestroy once the queue
 * is done.
 */
package com.mivorio.dev530702.app1074895;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to app storage and
 * answers SAVED, ERROR, or CANCELLED when no map is registered. Runs in the foreground because it
 * is started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Differs from R.id.audio_download_notification so stopping this service's notification
     * leaves the download notification.
     */
    static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // From Android O on, a service started with startForegroundService must call
        // startForeground soon after. That is why this runs once here rather than per intent.
        showForegroundNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent yields a null name, which is still passed to getCache.
        String fileName = intent == null ? null : intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String action;
        if (map == null) {
            action = "com.mivorio.dev530702.app1074895.AudioCacheSaver.broadcast.CANCELLED";
        } else if (write(this, fileName, map)) {
            action = "com.mivorio.dev530702.app1074895.AudioCacheSaver.broadcast.SAVED";
        } else {
            action = "com.mivorio.dev530702.app1074895.AudioCacheSaver.broadcast.ERROR";
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        // The true argument also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Replaces the file in one step, so a crash leaves the old file rather than a truncated one.
     */
    static boolean write(Context context, String fileName, AudioCacheMap map) {
        AtomicFile file = new AtomicFile(context.getFileStreamPath(fileName));
        FileOutputStream out = null;
        try {
            // finishWrite commits the new content, and failWrite restores the previous file.
            out = file.startWrite();
            map.writeTo(out);
            file.finishWrite(out);
            return true;
        } catch (IOException e) {
            // out is null only when startWrite itself failed, so there is nothing to roll back.
            if (out != null) {
                file.failWrite(out);
            }
            return false;
        }
    }

    /**
     * The notification the cache helpers show while started in the foreground, on the channel of
     * AudioCacheService.
     */
    static void showForegroundNotification(Service service) {
        // Notification channels exist only from Android O. Creating a channel that already exists
        // leaves it in place, so this can run on every onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("audio_cache",
                    service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setOngoing(true)
                .build();
        service.startForeground(NOTIFICATION_ID, notification);
    }
}
