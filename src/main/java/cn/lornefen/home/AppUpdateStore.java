package cn.lornefen.home;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the checked release, the update's phase, message and download progress, the recorded
 * installer session and the update's files. The phases are downloading, staging, ready, confirm,
 * installing, failed, cancelled and done; an empty phase means nothing has started yet.
 */
final class AppUpdateStore {
    /**
     * The installer's confirmation intent can't be stored as a preference, so it is kept in memory
     * together with the session it belongs to.
     */
    private static int confirmationSession = -1;
    private static Intent confirmation;

    static final class Snapshot {
        final UpdateInfo release;
        final int session;
        final String phase, message;
        final long done, total;
        Snapshot(UpdateInfo release, int session, String phase, String message, long done, long total) {
            this.release = release; this.session = session; this.phase = phase; this.message = message;
            this.done = done; this.total = total;
        }
    }

    final SharedPreferences prefs;
    private final Context context;
    private final File directory;

    AppUpdateStore(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("app_update", Context.MODE_PRIVATE);
        directory = new File(this.context.getNoBackupFilesDir(), "update");
        directory.mkdirs();
    }

    Snapshot snapshot() {
        UpdateInfo release = null;
        String stored = prefs.getString("release", "");
        // A stored release that no longer parses counts as none, so the user checks again.
        if (!stored.isEmpty()) try { release = UpdateInfo.parse(stored); } catch (JSONException | IllegalArgumentException ignored) { }
        return new Snapshot(release, prefs.getInt("session", -1), prefs.getString("phase", ""),
            prefs.getString("message", ""), prefs.getLong("done", 0), prefs.getLong("total", -1));
    }

    /**
     * Keeps a fetched release. Another version than the stored one starts over: its phase,
     * progress, session and files belong to the old version.
     */
    void release(UpdateInfo release) {
        Snapshot state = snapshot();
        if (state.release == null || state.release.versionCode != release.versionCode) {
            abandonSession();
            apk().delete();
            partial().delete();
            prefs.edit().putString("phase", "").putString("message", "").putLong("done", 0).putLong("total", -1).apply();
        }
        prefs.edit().putString("release", json(release)).apply();
    }

    void phase(String phase, String message) {
        prefs.edit().putString("phase", phase).putString("message", message == null ? "" : message).apply();
    }

    void progress(long done, long total) {
        prefs.edit().putLong("done", done).putLong("total", total).apply();
    }

    void session(int id) {
        prefs.edit().putInt("session", id).apply();
    }

    /** Abandons the recorded installer session, if any, and forgets it and its confirmation. */
    void abandonSession() {
        int session = prefs.getInt("session", -1);
        if (session >= 0) {
            // A session that has already ended can't be abandoned; it is forgotten all the same.
            try { context.getPackageManager().getPackageInstaller().abandonSession(session); }
            catch (RuntimeException ignored) { }
        }
        prefs.edit().putInt("session", -1).apply();
        clearConfirmation();
    }

    /**
     * Once the installed version has reached the release, the update is finished: its files and
     * session go and the phase is done. Before that nothing changes.
     */
    void reconcile() {
        UpdateInfo release = snapshot().release;
        if (release == null || release.isNewerThan(UpdateClient.installedVersionCode(context))) return;
        abandonSession();
        apk().delete();
        partial().delete();
        progress(0, -1);
        phase("done", "已更新到 " + release.versionName);
    }

    /** The verified package. */
    File apk() { return new File(directory, "update.apk"); }

    /** The package while it downloads, before it is verified. */
    File partial() { return new File(directory, "update.apk.part"); }

    /** The release as UpdateInfo.parse reads it. */
    static String json(UpdateInfo release) {
        try {
            return new JSONObject().put("versionCode", release.versionCode).put("versionName", release.versionName)
                .put("releaseNotes", release.releaseNotes).put("apkUrl", release.apkUrl)
                .put("publishedAt", release.publishedAt).toString();
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    static synchronized void setConfirmation(int session, Intent intent) {
        confirmationSession = session;
        confirmation = intent;
    }

    /** The confirmation intent of this session, or null. */
    static synchronized Intent confirmation(int session) {
        return session >= 0 && session == confirmationSession ? confirmation : null;
    }

    static synchronized void clearConfirmation() {
        confirmationSession = -1;
        confirmation = null;
    }
}
