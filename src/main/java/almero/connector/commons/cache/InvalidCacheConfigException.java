/*
 * Cache exception for an invalid configuration, built with or without a cause.
 */
package almero.connector.commons.cache;

public class InvalidCacheConfigException extends CacheException {
    public InvalidCacheConfigException(String message) {
        super(message);
    }

    public InvalidCacheConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
