/*
 * Derives a download's MIME type from its file extension and picks a file name from a
 * Content-Disposition header or, failing that, the URL's last path segment, always passing the
 * name through safeName so it holds no path separators or control characters.
 */
package cn.lornefen.home;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DownloadNames {
    private static final String BINARY = "application/octet-stream";
    /**
     * Matches each filename or filename* parameter, taking either a quoted value with backslash
     * escapes or everything up to the next semicolon.
     */
    private static final Pattern DISPOSITION_NAME = Pattern.compile(
            "(?:^|;)\\s*(filename\\*?)\\s*=\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[^;]*)\\s*(?=;|$)",
            Pattern.CASE_INSENSITIVE);

    private DownloadNames() {
    }

    static String mimeType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // No dot or a trailing dot means no usable extension; "Report.PDF" looks up "pdf", and
        // "a.tar.gz" looks up only "gz".
        if (dot < 0 || dot == fileName.length() - 1) return BINARY;
        String extension = fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mimeType == null ? BINARY : mimeType;
    }

    static String webFileName(String url, String contentDisposition) {
        String plainName = null;
        if (contentDisposition != null) {
            Matcher matcher = DISPOSITION_NAME.matcher(contentDisposition);
            while (matcher.find()) {
                String value = matcher.group(2).trim();
                if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1).replaceAll("\\\\(.)", "$1");
                }
                if (matcher.group(1).endsWith("*")) {
                    int firstQuote = value.indexOf('\'');
                    int secondQuote = value.indexOf('\'', firstQuote + 1);
                    // Requires a non-empty charset before the first quote; the language tag
                    // between the quotes is ignored.
                    if (firstQuote > 0 && secondQuote >= 0) {
                        String charset = value.substring(0, firstQuote);
                        if (charset.equalsIgnoreCase("UTF-8") || charset.equalsIgnoreCase("ISO-8859-1")) {
                            try {
                                String decoded = URLDecoder.decode(
                                        value.substring(secondQuote + 1).replace("+", "%2B"), charset);
                                // The first decodable extended name wins at once; decode errors
                                // fall through to later parameters.
                                if (!decoded.isEmpty()) return safeName(decoded);
                            } catch (IllegalArgumentException ignored) {
                            } catch (UnsupportedEncodingException ignored) {
                            }
                        }
                    }
                } else if (!value.isEmpty() && plainName == null) {
                    // Only the first non-empty plain name is kept, and it is used only when no
                    // extended name decoded, whatever their order in the header.
                    plainName = value;
                }
            }
        }
        if (plainName != null) return safeName(plainName);

        String path = Uri.parse(url).getLastPathSegment();
        return safeName(path == null || path.isEmpty() ? "download" : path);
    }

    private static String safeName(String name) {
        // For example "../etc" becomes ".._etc"; names that end up empty, "." or ".." fall back to
        // "download".
        String safeName = name.replaceAll("[\\\\/\\p{Cntrl}]", "_");
        return safeName.isEmpty() || safeName.equals(".") || safeName.equals("..") ? "download" : safeName;
    }
}
