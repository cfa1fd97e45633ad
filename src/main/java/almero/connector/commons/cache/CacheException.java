package almero.connector.commons.cache;

/**
 * Unchecked base of the errors raised by the cache.
 */
public class CacheException extends RuntimeException {
    /**
     * Unchecked, so cache calls need no throws clause at their callers.
     */
    public CacheException(String message) {
        super(message);
    }

    public CacheException(String message, Throwable cause) {
        super(message, cause);
    }
}
