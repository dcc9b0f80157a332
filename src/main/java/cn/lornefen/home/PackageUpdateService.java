/*
 * Runs the in-app update as a foreground service, downloading, verifying and committing the
 * package to the system installer. The static start() claims a process-wide busy flag under LOCK
 * and records a phase in AppUpdateStore before starting the service. onStartCommand then goes
 * foreground and hands the job to a single worker thread, where execute() downloads into a partial
 * file, verifies it, renames it to the final apk, verifies again, and either stops at "ready" or
 * streams it into a PackageInstaller session via commit(). Cancellation is a volatile flag checked
 * between steps and inside copy loops, plus a cancel call on the active downloader. Notifications
 * are rebuilt from the store's snapshot each time, so the store is the state shared by the worker,
 * the notification and callers.
 */
package cn.lornefen.home;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Foreground service that downloads and verifies app updates and hands them to the
 * system package installer.
 */
public final class PackageUpdateService extends Service {
    /**
     * Action set on the PendingIntent that commit() gives the installer session, so the result
     * arrives at InstallStatusReceiver.
     */
    static final String CALLBACK = "cn.lornefen.home.INSTALL_STATUS";
    static final String CHANNEL = "app_install";
    static final int NOTIFICATION = 2103;
    /**
     * Static and mutable, so assigning it changes the downloader that every later download in
     * execute() creates.
     */
    static DownloaderFactory downloaders = ApkDownloader::new;

    private static final String DOWNLOAD = "download";
    private static final String INSTALL = "install";
    private static final String CANCEL = "cancel";
    private static final Object LOCK = new Object();
    /**
     * Written under LOCK but read without it by isBusy() and cancel(); volatile makes those reads
     * see the latest write.
     */
    private static volatile boolean busy;

    interface DownloaderFactory { ApkDownloader create(); }

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private AppUpdateStore store;
    /**
     * Set by the cancel action, onDestroy and onTimeout on the main thread, and read on the worker
     * thread through checkCancelled().
     */
    private volatile boolean cancelled;
    /**
     * Cleared only in the main-thread cleanup posted by execute(), so repeated start commands
     * during a job are ignored until then.
     */
    private volatile boolean running;
    private volatile ApkDownloader downloader;
    /**
     * Touched only from the worker thread's progress callback. Starting at zero means the first
     * callback always publishes.
     */
    private long lastProgress;

    static boolean isBusy() { return busy; }

    /**
     * Checking and setting busy in one LOCK block stops two concurrent callers from both starting.
     * If the service cannot be started, busy is rolled back and the phase is set to failed before
     * the exception is rethrown.
     */
    static void start(Context context, boolean download) {
        synchronized (LOCK) {
            if (busy) throw new IllegalStateException("更新正在进行中");
            AppUpdateStore store = new AppUpdateStore(context);
            if (store.snapshot().release == null) {
                throw new IllegalStateException("请先检查新版本");
            }
            busy = true;
            store.phase(download ? "downloading" : "staging",
                download ? "准备下载安装包…" : "正在准备安装…");
            try {
                context.startForegroundService(new Intent(context, PackageUpdateService.class)
                    .setAction(download ? DOWNLOAD : INSTALL));
            } catch (RuntimeException exception) {
                busy = false;
                store.phase("failed", "无法启动更新，请回到 App 重试");
                throw exception;
            }
        }
    }

    static void cancel(Context context) {
        // Without a job in progress, this is a no-op and starts no service.
        if (busy) {
            context.startService(new Intent(context, PackageUpdateService.class)
                .setAction(CANCEL));
        }
    }

