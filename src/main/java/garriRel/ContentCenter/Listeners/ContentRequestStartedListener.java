/*
 * Callback invoked when a request's download begins.
 */
package garriRel.ContentCenter.Listeners;

import garriRel.ContentCenter.ContentRequest;

public interface ContentRequestStartedListener {
    void onContentRequestStarted(ContentRequest request);
}
