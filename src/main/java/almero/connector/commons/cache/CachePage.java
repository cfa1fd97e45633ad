/*
 * Forms the base of the cache page kinds: a page object holds only its number and loader, and
 * every read or write passes that number and a callback to the loader's pageLoader(), so the page
 * object never keeps a Page reference. code() identifies the page kind, and displayCode names the
 * three known codes.
 */
package almero.connector.commons.cache;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

/**
 * The page abstract class, a {@link CachePage} is identified by its page number and gives access
 * to the underlying page through its {@link CachePageLoader}.
 */
abstract class CachePage {
    static final byte BTREE_NODE_CODE = 'N';
    static final byte BTREE_LEAF_CODE = 'L';
    static final byte DATA_CODE = 'D';

    private final CachePageLoader pageLoader;
    private final int pageNumber;

    CachePage(final CachePageLoader pageLoader, final int pageNumber) {
        this.pageLoader = pageLoader;
        this.pageNumber = pageNumber;
    }

    static String displayCode(final byte code) {
        final String name;
        switch (code) {
            case BTREE_NODE_CODE:
                name = "BTREE_NODE";
                break;
            case BTREE_LEAF_CODE:
                name = "BTREE_LEAF";
                break;
            case DATA_CODE:
                name = "DATA";
                break;
            default:
                name = "UNKNOWN";
                break;
        }
        // Shows the code in hex, then as a character with its name: the node code gives "4e (N -
        // BTREE_NODE)".
        return String.format("%1$x (%1$c - %2$s)", code, name);
    }

    abstract byte code();

    CachePageLoader pageLoader() {
        return pageLoader;
    }

    int pageNumber() {
        return pageNumber;
    }

    <T> T applyToPage(final Function<Page, T> function) {
        return pageLoader.pageLoader().applyToPage(pageNumber, function);
    }

    /**
     * This int variant avoids boxing for the counts and indexes read from a page.
     */
    int applyToPageAsInt(final ToIntFunction<Page> function) {
        return pageLoader.pageLoader().applyToPageAsInt(pageNumber, function);
    }

    void consumePage(final Consumer<Page> consumer) {
        pageLoader.pageLoader().consumePage(pageNumber, consumer);
    }

    boolean testPage(final Predicate<Page> predicate) {
        return pageLoader.pageLoader().testPage(pageNumber, predicate);
    }
}
