/*
 * Turns free-form address input into a canonical https URL, or throws IllegalArgumentException
 * with a user-facing message. normalize screens the raw text, strips or rejects a scheme, splits
 * at the first '/', '?' or '#', then rebuilds the address from normalizeAuthority and encodeSuffix
 * and confirms java.net.URI parses it with a host. hostLabel reuses normalize to show a saved
 * address as host plus any non-default port.
 */
package cn.lornefen.home;

import java.net.IDN;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LinkRules {
    private static final Pattern SCHEME = Pattern.compile("^([A-Za-z][A-Za-z0-9+.-]*):");
    private static final Pattern PORT_AND_SUFFIX = Pattern.compile("^[0-9]+(?:[/?#].*)?$", Pattern.DOTALL);
    private static final Pattern NON_WEB_SCHEME = Pattern.compile(
            "^(?:http|ftp|ftps|file|javascript|data|intent|content|mailto|tel|about|blob)$");

    private LinkRules() {
    }

    public static String normalize(String input) {
        if (input == null) throw invalid("请输入网站地址");
        for (int index = 0; index < input.length(); index++) {
            // Checked before trimming, so even a trailing newline or tab is rejected rather than
            // silently dropped.
            if (Character.isISOControl(input.charAt(index))) {
                throw invalid("地址不能包含换行、制表符或其他控制字符");
            }
        }
        if (input.indexOf('\\') >= 0) throw invalid("地址不能包含反斜杠，请使用正斜杠 /");

        String text = input.trim();
        if (text.isEmpty()) throw invalid("请输入网站地址");

        Matcher schemeMatcher = SCHEME.matcher(text);
        // A leading word plus colon may be a real scheme or a bare host with a port, since
        // "example.com:8443/x" also matches SCHEME.
        if (schemeMatcher.find()) {
            String scheme = schemeMatcher.group(1).toLowerCase(Locale.ROOT);
            if ("https".equals(scheme)) {
                if (!text.regionMatches(schemeMatcher.end(), "//", 0, 2)) {
                    throw invalid("HTTPS 地址应以 https:// 开头");
                }
                text = text.substring(schemeMatcher.end() + 2);
            } else if (NON_WEB_SCHEME.matcher(scheme).matches()
                    || !PORT_AND_SUFFIX.matcher(text.substring(schemeMatcher.end())).matches()) {
                throw invalid("仅支持 HTTPS 网站，请使用 https:// 地址");
            }
        } else if (text.startsWith("//")) {
            text = text.substring(2);
        }

        int boundary = firstDelimiter(text);
        String authority = text.substring(0, boundary);
        String suffix = text.substring(boundary);
        String normalized = "https://" + normalizeAuthority(authority) + encodeSuffix(suffix);

        try {
            URI uri = new URI(normalized);
            // A final parse catches anything the piecewise checks let through; the value returned
            // is always the https string built above.
            if (!uri.isAbsolute() || uri.isOpaque() || uri.getHost() == null) {
                throw invalid("请输入有效的网站域名或 IP 地址");
            }
        } catch (URISyntaxException error) {
            throw invalid("地址格式不正确，请检查域名、端口和路径");
        }
        return normalized;
    }

    public static String hostLabel(String savedUrl) {
        URI uri = URI.create(normalize(savedUrl));
        String host = uri.getHost();
        // Brackets an IPv6 host if getHost returned it bare, so the label stays unambiguous once a
        // port is appended.
        if (host.indexOf(':') >= 0 && !host.startsWith("[")) host = "[" + host + "]";
        // Port 443 is already stripped by normalize, so only a non-default port appears, e.g.
        // "example.com:8443".
        return uri.getPort() == -1 || uri.getPort() == 443 ? host : host + ":" + uri.getPort();
    }

    private static int firstDelimiter(String text) {
        for (int index = 0; index < text.length(); index++) {
            char value = text.charAt(index);
            if (value == '/' || value == '?' || value == '#') return index;
        }
        return text.length();
    }

    private static String normalizeAuthority(String authority) {
        if (authority.isEmpty()) throw invalid("请输入有效的网站域名或 IP 地址");
        if (authority.indexOf('@') >= 0) {
            throw invalid("地址不能包含用户名或密码，请在网站登录页登录");
        }
        if (authority.indexOf('%') >= 0) {
            throw invalid("域名或 IP 地址不能包含百分号编码");
        }

        String host;
        String port = null;
        if (authority.startsWith("[")) {
            // The host keeps its brackets; any text after ']' must be ":port", e.g.
            // "[2001:db8::1]:8443".
            int close = authority.indexOf(']');
            if (close < 0) throw invalid("IPv6 地址需要完整的方括号，例如 [2001:db8::1]");
            host = authority.substring(0, close + 1).toLowerCase(Locale.ROOT);
            String remaining = authority.substring(close + 1);
            if (!remaining.isEmpty()) {
                if (!remaining.startsWith(":")) throw invalid("IPv6 地址后只能填写 :端口");
                port = remaining.substring(1);
            }
            try {
                if (new URI("https://" + host).getHost() == null) {
                    throw invalid("IPv6 地址格式不正确");
                }
            } catch (URISyntaxException error) {
                throw invalid("IPv6 地址格式不正确");
            }
        } else {
            int colon = authority.indexOf(':');
            if (colon >= 0) {
                if (authority.indexOf(':', colon + 1) >= 0) {
                    throw invalid("IPv6 地址需要放在方括号内");
                }
                port = authority.substring(colon + 1);
                authority = authority.substring(0, colon);
            }
            try {
                // STD3 rules reject spaces and most punctuation, and non-ASCII labels become
                // punycode before lowercasing.
                host = IDN.toASCII(authority, IDN.USE_STD3_ASCII_RULES).toLowerCase(Locale.ROOT);
            } catch (IllegalArgumentException error) {
                throw invalid("域名格式不正确，请检查空格和特殊字符");
            }
            // A single trailing root dot is allowed and kept in host but ignored for the length
            // and label checks.
            String domain = host.endsWith(".") ? host.substring(0, host.length() - 1) : host;
            if (domain.isEmpty() || domain.length() > 253) {
                throw invalid("域名为空或过长，请检查网站地址");
            }
            for (String label : domain.split("\\.", -1)) {
                // Each label is 1 to 63 lowercase letters, digits or hyphens, not starting or
                // ending with a hyphen.
                if (!label.matches("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?")) {
                    throw invalid("域名格式不正确，请检查每一段名称");
                }
            }
            if (domain.matches("[0-9.]+")) {
                String[] octets = domain.split("\\.", -1);
                if (octets.length != 4) throw invalid("IPv4 地址应包含四段数字，例如 192.168.1.110");
                for (String octet : octets) {
                    if (octet.length() > 3 || Integer.parseInt(octet) > 255
                            || (octet.length() > 1 && octet.charAt(0) == '0')) {
                        throw invalid("IPv4 每段应为 0 到 255，且不要添加前导零");
                    }
                }
            }
        }

        if (port != null) {
            if (!port.matches("[0-9]{1,5}")) throw invalid("端口应为 1 到 65535 之间的数字");
            int value = Integer.parseInt(port);
            if (value < 1 || value > 65535) throw invalid("端口应为 1 到 65535 之间的数字");
            // 443 is dropped so "example.com:443" and "example.com" normalize identically; an
            // empty port such as "example.com:" fails the digit check.
            if (value != 443) return host + ":" + value;
        }
        return host;
    }

    private static String encodeSuffix(String suffix) {
        // The first '#' starts the fragment and the first '?' before it starts the query; later
        // '#' characters stay in the fragment and get percent-encoded.
        int fragmentIndex = suffix.indexOf('#');
        String withoutFragment = fragmentIndex < 0 ? suffix : suffix.substring(0, fragmentIndex);
        int queryIndex = withoutFragment.indexOf('?');
        String path = queryIndex < 0 ? withoutFragment : withoutFragment.substring(0, queryIndex);

        StringBuilder result = new StringBuilder(encodeComponent(path, false));
        if (queryIndex >= 0) {
            result.append('?').append(encodeComponent(withoutFragment.substring(queryIndex + 1), true));
        }
        if (fragmentIndex >= 0) {
            result.append('#').append(encodeComponent(suffix.substring(fragmentIndex + 1), true));
        }
        return result.toString();
    }

    private static String encodeComponent(String value, boolean queryOrFragment) {
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < value.length();) {
            int codePoint = value.codePointAt(index);
            int width = Character.charCount(codePoint);
            // Paired surrogates combine into one code point above this range, so only an unpaired
            // surrogate is rejected.
            if (codePoint >= Character.MIN_SURROGATE && codePoint <= Character.MAX_SURROGATE) {
                throw invalid("地址包含无效字符，请重新输入该部分");
            }
            if (codePoint == '%') {
                // An existing escape is kept verbatim only if two hex digits follow; a lone '%' at
                // the end or "%zz" is refused.
                if (index + 2 >= value.length() || Character.digit(value.charAt(index + 1), 16) < 0
                        || Character.digit(value.charAt(index + 2), 16) < 0) {
                    throw invalid("百分号编码不完整；普通百分号请写为 %25");
                }
                int decoded = Integer.parseInt(value.substring(index + 1, index + 3), 16);
                // Escapes for control bytes, e.g. %0A or %7F, are refused just like raw control
                // characters.
                if (decoded < 0x20 || decoded == 0x7f) throw invalid("地址不能包含编码后的控制字符");
                builder.append(value, index, index + 3);
                index += 3;
                continue;
            }
            // Unreserved characters, sub-delimiters, ':', '/' and '@' pass through; '?' passes
            // only in query and fragment.
            if ((codePoint >= 'a' && codePoint <= 'z') || (codePoint >= 'A' && codePoint <= 'Z')
                    || (codePoint >= '0' && codePoint <= '9') || "-._~:/@!$&'()*+,;=".indexOf(codePoint) >= 0
                    || (queryOrFragment && codePoint == '?')) {
                builder.appendCodePoint(codePoint);
            } else {
                // Everything else is percent-encoded byte by byte in UTF-8 with uppercase hex, so
                // a space becomes %20 and 'é' becomes %C3%A9.
                byte[] encoded = new String(Character.toChars(codePoint)).getBytes(StandardCharsets.UTF_8);
                for (byte item : encoded) {
                    int unsigned = item & 0xff;
                    builder.append('%')
                            .append("0123456789ABCDEF".charAt(unsigned >>> 4))
                            .append("0123456789ABCDEF".charAt(unsigned & 0x0F));
                }
            }
            index += width;
        }
        return builder.toString();
    }

    private static IllegalArgumentException invalid(String message) {
        return new IllegalArgumentException(message);
    }
}
