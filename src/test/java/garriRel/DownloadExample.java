/*
 * Runs API10 on each URL in the comma-separated url system property, then prints each body's size
 * and text, or the failure type, and finally the whole cookie store.
 */
package garriRel;

import garriRel.ContentCenter.APIVersion.API10;
import garriRel.ContentCenter.ContentCenter;
import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.Listeners.ContentRequestFailedListener;
import garriRel.Helper.UniversalGetter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: mvn -q test -Dtest=DownloadExample -Durl=URL[,URL...]
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {

    @Test
    public void run() {
        UniversalGetter.setContext(RuntimeEnvironment.getApplication());
        for (String url : System.getProperty("url").split(",")) {
            ContentRequest request = new ContentRequest(url);
            // Cookies from earlier URLs are sent to later ones on the same host, since all of them
            // share the ContentCenter store.
            request.needsCookie = true;
            request.downloadFailedListener = new ContentRequestFailedListener() {
                @Override
                public void onContentRequestFailed(ContentRequest request, FailType failType) {
                    System.out.println(request.url + " failed: " + failType);
                }
            };
            // A null result means failure, which the listener above has already printed.
            byte[] body = new API10().download(request);
            if (body != null)
                System.out.println(url + ": " + body.length + " bytes\n" + new String(body));
        }
        System.out.println("cookies: " + ContentCenter.getInstance().getCookieManager().getCookieStore());
    }
}
