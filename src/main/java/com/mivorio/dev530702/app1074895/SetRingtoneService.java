/*
 * Makes a non-live track the device's default ringtone, notification or alarm sound, as an
 * IntentService that handles one request at a time on its worker thread. onHandleIntent reads the
 * item, folder and type, calls setSound, and answers with a local broadcast either way. setSound
 * picks the public folder for the type and fills the media-store columns, then streams the audio
 * from open into a new media entry and points RingtoneManager at that entry's URI. An IOException
 * or RuntimeException anywhere on that path becomes the ERROR broadcast.
 */
package com.mivorio.dev530702.app1074895;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the ringtone, notification or alarm folder, adds it to the media store and
 * makes it the default sound of that type (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or
 * TYPE_ALARM). Broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    private static final String BASE = "com.mivorio.dev530702.app1074895.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = BASE + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = BASE + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = BASE + "RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = BASE + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = BASE + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Read before the try so the result can echo the item even when setSound fails.
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // A missing type yields 0, which matches none of the RingtoneManager types, so setSound
        // rejects it and an ERROR broadcast follows.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
        Intent result;
        try {
            setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            result = new Intent(BROADCAST_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            // Both I/O failures and argument or media-store errors end here; String.valueOf turns
            // a null message into the text "null" instead of a null extra.
            result = new Intent(BROADCAST_ERROR);
            result.putExtra(AudioService.EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Item and type go back in both outcomes so a listener can tell which request the answer
        // belongs to.
        result.putExtra(EXTRA_AUDIO_ITEM, item);
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        if (type == RingtoneManager.TYPE_RINGTONE) {
            directory = Environment.DIRECTORY_RINGTONES;
        } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        } else {
            throw new IllegalArgumentException("Unknown sound type " + type);
        }
        if (item == null || item.type.isLiveStream()) {
            throw new IllegalArgumentException("Not a bundled, local or remote file");
        }
        // The name is whatever follows the last slash, e.g. "tones/Chime.MP3" gives "Chime.MP3"
        // and extension "mp3"; with no dot the whole name counts as the extension.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(java.util.Locale.US);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title == null || item.title.isEmpty() ? name : item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/" + extension);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri uri;
        // This try closes the input whichever branch runs; copy closes only the output.
        try (InputStream in = open(item, folder)) {
            // From Android Q the media store owns the file: it is created through the store.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // A relative path such as "Ringtones/" places the entry in the public folder for
                // the type.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("The media store did not take " + name);
                }
                copy(in, getContentResolver().openOutputStream(uri));
            } else {
                // Before Q the file is written to the public folder first and then registered in
                // the DATA column by its absolute path.
                File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                target.getParentFile().mkdirs();
                copy(in, new FileOutputStream(target));
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
                if (uri == null) {
                    throw new IOException("The media store did not take " + name);
                }
            }
        }
        // Reached only after a media-store entry was created, so the default always points at an
        // existing URI.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /**
     * The track's audio: a bundled asset in the folder, a remote file from its URL, or a local file.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Assets are looked up under the folder when one is given, e.g. folder "sounds" and uri
        // "chime.mp3" open "sounds/chime.mp3".
        if (item.isAsset()) {
            return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        } else if (item.isRemote()) {
            return new URL(item.uri).openStream();
        }
        return new FileInputStream(item.uri.startsWith("file://") ? item.uri.substring(7) : item.uri);
    }

    /**
     * Copies the track's audio and closes the target.
     */
    private static void copy(InputStream in, OutputStream target) throws IOException {
        // The output is closed even when reading or writing fails, which ends the media-store or
        // file write; the input is left to the caller.
        try (OutputStream out = target) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
        }
    }
}