    @Override public void onCreate() {
        super.onCreate();
        store = new AppUpdateStore(this);
        channel(this);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives an empty action, which falls through to the unknown-action branch
        // below.
        String action = intent == null ? "" : intent.getAction();
        if (CANCEL.equals(action)) {
            cancelled = true;
            ApkDownloader activeDownloader = downloader;
            if (activeDownloader != null) {
                // The flag alone stops the worker at its next checkCancelled(). The downloader's
                // own cancel runs on a separate thread so it does not run on the main thread.
                new Thread(activeDownloader::cancel, "update-download-cancel").start();
            }
            return START_NOT_STICKY;
        }
        if (running) return START_NOT_STICKY;
        if (!DOWNLOAD.equals(action) && !INSTALL.equals(action)) {
            // Clearing busy here keeps a later start() from being refused after an intent with an
            // unknown action.
            synchronized (LOCK) { busy = false; }
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        running = true;
        cancelled = false;
        // Busy is set here as well, so it holds even when the service is started by an intent that
        // did not go through start().
        synchronized (LOCK) { busy = true; }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION, notification(this, true),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION, notification(this, true));
        }
        // Only DOWNLOAD or INSTALL reach this point, so anything but DOWNLOAD means install-only.
        worker.execute(() -> execute(DOWNLOAD.equals(action), startId));
        return START_NOT_STICKY;
    }

    private void execute(boolean download, int startId) {
        try {
            UpdateInfo release = store.snapshot().release;
            if (release == null) {
                throw new IOException("更新信息已失效，请重新检查版本");
            }
            // If the installed version is already this release or newer, the store is reconciled
            // and nothing is installed. The finally block still stops the service.
            if (!release.isNewerThan(UpdateClient.installedVersionCode(this))) {
                store.reconcile();
                return;
            }
            if (download) {
                store.abandonSession();
                store.apk().delete();
                store.partial().delete();
                // A total of -1 marks the size as unknown, which makes the notification's progress
                // bar indeterminate.
                store.progress(0, -1);
                ApkDownloader activeDownloader = downloaders.create();
                downloader = activeDownloader;
                activeDownloader.download(release, store.partial(), (done, total) -> {
                    checkCancelled();
                    long now = SystemClock.elapsedRealtime();
                    // Progress is persisted and notified at most once per 200 ms, plus on the
                    // final chunk. For example, after a publish at 1000 ms, callbacks at 1100 and
                    // 1180 are skipped and one at 1250 publishes.
                    if (now - lastProgress > 200 || done == total) {
                        lastProgress = now;
                        store.progress(done, total);
                        store.phase("downloading", "正在下载安装包");
                        notifyState(this, true);
                    }
                });
                checkCancelled();
                store.phase("staging", "正在校验安装包签名与版本…");
                // The partial file is verified before the rename, so the apk path only receives a
                // file that passed verification in this run.
                ApkVerifier.verify(this, store.partial(), release);
                checkCancelled();
                if (!store.partial().renameTo(store.apk())) {
                    throw new IOException("无法保存安装包，请重试");
                }
            }
            checkCancelled();
            try {
                // This runs on both paths, because install-only reuses an apk left by an earlier
                // run. Deleting it on failure makes the catch block report failed rather than
                // ready.
                ApkVerifier.verify(this, store.apk(), release);
            } catch (IOException exception) {
                store.apk().delete();
                throw exception;
            }
            // Without install permission, the job ends at "ready" and leaves the verified apk on
            // disk for a later install-only start.
            if (!getPackageManager().canRequestPackageInstalls()) {
                store.phase("ready", "安装包已准备好，请允许 Tidewell Hub 安装更新");
                return;
            }
            commit();
        } catch (Exception exception) {
            store.abandonSession();
            // A verified package that is still on disk stays installable.
            store.phase(cancelled ? "cancelled" : !store.apk().isFile() ? "failed" : "ready",
                cancelled ? "已取消更新，当前版本仍可正常使用"
                    : exception instanceof IOException ? exception.getMessage()
                    : "无法安装更新，请重试或检查系统安装权限");
        } finally {
            // The partial file is removed on every exit. The stop, the flag reset and the final
            // non-ongoing notification are posted to the main thread.
            store.partial().delete();
            downloader = null;
            main.post(() -> {
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf();
                running = false;
                synchronized (LOCK) { busy = false; }
                notifyState(this, false);
            });
        }
    }

    /**
     * Any stale session is abandoned first. The new session id is stored before writing so the
     * store can track and abandon it.
     */
    private void commit() throws IOException {
        store.abandonSession();
        PackageInstaller installer = getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(getPackageName());
        params.setSize(store.apk().length());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }
        int sessionId = installer.createSession(params);
        try {
            store.session(sessionId);
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                store.phase("staging", "正在提交已验证的安装包…");
                try (FileInputStream in = new FileInputStream(store.apk());
                     OutputStream out = session.openWrite("base.apk", 0, store.apk().length())) {
                    // The copy runs in 64 KiB chunks with a cancel check between chunks. fsync
                    // flushes the written bytes before the session is committed.
                    byte[] buffer = new byte[64 * 1024];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        checkCancelled();
                        out.write(buffer, 0, read);
                    }
                    session.fsync(out);
                }
                checkCancelled();
                // The installer adds status extras to the broadcast intent, so it must be mutable
                // on S and later. The sessionId request code and data URI give each session its
                // own PendingIntent.
                int mutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
                PendingIntent result = PendingIntent.getBroadcast(this, sessionId,
                    new Intent(this, InstallStatusReceiver.class)
                        .setAction(CALLBACK)
                        .setData(Uri.parse("lornefen-update://session/" + sessionId)),
                    PendingIntent.FLAG_UPDATE_CURRENT | mutable);
                store.phase("installing", "已交给系统安装，可能需要确认…");
                session.commit(result.getIntentSender());
            }
        } catch (IOException | RuntimeException exception) {
            // A failure while abandoning is swallowed so that the original exception is the one
            // rethrown.
            try { installer.abandonSession(sessionId); } catch (RuntimeException ignored) {}
            throw exception;
        }
    }

    private void checkCancelled() throws IOException {
        // Interruption counts as cancellation, because onDestroy's shutdownNow() interrupts the
        // worker.
        if (cancelled || Thread.currentThread().isInterrupted()) {
            throw new IOException("已取消更新");
        }
    }

    static void channel(Context context) {
        NotificationChannel channel = new NotificationChannel(CHANNEL, "App 内更新",
            NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("安装包下载进度，以及需要继续确认的更新");
        // This is called before every notify. Creating a channel with an existing id again does
        // not duplicate it.
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    static void notifyState(Context context, boolean ongoing) {
        channel(context);
        try {
            context.getSystemService(NotificationManager.class)
                .notify(NOTIFICATION, notification(context, ongoing));
        } catch (SecurityException ignored) {}
    }

    @SuppressWarnings("deprecation")
    private static Notification notification(Context context, boolean active) {
        AppUpdateStore.Snapshot state = new AppUpdateStore(context).snapshot();
        PendingIntent content = PendingIntent.getActivity(context, NOTIFICATION,
            new Intent(context, AppUpdateActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(context, CHANNEL)
            .setSmallIcon(active ? android.R.drawable.stat_sys_download
                : android.R.drawable.stat_sys_download_done)
            .setContentTitle(state.release == null ? "App 更新"
                : "Tidewell Hub " + state.release.versionName)
            .setContentText(state.message)
            .setContentIntent(content)
            .setOnlyAlertOnce(true)
            .setOngoing(active)
            .setAutoCancel(!active);
        // Percent is done*100/total, capped at 100. For example, 3,000,000 of 12,000,000 bytes
        // gives 25. A total of 0 or less shows an indeterminate bar. The cancel action appears
        // only while downloading.
        if (active && "downloading".equals(state.phase)) {
            builder.setProgress(100, state.total > 0
                    ? (int) Math.min(100, state.done * 100 / state.total) : 0,
                state.total <= 0);
            PendingIntent cancelIntent = PendingIntent.getService(context, NOTIFICATION,
                new Intent(context, PackageUpdateService.class).setAction(CANCEL),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(new Notification.Action.Builder(null, "取消下载", cancelIntent).build());
        }
        return builder.build();
    }

    @Override public void onDestroy() {
        // If destroyed mid-job, the job is marked cancelled and reported as ready when a verified
        // apk exists, or failed otherwise.
        if (running) {
            cancelled = true;
            ApkDownloader activeDownloader = downloader;
            if (activeDownloader != null) new Thread(activeDownloader::cancel).start();
            store.phase(store.apk().isFile() ? "ready" : "failed",
                "更新被系统中断，点击继续即可");
        }
        worker.shutdownNow();
        super.onDestroy();
    }

    /**
     * Called when the system ends the foreground time allowance. The phase becomes failed even if
     * an apk exists, and the worker's finally block still runs its cleanup afterwards.
     */
    @Override public void onTimeout(int startId, int fgsType) {
        cancelled = true;
        ApkDownloader activeDownloader = downloader;
        if (activeDownloader != null) {
            new Thread(activeDownloader::cancel).start();
        }
        store.phase("failed", "系统暂停了更新，请回到 App 重试");
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf(startId);
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
