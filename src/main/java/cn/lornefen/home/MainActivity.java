/*
 * Builds the launcher screen from a portal config. The kept config, or the built-in one, is shown
 * at once. A single background worker then fetches the config over HTTPS, saves it through
 * SiteStore and posts it to the main thread to redraw. show rebuilds the title, announcement and
 * tiles, and when the config names an accepted background URL it queues an image fetch on the same
 * worker; that image is applied only if its config is still the one shown. An intent carrying the
 * update extra opens the update screen, whether it arrives on first creation or later.
 */
package cn.lornefen.home;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

/**
 * The launcher screen: the portal config's title, announcement, background and tiles, with the
 * entries to the service status and the app update screens.
 */
public final class MainActivity extends BaseActivity {
    /** Bounds a background image; the config itself is bounded by PortalConfig.MAX_BYTES. */
    private static final int MAX_IMAGE_BYTES = 2 * 1024 * 1024;
    /**
     * Main-thread handler that carries worker results back to the views; onDestroy clears whatever
     * it still has queued.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One thread, so the config fetch and any background-image fetch run in the order they were
     * queued and never at the same time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private LinearLayout content, tiles;
    private TextView title, announcement;
    /**
     * The config most recently passed to show; a fetched image is applied only while its own
     * config is still this one, so a late image for a replaced config is dropped.
     */
    private PortalConfig shown;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        content = page();
        LinearLayout bar = new LinearLayout(this);
        Button status = button("服务状态"); status.setOnClickListener(v -> startActivity(new Intent(this, StatusActivity.class)));
        Button update = button("App 更新"); update.setOnClickListener(v -> startActivity(new Intent(this, AppUpdateActivity.class)));
        bar.addView(status); bar.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1)); bar.addView(update);
        content.addView(bar, new LinearLayout.LayoutParams(-1, -2));
        title = text("", 30, true); add(content, title, 24);
        announcement = text("", 14, false); add(content, announcement, 8);
        tiles = column(); add(content, tiles, 8);
        // The kept config, or the built-in one on a first run, shows at once; the fetch below
        // replaces it only with a config that parses.
        PortalConfig kept = new SiteStore(this).load();
        show(kept == null ? PortalConfig.fallback() : kept);
        // Runs off the main thread because fetch blocks on the network; the result is posted back
        // and checked against isDestroyed before any view is touched.
        worker.execute(() -> {
            try {
                // The body is capped at PortalConfig.MAX_BYTES and decoded as UTF-8; a parse
                // failure throws before save, so a config that doesn't parse is never stored.
                PortalConfig config = PortalConfig.parse(new String(fetch(PortalConfig.CONFIG_URL, PortalConfig.MAX_BYTES), StandardCharsets.UTF_8));
                new SiteStore(this).save(config);
                // Views may only change on the main thread; the post is skipped if the screen was
                // destroyed while the fetch ran.
                handler.post(() -> { if (!isDestroyed()) show(config); });
            } catch (Exception ignored) {
                // An unreachable or invalid config leaves the shown one in place.
            }
        });
        UpdateJobService.schedule(this);
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older systems skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !UpdateNotifier.notificationsEnabled(this)) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
        // Only on a fresh start: after recreation, saved is non-null and the same launch intent
        // would otherwise open the update screen a second time.
        if (saved == null) checkForUpdate(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current, and the new intent may carry the update extra even
        // though this screen already exists.
        setIntent(intent);
        checkForUpdate(intent);
    }

    /**
     * Drops queued posts and interrupts the worker so no callback reaches a destroyed screen; the
     * worker can't accept tasks after shutdownNow.
     */
    @Override protected void onDestroy() { handler.removeCallbacksAndMessages(null); worker.shutdownNow(); super.onDestroy(); }

    /** The update notice opens this screen with the extra, which leads on to the update screen. */
    private void checkForUpdate(Intent intent) {
        if (intent != null && intent.getBooleanExtra(UpdateNotifier.EXTRA_CHECK_FOR_UPDATE, false)) {
            startActivity(new Intent(this, AppUpdateActivity.class));
        }
    }

    private void show(PortalConfig config) {
        shown = config;
        title.setText(config.title);
        announcement.setText(config.announcement);
        // An empty announcement collapses its row with GONE rather than leaving a blank gap.
        announcement.setVisibility(config.announcement.isEmpty() ? View.GONE : View.VISIBLE);
        // Tiles are rebuilt from scratch, so after a second call to show only the second config's
        // tiles remain.
        tiles.removeAllViews();
        for (Site site : config.sites) {
            LinearLayout tile = panel();
            tile.addView(text(site.title, 20, true));
            add(tile, text(LinkRules.hostLabel(site.url), 13, false), 6);
            tile.setClickable(true);
            tile.setOnClickListener(v -> open(site));
            add(tiles, tile, 16);
        }
        // Cleared first, so a config without a usable background, or one whose image fails, shows
        // the plain page colour rather than the previous config's picture.
        content.setBackground(null);
        if (!PortalConfig.isBackgroundUrl(config.backgroundUrl)) return;
        worker.execute(() -> {
            try {
                byte[] image = fetch(config.backgroundUrl, MAX_IMAGE_BYTES);
                // decodeByteArray returns null for bytes it can't decode, and that case keeps the
                // plain background, as a failed fetch does.
                Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                if (bitmap == null) return;
                // Masking with 0xb0ffffff keeps the colour's RGB and sets its alpha to 0xb0, that
                // is 176 of 255, about 69% opaque.
                handler.post(() -> {
                    // A shade of the page colour over the picture keeps the text readable.
                    if (!isDestroyed() && shown == config) content.setBackground(new LayerDrawable(new Drawable[]{
                        new BitmapDrawable(getResources(), bitmap), new ColorDrawable(getColor(R.color.space) & 0xb0ffffff)}));
                });
            } catch (IOException ignored) {
                // Without its picture the page keeps its plain colour.
            }
        });
    }

    private void open(Site site) {
        // Only the kind "files" opens the native screen; every other kind, including unknown ones,
        // loads site.url in WebActivity.
        if ("files".equals(site.kind)) startActivity(new Intent(this, FilesActivity.class));
        else startActivity(new Intent(this, WebActivity.class).putExtra(WebActivity.EXTRA_URL, site.url));
    }

    /**
     * Reads an HTTPS resource as UpdateClient reads its feed: no redirects, no caches, identity
     * encoding and at most max bytes.
     */
    static byte[] fetch(String url, int max) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            // A 3xx response is not followed; it is not 200, so it fails the status check below.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            // Identity encoding keeps the bytes read equal to the body size that both limits
            // check.
            connection.setRequestProperty("Accept-Encoding", "identity");
            int status = connection.getResponseCode();
            if (status != HttpsURLConnection.HTTP_OK) throw new IOException("首页内容返回 HTTP " + status);
            // getContentLengthLong is -1 when the length is unknown, which passes here; the read
            // loop then enforces the limit.
            if (connection.getContentLengthLong() > max) throw new IOException("首页内容超过大小限制");
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    // Checked before writing, so payload never exceeds max. For example, with max
                    // 2,097,152 and 2,095,000 bytes held, a 4096-byte read makes 2,099,096 and
                    // throws.
                    if (payload.size() + read > max) throw new IOException("首页内容超过大小限制");
                    payload.write(buffer, 0, read);
                }
            }
            return payload.toByteArray();
        } finally {
            // Runs after a return and after every throw above.
            connection.disconnect();
        }
    }
}
