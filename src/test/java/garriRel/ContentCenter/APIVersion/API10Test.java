/*
 * Drives API10 against a local HTTP server whose paths return a fixed body, set cookies, answer
 * 404 or announce more bytes than they send. The test class is itself each request's started,
 * progress and failure listener, and it records the calls in fields that the assertions read. A
 * Robolectric application context supplies the telephony service, whose network operator is fixed
 * so that the wrong-operator list can be made to match it or not.
 */
package garriRel.ContentCenter.APIVersion;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import garriRel.ContentCenter.ContentCenter;
import garriRel.ContentCenter.ContentMime;
import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.Listeners.ContentRequestFailedListener;
import garriRel.ContentCenter.Listeners.ContentRequestPreparseHandler;
import garriRel.ContentCenter.Listeners.ContentRequestStartedListener;
import garriRel.ContentCenter.Listeners.ContentRequestUpdateProgressListener;
import garriRel.Helper.UniversalGetter;
import garriRel.Networking.APIManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static garriRel.ContentCenter.Listeners.ContentRequestFailedListener.FailType.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class API10Test implements ContentRequestStartedListener, ContentRequestUpdateProgressListener, ContentRequestFailedListener {

    /**
     * Eleven bytes; the progress lengths of 11 in the assertions come from this.
     */
    static final byte[] BODY = "hello world".getBytes();

    HttpServer server;
    String base;
    /**
     * Volatile because the handler runs on the server's thread while the test thread reads these
     * after a download.
     */
    volatile String lastUri, lastCookie;
    int started;
    /**
     * Copied into request.canceled on every progress callback, which lets a test cancel
     * mid-download.
     */
    boolean cancel;
    List<String> progress = new ArrayList<>();
    List<FailType> fails = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        UniversalGetter.setContext(context);
        // The operator string is the MCC followed by the MNC, here 310 and 26, which
        // readsToEndOnWrongMobileOperator matches.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("31026");
        // Port 0 asks for a free ephemeral port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                lastUri = exchange.getRequestURI().toString();
                lastCookie = exchange.getRequestHeaders().getFirst("Cookie");
                Headers headers = exchange.getResponseHeaders();
                headers.set("Content-Type", "text/plain");
                if (path.equals("/cookies")) {
                    headers.add("Set-Cookie", "sid=1; Path=/; HttpOnly");
                    headers.add("Set-Cookie", "lang=en");
                    // Already expired, so it is not among the cookies the next request is expected
                    // to send.
                    headers.add("Set-Cookie", "old=1; Expires=Wed, 21 Oct 2015 07:28:00 GMT");
                }
                if (path.equals("/missing")) {
                    // A length of -1 sends no body; the client is expected to report this 404 as
                    // IO_EXCEPTION.
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    // /short announces 22 bytes but writes only 11, so a client that trusts
                    // Content-Length receives too little data.
                    exchange.sendResponseHeaders(200, path.equals("/short") ? BODY.length * 2 : BODY.length);
                    exchange.getResponseBody().write(BODY);
                }
                exchange.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    ContentRequest request(String path) {
        ContentRequest request = new ContentRequest(base + path);
        request.downloadStartedListener = this;
        request.downloadUpdateProgressListener = this;
        request.downloadFailedListener = this;
        return request;
    }

    static List<Hashtable<String, String>> operators(String mcc, String mnc) {
        Hashtable<String, String> operator = new Hashtable<>();
        operator.put("mcc", mcc);
        operator.put("mnc", mnc);
        return Collections.singletonList(operator);
    }

    @Override
    public void onContentRequestStarted(ContentRequest request) {
        started++;
    }

    @Override
    public void onContentRequestUpdateProgress(ContentRequest request, int downloaded, int read, int length) {
        progress.add(downloaded + "," + read + "," + length);
        // Setting canceled from inside the callback is how reportsEachFailure triggers CANCELED.
        request.canceled = cancel;
    }

    @Override
    public void onContentRequestFailed(ContentRequest request, FailType failType) {
        fails.add(failType);
    }

    @Test
    public void downloadsWholeBodyToEndAndByContentLength() {
        API10 api = new API10();
        assertArrayEquals(BODY, api.download(request("/")));
        assertEquals(1, started);
        // With no operator list, the first progress call reports length -1, so the body is read to
        // its end rather than by Content-Length.
        assertEquals("0,0,-1", progress.get(0));
        assertTrue(progress.get(progress.size() - 1).startsWith(BODY.length + ","));

        progress.clear();
        api.setWrongMobileOperators(operators("999", "99"));
        assertArrayEquals(BODY, api.downloadSync(request("/")));
        // A list that does not match 310/26 makes the announced length of 11 count: one start
        // call, 0,0,11, and then one chunk of 11 bytes.
        assertEquals(Arrays.asList("0,0,11", "11,11,11"), progress);
        assertTrue(fails.isEmpty());
    }

    @Test
    public void reportsEachFailure() {
        API10 api = new API10();
        // Appending " not a url" to base puts a space into the URL, which is expected to fail as
        // MALFORMED_URL.
        assertNull(api.download(request(" not a url")));
        ContentRequest image = request("/");
        image.mime = ContentMime.IMAGE;
        assertNull(api.download(image));
        assertNull(api.download(request("/missing")));
        cancel = true;
        api.download(request("/"));
        cancel = false;
        // The non-matching list makes the client trust the announced 22 bytes, so receiving 11
        // yields DATA_LENGHT.
        api.setWrongMobileOperators(operators("999", "99"));
        assertNull(api.download(request("/short")));
        server.stop(0);
        assertNull(api.download(request("/")));
        assertEquals(Arrays.asList(MALFORMED_URL, INVALID_MIME, IO_EXCEPTION, CANCELED, DATA_LENGHT, IO_EXCEPTION), fails);
    }

    @Test
    public void readsToEndOnWrongMobileOperator() {
        API10 api = new API10();
        // This list matches the device operator 310/26, so the download ignores Content-Length and
        // reports -1.
        api.setWrongMobileOperators(operators("310", "26"));
        assertArrayEquals(BODY, api.download(request("/")));
        assertEquals("0,0,-1", progress.get(0));
    }

    @Test
    public void sendsStoredValidCookiesToTheSameHost() {
        ContentRequest first = request("/cookies");
        first.needsCookie = true;
        new API10().download(first);
        ContentRequest second = request("/");
        second.needsCookie = true;
        // A fresh API10 still sees the first response's cookies, because the store lives in the
        // ContentCenter singleton.
        new API10().download(second);

        List<String> sent = Arrays.asList(lastCookie.split("; "));
        // Three cookies were set, but old expired in 2015, so only sid and lang are sent.
        assertEquals(2, sent.size());
        assertTrue(sent.containsAll(Arrays.asList("sid=1", "lang=en")));
        // Attribute names are stored lowercased, so Path=/ is read back under "path".
        assertEquals("/", ContentCenter.getInstance().getCookieManager().getCookieStore().get("127.0.0.1").get("sid").get("path"));
    }

    @Test
    public void encryptsTheQueryBeforeThePreparseHandler() throws Exception {
        byte[] key = "0123456789abcdef".getBytes();
        APIManager.getInstance().setKey(key);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        // Rebuilds what APIManager.getRequest yields for the query a=1&b=2, using the same cipher
        // and Base64 flags.
        String query = Base64.encodeToString(cipher.doFinal("a=1&b=2".getBytes()), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);

        final List<String> handed = new ArrayList<>();
        ContentRequest request = request("/enc?a=1&b=2");
        request.needsCrypt = true;
        request.preparseHandler = new ContentRequestPreparseHandler() {
            @Override
            public String preparseUrl(String url) {
                handed.add(url);
                return url;
            }
        };
        assertArrayEquals(BODY, new API10().download(request));
        // URL-safe Base64 without padding needs no escaping, so the server sees the ciphertext as
        // sent.
        assertEquals("/enc?" + query, lastUri);
        // The handler receives the already-encrypted URL, which shows that encryption runs first.
        assertEquals(Collections.singletonList(base + "/enc?" + query), handed);
    }

    @Test
    public void fetchesThePreparsedUrl() {
        ContentRequest request = request("/wrong");
        request.preparseHandler = new ContentRequestPreparseHandler() {
            @Override
            public String preparseUrl(String url) {
                return url.replace("/wrong", "/right");
            }
        };
        assertArrayEquals(BODY, new API10().download(request));
        // The server was asked for /right, so the handler's return value replaces the request URL.
        assertEquals("/right", lastUri);
    }
}
