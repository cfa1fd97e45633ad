/*
 * Thrown when a page count would exceed a supported limit.
 */
package almero.connector.commons.cache;

public class ResourceExhaustedException extends CacheException {
    public ResourceExhaustedException(String message) {
        super(message);
    }
}
