/*
 * Checks that PortalConfig.parse accepts a home-page config only inside its schema, and that
 * LinkRules rewrites tile addresses into one canonical HTTPS form or refuses them. Most refusal
 * cases change one exact fragment of the valid CONFIG with String.replace and expect a
 * JSONException carrying exactly the listed message. Address cases call LinkRules.normalize
 * directly and expect an IllegalArgumentException. SITE and CONFIG are the shared fixtures that
 * every config test edits.
 */
package cn.lornefen.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the home page's config and its tiles' addresses rest on. */
@RunWith(RobolectricTestRunner.class)
public class HomeRulesTest {
    /**
     * One site whose address has an uppercase host, the default port 443, a non-ASCII path, a
     * space in the query and a fragment, so each part gives normalisation something to change.
     */
    private static final String SITE = "{\"id\":\"nas\",\"title\":\"家庭存储\",\"url\":\"https://Home.Example:443/相册/?a b#x\",\"kind\":\"nas\"}";
    /**
     * The refusal cases find their edits by exact substrings of this text. If its spelling drifts,
     * a replace finds nothing, parse then succeeds, and assertThrows fails.
     */
    private static final String CONFIG = "{\"schemaVersion\":1,\"revision\":3,\"title\":\"家\",\"announcement\":\"\","
        + "\"backgroundUrl\":\"https://hub.tidewell.example/portal/assets/sky.png\",\"sites\":[" + SITE + "]}";

    @Test public void aValidConfigIsNormalisedAndReadsBackFromItsJson() throws Exception {
        PortalConfig config = PortalConfig.parse(CONFIG);
        // The host is lowercased, :443 is dropped, the path is percent-encoded as UTF-8, the space
        // becomes %20, and the fragment is kept.
        assertEquals("https://home.example/%E7%9B%B8%E5%86%8C/?a%20b#x", config.sites.get(0).url);
        // Serialising, parsing and serialising again must give the same JSON, so toJson emits
        // nothing that parse would refuse or alter.
        assertEquals(config.toJson(), PortalConfig.parse(config.toJson()).toJson());
    }

    @Test public void configsOutsideTheSchemaAreRefused() throws Exception {
        // Each row is {fragment to find, replacement, expected message}. The replacement also
        // labels the assertion, so a failure names its case.
        String[][] cases = {
            {"\"revision\":3", "\"revision\":3,\"theme\":\"dark\"", "首页配置包含不支持的字段"},
            {"\"schemaVersion\":1", "\"schemaVersion\":2", "不支持的首页配置格式"},
            {"\"revision\":3", "\"revision\":3.5", "revision 必须是整数"},
            {"\"revision\":3", "\"revision\":0", "revision 超出范围"},
            {"\"title\":\"家\"", "\"title\":\"  \"", "title 为空或超过长度限制"},
            {"\"title\":\"家\"", "\"title\":\"\\ud800\"", "title 包含无效文字"},
            {"assets/sky.png", "assets/sky.gif", "首页背景地址不受支持"},
            {"https://hub.tidewell.example/portal/assets/", "https://other.example/portal/assets/", "首页背景地址不受支持"},
            {"\"id\":\"nas\"", "\"id\":\"Nas\"", "入口标识无效或重复"},
            {"\"kind\":\"nas\"", "\"kind\":\"ftp\"", "入口类型不受支持"},
            {"https://Home", "http://Home", "入口只允许 HTTPS 网站"},
            {"https://Home", "https://me@Home", "入口地址无效：地址不能包含用户名或密码，请在网站登录页登录"},
            {"\"kind\":\"nas\"}", "\"kind\":\"nas\",\"icon\":\"x\"}", "首页配置包含不支持的字段"},
        };
        for (String[] each : cases) {
            assertEquals(each[1], each[2], assertThrows(each[1], JSONException.class, () -> PortalConfig.parse(CONFIG.replace(each[0], each[1]))).getMessage());
        }
        // Listing the same site twice repeats its id, and the duplicate draws the same message as
        // an invalid id.
        assertEquals("入口标识无效或重复", assertThrows(JSONException.class, () -> PortalConfig.parse(CONFIG.replace(SITE, SITE + "," + SITE))).getMessage());
        assertEquals("入口列表格式不正确", assertThrows(JSONException.class, () -> PortalConfig.parse(CONFIG.replace("[" + SITE + "]", SITE))).getMessage());
        StringBuilder many = new StringBuilder();
        // Builds 41 sites with distinct ids s0 to s40, so the count is the only fault. Only the
        // first site has no leading comma.
        for (int i = 0; i < 41; i++) many.append(i == 0 ? "" : ",").append(SITE.replace("\"nas\",\"title\"", "\"s" + i + "\",\"title\""));
        assertEquals("首页入口超过数量限制", assertThrows(JSONException.class, () -> PortalConfig.parse(CONFIG.replace(SITE, many))).getMessage());
        // An announcement of 22000 characters (66000 bytes in UTF-8) is the only oversized part,
        // so only the size check can reject it.
        String large = new JSONObject(CONFIG).put("announcement", "公".repeat(22000)).toString();
        assertEquals("首页配置超过大小限制", assertThrows(JSONException.class, () -> PortalConfig.parse(large)).getMessage());
    }

