package cn.lornefen.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import java.net.URL;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    private static final String PAGE = "https://hub.tidewell.example/";
    @Rule public TemporaryFolder temporary = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private WebActivity activity;
    private DownloadListener downloads;

    @Before public void openTheDownloadTile() throws Exception {
        TestDocuments.folder = temporary.newFolder();
        Robolectric.setupContentProvider(TestDocuments.class, TestDocuments.AUTHORITY);
        activity = Robolectric.buildActivity(WebActivity.class, new Intent(app, WebActivity.class).putExtra(WebActivity.EXTRA_URL, PAGE)).setup().get();
        WebView web = findWeb();
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        downloads = shadowOf(web).getDownloadListener();
    }

    @After public void idle() throws Exception {
        Stubs.until(() -> !FileTransferService.snapshot().active);
        FileTransferService.cancel(app);
    }

    private WebView findWeb() {
        return (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The page's session cookie, as the web view keeps it after loading the page. */
    private static void visitThePage() throws Exception {
        HttpsURLConnection page = (HttpsURLConnection) new URL(PAGE).openConnection();
        CookieManager.getInstance().setCookie(PAGE, page.getHeaderField("Set-Cookie"));
        page.disconnect();
    }

    /** The web view hands on a download with the reply's Content-Disposition; the person saves it as document. */
    private Intent download(String url, String document) throws Exception {
        String disposition = null;
        if (url.startsWith("https:")) {
            HttpsURLConnection head = (HttpsURLConnection) new URL(url).openConnection();
            head.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
            disposition = head.getHeaderField("Content-Disposition");
            head.disconnect();
        }
        downloads.onDownloadStart(url, "Mozilla/5.0 Test", disposition, "application/octet-stream", -1);
        Intent create = shadowOf(app).getNextStartedActivity();
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(TestDocuments.uri(document)));
        return create;
    }

    private void transferUntil(String message) throws Exception {
        Robolectric.buildService(FileTransferService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Stubs.until(() -> !FileTransferService.snapshot().active && message.equals(FileTransferService.snapshot().message));
    }

    @Test public void downloadsAreSavedUnderTheirNamesWithTheSessionCookie() throws Exception {
        visitThePage();
        String[][] files = {{"report.pdf", "家庭周报.pdf", "application/pdf"}, {"notes.txt", "notes.txt", "text/plain"}};
        for (String[] file : files) {
            Intent create = download(PAGE + "downloads/" + file[0], file[0]);
            assertEquals(file[1], create.getStringExtra(Intent.EXTRA_TITLE));
            assertEquals(file[2], create.getType());
            assertEquals("已开始下载，进度见通知栏与文件互传页", ShadowToast.getTextOfLatestToast());
            transferUntil("已保存到所选位置");
            FileTransferService.cancel(app);
            assertArrayEquals(Files.readAllBytes(Stubs.www("hub.tidewell.example", "downloads/" + file[0])), Files.readAllBytes(TestDocuments.file(file[0]).toPath()));
        }
    }

    @Test public void httpIsRefusedAndABrokenWebDownloadStartsOverOnRetry() throws Exception {
        download("http://hub.tidewell.example/downloads/notes.txt", "plain.txt");
        assertEquals("仅支持 HTTPS 下载", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        // Without the session the site answers with its login page, which is not saved as the file.
        Files.write(TestDocuments.file("notes.txt").toPath(), new byte[4096]);
        download(PAGE + "downloads/notes.txt", "notes.txt");
        transferUntil("下载返回了网页，可能需要重新登录；文件未保存完成");
        assertTrue(FileTransferService.snapshot().retryable);
        visitThePage();
        FileTransferService.retry(app);
        transferUntil("已保存到所选位置");
        assertArrayEquals(Files.readAllBytes(Stubs.www("hub.tidewell.example", "downloads/notes.txt")), Files.readAllBytes(TestDocuments.file("notes.txt").toPath()));

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
