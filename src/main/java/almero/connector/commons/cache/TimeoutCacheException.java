/*
 * A CacheException subtype that carries only a message.
 */
package almero.connector.commons.cache;

public class TimeoutCacheException extends CacheException {
    public TimeoutCacheException(String message) {
        super(message);
    }
}
