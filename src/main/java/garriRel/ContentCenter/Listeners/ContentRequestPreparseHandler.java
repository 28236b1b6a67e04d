package garriRel.ContentCenter.Listeners;

/**
 * Returns the URL to fetch in place of the one given.
 */
public interface ContentRequestPreparseHandler {
    String preparseUrl(String url);
}
