/*
 * Downloads the bytes named by a ContentRequest over a URLConnection and reports start, progress
 * and failure through the request's optional listeners. download first rewrites the URL (through
 * APIManager when needsCrypt is set, then through the preparse handler), opens the connection and,
 * for cookie requests, applies cookies and records any Set-Cookie headers into the per-host store
 * taken from the shared CookieManager. After a MIME check it reads either into an array of the
 * announced length or into an array grown chunk by chunk. Each failure path calls the failed
 * listener, if set, and returns null; the failed listener is set through the request, the operator
 * list through setWrongMobileOperators.
 */
package garriRel.ContentCenter.APIVersion;

import android.content.Context;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;

import garriRel.ContentCenter.ContentCenter;
import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.CookieManager;
import garriRel.ContentCenter.Listeners.ContentRequestFailedListener;
import garriRel.Helper.Develop;
import garriRel.Helper.UniversalGetter;
import garriRel.Networking.APIManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutionException;

public class API10 implements APIBase {

    CookieManager cookieManager;
    /**
     * Maps host to cookie name to that cookie's attributes; the attribute map also holds the
     * cookie's own name mapped to its value, so "sid=abc; Path=/" from host h ends up as
     * store[h]["sid"] = {sid=abc, path=/}.
     */
    Map<String, Map<String, Map<String, String>>> store;

    /**
     * Runs CookieStorer as an AsyncTask but blocks on get(), so the caller waits until parsing
     * ends; interruption and execution errors are swallowed.
     */
    public void storeCookies(URLConnection connection) {
        if (connection != null) {
            try{
                new CookieStorer().execute(connection).get();
            } catch (InterruptedException | ExecutionException e) { }
        }
    }

    /**
     * Parses every Set-Cookie header of the connection into store under the URL's host; errors are
     * printed and the task still returns true.
     */
    class CookieStorer extends AsyncTask<URLConnection, Void, Boolean> {
        @Override
        protected Boolean doInBackground(URLConnection... urlConnections) {
            try {
                URLConnection connection = urlConnections[0];
                String host = connection.getURL().getHost();
                String headerName, nameValue;
                Map<String, String> attributes;
                Map<String, Map<String, String>> hostCookies;

                StringTokenizer st;

                // The host map is created once and reused, so a later cookie with the same name
                // replaces the earlier entry.
                if (store.containsKey(host)) {
                    hostCookies = store.get(host);
                } else {
                    hostCookies = new HashMap<String, Map<String, String>>();
                    store.put(host, hostCookies);
                }

                // Index 0 is skipped because for HTTP connections it holds the status line, whose
                // key is null and would end the loop at once; the loop stops at the first null
                // key.
                int i = 1;
                while((headerName = connection.getHeaderFieldKey(i)) != null) {
                    if (headerName.equalsIgnoreCase("Set-Cookie")) {
                        attributes = new HashMap<String, String>();

                        st = new StringTokenizer(connection.getHeaderField(i), ";");

                        if (st.hasMoreTokens()) {
                            String nt = st.nextToken();
                            // The first token is name=value and keeps its case. A token with no
                            // '=' is stored under its name with an empty value.
                            if (nt.indexOf('=') < 0) nt += "=";
                            String name = nt.substring(0, nt.indexOf('='));
                            String value = nt.substring(nt.indexOf('=')+1, nt.length());
                            // The attribute map is registered before it is filled; it is the same
                            // object, so later puts are visible through the store.
                            hostCookies.put(name, attributes);
                            attributes.put(name, value);
                        }
                        while (st.hasMoreTokens()) {
                            nameValue = st.nextToken();
                            if (nameValue.indexOf('=') < 0) nameValue += "=";
                            // Attribute names are trimmed and lowercased while values stay
                            // untrimmed; a flag such as " Secure" becomes "secure" with an empty
                            // value.
                            attributes.put(nameValue.substring(0, nameValue.indexOf('=')).trim().toLowerCase(), nameValue.substring(nameValue.indexOf('=') + 1, nameValue.length()));
                        }
                    }
                    i++;
                }
            } catch (Exception e) { e.printStackTrace(); }
            return true;
        }
    }

