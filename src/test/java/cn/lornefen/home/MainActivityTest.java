package cn.lornefen.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String HUB = "hub.tidewell.example", CONFIG = "portal/config.json";
    private final Application app = RuntimeEnvironment.getApplication();

    @After public void restoreStandIns() throws Exception {
        // Copies from the checked-in stubs/www tree over the live data under stubs.dir, undoing
        // any delete or write the test made.
        Files.copy(Path.of("stubs/www", HUB, CONFIG), Stubs.www(HUB, CONFIG), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(Path.of("stubs/www/updates.example/releases/latest.json"), Stubs.www("updates.example", "releases/latest.json"), StandardCopyOption.REPLACE_EXISTING);
    }

    private View open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(android.R.id.content);
    }

    @Test public void homePageShowsTheServersConfig() throws Exception {
        View root = open();
        Stubs.until(() -> Stubs.shows(root, "晚上好，Tidewell 的家"));
        String shown = Stubs.all(root);
        assertTrue(shown, shown.contains("周六凌晨 2 点家里的服务器例行维护，约 20 分钟。"));
        // Each tile shows its title followed by its host label; a site on port 8443 keeps the port
        // in its label.
        assertTrue(shown, shown.contains("文件互传\nfiles.transfer.example\n共享文件\nfiles.transfer.example\n家庭存储\nhome.transfer.example:8443\n相册备份"));
        assertTrue(shown, shown.contains("下载中心\nhub.tidewell.example\n社区公告\nhub.tidewell.example"));
        // The first child of the content's first child carries the page background. Once the
        // background from the config is applied, this view's background is expected to become a
        // LayerDrawable, and the test waits for that because it arrives asynchronously.
        View content = ((ViewGroup) ((ViewGroup) root).getChildAt(0)).getChildAt(0);
        Stubs.until(() -> content.getBackground() instanceof LayerDrawable);
    }

    @Test public void aValidConfigIsKeptAndOnlyAValidOneReplacesIt() throws Exception {
        // First run with the config unreachable: the built-in tiles.
        Files.delete(Stubs.www(HUB, CONFIG));
        View first = open();
        // There is no text to wait for, so the sleep lets the failed fetch run. until(() -> true)
        // then idles the looper once so any result is applied before the text is read.
        Thread.sleep(500);
        Stubs.until(() -> true);
        assertTrue(Stubs.all(first), Stubs.all(first).startsWith("服务状态\nApp 更新\n欢迎回家，Tidewell\n文件互传\nfiles.transfer.example\n家庭存储\nhome.transfer.example"));

        String config = Files.readString(Path.of("stubs/www", HUB, CONFIG));
        // Raising the revision from 7 to 8 together with a new title lets the screen show whether
        // the fetched config replaced the built-in one.
        Stubs.write(HUB, CONFIG, config.replace("\"revision\": 7", "\"revision\": 8").replace("晚上好，Tidewell 的家", "新年快乐"));
        View second = open();
        Stubs.until(() -> Stubs.shows(second, "新年快乐"));

        // Unreachable again, then refused for an http:// site and for an unknown key: the kept one stays.
        Files.delete(Stubs.www(HUB, CONFIG));
        for (String refused : new String[]{null, config.replace("https://home.transfer.example/board/", "http://home.transfer.example/board/"),
                config.replace("\"revision\": 7", "\"revision\": 9, \"theme\": \"dark\"")}) {
            if (refused != null) Stubs.write(HUB, CONFIG, refused);
            View again = open();
            // The kept config must show at once, and must still show after the fetch has had time
            // to finish and be refused.
            assertTrue(Stubs.shows(again, "新年快乐"));
            Thread.sleep(500);
            Stubs.until(() -> true);
            assertTrue(Stubs.shows(again, "新年快乐"));
        }
        // The stored revision is still 8, so none of the three refused fetches was saved.
        assertEquals(8, new SiteStore(app).load().revision);
    }

    @Test public void tilesAndEntriesOpenTheirScreens() throws Exception {
        View root = open();
        Stubs.until(() -> Stubs.shows(root, "晚上好，Tidewell 的家"));
        // Each row is {tile label, activity simple name, expected EXTRA_URL or null}.
        String[][] expected = {{"文件互传", "FilesActivity", null}, {"家庭存储", "WebActivity", "https://home.transfer.example:8443/nas/"},
            {"家庭主页", "WebActivity", "https://home.transfer.example/"}, {"下载中心", "WebActivity", "https://hub.tidewell.example/"},
            {"服务状态", "StatusActivity", null}, {"App 更新", "AppUpdateActivity", null}};
        for (String[] each : expected) {
            View label = Stubs.find(root, each[0]);
            (label.getParent() instanceof ViewGroup && ((View) label.getParent()).isClickable() ? (View) label.getParent() : label).performClick();
            // getNextStartedActivity removes the intent it returns, so each click is checked on
            // its own.
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(each[0], "cn.lornefen.home." + each[1], started.getComponent().getClassName());
            assertEquals(each[0], each[2], started.getStringExtra(WebActivity.EXTRA_URL));
        }
    }

    @Test public void theUpdateJobNotifiesOncePerVersionAndItsNoticeOpensTheUpdateScreen() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Setting up the activity is expected to schedule the update job with id 1002 and to ask
        // for the notification permission.
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(1002));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
        // Granted before the job runs, so the job can post its notice.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        UpdateJobService job = Robolectric.buildService(UpdateJobService.class).create().get();
        // true means the work continues on another thread, so the test waits until the job reports
        // that it has finished.
        assertTrue(job.onStartJob(null));
        Stubs.until(() -> shadowOf(job).getIsJobFinished());
        Notification notice = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Lornefen Home 1.1.0 可更新", notice.extras.getString(Notification.EXTRA_TITLE));

        // After the notices are cleared, a second run against the same feed must post nothing,
        // because that version was already announced.
        notifications.cancelAll();
        UpdateJobService again = Robolectric.buildService(UpdateJobService.class).create().get();
        again.onStartJob(null);
        Stubs.until(() -> shadowOf(again).getIsJobFinished());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // The notice's intent must lead on to AppUpdateActivity both when it creates the home
        // screen and when it reaches a running one through onNewIntent.
        Intent open = shadowOf(notice.contentIntent).getSavedIntent();
        Robolectric.buildActivity(MainActivity.class, open).setup();
        assertEquals(AppUpdateActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        controller.newIntent(open);
        assertEquals(AppUpdateActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
