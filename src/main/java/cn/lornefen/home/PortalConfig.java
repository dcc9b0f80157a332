package cn.lornefen.home;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Strictly bounded remote configuration for the home page tiles. */
final class PortalConfig {
    static final String CONFIG_URL = "https://hub.tidewell.example/portal/config.json";
    static final String ASSET_PREFIX = "https://hub.tidewell.example/portal/assets/";
    static final int MAX_BYTES = 64 * 1024;

    final int revision;
    final String title;
    final String announcement;
    final String backgroundUrl;
    final List<Site> sites;

    private PortalConfig(int revision, String title, String announcement,
                         String backgroundUrl, List<Site> sites) {
        this.revision = revision;
        this.title = title;
        this.announcement = announcement;
        this.backgroundUrl = backgroundUrl;
        this.sites = Collections.unmodifiableList(new ArrayList<>(sites));
    }

    static PortalConfig fallback() {
        return new PortalConfig(0, "欢迎回家，Tidewell", "", "", SiteStore.defaultSites());
    }

    static PortalConfig parse(String text) throws JSONException {
        if (text == null || text.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) {
            throw invalid("首页配置超过大小限制");
        }
        JSONObject source = new JSONObject(text);
        onlyKeys(source, "schemaVersion", "revision", "title", "announcement",
            "backgroundUrl", "sites");
        if (positiveInteger(source, "schemaVersion") != 1) {
            throw invalid("不支持的首页配置格式");
        }
        int revision = positiveInteger(source, "revision");
        String title = string(source, "title", 80, false);
        String announcement = string(source, "announcement", 2000, true);
        String backgroundUrl = string(source, "backgroundUrl", 512, true);
        if (!backgroundUrl.isEmpty() && !isBackgroundUrl(backgroundUrl)) {
            throw invalid("首页背景地址不受支持");
        }

        Object rawSites = source.get("sites");
        if (!(rawSites instanceof JSONArray)) throw invalid("入口列表格式不正确");
        JSONArray array = (JSONArray) rawSites;
        if (array.length() > 40) throw invalid("首页入口超过数量限制");

        List<Site> sites = new ArrayList<>();
        HashSet<String> ids = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            Object item = array.get(i);
            if (!(item instanceof JSONObject)) throw invalid("入口格式不正确");
            JSONObject object = (JSONObject) item;
            onlyKeys(object, "id", "title", "url", "kind");
            String id = string(object, "id", 64, false);
            if (!id.matches("[a-z][a-z0-9_-]{0,63}") || !ids.add(id)) {
                throw invalid("入口标识无效或重复");
            }
            String kind = string(object, "kind", 16, false);
            if (!"files".equals(kind) && !"nas".equals(kind)
                    && !"home".equals(kind) && !"web".equals(kind)) {
                throw invalid("入口类型不受支持");
            }
            String originalUrl = string(object, "url", 4096, false);
            if (!originalUrl.regionMatches(true, 0, "https://", 0, 8)) {
                throw invalid("入口只允许 HTTPS 网站");
            }
            final String url;
            try {
                url = LinkRules.normalize(originalUrl);
            } catch (IllegalArgumentException error) {
                throw invalid("入口地址无效：" + error.getMessage());
            }
            sites.add(new Site(id, string(object, "title", 80, false), url, kind));
        }
        return new PortalConfig(revision, title, announcement, backgroundUrl, sites);
    }

    static boolean isBackgroundUrl(String value) {
        return value != null && value.startsWith(ASSET_PREFIX)
            && value.substring(ASSET_PREFIX.length()).matches(
                "[A-Za-z0-9][A-Za-z0-9_-]{0,79}\\.(?:jpg|jpeg|png|webp)");
    }

    String toJson() {
        try {
            JSONObject source = new JSONObject()
                .put("schemaVersion", 1)
                .put("revision", revision)
                .put("title", title)
                .put("announcement", announcement)
                .put("backgroundUrl", backgroundUrl);
            JSONArray array = new JSONArray();
            for (Site site : sites) {
                array.put(new JSONObject()
                    .put("id", site.id)
                    .put("title", site.title)
                    .put("url", site.url)
                    .put("kind", site.kind));
            }
            return source.put("sites", array).toString();
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static int positiveInteger(JSONObject source, String key) throws JSONException {
        Object value = source.get(key);
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw invalid(key + " 必须是整数");
        }
        long parsed = ((Number) value).longValue();
        if (parsed < 1 || parsed > Integer.MAX_VALUE) throw invalid(key + " 超出范围");
        return (int) parsed;
    }

    private static String string(JSONObject source, String key, int max, boolean allowBlank)
            throws JSONException {
        Object value = source.get(key);
        if (!(value instanceof String)) throw invalid(key + " 必须是文字");
        String text = (String) value;
        if (text.length() > max || (!allowBlank && text.trim().isEmpty())
                || text.indexOf('\u0000') >= 0) {
            throw invalid(key + " 为空或超过长度限制");
        }
        for (int i = 0; i < text.length(); i++) {
            char character = text.charAt(i);
            if (Character.isHighSurrogate(character)) {
                if (i + 1 >= text.length() || !Character.isLowSurrogate(text.charAt(++i))) {
                    throw invalid(key + " 包含无效文字");
                }
            } else if (Character.isLowSurrogate(character)) {
                throw invalid(key + " 包含无效文字");
            }
        }
        return text;
    }

    private static void onlyKeys(JSONObject source, String... allowed) throws JSONException {
        HashSet<String> known = new HashSet<>(Arrays.asList(allowed));
        Iterator<String> iterator = source.keys();
        while (iterator.hasNext()) {
            if (!known.contains(iterator.next())) throw invalid("首页配置包含不支持的字段");
        }
    }

    private static JSONException invalid(String message) {
        return new JSONException(message);
    }
}
