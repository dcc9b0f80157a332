/*
 * Hosts a site in a WebView with JavaScript and DOM storage on. A download that the page starts is
 * held in two fields while the system save picker asks where to put it. The chosen URI is then
 * handed to FileTransferService together with the page's cookies and user agent. The pending
 * download and the page history both survive recreation through the saved-instance bundle.
 */
package cn.lornefen.home;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

/**
 * Shows a home page site in a WebView and hands its downloads on to FileTransferService.
 */
public final class WebActivity extends BaseActivity {
    static final String EXTRA_URL = "url";
    private static final int REQUEST_SAVE = 1;
    private WebView web;
    /** The download waiting for a place to save it, kept across recreation. */
    private String downloadUrl, downloadAgent;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        web = new WebView(this);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // A client of its own keeps followed links inside this screen.
        web.setWebViewClient(new WebViewClient());
        web.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            String name = DownloadNames.webFileName(url, contentDisposition);
            // Stored before the picker opens because its result arrives later, possibly in a
            // recreated activity; a second download before then overwrites the first.
            downloadUrl = url; downloadAgent = userAgent;
            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(DownloadNames.mimeType(name)).putExtra(Intent.EXTRA_TITLE, name), REQUEST_SAVE);
        });
        frame(web);
        // On recreation the pending download and the history come from the bundle, and EXTRA_URL
        // is not loaded again.
        if (saved != null) { downloadUrl = saved.getString("downloadUrl"); downloadAgent = saved.getString("downloadAgent"); web.restoreState(saved); }
        else web.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putString("downloadUrl", downloadUrl); out.putString("downloadAgent", downloadAgent);
        web.saveState(out);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        Uri uri = data == null ? null : data.getData();
        // Another request, a cancelled picker, a missing URI or no pending download all return
        // here, and downloadUrl is left as it was.
        if (request != REQUEST_SAVE || result != RESULT_OK || uri == null || downloadUrl == null) return;
        try {
            // Cookies are read for the download URL so the transfer carries the session the page
            // had; a refusal from the service start is shown as a long toast.
            FileTransferService.startWebDownload(this, downloadUrl, CookieManager.getInstance().getCookie(downloadUrl), downloadAgent, uri);
            Toast.makeText(this, "已开始下载，进度见通知栏与文件互传页", Toast.LENGTH_SHORT).show();
        } catch (IllegalArgumentException | IllegalStateException refused) {
            Toast.makeText(this, refused.getMessage(), Toast.LENGTH_LONG).show();
        }
        // Cleared whether the start succeeded or was refused, so the same download isn't started
        // twice.
        downloadUrl = null;
    }

    /** Back goes through the page history first, then closes the screen. */
    @SuppressWarnings("deprecation")
    @Override public void onBackPressed() {
        if (web.canGoBack()) web.goBack(); else super.onBackPressed();
    }

    @Override protected void onDestroy() { web.destroy(); super.onDestroy(); }
}