    @Test public void addressesBecomeCanonicalHttps() {
        String[][] cases = {
            {"Example.COM", "https://example.com"},
            {"https://example.com:443/a", "https://example.com/a"},
            {"//example.com/", "https://example.com/"},
            {"example.com:8443/x", "https://example.com:8443/x"},
            {"例子.测试", "https://xn--fsqu00a.xn--0zwm56d"},
            {"[2001:DB8::1]:8443/x", "https://[2001:db8::1]:8443/x"},
            {"a.com/p q?x=1 2#f#g", "https://a.com/p%20q?x=1%202#f%23g"},
            {"a.com/%41?", "https://a.com/%41?"},
        };
        for (String[] each : cases) assertEquals(each[0], each[1], LinkRules.normalize(each[0]));
    }

    @Test public void unsafeOrMalformedAddressesAreRefused() {
        // Each row is {input, expected message}. The rows cover the scheme, control characters,
        // backslashes, blank input, ports (including an empty one), IPv4 octets and leading zeros,
        // unbracketed or half-bracketed IPv6, escapes in the host, and broken or control-character
        // escapes in the path.
        String[][] cases = {
            {"http://a.com", "仅支持 HTTPS 网站，请使用 https:// 地址"},
            {"javascript:alert(1)", "仅支持 HTTPS 网站，请使用 https:// 地址"},
            {"https:a.com", "HTTPS 地址应以 https:// 开头"},
            {"a.com\n", "地址不能包含换行、制表符或其他控制字符"},
            {"a.com\\x", "地址不能包含反斜杠，请使用正斜杠 /"},
            {" ", "请输入网站地址"},
            {"a.com:65536", "端口应为 1 到 65535 之间的数字"},
            {"https://a.com:", "端口应为 1 到 65535 之间的数字"},
            {"192.168.1.256", "IPv4 每段应为 0 到 255，且不要添加前导零"},
            {"192.168.01.1", "IPv4 每段应为 0 到 255，且不要添加前导零"},
            {"1.2.3", "IPv4 地址应包含四段数字，例如 192.168.1.110"},
            {"2001:db8::1", "IPv6 地址需要放在方括号内"},
            {"[2001:db8::1", "IPv6 地址需要完整的方括号，例如 [2001:db8::1]"},
            {"a%2e.com", "域名或 IP 地址不能包含百分号编码"},
            {"a b.com", "域名格式不正确，请检查空格和特殊字符"},
            {"a.com/%zz", "百分号编码不完整；普通百分号请写为 %25"},
            {"a.com/%0A", "地址不能包含编码后的控制字符"},
        };
        for (String[] each : cases) assertEquals(each[0], each[1], assertThrows(each[0], IllegalArgumentException.class, () -> LinkRules.normalize(each[0])).getMessage());
    }

    /**
     * The port appears in a label only when it is not 443; IPv6 keeps its brackets so the port
     * stays distinguishable.
     */
    @Test public void hostLabelsShowOnlyANonDefaultPort() {
        assertEquals("example.com", LinkRules.hostLabel("https://example.com:443/x"));
        assertEquals("example.com:8443", LinkRules.hostLabel("https://example.com:8443/"));
        assertEquals("[2001:db8::1]:8443", LinkRules.hostLabel("https://[2001:db8::1]:8443/"));
    }
}
