/*
 * Callback that receives the request and the kind of failure when a download does not complete.
 */
package garriRel.ContentCenter.Listeners;

import garriRel.ContentCenter.ContentRequest;

public interface ContentRequestFailedListener {
    enum FailType { INVALID_MIME, CANCELED, DATA_LENGHT, MALFORMED_URL, IO_EXCEPTION }

    void onContentRequestFailed(ContentRequest request, FailType failType);
}
