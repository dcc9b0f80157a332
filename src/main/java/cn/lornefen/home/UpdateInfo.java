/*
 * Validates a release feed document and holds its fields as an immutable value. parse refuses
 * anything unexpected with IllegalArgumentException, or JSONException for malformed JSON or a
 * missing key, so a returned object always has a positive int version code, a non-blank name and
 * date, and a download URL of the expected shape.
 */
package cn.lornefen.home;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateInfo {
    public final int versionCode;
    public final String versionName;
    public final String releaseNotes;
    public final String apkUrl;
    public final String publishedAt;

    private UpdateInfo(int versionCode, String versionName, String releaseNotes,
                       String apkUrl, String publishedAt) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.releaseNotes = releaseNotes;
        this.apkUrl = apkUrl;
        this.publishedAt = publishedAt;
    }

    public static UpdateInfo parse(String payload)
            throws JSONException, IllegalArgumentException {
        JSONObject values = new JSONObject(payload);
        Object codeValue = values.get("versionCode");
        // org.json yields Integer or Long for whole numbers, so a value such as 3.0 or "3" is
        // refused here.
        if (!(codeValue instanceof Integer) && !(codeValue instanceof Long)) {
            throw new IllegalArgumentException("更新版本号必须是正整数");
        }
        long rawCode = ((Number) codeValue).longValue();
        // The upper bound makes the later cast to int lossless.
        if (rawCode < 1 || rawCode > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("更新版本号超出有效范围");
        }
        String name = requiredString(values, "versionName");
        String notes = requiredString(values, "releaseNotes");
        String publishedAt = requiredString(values, "publishedAt");
        // Release notes may be empty; the notifier substitutes its own text in that case.
        if (name.trim().isEmpty() || publishedAt.trim().isEmpty()) {
            throw new IllegalArgumentException("更新版本名称或发布时间为空");
        }
        String apkUrl = requiredString(values, "apkUrl");
        // Because && binds tighter than ||, the port clause rejects only an explicit port other
        // than 443. A path such as /apk/lornefen-home-1.4.0.apk passes, while
        // /apk/lornefen-home-.apk fails because the name must start with a letter or digit.
        try {
            URI uri = new URI(apkUrl);
            // The download link must be plain HTTPS on this host and the default port, with no
            // user info, query or fragment, and a path of the form /apk/lornefen-home-<name>.apk.
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || !"updates.example".equalsIgnoreCase(uri.getHost())
                    || uri.getPort() != -1 && uri.getPort() != 443
                    || uri.getRawUserInfo() != null
                    || uri.getRawQuery() != null
                    || uri.getRawFragment() != null
                    || uri.getRawPath() == null
                    || !uri.getRawPath().matches("/apk/lornefen-home-[A-Za-z0-9][A-Za-z0-9._-]*\\.apk")) {
                throw new IllegalArgumentException("更新安装包地址不受支持");
            }
        } catch (URISyntaxException error) {
            throw new IllegalArgumentException("更新安装包地址格式不正确", error);
        }
        return new UpdateInfo((int) rawCode, name, notes, apkUrl, publishedAt);
    }

    public boolean isNewerThan(long installedVersionCode) {
        // A feed version equal to the installed one does not count as newer.
        return versionCode > installedVersionCode;
    }

    private static String requiredString(JSONObject values, String name)
            throws JSONException {
        // get throws JSONException for a missing key; a JSON null or a number fails the String
        // test.
        Object value = values.get(name);
        if (!(value instanceof String)) {
            throw new IllegalArgumentException("更新信息字段格式不正确：" + name);
        }
        return (String) value;
    }
}
