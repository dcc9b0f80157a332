/*
 * Runs one file upload, server download or HTTPS web download at a time as a foreground service,
 * and publishes its progress as an immutable static Snapshot that callers read through snapshot().
 * The static entry points validate input, write the task to a TransferJournal, set busy and hand
 * the task over through the static pending field before starting the service. onStartCommand then
 * takes pending, goes foreground and runs execute on a single worker thread. LOCK guards state,
 * busy, pending and last, and every state change builds a new Snapshot with revision incremented.
 * Failed or paused tasks stay in the journal and in last so restore and retry can resume them,
 * while success or cancellation clears both.
 */
package cn.lornefen.home;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.webkit.CookieManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 作为 dataSync 前台服务运行；传输状态通过快照对外提供。
 */
public final class FileTransferService extends Service {
    private static final String CHANNEL = "file_transfers";
    /**
     * Action sent by cancel() and by the notification's cancel button, and handled at the top of
     * onStartCommand.
     */
    private static final String CANCEL = "cn.lornefen.home.CANCEL_TRANSFER";
    /**
     * Used as the notification id for startForeground and notify, and as the request code of both
     * PendingIntents.
     */
    private static final int NOTIFICATION = 2102;
    private static final Object LOCK = new Object();

    /**
     * Immutable except bytesPerSecond, which update() sets after construction but before
     * publishing; revision grows by one with each replacement, so a reader can tell that the state
     * changed even when the other fields are equal.
     */
    public static final class Snapshot {
        public final boolean active, success, retryable;
        public final String name, message;
        public final long done, total, revision;
        public double bytesPerSecond;
        public String speedText() { return active ? TransferRate.label(bytesPerSecond, done, total) : ""; }
        Snapshot(boolean active, boolean success, boolean retryable, String name, String message, long done, long total, long revision) {
            this.active = active; this.success = success; this.retryable = retryable; this.name = name; this.message = message;
            this.done = done; this.total = total; this.revision = revision;
        }
    }

    /**
     * kind is one of "upload", "download" or "web". cancel and paused are volatile because the
     * main thread sets them while the worker polls them in ensureActive.
     */
    private static final class Task {
        final String kind;
        final Uri uri;
        final String name;
        final long size;
        /**
         * cookie is the only field that save() leaves out, so a restored web task has an empty
         * cookie until retry fetches it again.
         */
        String id = "", url = "", cookie = "", userAgent = "";
        long done;
        boolean completing;
        volatile boolean cancel;
        volatile boolean paused;
        Task(String kind, Uri uri, String name, long size) {
            this.kind = kind; this.uri = uri; this.name = name; this.size = size;
        }
    }

    /**
     * Volatile so snapshot() can read it without taking LOCK; writers still replace it under LOCK.
     */
    private static volatile Snapshot state = new Snapshot(false, false, false, "", "", 0, 0, 0);
    /**
     * busy stays true from start() until execute's final main-thread post; pending carries a task
     * to onStartCommand; last is the task that retry or cancel acts on.
     */
    private static boolean busy;
    private static Task pending, last;
    public static Snapshot snapshot() { return state; }

    /**
     * Package-level and replaceable; execute creates one client per run, and a cancelled upload
     * gets a second one for cancelUpload.
     */
    static TransferClient.Factory clients = TransferClient::new;

