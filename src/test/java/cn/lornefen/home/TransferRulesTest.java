/*
 * Checks that DownloadNames names a web download from its Content-Disposition header or else its
 * URL, and picks a MIME type from the extension. It also checks that TransferRate turns timed byte
 * totals into a speed over a five-second window and a label with the time left.
 */
package cn.lornefen.home;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The naming of web downloads and the speed shown for transfers. */
@RunWith(RobolectricTestRunner.class)
public class TransferRulesTest {
    /**
     * The last path segment is percent-encoded and gives the fallback name when the header offers
     * none; the query is ignored.
     */
    private static final String URL = "https://hub.tidewell.example/files/%E5%91%A8.txt?x=1";

    @Test public void webDownloadsAreNamedFromTheHeaderThenTheUrl() {
        // filename* in UTF-8 or ISO-8859-1 wins over filename in either order. A + stays literal,
        // an unsupported charset falls back to filename, escaped quotes are unescaped, slashes
        // become underscores, a name of ".." gives "download", an unterminated quote yields the
        // quote itself, and no filename falls back to the URL.
        String[][] cases = {
            {"attachment; filename=\"report.pdf\"; filename*=UTF-8''%E5%91%A8%E6%8A%A5.pdf", "周报.pdf"},
            {"attachment; filename*=UTF-8''%E5%91%A8%E6%8A%A5.pdf; filename=\"report.pdf\"", "周报.pdf"},
            {"attachment; filename*=ISO-8859-1''caf%E9.txt", "café.txt"},
            {"attachment; filename*=UTF-8''a+b.txt", "a+b.txt"},
            {"attachment; filename*=UTF-16''x.txt; filename=y.txt", "y.txt"},
            {"attachment; filename=\"a \\\"b\\\".txt\"", "a \"b\".txt"},
            {"attachment; filename=\"../etc/passwd\"", ".._etc_passwd"},
            {"attachment; filename=\"..\"", "download"},
            {"attachment; filename=\"", "\""},
            {"inline", "周.txt"},
            {null, "周.txt"},
        };
        for (String[] each : cases) assertEquals(each[0], each[1], DownloadNames.webFileName(URL, each[0]));
        assertEquals("download", DownloadNames.webFileName("https://hub.tidewell.example/", null));
    }

    @Test public void typesComeFromTheLastExtension() {
        assertEquals("application/pdf", DownloadNames.mimeType("Report.PDF"));
        assertEquals("application/octet-stream", DownloadNames.mimeType("README"));
        assertEquals("application/octet-stream", DownloadNames.mimeType("notes."));
        // Only the last extension counts, and case is ignored.
        assertEquals("application/vnd.android.package-archive", DownloadNames.mimeType("x.pdf.apk"));
    }

    @Test public void speedIsMeasuredOverTheLastFiveSeconds() {
        TransferRate rate = new TransferRate();
        rate.reset(0, 0);
        // The first argument is milliseconds and the second the byte total: 1000 bytes over 1000
        // ms is 1000 per second. Later, (13000 − 4000) bytes over (7000 − 4000) ms gives 3000.
        assertEquals(1000, rate.update(1000, 1000), 0.001);
        rate.update(4000, 4000);
        // The samples at 0 s and 1 s have left the window; the rate counts from the one at 4 s.
        assertEquals(3000, rate.update(7000, 13000), 0.001);
        // Fewer bytes than before means the transfer restarted.
        assertEquals(0, rate.update(8000, 10), 0.001);
    }

    @Test public void speedTextShowsTheTimeLeft() {
        // Below one byte per second only the measuring text shows.
        assertEquals("正在测量速度…", TransferRate.label(0.5, 0, 100));
        // 3 MiB left at 1 MiB/s is 3 seconds. 61 seconds of data shows as 2 minutes and 3601
        // seconds as 2 hours, so partial units round up.
        assertEquals("1.0 MiB/s · 约剩 3 秒", TransferRate.label(1048576, 0, 3 * 1048576));
        assertEquals("512 KiB/s · 约剩 2 分钟", TransferRate.label(524288, 0, 61L * 524288));
        assertEquals("1 KiB/s · 约剩 2 小时", TransferRate.label(1024, 0, 3601L * 1024));
        // When done equals total, nothing is left, so no time is shown.
        assertEquals("1 KiB/s", TransferRate.label(1024, 10, 10));
    }
}
