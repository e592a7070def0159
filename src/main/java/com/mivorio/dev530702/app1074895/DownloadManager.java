package com.mivorio.dev530702.app1074895;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file over HTTP. The file exists only after a complete transfer: the data
 * goes to a ".part" file that is renamed at the end and deleted on an error or a cancel.
 */
final class DownloadManager {

    interface Listener {
        /**
         * Bytes between two progress calls; asked after setTotalBytes.
         */
        int getChunkSize();

        /**
         * Called with the bytes read so far; returning true cancels the transfer.
         */
        boolean onProgress(long progressBytes);

        /**
         * The length the server announced, or 0 when it gave none.
         */
        void setTotalBytes(long totalBytes);
    }

    private DownloadManager() {
    }

    /**
     * Throws an IOException, creating no file, for an HTTP error or a response whose type is one
     * of the unacceptable MIME types. A cancel returns normally.
     */
    static void download(String url, File to, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         Listener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (acceptHeader != null && !acceptHeader.isEmpty()) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        File part = new File(to.getPath() + ".part");
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType);
                }
            }
            long length = connection.getContentLength();
            listener.setTotalBytes(length > 0 ? length : 0);
            long chunk = Math.max(1, listener.getChunkSize());
            File parent = to.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                long total = 0;
                long nextProgress = chunk;
                int read;
                while ((read = in.read(buffer, 0, (int) Math.min(buffer.length, nextProgress - total))) != -1) {
                    out.write(buffer, 0, read);
                    total += read;
                    if (total >= nextProgress) {
                        nextProgress += chunk;
                        if (listener.onProgress(total)) {
                            cancelled = true;
                            break;
                        }
                    }
                }
            }
            if (cancelled) {
                return;
            }
            if ((to.exists() && !to.delete()) || !part.renameTo(to)) {
                throw new IOException("Unable to write " + to.getPath());
            }
        } finally {
            part.delete();
            connection.disconnect();
        }
    }
}
