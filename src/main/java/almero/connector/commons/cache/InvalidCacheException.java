/*
 * Cache exception carrying only a message about an invalid cache.
 */
package almero.connector.commons.cache;

public class InvalidCacheException extends CacheException {

    public InvalidCacheException(String message) {
        super(message);
    }
}
