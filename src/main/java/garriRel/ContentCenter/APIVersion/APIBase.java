/*
 * Declares what a downloader version offers: fetching a request's body as bytes, keeping a
 * response's cookies, and taking a list of mobile operators.
 */
package garriRel.ContentCenter.APIVersion;

import garriRel.ContentCenter.ContentRequest;

import java.net.URLConnection;
import java.util.Hashtable;
import java.util.List;

/**
 * The calls that a downloader version offers.
 */
public interface APIBase {
    byte[] download(ContentRequest request);

    byte[] downloadSync(ContentRequest request);

    void storeCookies(URLConnection connection);

    void setWrongMobileOperators(List<Hashtable<String, String>> wrongMobileOperators);
}
