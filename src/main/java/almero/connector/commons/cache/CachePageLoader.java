package almero.connector.commons.cache;

import java.io.Closeable;

/**
 * A page loader with the proper keys and lifecycle to store immutable items.
 *
 * <p>The page loader can be switched back and forth between <em>read</em> and <em>load</em> mode.
 * In <em>read</em> mode, calls to {@code newXxxPage()} will throw a {@link ReadOnlyPageException}.
 */
class CachePageLoader implements Closeable {

    private final PageLoader pageLoader;

    private CachePageLoader(PageLoader pageLoader) {
        this.pageLoader = pageLoader;
    }

    static CachePageLoader of(PageLoader pageLoader) {
        return new CachePageLoader(pageLoader);
    }

    /**
     * Closes the underlying page loader.
     */
    @Override
    public void close() {
        pageLoader.close();
    }

    /**
     * Returns a header page.
     *
     * @return a header page.
     */
    HeaderPage headerPage() {
        return HeaderPage.of(pageLoader);
    }

    /**
     * Retrieves a cache page.
     *
     * @param pageNumber the page number.
     * @param klass      the expected type of page.
     * @param <T>        the expected type of page.
     * @return the cache page if exists.
     */
    <T extends CachePage> T page(int pageNumber, Class<T> klass) {
        return pageLoader.applyToPage(pageNumber, page -> {
            // The header page also holds the file header, so its page type code sits right after
            // the header bytes instead of at index 0.
            int offset = (pageNumber == HeaderPage.PAGE_NUMBER) ? HeaderPage.HEADER_LENGTH : 0;
            byte code = page.get(offset);
            switch (code) {
                // A 'D' code that does not match the requested type breaks out to the generic
                // invalid page error below, unlike 'L' and 'N', which report the incompatible
                // type.
                case CachePage.DATA_CODE:
                    if (klass.isAssignableFrom(DataPage.class)) {
                        return klass.cast(DataPage.of(this, pageNumber));
                    }
                    break;
                case CachePage.BTREE_LEAF_CODE:
                    if (klass.isAssignableFrom(BTreeLeafPage.class)) {
                        // The offset is passed on so a leaf page sharing page 0 with the header
                        // starts its layout after the header bytes.
                        return klass.cast(BTreeLeafPage.of(this, pageNumber, offset));
                    }
                    throw new InvalidPageException(
                            String.format(
                                    "Found page %d with code %s incompatible with %s",
                                    pageNumber, CachePage.displayCode(code), klass.getName()
                            )
                    );
                case CachePage.BTREE_NODE_CODE:
                    if (klass.isAssignableFrom(BTreeNodePage.class)) {
                        return klass.cast(BTreeNodePage.of(this, pageNumber));
                    }
                    throw new InvalidPageException(
                            String.format(
                                    "Found page %d with code %s incompatible with %s",
                                    pageNumber, CachePage.displayCode(code), klass.getName()
                            )
                    );
                default:
                    break;
            }
            throw new InvalidPageException(
                    String.format(
                            "Page code %d '%s' is not valid for page %d",
                            code, (char) code, pageNumber
                    )
            );
        });
    }

    /**
     * Creates a new b-tree node page.
     *
     * @return the new node page.
     */
    public BTreeNodePage newBTreeNodePage() {
        // The new page is borrowed by the loader; it must be released once initialized so it can
        // return to the free list, even if init throws.
        Page page = pageLoader.newPage();
        try {
            return BTreeNodePage.init(this, page);
        } finally {
            pageLoader.release(page);
        }
    }

    /**
     * Creates a new b-tree leaf page.
     *
     * @return the new leaf page.
     */
    BTreeLeafPage newBTreeLeafPage() {
        Page page = pageLoader.newPage();
        try {
            return BTreeLeafPage.init(this, page, 0);
        } finally {
            pageLoader.release(page);
        }
    }

    /**
     * Turns the space after the header on page 0 into the first b-tree leaf, so a small cache
     * needs no extra page for its root.
     */
    BTreeLeafPage initHeaderBTreeLeafPage() {
        Page page = pageLoader.page(HeaderPage.PAGE_NUMBER);
        try {
            return BTreeLeafPage.init(this, page, HeaderPage.HEADER_LENGTH);
        } finally {
            pageLoader.release(page);
        }
    }

    /**
     * Creates a new data page.
     *
     * @return the new data page.
     */
    DataPage newDataPage() {
        Page page = pageLoader.newPage();
        try {
            return DataPage.init(this, page);
        } finally {
            pageLoader.release(page);
        }
    }

    /**
     * Checks if the page loader has the requested page.
     *
     * <p>This method should be invoked before {@link #page(int, Class)} to avoid thrown {@link InvalidPageException}.
     *
     * @param pageNumber the page number.
     * @return {@code true} if the page cache contains the requested page. {@code false} otherwise.
     */
    boolean hasPage(int pageNumber) {
        return pageLoader.hasPage(pageNumber);
    }

    /**
     * Switches the page loader to load mode, see {@link PageLoader#startLoading()}.
     */
    void startLoading() {
        pageLoader.startLoading();
    }

    /**
     * Switches the page loader to read mode, see {@link PageLoader#stopLoading()}.
     */
    void stopLoading() {
        pageLoader.stopLoading();
    }

    PageLoader pageLoader() {
        return pageLoader;
    }
}
