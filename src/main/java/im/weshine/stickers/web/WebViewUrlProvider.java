package im.weshine.stickers.web;

/**
 * Supplies the URL a WebViewContainer loads, and the one it falls back to when that page fails.
 * An empty answer means "use the container's own URL".
 */
public interface WebViewUrlProvider {
    String getUrl();

    String getFallbackUrl();
}
