/*
 * Talks to a fixed HTTPS file-transfer service over HttpURLConnection. It pairs a device by code,
 * lists, shares and deletes files, uploads in resumable chunks, and downloads as a stream or
 * resumably into a file. Every request goes through open, which stores the live connection in the
 * volatile field current so that cancel, called from another thread, can disconnect it;
 * requireSuccess then turns any non-2xx status into an ApiException. JSON calls run json →
 * request, which writes the body in 64 KiB slices, checks cancellation between them, and parses a
 * reply of at most 2 MiB. Server data is parsed into small immutable holders whose constructors
 * reject out-of-range values through invalid(). Nothing resets cancelled, so once cancel runs,
 * every later call on the instance fails.
 */
package cn.lornefen.home;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TransferClient {
    public static final String ORIGIN = "https://files.transfer.example";
    /**
     * 200 MiB, i.e. 209,715,200 bytes, bounds the upload size, an Upload's offset, a FileItem's
     * size and the expected size in downloadToFile.
     */
    public static final long MAX_FILE_BYTES = 200L * 1024 * 1024;
    /**
     * Caps each PUT body and is both the default and the ceiling for the server-advertised
     * chunkBytes.
     */
    public static final int CHUNK_BYTES = 4 * 1024 * 1024;

    /**
     * Lets the package-private constructor inject how connections are opened instead of calling
     * URL.openConnection.
     */
    interface ConnectionFactory { HttpURLConnection open(URL url) throws IOException; }
    /**
     * Receives cumulative bytes done and the total; downloadWeb passes -1 as the total when the
     * reply has no Content-Length.
     */
    public interface Progress { void update(long done, long total) throws IOException; }
    interface Factory { TransferClient create(); }

    public static final class Pair {
        public final String deviceCode;
        public final String userCode;
        public final String verificationUrl;
        public final long expiresIn;
        Pair(JSONObject value) throws JSONException, IOException {
            deviceCode = value.getString("deviceCode");
            userCode = value.getString("userCode");
            verificationUrl = value.getString("verificationUrl");
            expiresIn = nonnegative(value, "expiresIn");
            // The verification URL must equal the fixed page plus this userCode, so the link shown
            // for pairing cannot point anywhere else; expiresIn must be 1 to 300.
            if (!deviceCode.matches("[A-Za-z0-9_-]{32,512}") || !userCode.matches("[A-Z0-9]{8}") || expiresIn < 1 || expiresIn > 300 || !verificationUrl.equals("https://home.transfer.example/files/connect?code=" + userCode)) throw invalid();
        }
    }

    public static final class FileItem {
        public final String id;
        public final String name;
        public final long size;
        public final String createdAt;
        FileItem(JSONObject value) throws JSONException, IOException {
            id = identifier(value.getString("id"));
            name = value.getString("name");
            size = nonnegative(value, "size");
            // Keeps whatever JSON value is present, number or string, in its string form without
            // checking it; only a missing key fails.
            createdAt = String.valueOf(value.get("createdAt"));
            if (name.isEmpty() || name.length() > 360 || size > MAX_FILE_BYTES) throw invalid();
        }
        /**
         * Writes back the same four keys the constructor reads, so the result can be parsed again
         * by FileItem.
         */
        JSONObject json() throws JSONException { return new JSONObject().put("id", id).put("name", name).put("size", size).put("createdAt", createdAt); }
    }

    public static final class Listing {
        public final long usedBytes;
        public final long quotaBytes;
        public final List<FileItem> files = new ArrayList<>();
        Listing(JSONObject value) throws JSONException, IOException {
            usedBytes = nonnegative(value, "usedBytes");
            quotaBytes = nonnegative(value, "quotaBytes");
            JSONArray values = value.getJSONArray("files");
            // One malformed entry makes the whole listing fail rather than being skipped.
            for (int index = 0; index < values.length(); index++) files.add(new FileItem(values.getJSONObject(index)));
        }
    }

    public static final class Upload {
        public final String id;
        public final long offset;
        public final int chunkBytes;
        Upload(JSONObject value) throws JSONException, IOException {
            id = identifier(value.getString("id"));
            offset = nonnegative(value, "offset");
            // chunkBytes is optional and defaults to 4 MiB; a value of 0, a negative value or
            // anything above CHUNK_BYTES is rejected.
            chunkBytes = value.optInt("chunkBytes", CHUNK_BYTES);
            if (offset > MAX_FILE_BYTES || chunkBytes <= 0 || chunkBytes > CHUNK_BYTES) throw invalid();
        }
    }

    /**
     * code is "redirect" for 3xx, otherwise the server's error field, or "http_error" when the
     * error body has none.
     */
    public static final class ApiException extends IOException {
        public final int status;
        public final String code;
        ApiException(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }

    private final URL base;
    private final ConnectionFactory connections;
    /**
     * Set by open and cleared after each request, so cancel can only disconnect the request in
     * flight.
     */
    private volatile HttpURLConnection current;
    private volatile boolean cancelled;

    public TransferClient() {
        try { base = new URL(ORIGIN); } catch (Exception exception) { throw new AssertionError(exception); }
        connections = url -> (HttpURLConnection) url.openConnection();
    }

    TransferClient(URL base, ConnectionFactory connections) {
        if (!"127.0.0.1".equals(base.getHost()) || connections == null) throw new IllegalArgumentException();
        this.base = base;
        this.connections = connections;
    }

    public Pair startPair(String name) throws IOException {
        // A missing or wrongly typed field raises JSONException, which becomes the generic
        // invalid-data IOException.
        try { return new Pair(json("POST", "/api/pair/start", null, object("name", name))); }
        catch (JSONException exception) { throw invalid(); }
    }

    public JSONObject pollPair(String deviceCode) throws IOException {
        // The poll reply is returned as raw JSON without any field checks.
        return json("POST", "/api/pair/poll", null, object("deviceCode", deviceCode));
    }

    public Listing list(String token) throws IOException {
        try { return new Listing(json("GET", "/api/files", token, null)); }
        catch (JSONException exception) { throw invalid(); }
    }

    /**
     * Sends "{}" as the body rather than no body.
     */
    public void logout(String token) throws IOException { json("POST", "/api/logout", token, new JSONObject()); }

    public JSONObject status(String token) throws IOException { return json("GET", "/api/status", token, null); }

    public void delete(String token, String fileId) throws IOException {
        // identifier runs before the path is built, so only 32 lowercase hex characters can reach
        // the URL.
        json("DELETE", "/api/files/" + identifier(fileId), token, null);
    }

    public JSONArray shares(String token, String fileId) throws IOException {
        try {
            JSONArray shares = json("GET", "/api/files/" + identifier(fileId) + "/shares", token, null).getJSONArray("shares");
            // Each share must carry a hex id and an expiresAt key of any type; the array is
            // returned unchanged.
            for (int index = 0; index < shares.length(); index++) {
                JSONObject share = shares.getJSONObject(index);
                identifier(share.getString("id"));
                share.get("expiresAt");
            }
            return shares;
        } catch (JSONException exception) {
            throw invalid();
        }
    }

    public void revokeShare(String token, String shareId) throws IOException {
        json("DELETE", "/api/shares/" + identifier(shareId), token, null);
    }

    public String share(String token, String fileId, int expiresIn) throws IOException {
        // Only the three values 3600, 86400 and 604800 are accepted; any other value fails before
        // a request is made.
        if (expiresIn != 3600 && expiresIn != 86400 && expiresIn != 604800) throw new IllegalArgumentException();
        // optString yields "" when url is absent, and "" fails the pattern below.
        String url = json("POST", "/api/files/" + identifier(fileId) + "/shares", token, object("expiresIn", expiresIn)).optString("url");
        if (!url.matches("https://files\\.transfer\\.example/s/[A-Za-z0-9_-]{20,256}")) throw invalid();
        return url;
    }

    public Upload createUpload(String token, String name, long size) throws IOException {
        // The size is checked locally, so an oversize file never reaches the server.
        if (size < 0 || size > MAX_FILE_BYTES) throw new IOException("单个文件最大支持 200 MiB");
        try { return new Upload(json("POST", "/api/uploads", token, object("name", name).put("size", size))); }
        catch (JSONException exception) { throw invalid(); }
    }

    public Upload uploadState(String token, String uploadId) throws IOException {
        // The returned offset is the server's view of how far the upload got; putChunk can
        // continue from it.
        try { return new Upload(json("GET", "/api/uploads/" + identifier(uploadId), token, null)); }
        catch (JSONException exception) { throw invalid(); }
    }

    public long putChunk(String token, String uploadId, long offset, byte[] bytes, int length) throws IOException {
        return putChunk(token, uploadId, offset, bytes, length, null);
    }

    public long putChunk(String token, String uploadId, long offset, byte[] bytes, int length, Progress progress)
        throws IOException {
        // Sends only the first length bytes of the array; length must be 1 to CHUNK_BYTES and no
        // larger than the array.
        if (length < 1 || length > CHUNK_BYTES || length > bytes.length) throw new IllegalArgumentException();
        // The offset goes into the query string unchecked, and the server's reply decides the new
        // offset that is returned; progress here counts only this chunk's bytes.
        JSONObject value = request("PUT", "/api/uploads/" + identifier(uploadId) + "?offset=" + offset, token, bytes,
            length, "application/octet-stream", progress);
        try { return nonnegative(value, "offset"); }
        catch (JSONException exception) { throw invalid(); }
    }

    public FileItem complete(String token, String uploadId) throws IOException {
        try {
            // The reply's "file" object gets the same validation as a listing entry.
            return new FileItem(json("POST", "/api/uploads/" + identifier(uploadId) + "/complete", token, new JSONObject())
                .getJSONObject("file"));
        } catch (JSONException exception) { throw invalid(); }
    }

    public void cancelUpload(String token, String uploadId) throws IOException {
        json("DELETE", "/api/uploads/" + identifier(uploadId), token, null);
    }

    public void download(String token, String fileId, long expectedSize, OutputStream output, Progress progress)
        throws IOException {
        HttpURLConnection connection = open(new URL(base, "/api/files/" + identifier(fileId) + "/download"), "GET", token);
        try {
            requireSuccess(connection);
            long length = connection.getContentLengthLong();
            // getContentLengthLong returns -1 when the header is absent; in that case copy still
            // enforces expectedSize while streaming.
            if (length >= 0 && length != expectedSize) throw new IOException("下载文件大小已变化，请刷新后重试");
            try (InputStream input = connection.getInputStream()) { copy(input, output, expectedSize, progress); }
        } finally {
            connection.disconnect();
            current = null;
        }
    }

    /**
     * Fetches any HTTPS URL without the bearer token; cookie and userAgent are optional, and the
     * User-Agent set here replaces the one set in open.
     */
    public void downloadWeb(String value, String cookie, String userAgent, OutputStream output, Progress progress)
        throws IOException {
        URL url = new URL(value);
        // A URL with user info is refused along with non-HTTPS ones, before any connection is
        // opened.
        if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null) throw new IOException("仅支持 HTTPS 下载");
        HttpURLConnection connection = open(url, "GET", null);
        if (cookie != null && !cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
        if (userAgent != null && !userAgent.isEmpty()) connection.setRequestProperty("User-Agent", userAgent);
        try {
            requireSuccess(connection);
            String disposition = connection.getHeaderField("Content-Disposition");
            // A text/html reply counts as a file only if Content-Disposition starts with
            // "attachment"; otherwise it is rejected before anything is written to output.
            if (connection.getContentType() != null && connection.getContentType().toLowerCase(Locale.ROOT)
                .startsWith("text/html") && (disposition == null || !disposition.toLowerCase(Locale.ROOT).startsWith("attachment"))) {
                throw new IOException("下载返回了网页，可能需要重新登录；文件未保存完成");
            }
            long length = connection.getContentLengthLong();
            // With an unknown length (-1), copy does no size checks and streams until the end of
            // the input.
            try (InputStream input = connection.getInputStream()) { copy(input, output, length, progress); }
        } finally {
            connection.disconnect();
            current = null;
        }
    }

    public void downloadToFile(String token, String fileId, long expectedSize, File output, Progress progress)
        throws IOException {
        identifier(fileId);
        if (expectedSize < 0 || expectedSize > MAX_FILE_BYTES) throw invalid();
        long existing = output.exists() ? output.length() : 0;
        if (existing > expectedSize) throw new IOException("暂存文件大小无效，请取消后重新下载");
        // Skips the request when the partial file already holds every byte. Example: with no file
        // and expectedSize 0, existing is 0 but exists() is false, so a zero-byte download still
        // runs and creates the file.
        if (existing == expectedSize && output.exists()) { progress.update(existing, expectedSize); return; }
        HttpURLConnection connection = open(new URL(base, "/api/files/" + fileId + "/download"), "GET", token);
        // Identity encoding makes Content-Length and the byte range count raw file bytes rather
        // than compressed ones.
        connection.setRequestProperty("Accept-Encoding", "identity");
        // Resume from the partial file; the ETag guards against appending to a different file
        if (existing > 0) {
            connection.setRequestProperty("Range", "bytes=" + existing + "-");
            connection.setRequestProperty("If-Range", "\"" + fileId + "\"");
        }
        try {
            requireSuccess(connection);
            int status = connection.getResponseCode();
            // Both full and partial replies must carry the quoted fileId as their ETag.
            if (!("\"" + fileId + "\"").equals(connection.getHeaderField("ETag")))
                throw new IOException("文件标识不匹配，请刷新后重试");
            // A 200 answer to a range request means the server sent the whole file; the stream
            // below is then opened without append, which truncates the partial file and restarts
            // from zero.
            boolean resume = existing > 0 && status == 206;
            if (status != 200 && !resume) throw new IOException("服务器返回了无效的下载范围");
            // Example: existing 1,000 and expectedSize 5,000 require Content-Range "bytes
            // 1000-4999/5000", and the length check below requires Content-Length 4,000.
            if (resume && !String.format(Locale.ROOT, "bytes %d-%d/%d", existing, expectedSize - 1, expectedSize)
                .equals(connection.getHeaderField("Content-Range")))
                throw new IOException("下载续传位置不匹配");
            long offset = resume ? existing : 0;
            long length = connection.getContentLengthLong();
            if (length != expectedSize - offset) throw new IOException("下载文件大小已变化，请刷新后重试");
            progress.update(offset, expectedSize);
            try (InputStream input = connection.getInputStream();
                FileOutputStream fileOutput = new FileOutputStream(output, resume)) {
                // copy counts only new bytes; the wrapper adds offset so progress reports
                // whole-file figures.
                copy(input, fileOutput, expectedSize - offset, (done, total) -> progress.update(offset + done, expectedSize));
                // Forces the data to storage before returning, so the file length seen by a later
                // resume matches what was written.
                fileOutput.getFD().sync();
            }
        } finally {
            connection.disconnect();
            current = null;
        }
    }

    /**
     * A negative expectedSize means unknown and turns off both size checks. Otherwise the copy
     * fails as soon as the running total exceeds it, and fails at the end if the stream stopped
     * short.
     */
    void copy(InputStream input, OutputStream output, long expectedSize, Progress progress) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long total = 0;
        for (int count; (count = input.read(buffer)) != -1; ) {
            // Checked after every read so that a cancel or a thread interrupt stops the copy
            // within one 64 KiB buffer.
            checkCancelled();
            total += count;
            if (expectedSize >= 0 && total > expectedSize) throw new IOException("下载内容大小不匹配");
            output.write(buffer, 0, count);
            progress.update(total, expectedSize);
        }
        checkCancelled();
        if (expectedSize >= 0 && total != expectedSize) throw new IOException("连接已中断，文件未下载完整");
        output.flush();
    }

    /**
     * Safe to call from another thread: disconnecting the current connection makes a blocked read
     * or write throw, and the flag stops the next loop step or request.
     */
    public void cancel() {
        cancelled = true;
        HttpURLConnection connection = current;
        if (connection != null) connection.disconnect();
    }

    public void checkCancelled() throws IOException {
        if (cancelled || Thread.currentThread().isInterrupted()) throw new IOException("传输已取消");
    }

    private JSONObject json(String method, String path, String token, JSONObject value) throws IOException {
        // A null value means no body at all, as for GET and DELETE.
        byte[] bytes = value == null ? null : value.toString().getBytes(StandardCharsets.UTF_8);
        return request(method, path, token, bytes, bytes == null ? 0 : bytes.length, "application/json; charset=utf-8");
    }

    private JSONObject request(String method, String path, String token, byte[] body, int length, String type)
        throws IOException {
        return request(method, path, token, body, length, type, null);
    }

    private JSONObject request(String method, String path, String token, byte[] body, int length, String type,
        Progress progress) throws IOException {
        HttpURLConnection connection = open(new URL(base, path), method, token);
        try {
            if (body != null) {
                connection.setDoOutput(true);
                // Fixed-length streaming sends exactly length bytes as Content-Length without
                // buffering the whole body first.
                connection.setFixedLengthStreamingMode(length);
                connection.setRequestProperty("Content-Type", type);
                try (OutputStream output = connection.getOutputStream()) {
                    int written = 0;
                    while (written < length) {
                        checkCancelled();
                        int count = Math.min(64 * 1024, length - written);
                        output.write(body, written, count);
                        written += count;
                        if (progress != null) progress.update(written, length);
                    }
                }
            }
            requireSuccess(connection);
            // A 204 yields an empty object; callers that read fields then hit JSONException and
            // report invalid data.
            if (connection.getResponseCode() == 204) return new JSONObject();
            String responseType = connection.getContentType();
            // A successful reply that is not JSON is refused.
            if (responseType == null || !responseType.toLowerCase(Locale.ROOT).startsWith("application/json")) {
                throw new IOException("服务器没有返回文件数据，请稍后重试");
            }
            try (InputStream input = connection.getInputStream()) {
                // An empty body parses as an empty object instead of failing.
                String text = readText(input, 2 * 1024 * 1024);
                return text.isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (JSONException exception) { throw invalid(); }
        } finally {
            connection.disconnect();
            current = null;
        }
    }

    private HttpURLConnection open(URL url, String method, String token) throws IOException {
        checkCancelled();
        HttpURLConnection connection = connections.open(url);
        current = connection;
        // Redirects are not followed, so a 3xx reaches requireSuccess and becomes an ApiException
        // with code "redirect".
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(45_000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "TransferHome/1.2 Android");
        if (token != null) {
            // The token must match the allowed pattern before it is placed in the Authorization
            // header; otherwise the request fails before it is sent.
            if (!token.matches("[A-Za-z0-9_-]{32,512}")) throw new IOException("登录信息无效，请重新连接");
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        return connection;
    }

    private void requireSuccess(HttpURLConnection connection) throws IOException {
        int status = connection.getResponseCode();
        if (status >= 200 && status < 300) return;
        if (status >= 300 && status < 400) {
            throw new ApiException(status, "redirect", "下载地址发生跳转，请回到网页重新登录或重试");
        }
        // These defaults stay unless the error body is JSON of at most 8 KiB carrying "error" or
        // "message"; read and parse failures are ignored.
        String message = status == 401 || status == 403 ? "登录已失效，请重新连接手机" : "请求失败（" + status + "），请重试";
        String code = "http_error";
        InputStream error = connection.getErrorStream();
        if (error != null) {
            try (InputStream input = error) {
                JSONObject value = new JSONObject(readText(input, 8192));
                code = value.optString("error", code);
                message = value.optString("message", message);
            } catch (IOException | JSONException ignored) { }
        }
        throw new ApiException(status, code, message);
    }

    private static String readText(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = input.read(buffer)) != -1; ) {
            // The limit is checked before each write, so a body of exactly limit bytes passes and
            // one byte more fails.
            if (output.size() + count > limit) throw new IOException("服务器响应过大");
            output.write(buffer, 0, count);
        }
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    private static JSONObject object(String key, Object value) throws IOException {
        try { return new JSONObject().put(key, value); }
        catch (JSONException exception) { throw invalid(); }
    }

    static String identifier(String value) throws IOException {
        // Exactly 32 lowercase hex characters; null, uppercase and any other length are rejected.
        if (value == null || !value.matches("[a-f0-9]{32}")) throw invalid();
        return value;
    }

    private static long nonnegative(JSONObject value, String key) throws JSONException, IOException {
        Object parsed = value.get(key);
        // Only integral JSON numbers pass; a fractional value or a quoted number such as "5" is
        // rejected.
        if (!(parsed instanceof Integer || parsed instanceof Long)) throw invalid();
        long result = ((Number) parsed).longValue();
        if (result < 0) throw invalid();
        return result;
    }

    /**
     * The same message is used for every kind of malformed server data, so callers cannot tell
     * which field failed.
     */
    private static IOException invalid() { return new IOException("服务器返回的文件信息无效"); }
}
