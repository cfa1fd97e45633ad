/*
 * Thrown when a page is created or written while its loader is read-only.
 */
package almero.connector.commons.cache;

public class ReadOnlyPageException extends CacheException {
    public ReadOnlyPageException(String message) {
        super(message);
    }
}
