package im.weshine.stickers.api;

/**
 * Scheme + host (+ port) every API request goes to. The JVM system property "gif.api.base" (read
 * while no base was set) or setBaseUrl points the app at another server, e.g. a local stand-in.
 */
public class ApiConfig {

    public static final String DEFAULT_BASE_URL = "https://api.stickers.example";

    private static String baseUrl;

    public static String getBaseUrl() {
        if (baseUrl != null && !baseUrl.isEmpty()) {
            return baseUrl;
        }
        String property = System.getProperty("gif.api.base");
        if (property != null && !property.trim().isEmpty()) {
            return trimSlash(property);
        }
        return DEFAULT_BASE_URL;
    }

    /**
     * null or empty goes back to the property / default.
     */
    public static void setBaseUrl(String url) {
        baseUrl = url == null || url.trim().isEmpty() ? null : trimSlash(url);
    }

    private static String trimSlash(String url) {
        String result = url.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }
}
