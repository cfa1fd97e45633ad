package almero.connector.commons.cache;

/**
 * Page lifecycle: FREE is unassigned, LOADED is numbered and handed out, MODIFIED has been written
 * since.
 */
enum PageState {
    FREE, LOADED, MODIFIED
}
