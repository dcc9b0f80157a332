/*
 * Streams an update APK over HTTPS into a file, with a 64 MiB cap and progress reports. The live
 * connection sits in a volatile field so that cancel, called from another thread, can disconnect
 * it mid-read. download checks the cancel flag and the thread interrupt between steps.
 */
package cn.lornefen.home;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/** 下载更新安装包：HTTPS、不跟随重定向、64 MiB 上限，可随时取消。 */
final class ApkDownloader {
    interface Progress { void update(long downloaded, long total) throws IOException; }
    /**
     * This is 67,108,864 bytes, and ApkVerifier applies the same bound to the saved file.
     */
    static final long MAX_BYTES = 64L * 1024L * 1024L;

    interface Connections { HttpsURLConnection open(URL url) throws IOException; }
    private final Connections connections;
    private volatile HttpsURLConnection connection;
    private volatile boolean cancelled;

    /**
     * The default hook casts the opened connection, so a non-HTTPS URL fails with a
     * ClassCastException.
     */
    ApkDownloader() { this(url -> (HttpsURLConnection) url.openConnection()); }
    ApkDownloader(Connections connections) { this.connections = connections; }

    void download(UpdateInfo expected, File output, Progress progress) throws IOException {
        checkCancelled();
        String asset;
        // The URL comes from serialising and then re-parsing the expected info, and any failure
        // there surfaces as an IOException.
        try { asset = UpdateInfo.parse(AppUpdateStore.json(expected)).apkUrl; }
        catch (Exception e) { throw new IOException("更新地址无效", e); }
        HttpsURLConnection current = connections.open(new URL(asset));
        connection = current;
        try {
            current.setConnectTimeout(15_000);
            current.setReadTimeout(20_000);
            // With redirects off, a 3xx reply fails the 200-only check below.
            current.setInstanceFollowRedirects(false);
            current.setUseCaches(false);
            current.setRequestProperty("Accept-Encoding", "identity");
            current.setRequestProperty("Accept", "application/vnd.android.package-archive, application/octet-stream");
            current.setRequestProperty("User-Agent", "LornefenHome/Android AppUpdate");
            checkCancelled();
            int status = current.getResponseCode();
            if (status != HttpsURLConnection.HTTP_OK)
                throw new IOException("安装包下载返回 HTTP " + status + "，请重试");
            // This is -1 when the server sends no length, and then only the streamed count limits
            // the size.
            long total = current.getContentLengthLong();
            if (total > MAX_BYTES) throw new IOException("安装包超过 64 MiB 限制");
            try (InputStream input = current.getInputStream();
                 FileOutputStream out = new FileOutputStream(output)) {
                byte[] buffer = new byte[32 * 1024];
                long copied = 0;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    checkCancelled();
                    copied += read;
                    if (copied > MAX_BYTES) throw new IOException("安装包超过 64 MiB 限制");
                    out.write(buffer, 0, read);
                    progress.update(copied, total);
                }
                // For example, total 1000 with copied 900 fails, while with total -1 any non-empty
                // body passes.
                if (copied == 0 || (total >= 0 && copied != total))
                    throw new IOException("安装包下载不完整，请重试");
                // Forces the bytes to disk before the stream closes, so the file is complete once
                // download returns.
                out.getFD().sync();
            }
            checkCancelled();
        } finally {
            // Cleared before disconnecting so that a later cancel finds no finished connection to
            // touch.
            connection = null;
            current.disconnect();
        }
    }

    void checkCancelled() throws InterruptedIOException {
        if (cancelled || Thread.currentThread().isInterrupted())
            throw new InterruptedIOException("已取消更新下载");
    }

    void cancel() {
        // The flag is set first, then the connection is dropped, so a blocked read is broken off
        // and every later checkCancelled throws.
        cancelled = true;
        HttpsURLConnection current = connection;
        if (current != null) current.disconnect();
    }
}
