/*
 * Fetches the release feed over HTTPS, checks status, content type and size, and parses the body
 * into UpdateInfo. One instance serves one check: cancel, callable from another thread, sets a
 * flag that checkCancelled tests between steps and disconnects the connection held in the volatile
 * field, so a blocked read fails. The static fetch uses a fresh instance that nothing can cancel,
 * and installedVersionCode reads the app's own version for comparison.
 */
package cn.lornefen.home;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;

public final class UpdateClient {
    public static final String FEED_URL = "https://updates.example/releases/latest.json";
    private static final int MAX_BYTES = 64 * 1024;

    private volatile HttpsURLConnection connection;
    private volatile boolean cancelled;

    public static UpdateInfo fetch() throws IOException, JSONException {
        return new UpdateClient().fetchUpdate();
    }

    public UpdateInfo fetchUpdate() throws IOException, JSONException {
        checkCancelled();
        HttpsURLConnection active = (HttpsURLConnection) new URL(FEED_URL).openConnection();
        connection = active;
        try {
            active.setConnectTimeout(10_000);
            active.setReadTimeout(10_000);
            // Redirects are not followed, so any 3xx reply fails the HTTP 200 check below.
            active.setInstanceFollowRedirects(false);
            active.setUseCaches(false);
            active.setRequestProperty("Accept", "application/json");
            active.setRequestProperty("User-Agent", "LornefenHome/1.3 Android");
            // Asking for an uncompressed body makes the size limit count the bytes the server
            // actually sends.
            active.setRequestProperty("Accept-Encoding", "identity");
            checkCancelled();
            int status = active.getResponseCode();
            if (status != HttpsURLConnection.HTTP_OK) {
                throw new IOException("更新服务返回 HTTP " + status);
            }
            String contentType = active.getContentType();
            // Only the media type before any parameters is compared, so "application/json;
            // charset=utf-8" passes.
            if (contentType == null || !"application/json"
                    .equalsIgnoreCase(contentType.split(";", 2)[0].trim())) {
                throw new IOException("更新服务未返回 JSON");
            }
            // An unknown length is -1 and passes here; the read loop still enforces the limit.
            if (active.getContentLengthLong() > MAX_BYTES) {
                throw new IOException("更新信息超过大小限制");
            }
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            try (InputStream input = active.getInputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    checkCancelled();
                    // The check comes before writing, so the buffered body never grows past 64
                    // KiB.
                    if (payload.size() + read > MAX_BYTES) {
                        throw new IOException("更新信息超过大小限制");
                    }
                    payload.write(buffer, 0, read);
                }
            }
            checkCancelled();
            return UpdateInfo.parse(new String(payload.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            // Clearing the field first keeps a later cancel from disconnecting a connection this
            // call has finished with.
            connection = null;
            active.disconnect();
        }
    }

    public void cancel() {
        cancelled = true;
        HttpsURLConnection active = connection;
        if (active != null) {
            active.disconnect();
        }
    }

    /**
     * Thread interruption counts too, so an interrupted worker stops at the next check.
     */
    private void checkCancelled() throws InterruptedIOException {
        if (cancelled || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("更新检查已取消");
        }
    }

    public static long installedVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // getLongVersionCode exists from API 28; earlier releases only have the int
            // versionCode.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode()
                    : info.versionCode;
        } catch (PackageManager.NameNotFoundException error) {
            throw new IllegalStateException("无法读取当前应用版本", error);
        }
    }
}
