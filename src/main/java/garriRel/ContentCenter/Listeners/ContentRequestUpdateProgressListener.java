package garriRel.ContentCenter.Listeners;

import garriRel.ContentCenter.ContentRequest;

/**
 * downloaded is the total so far, read the last chunk's size, length the announced size or -1.
 */
public interface ContentRequestUpdateProgressListener {
    void onContentRequestUpdateProgress(ContentRequest request, int downloaded, int read, int length);
}
