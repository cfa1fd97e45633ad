/*
 * Thrown by FilePageLoader, among others, whenever a closed cache is used.
 */
package almero.connector.commons.cache;

public class InvalidCacheStateException extends CacheException {

    public InvalidCacheStateException(String message) {
        super(message);
    }
}
