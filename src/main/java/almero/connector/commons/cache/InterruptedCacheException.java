/*
 * Thrown when a thread is interrupted while waiting for a free cache page, keeping the
 * interruption as cause.
 */
package almero.connector.commons.cache;

public class InterruptedCacheException extends CacheException {

    public InterruptedCacheException(String message, Throwable cause) {
        super(message, cause);
    }
}
