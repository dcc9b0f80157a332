package cn.lornefen.home;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

/** The built-in home page tiles, and the last valid portal config that the home page showed. */
final class SiteStore {
    private final SharedPreferences preferences;

    SiteStore(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("portal", Context.MODE_PRIVATE);
    }

    static List<Site> defaultSites() {
        return Arrays.asList(
            new Site("files", "文件互传", TransferClient.ORIGIN, "files"),
            new Site("nas", "家庭存储", "https://home.transfer.example/nas/", "nas"),
            new Site("home", "家庭主页", "https://home.transfer.example/", "home"),
            new Site("hub", "Tidewell", "https://hub.tidewell.example/", "web"));
    }

    /**
     * The kept config, or null when none was kept or it no longer parses.
     */
    PortalConfig load() {
        String kept = preferences.getString("config", "");
        if (kept.isEmpty()) return null;
        try {
            return PortalConfig.parse(kept);
        } catch (JSONException error) {
            return null;
        }
    }

    void save(PortalConfig config) {
        preferences.edit().putString("config", config.toJson()).apply();
    }
}
