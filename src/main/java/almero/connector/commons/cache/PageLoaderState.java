/*
 * Loader modes: READ serves existing pages only, LOAD also creates pages, and CLOSED rejects
 * access.
 */
package almero.connector.commons.cache;

enum PageLoaderState {
    READ, LOAD, CLOSED
}
