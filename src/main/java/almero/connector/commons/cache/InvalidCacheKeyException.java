/*
 * Cache exception carrying only a message about an invalid cache key.
 */
package almero.connector.commons.cache;

public class InvalidCacheKeyException extends CacheException {

    public InvalidCacheKeyException(String message) {
        super(message);
    }
}