    /**
     * Loads the journal only when no transfer is running and no task is already in memory; a null
     * read leaves state untouched. A bad kind, missing key or non-content URI replaces state with
     * a non-retryable error snapshot.
     */
    public static void restore(Context context) {
        synchronized (LOCK) {
            if (busy || last != null) return;
            try {
                JSONObject root = new TransferJournal(context).read();
                if (root == null) return; String kind = root.getString("kind");
                if (!kind.equals("upload") && !kind.equals("download") && !kind.equals("web")) throw new IOException("任务类型无效");
                Task task = new Task(kind, contentUri(Uri.parse(root.getString("uri"))),
                        root.getString("name"), root.getLong("size"));
                task.id = root.optString("id"); task.url = root.optString("url");
                task.userAgent = root.optString("userAgent"); task.done = root.optLong("done");
                task.completing = root.optBoolean("completing");
                // For server downloads, the length of journal.partial replaces the saved done
                // value, the same starting point that download() gives the rate meter.
                if ("download".equals(kind)) task.done = new TransferJournal(context).partial.length();
                last = task;
                state = new Snapshot(false, false, true, task.name, kind.equals("web")
                        ? "上次网页下载未完成，重试将重新下载" : "发现未完成任务，可继续传输",
                        task.done, task.size, state.revision + 1);
            } catch (IOException | JSONException | IllegalArgumentException error) {
                state = new Snapshot(false, false, false, "", "上次任务记录无法读取，请重新选择文件",
                        0, 0, state.revision + 1);
            }
        }
    }

    /**
     * Writes every Task field except cookie, and rethrows a JSONException as an IOException so
     * callers handle a single failure type.
     */
    private static void save(Context context, Task task) throws IOException {
        try {
            new TransferJournal(context).save(new JSONObject()
                    .put("kind", task.kind).put("uri", task.uri.toString()).put("name", task.name)
                    .put("size", task.size).put("id", task.id).put("url", task.url)
                    .put("userAgent", task.userAgent).put("done", task.done).put("completing", task.completing));
        } catch (JSONException error) { throw new IOException("无法保存传输任务", error); }
    }

    public static void startUpload(Context context, Uri uri, String name, long size) {
        // Rejects negative sizes as well as sizes above TransferClient.MAX_FILE_BYTES, before any
        // journal or service work.
        if (size < 0 || size > TransferClient.MAX_FILE_BYTES) throw new IllegalArgumentException("单个文件最大支持 200 MiB");
        start(context, new Task("upload", contentUri(uri), name, size));
    }

    public static void startDownload(Context context, TransferClient.FileItem item, Uri destination) {
        Task task = new Task("download", contentUri(destination), item.name, item.size);
        task.id = item.id;
        start(context, task);
    }

