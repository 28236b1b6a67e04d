package garriRel.ContentCenter;

/**
 * The Content-Types that a request accepts, by their prefix.
 */
public enum ContentMime {
    ANY(""), TEXT("text/"), IMAGE("image/");

    private final String prefix;

    ContentMime(String prefix) {
        this.prefix = prefix;
    }

    public boolean isValid(String contentType) {
        return contentType != null && contentType.startsWith(prefix);
    }
}
