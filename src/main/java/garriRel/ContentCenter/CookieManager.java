package garriRel.ContentCenter;

import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps the cookies per host: host name -> cookie name -> attribute map, which holds the cookie's
 * own name/value plus its lowercased attributes.
 */
public class CookieManager {

    private final Map<String, Map<String, Map<String, String>>> store = new HashMap<String, Map<String, Map<String, String>>>();

    public Map<String, Map<String, Map<String, String>>> getCookieStore() {
        return store;
    }

    /**
     * Drops the host's cookies whose "expires" date has passed, and says whether any is left.
     */
    public boolean checkValidity(URLConnection connection) {
        Map<String, Map<String, String>> cookies = store.get(connection.getURL().getHost());
        if (cookies == null)
            return false;

        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        Date now = new Date();
        Iterator<Map<String, String>> it = cookies.values().iterator();
        while (it.hasNext()) {
            String expires = it.next().get("expires");
            try {
                if (expires != null && format.parse(expires.trim()).before(now))
                    it.remove();
            } catch (ParseException ignored) { }
        }
        return !cookies.isEmpty();
    }

    /**
     * Puts the host's cookies into the request's Cookie header as name=value pairs.
     */
    public void setCookies(URLConnection connection) {
        StringBuilder header = new StringBuilder();
        for (Map.Entry<String, Map<String, String>> cookie : store.get(connection.getURL().getHost()).entrySet()) {
            if (header.length() > 0)
                header.append("; ");
            header.append(cookie.getKey()).append('=').append(cookie.getValue().get(cookie.getKey()));
        }
        connection.setRequestProperty("Cookie", header.toString());
    }
}
