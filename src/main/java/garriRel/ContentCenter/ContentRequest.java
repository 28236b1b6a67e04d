/*
 * Carries one download's URL, its options and its listener callbacks; callers fill the public
 * fields directly before handing the request to a downloader.
 */
package garriRel.ContentCenter;

import garriRel.ContentCenter.Listeners.ContentRequestFailedListener;
import garriRel.ContentCenter.Listeners.ContentRequestPreparseHandler;
import garriRel.ContentCenter.Listeners.ContentRequestStartedListener;
import garriRel.ContentCenter.Listeners.ContentRequestUpdateProgressListener;

/**
 * One URL to download, with its options and listeners. Set canceled to stop a running download.
 */
public class ContentRequest {

    public String url;
    public boolean needsCrypt;
    public boolean needsCookie;
    /**
     * Volatile so that a flag set on another thread is seen by the running download.
     */
    public volatile boolean canceled;
    /**
     * Defaults to ANY, whose empty prefix accepts every non-null Content-Type.
     */
    public ContentMime mime = ContentMime.ANY;
    public ContentRequestPreparseHandler preparseHandler;
    public ContentRequestStartedListener downloadStartedListener;
    public ContentRequestUpdateProgressListener downloadUpdateProgressListener;
    public ContentRequestFailedListener downloadFailedListener;

    public ContentRequest(String url) {
        this.url = url;
    }
}
