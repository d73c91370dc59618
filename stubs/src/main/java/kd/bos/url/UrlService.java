/* Stand-in for the host platform: URLs of the site, built from the base address in the system
   property kd.bos.url.base (default http://localhost:8080/ierp). */
package kd.bos.url;

public final class UrlService {

    private static final String BASE_PROPERTY = "kd.bos.url.base";

    private UrlService() {
    }

    /**
     * The base address, without a trailing slash.
     */
    public static String getDomainContextUrl() {
        String base = System.getProperty(BASE_PROPERTY, "http://localhost:8080/ierp").trim();
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    /**
     * A full address for an image path: the base address followed by the path; a path that is
     * already an http(s) address, or blank, is returned as is.
     */
    public static String getImageFullUrl(String path) {
        if (path == null || path.trim().isEmpty() || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return getDomainContextUrl() + (path.startsWith("/") ? path : "/" + path);
    }
}
