package cn.lornefen.home;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Checks the update feed, shows the release and its notes, and downloads, verifies and installs
 * it through PackageUpdateService.
 */
public final class AppUpdateActivity extends BaseActivity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private AppUpdateStore store;
    private TextView installed, release, notes, result, message, amount;
    private ProgressBar progress;
    private Button check, action, cancel;
    private volatile UpdateClient client;
    /** Read and written on the main thread only. */
    private boolean visible, checking;
    /** While the screen is visible the shown state follows the store twice a second. */
    private final Runnable tick = new Runnable() { @Override public void run() { if (visible) { render(); handler.postDelayed(this, 500L); } } };

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        store = new AppUpdateStore(this);
        LinearLayout content = page();
        check = bar(content, "检查更新"); check.setOnClickListener(v -> check());
        add(content, text("App 更新", 30, true), 24);
        installed = text("", 14, false); add(content, installed, 8);
        result = text("", 13, false); result.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); add(content, result, 20);
        LinearLayout card = panel();
        release = text("", 23, true); card.addView(release);
        notes = text("", 14, false); add(card, notes, 12);
        add(content, card, 16);
        message = text("", 14, false); add(content, message, 16);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setMax(1000); add(content, progress, 8);
        amount = text("", 13, false); add(content, amount, 4);
        action = button("下载更新"); action.setOnClickListener(v -> act()); add(content, action, 16);
        cancel = button("取消更新"); cancel.setOnClickListener(v -> PackageUpdateService.cancel(this)); add(content, cancel, 8);
        check();
    }
    /** An update installed while the screen was away is finished here; the receiver finishes one that lands while it shows. */
    @Override protected void onResume() { super.onResume(); store.reconcile(); visible = true; handler.post(tick); }
    @Override protected void onPause() { visible = false; handler.removeCallbacks(tick); super.onPause(); }
    /** The check in flight is cancelled on its own thread, as StatusActivity does with its client. */
    @Override protected void onDestroy() { handler.removeCallbacksAndMessages(null); UpdateClient active = client; if (active != null) new Thread(active::cancel, "update-check-cancel").start(); worker.shutdownNow(); super.onDestroy(); }

    private void check() {
        if (checking) return;
        checking = true; check.setEnabled(false); result.setText("正在检查新版本…");
        worker.execute(() -> {
            UpdateClient current = new UpdateClient(); client = current;
            try {
                UpdateInfo info = current.fetchUpdate();
                handler.post(() -> {
                    if (isDestroyed()) return;
                    if (info.isNewerThan(UpdateClient.installedVersionCode(this))) { store.release(info); result.setText("发现新版本 " + info.versionName); }
                    else result.setText("已是最新版本");
                    settled();
                });
            } catch (Exception e) {
                handler.post(() -> { if (!isDestroyed()) { result.setText(e.getMessage() == null ? "检查更新失败，请稍后重试" : e.getMessage()); settled(); } });
            } finally { client = null; }
        });
    }
    private void settled() { checking = false; check.setEnabled(true); render(); }

    private void render() {
        AppUpdateStore.Snapshot state = store.snapshot();
        long version = UpdateClient.installedVersionCode(this);
        installed.setText("当前版本 " + versionName() + "（" + version + "）");
        boolean newer = state.release != null && state.release.isNewerThan(version);
        boolean busy = PackageUpdateService.isBusy();
        release.setText(newer ? "Tidewell Hub " + state.release.versionName + " · 发布于 " + state.release.publishedAt : "暂无可安装的新版本");
        notes.setText(!newer ? "" : state.release.releaseNotes.isEmpty() ? "暂无更新说明" : state.release.releaseNotes);
        message.setText(state.message);
        boolean downloading = busy && "downloading".equals(state.phase);
        progress.setVisibility(downloading ? View.VISIBLE : View.GONE);
        progress.setIndeterminate(state.total <= 0);
        if (state.total > 0) progress.setProgress((int) Math.min(1000, state.done * 1000 / state.total));
        amount.setVisibility(downloading ? View.VISIBLE : View.GONE);
        amount.setText(String.format(Locale.CHINA, "%.1f / %s MiB", state.done / 1048576d, state.total > 0 ? String.format(Locale.CHINA, "%.1f", state.total / 1048576d) : "?"));
        action.setVisibility(newer && !busy ? View.VISIBLE : View.GONE);
        action.setText("ready".equals(state.phase) ? "继续安装" : "confirm".equals(state.phase) ? "确认安装" : "下载更新");
        cancel.setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    private void act() {
        AppUpdateStore.Snapshot state = store.snapshot();
        Intent confirmation = AppUpdateStore.confirmation(state.session);
        try {
            if ("confirm".equals(state.phase) && confirmation != null) startActivity(confirmation);
            else if ("ready".equals(state.phase) || "confirm".equals(state.phase)) {
                // Installing needs the user's leave for this app as an install source.
                if (!getPackageManager().canRequestPackageInstalls()) startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())));
                else PackageUpdateService.start(this, false);
            } else PackageUpdateService.start(this, true);
        } catch (IllegalStateException refused) {
            result.setText(refused.getMessage());
        }
        render();
    }

    private String versionName() {
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception e) { return ""; }
    }
}
