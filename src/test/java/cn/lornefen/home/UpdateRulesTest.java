/*
 * Checks AppUpdateStore, which keeps the announced release with the download's phase, progress,
 * installer session and APK file, and ApkVerifier's checks on a downloaded package. A release with
 * a different versionCode resets the stored state and deletes the APK, while the same version only
 * refreshes its details. reconcile moves to done only once the installed version reaches the
 * release. UpdateInfo.parse refuses wrong types, blank names, null notes, and APK addresses off
 * the expected HTTPS host, port or file name. All tests share one store over the test application.
 */
package cn.lornefen.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that checking for, keeping and verifying an update rest on. */
@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest {
    private static final String FEED = "{\"versionCode\":2,\"versionName\":\"1.1.0\",\"releaseNotes\":\"\","
        + "\"apkUrl\":\"https://updates.example/apk/lornefen-home-1.1.0.apk\",\"publishedAt\":\"2026-12-15\"}";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A fresh store for each test, because JUnit builds a new instance per test method.
     */
    private final AppUpdateStore store = new AppUpdateStore(app);

    /**
     * Puts the store into the ready state with full progress and the given session. It also writes
     * a 10-byte APK so the tests can check when the file is deleted.
     */
    private void downloaded(int session) throws IOException {
        store.phase("ready", "安装包已准备好");
        store.progress(10, 10);
        store.session(session);
        Files.write(store.apk().toPath(), new byte[10]);
    }

    @Test public void anotherReleaseStartsOverAndTheSameOneKeepsItsState() throws Exception {
        store.release(UpdateInfo.parse(FEED));
        downloaded(-1);
        // Same versionCode with new notes: the phase stays ready and only the release details
        // change.
        store.release(UpdateInfo.parse(FEED.replace("\"releaseNotes\":\"\"", "\"releaseNotes\":\"修复\"")));
        assertEquals("ready", store.snapshot().phase);
        assertEquals("修复", store.snapshot().release.releaseNotes);
        // A higher versionCode clears the phase, the progress and the APK.
        store.release(UpdateInfo.parse(FEED.replace("\"versionCode\":2", "\"versionCode\":3")));
        AppUpdateStore.Snapshot state = store.snapshot();
        assertEquals(3, state.release.versionCode);
        assertEquals("", state.phase);
        assertEquals(0, state.done);
        assertFalse(store.apk().exists());
    }

    @Test public void reconcileFinishesOnlyOnceTheReleaseIsInstalled() throws Exception {
        store.release(UpdateInfo.parse(FEED));
        downloaded(-1);
        // The installed version is still below 2, so reconcile must leave the ready state and the
        // file alone.
        store.reconcile();
        assertEquals("ready", store.snapshot().phase);
        assertTrue(store.apk().exists());
        // Raising the installed version code to the release's 2 makes reconcile finish, set its
        // message and delete the APK.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(2);
        store.reconcile();
        assertEquals("done", store.snapshot().phase);
        assertEquals("已更新到 1.1.0", store.snapshot().message);
        assertFalse(store.apk().exists());
    }

    @Test public void abandonSessionEndsTheInstallerSessionAndItsConfirmation() throws Exception {
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        int session = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        store.session(session);
        // Confirmations are kept by session id, so another id gets null.
        AppUpdateStore.setConfirmation(session, new Intent("confirm"));
        assertEquals("confirm", AppUpdateStore.confirmation(session).getAction());
        assertNull(AppUpdateStore.confirmation(session + 1));
        // Abandoning removes the installer session, sets the stored id to -1 and drops that
        // session's confirmation.
        store.abandonSession();
        assertNull(installer.getSessionInfo(session));
        assertEquals(-1, store.snapshot().session);
        assertNull(AppUpdateStore.confirmation(session));
    }

    @Test public void feedsOutsideTheRulesAreRefused() throws Exception {
        // Each pair is {fragment, replacement}. The replacements are a versionCode as a string or
        // zero, a blank name, null notes, http, another host, a non-default port, a query on the
        // APK address, and another file-name prefix.
        String[][] cases = {
            {"\"versionCode\":2", "\"versionCode\":\"2\""}, {"\"versionCode\":2", "\"versionCode\":0"},
            {"\"versionName\":\"1.1.0\"", "\"versionName\":\" \""}, {"\"releaseNotes\":\"\"", "\"releaseNotes\":null"},
            {"https://updates.example/", "http://updates.example/"}, {"https://updates.example/", "https://evil.example/"},
            {"https://updates.example/", "https://updates.example:8443/"}, {".apk\"", ".apk?v=2\""}, {"/apk/lornefen-home-", "/apk/other-"},
        };
        for (String[] each : cases) assertThrows(each[1], IllegalArgumentException.class, () -> UpdateInfo.parse(FEED.replace(each[0], each[1])));
        UpdateInfo release = UpdateInfo.parse(FEED);
        // The address survives a round trip through the stored JSON form.
        assertEquals(release.apkUrl, UpdateInfo.parse(AppUpdateStore.json(release)).apkUrl);
    }

    private static PackageInfo info(String name, long code, String versionName, Signature... signers) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.setLongVersionCode(code);
        info.versionName = versionName;
        info.signatures = signers;
        return info;
    }

    @Test public void onlyTheSameAppSignedAlikeAtTheAnnouncedHigherVersionPasses() throws Exception {
        UpdateInfo release = UpdateInfo.parse(FEED);
        Signature a = new Signature("0a0b"), b = new Signature("0c0d");
        PackageInfo current = info("cn.lornefen.home", 1, "1.0", a);
        // Same package, the announced code and name, a newer version than installed, and the same
        // signer, so validation passes.
        ApkVerifier.validate(info("cn.lornefen.home", 2, "1.1.0", a), current, release, "cn.lornefen.home");
        String[][] refusals = {{"安装包不是 Lornefen Home，已停止更新"}, {"安装包版本与更新说明不一致，已停止更新"}, {"安装包版本与更新说明不一致，已停止更新"},
            {"当前已经是这个版本或更新版本，无需安装"}, {"安装包签名与当前 App 不一致，已停止更新"}};
        // Each archive differs from the passing one in one way: the package name, the version
        // code, the version name, an installed app already at that version (index 3), or the
        // signer.
        PackageInfo[] archives = {info("cn.other", 2, "1.1.0", a), info("cn.lornefen.home", 3, "1.1.0", a), info("cn.lornefen.home", 2, "1.1", a),
            info("cn.lornefen.home", 2, "1.1.0", a), info("cn.lornefen.home", 2, "1.1.0", b)};
        for (int i = 0; i < archives.length; i++) {
            PackageInfo installed = i == 3 ? info("cn.lornefen.home", 2, "1.1.0", a) : current;
            PackageInfo archive = archives[i];
            assertEquals(refusals[i][0], assertThrows(IOException.class, () -> ApkVerifier.validate(archive, installed, release, "cn.lornefen.home")).getMessage());
        }
        // Order does not matter, a repeated signer cannot stand in for a missing one, and two
        // empty sets never match.
        assertTrue(ApkVerifier.sameSignatures(new Signature[]{a, b}, new Signature[]{b, a}));
        assertFalse(ApkVerifier.sameSignatures(new Signature[]{a, a}, new Signature[]{a, b}));
        assertFalse(ApkVerifier.sameSignatures(new Signature[0], new Signature[0]));
    }
}
