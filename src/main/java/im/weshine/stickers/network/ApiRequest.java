package im.weshine.stickers.network;

import android.content.pm.PackageManager;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import im.weshine.stickers.GifApplication;
import im.weshine.stickers.account.AccountManager;
import im.weshine.stickers.api.ApiConfig;

/**
 * Builds an API URL: the path and query of the given URL on the scheme + host of
 * ApiConfig.getBaseUrl(), plus the added parameters (URL-encoded; a later value for the same key
 * replaces the earlier one; null values are left out).
 */
public class ApiRequest {

    private final String path;
    private final String query;
    private final Map<String, String> params = new LinkedHashMap<>();

    public ApiRequest(String url) {
        String rawPath = "";
        String rawQuery = null;
        try {
            URI uri = new URI(url);
            rawPath = uri.getRawPath() == null ? "" : uri.getRawPath();
            rawQuery = uri.getRawQuery();
        } catch (Exception e) {
            // Not a parseable URL: keep everything after the host as the path.
            int start = url.indexOf("://");
            int slash = start < 0 ? url.indexOf('/') : url.indexOf('/', start + 3);
            rawPath = slash < 0 ? "" : url.substring(slash);
        }
        this.path = rawPath;
        this.query = rawQuery;
    }

    public ApiRequest addParam(String key, String value) {
        if (key != null && value != null) {
            params.put(key, value);
        }
        return this;
    }

    /**
     * token and uid of the signed-in account (left out when logged out).
     */
    public ApiRequest addAuthParams() {
        addParam("token", AccountManager.getToken());
        addParam("uid", AccountManager.getUid());
        return this;
    }

    /**
     * platform and the app's version name, sent with every content request.
     */
    public ApiRequest addCommonParams() {
        addParam("platform", "android");
        GifApplication app = GifApplication.getInstance();
        if (app != null) {
            try {
                addParam("version", app.getPackageManager()
                        .getPackageInfo(app.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return this;
    }

    public String buildUrl() {
        StringBuilder sb = new StringBuilder(ApiConfig.getBaseUrl());
        sb.append(path);
        String encoded = encodeParams(params);
        boolean hasQuery = query != null && !query.isEmpty();
        if (hasQuery || !encoded.isEmpty()) {
            sb.append('?');
        }
        if (hasQuery) {
            sb.append(query);
            if (!encoded.isEmpty()) {
                sb.append('&');
            }
        }
        sb.append(encoded);
        return sb.toString();
    }

    /**
     * k1=v1&k2=v2 with UTF-8 URL encoding.
     */
    static String encodeParams(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
