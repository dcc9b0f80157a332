/*
 * Drives the update screen and PackageUpdateService under Robolectric against a local update feed
 * and APK. The tests open the screen and press its buttons, then run the service from the intent
 * the screen started. They feed install results to InstallStatusReceiver the way the package
 * installer reports them. Progress is read from AppUpdateStore's snapshot, whose phase moves
 * through installing, ready, done and cancelled. host fixes the signers of the running app and of
 * the downloaded package before each test, and the @After method restores the feed and APK files
 * that tests rewrite.
 */
package cn.lornefen.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateActivityTest {
    private static final String FEED = "releases/latest.json", APK = "apk/lornefen-home-1.1.0.apk";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppUpdateStore store = new AppUpdateStore(app);
    private View root;

    /**
     * Robolectric can't read an APK's signers, so the host's parse of the downloaded package and
     * the running app's signers are given here: both signed with the stand-ins' certificate.
     */
    @Before public void host() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(System.getProperty("stubs.dir") + "/stubs.p12")) { keys.load(input, "stubs-only".toCharArray()); }
        SigningInfo signers = new SigningInfo();
        // The certificate under alias "stubs" becomes the single signature in the signing info.
        shadowOf(signers).setSignatures(new Signature[]{new Signature(keys.getCertificate("stubs").getEncoded())});
        // The running app's package info gets the same signers, so the downloaded package matches
        // it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signers;
        // Both the partial and the finished APK path answer getPackageArchiveInfo with the served
        // APK's info plus these signers, whichever file the service inspects.
        for (java.io.File file : new java.io.File[]{store.partial(), store.apk()}) {
            PackageInfo archive = app.getPackageManager().getPackageArchiveInfo(Stubs.www("updates.example", APK).toString(), 0);
            archive.signingInfo = signers;
            shadowOf(app.getPackageManager()).setPackageArchiveInfo(file.getAbsolutePath(), archive);
        }
        // Installs from unknown sources start allowed; the failed-install test turns this off to
        // reach the settings page.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    @After public void restoreStandIns() throws Exception {
        // Waits for the service to be idle first, so the files aren't replaced while a download
        // still reads them.
        Stubs.until(() -> !PackageUpdateService.isBusy());
        Files.copy(Path.of("stubs/www/updates.example", FEED), Stubs.www("updates.example", FEED), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(Path.of(System.getProperty("stubs.dir"), "release/signed.apk"), Stubs.www("updates.example", APK), StandardCopyOption.REPLACE_EXISTING);
    }

    private void open() throws Exception {
        // Opens the screen's content root; no test goes on until the check button is shown and
        // enabled.
        root = Robolectric.buildActivity(AppUpdateActivity.class).setup().get().findViewById(android.R.id.content);
        Stubs.until(() -> Stubs.shows(root, "检查更新") && Stubs.find(root, "检查更新").isEnabled());
    }

    private ServiceController<PackageUpdateService> update() {
        // Builds the service from the intent the screen last started and delivers start id 1; the
        // controller is returned so a test can send later intents.
        return Robolectric.buildService(PackageUpdateService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    private void phase(String phase) throws Exception {
        // Both conditions are required, since a matching phase alone could be read while the
        // service is still busy.
        Stubs.until(() -> !PackageUpdateService.isBusy() && phase.equals(store.snapshot().phase));
    }

    private void callback(int status, Intent confirmation) {
        // The session id comes from the store, so the callback targets the session the service
        // opened.
        int session = store.snapshot().session;
        // Shaped like an installer result: the session in the data URI and as an extra, plus the
        // status and an optional confirmation intent.
        new InstallStatusReceiver().onReceive(app, new Intent(PackageUpdateService.CALLBACK).setData(Uri.parse("lornefen-update://session/" + session))
            .putExtra(PackageInstaller.EXTRA_SESSION_ID, session).putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, confirmation));
    }

    @Test public void theReleaseIsDownloadedVerifiedConfirmedAndInstalled() throws Exception {
        open();
        assertTrue(Stubs.shows(root, "发现新版本 1.1.0"));
        assertTrue(Stubs.all(root).contains("Tidewell Hub 1.1.0 · 发布于 2026-12-15\n· 文件互传支持断点续传\n· 首页入口由家里的服务器配置"));
        Stubs.click(root, "下载更新");
        update();
        phase("installing");
        // The kept APK must equal the served one byte for byte.
        assertArrayEquals(Files.readAllBytes(Stubs.www("updates.example", APK)), Files.readAllBytes(store.apk().toPath()));
        int session = store.snapshot().session;
        // A non-negative session that the package installer still knows.
        assertTrue(session >= 0 && app.getPackageManager().getPackageInstaller().getSessionInfo(session) != null);

        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Pending user action with a confirmation intent should make the screen offer a confirm
        // button that launches exactly that intent.
        callback(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
        Stubs.until(() -> Stubs.shows(root, "请在系统页面确认安装"));
        Stubs.click(root, "确认安装");
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(app).getNextStartedActivity().getAction());

        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // The installed version is raised before SUCCESS is reported; done then requires the kept
        // APK to be deleted and the session reset to -1.
        installed.setLongVersionCode(2);
        installed.versionName = "1.1.0";
        callback(PackageInstaller.STATUS_SUCCESS, null);
        assertEquals("done", store.snapshot().phase);
        Stubs.until(() -> Stubs.shows(root, "已更新到 1.1.0"));
        assertFalse(store.apk().exists());
        assertEquals(-1, store.snapshot().session);
    }

    @Test public void aFailedInstallContinuesFromTheKeptPackage() throws Exception {
        open();
        Stubs.click(root, "下载更新");
        update();
        phase("installing");
        callback(PackageInstaller.STATUS_FAILURE, null);
        // A failure returns the phase to ready with the package kept; deleting the served APK
        // proves the next attempt installs without downloading again.
        assertEquals("ready", store.snapshot().phase);
        Files.delete(Stubs.www("updates.example", APK));

        // With installs from unknown sources refused, continuing first opens the system settings
        // page for this package.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        Stubs.until(() -> Stubs.shows(root, "继续安装"));
        Stubs.click(root, "继续安装");
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:cn.lornefen.home", settings.getDataString());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        Stubs.click(root, "继续安装");
        update();
        phase("installing");
        assertTrue(store.snapshot().session >= 0);
    }

    @Test public void aFeedThatIsNotNewerSaysUpToDate() throws Exception {
        // Lowering versionCode from 2 to 1 in the feed makes the release not newer, so no download
        // button appears.
        Stubs.write("updates.example", FEED, Files.readString(Path.of("stubs/www/updates.example", FEED)).replace("\"versionCode\": 2", "\"versionCode\": 1"));
        open();
        assertTrue(Stubs.shows(root, "已是最新版本"));
        assertFalse(Stubs.shows(root, "下载更新"));
    }

    @Test public void cancelStopsTheDownload() throws Exception {
        // A 48 MiB file keeps the download running long enough to be cancelled part way.
        try (RandomAccessFile large = new RandomAccessFile(Stubs.www("updates.example", APK).toFile(), "rw")) { large.setLength(48L * 1024 * 1024); }
        open();
        Stubs.click(root, "下载更新");
        ServiceController<PackageUpdateService> service = update();
        Stubs.until(() -> Stubs.shows(root, "取消更新"));
        Stubs.click(root, "取消更新");
        // The cancel button starts the service again, and that intent reaches the same running
        // service as start id 2.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        phase("cancelled");
        assertEquals("已取消更新，当前版本仍可正常使用", store.snapshot().message);
        // Cancelling removes both the partial and the finished APK.
        assertFalse(store.apk().exists() || store.partial().exists());
    }
}
