/*
 * Posts at most one notification per new release version and maintains the update notification
 * channel. notifyIfNew chains its checks: the version must be newer than the installed one,
 * notifications must be allowed, and the version must exceed the last one notified, which is saved
 * in shared preferences only after posting succeeds. Tapping the notification reopens the main
 * activity with an extra asking it to check for updates.
 */
package cn.lornefen.home;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

public final class UpdateNotifier {
    public static final String EXTRA_CHECK_FOR_UPDATE = "check_for_update";

    private static final String CHANNEL_ID = "app_updates";
    private static final int NOTIFICATION_ID = 1001;
    private static final Object LOCK = new Object();

    private UpdateNotifier() {
    }

    public static void ensureChannel(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "应用更新",
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("有新版本时提醒你，安装由你决定");
        // Creating a channel with an existing ID keeps the importance the user chose, so calling
        // this before every notification does not undo their settings.
        manager.createNotificationChannel(channel);
    }

    public static boolean notificationsEnabled(Context context) {
        // False when the permission, the app's notifications or the update channel are turned off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (!manager.areNotificationsEnabled()) {
            return false;
        }
        NotificationChannel channel = manager.getNotificationChannel(CHANNEL_ID);
        // A missing channel counts as enabled, since it will be created with default importance.
        return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    public static boolean notifyIfNew(Context context, UpdateInfo update) {
        // The lock makes reading, comparing and storing the notified version one step, so two
        // concurrent calls for the same version cannot both post.
        synchronized (LOCK) {
            long installed = UpdateClient.installedVersionCode(context);
            if (!update.isNewerThan(installed)) {
                return false;
            }
            ensureChannel(context);
            if (!notificationsEnabled(context)) {
                return false;
            }

            SharedPreferences preferences = context.getSharedPreferences("app_updates", Context.MODE_PRIVATE);
            long notified = preferences.getLong("notified_version", 0);
            // With 12 stored, versions 12 and below are skipped and 13 is posted.
            if (update.versionCode <= notified) {
                return false;
            }

            Intent open = new Intent(context, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra(EXTRA_CHECK_FOR_UPDATE, true);
            // A fixed request code with FLAG_UPDATE_CURRENT reuses one pending intent and
            // refreshes its extras; FLAG_IMMUTABLE keeps its intent from being filled in by
            // whoever sends it.
            PendingIntent pending = PendingIntent.getActivity(
                    context,
                    NOTIFICATION_ID,
                    open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification notification = new Notification.Builder(context, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle("Lornefen Home " + update.versionName + " 可更新")
                    .setContentText("点开查看更新内容和安装包")
                    .setStyle(new Notification.BigTextStyle()
                            .bigText(update.releaseNotes.isEmpty() ? "点开查看更新内容和安装包" : update.releaseNotes))
                    .setContentIntent(pending)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setCategory(Notification.CATEGORY_STATUS)
                    .build();
            // Permission can be revoked between the check and the post; a SecurityException then
            // returns false and leaves the stored version unchanged, so a later call tries again.
            try {
                context.getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification);
            } catch (SecurityException permissionDenied) {
                return false;
            }
            preferences.edit().putLong("notified_version", update.versionCode).apply();
            return true;
        }
    }
}