    public byte[] download(ContentRequest request) {
        Develop.log(this.getClass(), "DWN START EXECUTOR");
        URLConnection connection = null;
        InputStream _is = null;
        BufferedInputStream bis = null;

        byte[] final_data = null;
        byte[] data;

        try {
            // The URL is transformed in a fixed order: encryption request first, then the preparse
            // handler sees the already rewritten URL.
            String _tmpUrl = request.url;
            if (request.needsCrypt)
                _tmpUrl = APIManager.getInstance().getRequest(_tmpUrl);
            if (request.preparseHandler != null)
                _tmpUrl = request.preparseHandler.preparseUrl(_tmpUrl);

            URL url = new URL(_tmpUrl);
            connection = url.openConnection();

            Develop.log(this.getClass(), "DWN OPENED CONNECTION");

            // Connecting may take up to 5 seconds, and each read may block up to 60 seconds before
            // an IOException.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(60000);

            Develop.log(this.getClass(), "DWN CONNECTION TIMEOUT ");

            if (request.downloadStartedListener != null)
                request.downloadStartedListener.onContentRequestStarted(request);

            if (request.needsCookie) {
                // Outgoing cookies are set only when the manager accepts the connection, but
                // incoming cookies are stored in either case.
                if (cookieManager.checkValidity(connection))
                    cookieManager.setCookies(connection);

                storeCookies(connection);
            }

            try {
                connection.connect();
            } catch (Exception e) {
                // A failed connect is reported as IO_EXCEPTION and ends the download with null.
                if (request.downloadFailedListener != null)
                    request.downloadFailedListener.onContentRequestFailed(request, ContentRequestFailedListener.FailType.IO_EXCEPTION);

                return null;
            }

            Develop.log(this.getClass(), "DWN CONNECTION CONNECT");

            String mime = connection.getContentType();
            // isValid is called with the content type before the null test, so it receives null
            // when the server sends no type; such responses are then accepted.
            if (request.mime.isValid(mime) || mime == null) {
                _is = connection.getInputStream();
                int dataLenght = -1;

                boolean wrongOperator = false;
                if (wrongMobileOperators != null) {
                    TelephonyManager telephonyManager = (TelephonyManager)UniversalGetter.getContext().getSystemService(Context.TELEPHONY_SERVICE);
                    String operator = telephonyManager.getNetworkOperator();
                    for (Hashtable<String, String> h : wrongMobileOperators) {
                        // The device operator string is compared to mcc and mnc joined, so mcc
                        // "222" with mnc "10" matches operator "22210".
                        if ((h.get("mcc") + h.get("mnc")).equals(operator)) {
                            wrongOperator = true;
                            break;
                        }
                    }
                }

                // The announced length is used only when a non-empty operator list is set and the
                // device operator matches none of it; otherwise dataLenght stays -1 and the
                // streaming branch runs. getContentLength also gives -1 when the length is
                // unknown.
                if (!wrongOperator && wrongMobileOperators != null && wrongMobileOperators.size() > 0)
                    dataLenght = connection.getContentLength();

                bis = new BufferedInputStream(_is, 8192);

                if (request.downloadUpdateProgressListener != null)
                    request.downloadUpdateProgressListener.onContentRequestUpdateProgress(request, 0, 0, dataLenght);

                // Known length: the array is filled in place, each read asking only for the bytes
                // still missing.
                if (dataLenght > 0) {
                    data = new byte[dataLenght];
                    int tmpDownload = 0;
                    int readed = 0;
                    while (tmpDownload < dataLenght) {
                        // Cancellation is checked before each read and drops everything read so
                        // far.
                        if (!request.canceled) {
                            readed = bis.read(data, tmpDownload, data.length - tmpDownload);
                            if (readed == -1)
                                break;
                            tmpDownload += readed;
                            if (request.downloadUpdateProgressListener != null)
                                request.downloadUpdateProgressListener.onContentRequestUpdateProgress(request, tmpDownload, readed, dataLenght);
                        } else {
                            if (request.downloadFailedListener != null)
                                request.downloadFailedListener.onContentRequestFailed(request, ContentRequestFailedListener.FailType.CANCELED);
                            return null;
                        }
                    }
                    bis.close();
                    // Fewer bytes than announced, from early end of stream, yields null.
                    if (tmpDownload != dataLenght) {
                        if (request.downloadFailedListener != null)
                            request.downloadFailedListener.onContentRequestFailed(request, ContentRequestFailedListener.FailType.DATA_LENGHT);

                        try {
                            if (_is != null)
                                _is.close();
                            bis.close();
                        } catch (IOException ignored) { }

                        return null;
                    }
                } else {
                    // Unknown length: reads go into an 8 KB buffer and each chunk is appended by
                    // allocating a new array, so reads of 8192, 8192 and 100 bytes give arrays of
                    // 8192, 16384 and 16484 bytes.
                    data = new byte[0];
                    int readed = 0;
                    byte[] buffer = new byte[8192];

                    while (true) {
                        int bytesRead;
                        if ((bytesRead = bis.read(buffer)) >= 0) {
                            // Here cancellation is checked after a read has returned, so one chunk
                            // may arrive before the download stops.
                            if (!request.canceled) {
                                readed += bytesRead;
                                if (request.downloadUpdateProgressListener != null)
                                    request.downloadUpdateProgressListener.onContentRequestUpdateProgress(request, readed, bytesRead, dataLenght);
                            } else {
                                if (request.downloadFailedListener != null)
                                    request.downloadFailedListener.onContentRequestFailed(request, ContentRequestFailedListener.FailType.CANCELED);
                                // After cancellation the bytes read so far are dropped.
                                return null;
                            }

                            byte[] newData = new byte[data.length + bytesRead];
                            System.arraycopy(data, 0, newData, 0, data.length);
                            System.arraycopy(buffer, 0, newData, data.length, bytesRead);
                            data = newData;
                            buffer = new byte[8192];
                        } else
                            break;
                    }
                    bis.close();
                }

                // Closing here precedes handing the bytes back; the finally block closes the
                // streams again and ignores errors from that.
                try {
                    if (_is != null)
                        _is.close();
                    bis.close();
                } catch (IOException ignored) { }

                final_data = data;
            } else {
                // A content type rejected by the request's MIME check is reported as INVALID_MIME
                // without reading the body.
                if (request.downloadFailedListener != null)
                    request.downloadFailedListener.onContentRequestFailed(request, ContentRequestFailedListener.FailType.INVALID_MIME);

                try {
                    if (_is != null)
                        _is.close();
                    if (bis != null)
                        bis.close();
                } catch (IOException ignored) { }

                return null;
            }
        } catch (MalformedURLException mue) {
            if (request.downloadFailedListener != null)
                request.downloadFailedListener.onContentRequestFailed(request, ContentRequestFailedListener.FailType.MALFORMED_URL);
        } catch (IOException e) {
            e.printStackTrace();
            Develop.log(this.getClass(), "CR: Error 21 -> " + e.getMessage());
            if (request.downloadFailedListener != null)
                request.downloadFailedListener.onContentRequestFailed(request, ContentRequestFailedListener.FailType.IO_EXCEPTION);
        } catch (Exception e) {
            if (request.downloadFailedListener != null)
                request.downloadFailedListener.onContentRequestFailed(request, ContentRequestFailedListener.FailType.INVALID_MIME);
        } finally {
            try {
                if (_is != null)
                    _is.close();
                if (bis != null)
                    bis.close();
            } catch (IOException e) { }
        }

        // Only the success path sets final_data, so every failure above returns null.
        return final_data;
    }

    /**
     * Runs the whole download on the calling thread, including the blocking wait for cookie
     * parsing.
     */
    public byte[] downloadSync(final ContentRequest request) {
        return download(request);
    }

    /**
     * Each entry is read through its "mcc" and "mnc" keys; null by default, which keeps the
     * announced length unused.
     */
    private List<Hashtable<String, String>> wrongMobileOperators;

    public void setWrongMobileOperators(List<Hashtable<String, String>> wrongMobileOperators) {
        this.wrongMobileOperators = wrongMobileOperators;
    }

    /**
     * Needs ContentCenter to be set up already, since the cookie manager and its store are fetched
     * here and kept for all later downloads.
     */
    public API10() {
        wrongMobileOperators = null;
        cookieManager = ContentCenter.getInstance().getCookieManager();
        store = cookieManager.getCookieStore();
    }
}
