package almero.connector.commons.cache;

/**
 * Thrown when a page is missing or does not hold the expected kind of page.
 */
public class InvalidPageException extends CacheException {
    /**
     * Extends CacheException, so catching that catches this as well.
     */
    public InvalidPageException(String message) {
        super(message);
    }
}
