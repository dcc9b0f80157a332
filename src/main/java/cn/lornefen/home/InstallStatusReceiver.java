/*
 * Handles install-status broadcasts for the update session recorded in AppUpdateStore, moves the
 * stored update phase to match the reported status, then calls PackageUpdateService.notifyState
 * for every accepted callback.
 */
package cn.lornefen.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;

/** Receives PackageInstaller session results for the pending app update. */
public final class InstallStatusReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (intent == null || !PackageUpdateService.CALLBACK.equals(intent.getAction())) return;
        AppUpdateStore store = new AppUpdateStore(context);
        AppUpdateStore.Snapshot state = store.snapshot();
        int callbackSession = intent.getIntExtra(
                PackageInstaller.EXTRA_SESSION_ID, -1);
        // Ignores callbacks unless a release is recorded and both the session extra and the data
        // URI name the stored session, so stale or foreign sessions never change state.
        if (state.release == null || callbackSession < 0
                || callbackSession != state.session
                || !Uri.parse("lornefen-update://session/" + callbackSession)
                        .equals(intent.getData())) return;
        // A missing status extra is treated as a failure.
        int status = intent.getIntExtra(
                PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_SUCCESS) {
            store.phase("installing", "正在确认安装结果…");
            store.reconcile();
        } else if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            // The system confirmation intent is kept per session; a null one leaves the user a
            // retry message instead.
            AppUpdateStore.setConfirmation(callbackSession, confirmation);
            store.phase("confirm", confirmation == null
                    ? "安装需要继续确认，请返回 App 重试" : "请在系统页面确认安装");
        } else {
            AppUpdateStore.clearConfirmation();
            // Forget the ended session; a still-present APK can be installed again.
            store.prefs.edit().putInt("session", -1).apply();
            // After a failure or cancel, the downloaded file decides the phase: ready if it still
            // exists, failed otherwise.
            store.phase(store.apk().isFile() ? "ready" : "failed",
                    status == PackageInstaller.STATUS_FAILURE_ABORTED
                            ? "你已取消安装，可随时继续，无需重新下载"
                            : "系统未完成安装，可点击继续重试");
        }
        PackageUpdateService.notifyState(context, false);
    }
}