    public static void startWebDownload(Context context, String url, String cookie, String userAgent, Uri uri) {
        try {
            // A MalformedURLException is an IOException, so a bad URL and a non-HTTPS URL both end
            // as IllegalArgumentException; URLs with embedded user info are refused as well.
            URL parsed = new URL(url);
            if (!"https".equals(parsed.getProtocol()) || parsed.getUserInfo() != null) throw new IllegalArgumentException("仅支持 HTTPS 下载");
        } catch (IOException error) { throw new IllegalArgumentException("下载地址无效"); }
        // A size of -1 means the total is unknown, so the notification shows an indeterminate bar
        // (total <= 0).
        Task task = new Task("web", contentUri(uri), "网页文件", -1);
        // If the write grant cannot be persisted, the SecurityException is ignored and the
        // download still starts.
        try { context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION); }
        catch (SecurityException ignored) { }
        task.url = url;
        task.cookie = cookie == null ? "" : cookie; task.userAgent = userAgent == null ? "" : userAgent;
        start(context, task);
    }

    /**
     * restore() runs first so that a journal left by an earlier process becomes last. start()
     * takes LOCK again while it is held here, which works because Java monitors are reentrant.
     */
    public static void retry(Context context) {
        restore(context);
        synchronized (LOCK) {
            if (last == null || !state.retryable) throw new IllegalStateException("没有可重试的传输");
            // Cookies are not journaled, so a web retry reads them from CookieManager for the
            // stored URL.
            last.cancel = false; last.paused = false; if ("web".equals(last.kind)) last.cookie = CookieManager.getInstance().getCookie(last.url);
            start(context, last);
        }
    }

    /**
     * While a transfer is active, the running service is told to stop. Otherwise the stored task
     * is dropped under LOCK, unless busy is still set by a run that has not yet posted its final
     * state, in which case nothing happens.
     */
    public static void cancel(Context context) {
        if (state.active) {
            context.startService(new Intent(context, FileTransferService.class).setAction(CANCEL));
            return;
        }
        synchronized (LOCK) {
            if (busy) return;
            if (last != null) releasePermission(context, last);
            new TransferJournal(context).clear();
            last = null; state = new Snapshot(false, false, false, "", "已移除未完成任务", 0, 0, state.revision + 1);
        }
    }

    /**
     * Only content URIs are accepted, since the service opens them through the ContentResolver and
     * persists grants on them.
     */
    private static Uri contentUri(Uri uri) {
        if (uri == null || !"content".equals(uri.getScheme())) throw new IllegalArgumentException("请使用系统文件选择器选择文件");
        return uri;
    }

    /**
     * Order matters: restore, check for conflicts, reset the journal, save, set the flags, and
     * only then start the service, so that onStartCommand always finds pending already set.
     */
    private static void start(Context context, Task request) {
        restore(context);
        synchronized (LOCK) {
            if (busy || state.active) throw new IllegalStateException("请等待当前传输完成，或先取消");
            // A retryable leftover blocks new tasks; only that same task object (passed in by
            // retry) may proceed.
            if (last != null && last != request && state.retryable) throw new IllegalStateException("请先继续或移除上次未完成的传输");
            // A retry keeps the existing journal, and with it any partially received data; a new
            // task starts from an empty one.
            if (last != request) new TransferJournal(context).clear();
            try { save(context, request); } catch (IOException error) { throw new IllegalStateException(error.getMessage()); }
            busy = true; pending = request; last = request;
            state = new Snapshot(true, false, false, request.name, "准备传输…", request.done, request.size, state.revision + 1);
            try { context.startForegroundService(new Intent(context, FileTransferService.class)); }
            catch (RuntimeException error) {
                pending = null; busy = false;
                state = new Snapshot(false, false, true, request.name, "无法启动传输，请回到 App 重试", 0, request.size, state.revision + 1);
                throw error;
            }
        }
    }

    /**
     * A single thread, so at most one execute runs at a time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final TransferRate rate = new TransferRate();
    /**
     * Republishes the current snapshot once a second so speed and notification keep refreshing
     * during stalls; it stops rescheduling once running is null or state is inactive.
     */
    private final Runnable heartbeat = new Runnable() {
        @Override public void run() {
            if (running == null || !state.active) return;
            Snapshot current;
            synchronized (LOCK) { current = state; update(true, false, false, current.message, current.done, current.total); }
            main.postDelayed(this, 1000);
        }
    };
    private volatile TransferClient client;
    private volatile Task running;
    /**
     * elapsedRealtime of the last notify, read by update() for its throttle.
     */
    private long lastNotification;

    @Override public void onCreate() {
        super.onCreate();
        NotificationChannel channel = new NotificationChannel(CHANNEL, "文件传输", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("显示正在上传或下载的文件及进度");
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    /**
     * The cancel path sets the flag first and then calls client.cancel on its own thread, so the
     * main thread does not wait on network shutdown.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && CANCEL.equals(intent.getAction())) {
            Task active = running;
            if (active != null) active.cancel = true;
            TransferClient current = client;
            if (current != null) new Thread(current::cancel, "file-transfer-cancel").start();
            return START_NOT_STICKY;
        }
        // pending is taken under LOCK and cleared, so each queued task is run only once.
        Task task; synchronized (LOCK) { task = pending; pending = null; }
        // With no task to run, the service stops only when no transfer is in progress.
        if (task == null) {
            if (running == null) stopSelf(startId);
            return START_NOT_STICKY;
        }
        // From Android Q on, startForeground is called with the dataSync service type.
        running = task; rate.reset(SystemClock.elapsedRealtime(), task.done); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(NOTIFICATION, notification(state), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else startForeground(NOTIFICATION, notification(state));
        worker.execute(() -> execute(task, startId));
        main.postDelayed(heartbeat, 1000);
        return START_NOT_STICKY;
    }

    /**
     * Runs on the worker thread. client is assigned here and read by the cancel paths, which is
     * why it is volatile.
     */
    private void execute(Task task, int startId) {
        client = clients.create();
        boolean success = false;
        String message = "传输失败，请重试";
        try {
            if ("upload".equals(task.kind)) upload(task); else download(task);
            // A cancel that arrives after the transfer returns still counts as a failure.
            if (task.cancel) throw new IOException("传输已取消");
            success = true;
            message = "upload".equals(task.kind) ? "上传完成" : "已保存到所选位置";
        } catch (Exception error) {
            // Message precedence: pause, then cancel, then the IOException's own message, then a
            // generic text for other exceptions.
            if (task.paused) message = "传输被系统暂停，可回到 App 继续";
            else if (task.cancel) message = task.kind.equals("upload") ? "已取消传输，请刷新确认服务器中的文件" : "已取消下载";
            else if (error instanceof IOException) { if (error.getMessage() != null) message = error.getMessage(); }
            else message = "传输失败，请检查所选文件或保存位置后重试";
            // A cancelled upload that already has a server id asks the server to drop it, using a
            // new client because the current one has been cancelled.
            if (task.cancel && "upload".equals(task.kind) && !task.id.isEmpty()) {
                try { clients.create().cancelUpload(new DeviceCredentials(this).token(), task.id); }
                catch (IOException ignored) { }
            }
            // Cancelled downloads delete the destination document; uploads never touch their
            // source.
            if (task.cancel && !task.kind.equals("upload"))
                try { DocumentsContract.deleteDocument(getContentResolver(), task.uri); }
                catch (Exception ignored) { }
        } finally {
            // Success or cancel ends the task for good. Any other outcome saves the last shown
            // byte count so a retry can resume from it.
            if (success || task.cancel) { releasePermission(this, task); new TransferJournal(this).clear(); }
            else { task.done = state.done; try { save(this, task); } catch (IOException ignored) { } }
            client = null; running = null;
            String finalMessage = message; boolean finalSuccess = success;
            // Final bookkeeping runs on the main thread: leave the foreground, then publish a
            // final snapshot that is retryable only when the run failed without being cancelled,
            // then clear busy.
            main.post(() -> {
                stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(startId);
                synchronized (LOCK) {
                    update(false, finalSuccess, !finalSuccess && !task.cancel, finalMessage, state.done, state.total);
                    busy = false; if (task.cancel) last = null;
                }
            });
        }
    }

    /**
     * A task marked completing already sent every byte, so only the server confirmation is
     * repeated.
     */
    private void upload(Task task) throws IOException {
        DeviceCredentials credentials = new DeviceCredentials(this);
        String token = credentials.token();
        if (token.isEmpty()) throw new IOException("请先连接手机");
        if (task.completing) {
            TransferClient.FileItem complete = client.complete(token, task.id);
            if (!complete.id.equals(task.id) || complete.size != task.size)
                throw new IOException("服务器未确认完整文件，请重试");
            update(true, false, false, "已确认完整文件", task.size, task.size);
            return;
        }
        TransferClient.Upload upload;
        // A new upload id is saved at once, so a restart resumes the same server upload rather
        // than creating another.
        if (task.id.isEmpty()) {
            upload = client.createUpload(token, task.name, task.size);
            task.id = upload.id; save(this, task);
        } else upload = client.uploadState(token, task.id);
        // The server's offset is the resume point. For example, offset 3,145,728 of a
        // 10,485,760-byte file skips that many input bytes before the first chunk is sent.
        long offset = upload.offset; rate.reset(SystemClock.elapsedRealtime(), offset); if (offset > task.size) throw new IOException("服务器上传进度无效");
        try (InputStream input = getContentResolver().openInputStream(task.uri)) {
            if (input == null) throw new IOException("无法打开所选文件");
            skipFully(input, offset);
            byte[] buffer = new byte[upload.chunkBytes];
            update(true, false, false, "正在上传", offset, task.size);
            while (offset < task.size) {
                ensureActive(task);
                long chunkOffset = offset;
                // For example, a 1,048,576-byte buffer with 524,288 bytes left asks for 524,288.
                int requested = (int) Math.min(buffer.length, task.size - offset);
                // read may return fewer bytes than asked, so the buffer is filled in a loop;
                // reaching the end early means the file shrank.
                int read = 0; while (read < requested) {
                    int count = input.read(buffer, read, requested - read);
                    if (count < 0) throw new IOException("所选文件已变化，读取长度不足");
                    read += count;
                }
                // The callback reports bytes sent within this chunk, and they are added to
                // chunkOffset for overall progress.
                long next = client.putChunk(token, task.id, offset, buffer, read, (sent, ignored) -> {
                    ensureActive(task); update(true, false, false, "正在上传", chunkOffset + sent, task.size);
                });
                // The server must report exactly offset + read; any other value stops the upload
                // rather than skipping or resending bytes.
                if (next != offset + read) throw new IOException("上传进度不匹配，请重试以继续传输");
                offset = next; task.done = offset; save(this, task); update(true, false, false, "正在上传", offset, task.size);
            }
            // An extra readable byte means the file grew after its size was recorded.
            if (input.read() != -1) throw new IOException("所选文件已变化，请重新选择");
        }
        ensureActive(task);
        update(true, false, false, "正在确认上传结果…", offset, task.size);
        // completing is saved before complete(), so a crash after the last chunk resumes at the
        // confirmation step.
        task.completing = true; save(this, task);
        TransferClient.FileItem complete = client.complete(token, task.id);
        if (!complete.id.equals(task.id) || complete.size != task.size) throw new IOException("服务器未确认完整文件，请重试");
    }

    /**
     * Web downloads always restart from zero into the destination. Server downloads first fill
     * journal.partial and then copy it to the destination.
     */
    private void download(Task task) throws IOException {
        ensureActive(task);
        TransferJournal journal = new TransferJournal(this);
        long previousTransferred = task.kind.equals("web") ? 0 : journal.partial.length();
        rate.reset(SystemClock.elapsedRealtime(), previousTransferred);
        TransferClient.Progress progress = (done, total) -> {
            ensureActive(task); update(true, false, false, "正在下载", done, total);
        };
        if ("web".equals(task.kind)) {
            // Mode "wt" truncates, so a retried web download overwrites whatever an earlier
            // attempt wrote.
            try (OutputStream output = getContentResolver().openOutputStream(task.uri, "wt")) {
                if (output == null) throw new IOException("无法写入所选位置");
                client.downloadWeb(task.url, task.cookie, task.userAgent, output, progress);
            }
            return;
        }
        client.downloadToFile(new DeviceCredentials(this).token(), task.id, task.size,
                journal.partial, progress);
        ensureActive(task); update(true, false, false, "正在保存到所选位置…", state.done, state.total);
        // The copy checks for cancellation before each 64 KiB write, so a cancel during saving
        // stops mid-copy.
        try (InputStream input = new FileInputStream(journal.partial);
             OutputStream output = getContentResolver().openOutputStream(task.uri, "wt")) {
            if (output == null) throw new IOException("无法写入所选位置，请确认空间后继续");
            byte[] buffer = new byte[64 * 1024]; int count;
            while ((count = input.read(buffer)) >= 0) { ensureActive(task); output.write(buffer, 0, count); }
            output.flush();
        }
    }

    /**
     * skip may return 0 without reaching end of stream, so one byte is read instead. For example,
     * a skip of 4096 that returns 0 reads one byte and leaves 4095; a read of -1 means the source
     * is shorter than the offset.
     */
    static void skipFully(InputStream input, long bytes) throws IOException {
        while (bytes > 0) {
            long skipped = input.skip(bytes);
            if (skipped > 0) bytes -= skipped;
            else {
                if (input.read() < 0) throw new IOException("无法继续上传，原文件已变化");
                bytes--;
            }
        }
    }

    /**
     * Called from progress callbacks and loops, so a cancel or pause becomes an IOException on the
     * worker thread.
     */
    private void ensureActive(Task task) throws IOException {
        if (task.cancel || task.paused) throw new IOException("传输已停止");
        client.checkCancelled();
    }

    /**
     * Everything, including notify, runs under LOCK so snapshots and notifications appear in
     * order. The new snapshot keeps the current name and increments revision, and the rate meter
     * is updated only for active states.
     */
    private void update(boolean active, boolean success, boolean retryable, String message, long done, long total) {
        Snapshot current; Snapshot replacement; long now;
        synchronized (LOCK) {
            current = state; now = SystemClock.elapsedRealtime();
            replacement = new Snapshot(active, success, retryable, current.name, message, done, total, current.revision + 1);
            if (active) replacement.bytesPerSecond = rate.update(now, done);
            state = replacement;
            // 传输中最多每 500 ms 刷新一次通知
            if (active && now - lastNotification < 500) return;
            // Inactive (final) updates skip the throttle, so the end state always reaches the
            // notification.
            lastNotification = now; getSystemService(NotificationManager.class).notify(NOTIFICATION, notification(replacement));
        }
    }

    private Notification notification(Snapshot current) {
        PendingIntent open = PendingIntent.getActivity(this, NOTIFICATION,
                new Intent(this, FilesActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(current.active ? android.R.drawable.stat_sys_download : android.R.drawable.stat_sys_download_done)
                .setContentTitle(current.name.isEmpty() ? "文件传输" : current.name)
                .setContentText(current.message + (current.active ? " · " + current.speedText() : ""))
                .setContentIntent(open).setOnlyAlertOnce(true).setOngoing(current.active).setAutoCancel(!current.active);
        if (current.active) {
            // Percent is done*100/total capped at 100; for example, 3,000,000 of 12,000,000 gives
            // 25. A total of 0 or less shows an indeterminate bar.
            builder.setProgress(100, current.total > 0 ? (int) Math.min(100, current.done * 100 / current.total) : 0, current.total <= 0);
            PendingIntent cancel = PendingIntent.getService(this, NOTIFICATION,
                    new Intent(this, FileTransferService.class).setAction(CANCEL),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(new Notification.Action.Builder(null, "取消", cancel).build());
        }
        return builder.build();
    }

    /**
     * Uploads hold a read grant and downloads a write grant; a missing grant throws
     * SecurityException, which is ignored.
     */
    private static void releasePermission(Context context, Task task) {
        int flags = task.kind.equals("upload") ? Intent.FLAG_GRANT_READ_URI_PERMISSION : Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        try { context.getContentResolver().releasePersistableUriPermission(task.uri, flags); } catch (SecurityException ignored) { }
    }

    /**
     * When the system's foreground time limit runs out, the task is marked paused and the client
     * cancelled, so execute reports a pause and keeps the task retryable.
     */
    @Override public void onTimeout(int startId, int fgsType) {
        Task active = running; if (active != null) active.paused = true;
        TransferClient current = client; if (current != null) current.cancel();
        update(false, false, true, "系统暂停了长时间传输，请回到 App 重试", state.done, state.total); stopSelf(startId);
    }

    /**
     * If a transfer is still running, the task is marked paused and its client cancelled before
     * shutdownNow interrupts the worker.
     */
    @Override public void onDestroy() {
        main.removeCallbacks(heartbeat); Task active = running; if (active != null) { active.paused = true;
            TransferClient current = client; if (current != null) current.cancel();
            update(false, false, true, "传输被系统中断，请重试", state.done, state.total); }
        worker.shutdownNow(); super.onDestroy();
    }

    /**
     * Binding is not supported; the service is driven only through start intents.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
