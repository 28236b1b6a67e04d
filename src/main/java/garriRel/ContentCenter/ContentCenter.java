/*
 * Gives lazy, synchronized access to one shared instance, so every downloader reads and writes the
 * same cookie store.
 */
package garriRel.ContentCenter;

/**
 * Holds the one CookieManager that every downloader shares.
 */
public class ContentCenter {

    private static ContentCenter instance;

    /**
     * Created with the instance and never replaced.
     */
    private final CookieManager cookieManager = new CookieManager();

    public static synchronized ContentCenter getInstance() {
        if (instance == null)
            instance = new ContentCenter();
        return instance;
    }

    public CookieManager getCookieManager() {
        return cookieManager;
    }
}
