package cn.lornefen.home;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Test helpers: the stand-in servers that stubs/start runs, and looking at built screens. */
final class Stubs {
    private Stubs() {
    }

    /** A file in the stand-ins' data, which they read on every request. */
    static Path www(String host, String path) {
        return Path.of(System.getProperty("stubs.dir"), "www", host, path);
    }

    static void write(String host, String path, String text) throws IOException {
        Files.createDirectories(www(host, path).getParent());
        Files.writeString(www(host, path), text);
    }

    /** Approves a pairing on the stand-in's page, as a person at home does. */
    static void approve(String userCode) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://home.transfer.example/files/connect").openConnection();
        connection.setDoOutput(true);
        try (OutputStream output = connection.getOutputStream()) { output.write(("code=" + userCode).getBytes(StandardCharsets.UTF_8)); }
        assertTrue(connection.getResponseCode() == 200);
        connection.disconnect();
    }

    /** Pairs through the app's own client and credentials and returns the token. */
    static String pair(Context context) throws Exception {
        TransferClient client = new TransferClient();
        TransferClient.Pair pair = client.startPair("test");
        approve(pair.userCode);
        JSONObject reply = client.pollPair(pair.deviceCode);
        new DeviceCredentials(context).saveToken(reply.getString("token"), reply.getString("expiresAt"));
        return reply.getString("token");
    }

    static byte[] get(String url, String cookie) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        if (connection.getResponseCode() >= 400) throw new IOException("HTTP " + connection.getResponseCode());
        try (InputStream input = connection.getInputStream()) { return input.readAllBytes(); }
    }

    /**
     * Runs the main looper until the condition holds, while worker threads reach the stand-ins;
     * the looper's clock moves on as the real one does, so screens' timers run.
     */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached in 10 s");
    }

    /** The texts of the shown views under root, in order. */
    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts, null);
        return texts;
    }

    static String all(View root) { return String.join("\n", texts(root)); }

    /** The shown view whose text is label. */
    static View find(View root, String label) {
        List<View> found = new ArrayList<>();
        collect(root, new ArrayList<>(), view -> { if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) found.add(view); });
        if (found.isEmpty()) throw new AssertionError("no view shows \"" + label + "\" in\n" + all(root));
        return found.get(0);
    }

    static boolean shows(View root, String label) { return texts(root).contains(label); }

    static void click(View root, String label) { assertTrue(find(root, label).performClick()); }

    private static void collect(View view, List<String> texts, java.util.function.Consumer<View> each) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (each != null) each.accept(view);
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts, each);
    }
}
