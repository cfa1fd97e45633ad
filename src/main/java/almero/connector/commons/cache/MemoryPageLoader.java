/*
 * Keeps cache pages in heap or direct ByteBuffers instead of a file, growing in chunks of 2048
 * pages of Page.LENGTH bytes. The loader starts in READ mode. startLoading switches to LOAD, marks
 * every existing page FREE and restarts numbering at zero, after which newPage hands out pages 0,
 * 1, 2 and so on until stopLoading returns to READ. page and hasPage only accept numbers below the
 * current pageCount, and after close both newPage and page throw.
 */
package almero.connector.commons.cache;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MemoryPageLoader implements PageLoader {
    private static final Logger log = LoggerFactory.getLogger(MemoryPageLoader.class);

    /**
     * Pages per chunk; addPages slices one buffer of 2048 * 4096 bytes into exactly this many
     * pages.
     */
    private static final int INIT_MEM_PAGE_COUNT = 2048; // 8 Mi
    private static final int WARN_MEM_PAGE_COUNT = 131072; // 512 Mi
    /**
     * newPage refuses to go past this count, because 262144 * 4096 bytes is the 1 GiB cap.
     */
    private static final int MAX_MEM_PAGE_COUNT = 262144; // 1 Gi
    public static final int MEGABYTE = 1024 * 1024;

    private final boolean directAllocation;
    /**
     * Every page allocated so far, indexed by page number; the list only grows, so a new load
     * reuses the pages of an earlier one.
     */
    private final List<Page> memPages = new ArrayList<>();
    private PageLoaderState state;
    /**
     * Pages handed out since the last startLoading; this is also the exclusive upper bound checked
     * by page and hasPage.
     */
    private int pageCount;

    public MemoryPageLoader(boolean directAllocation) {
        this.directAllocation = directAllocation;
        state = PageLoaderState.READ;
        addPages();
    }

    @Override
    public void close() {
        state = PageLoaderState.CLOSED;
    }

    @Override
    public boolean readOnly() {
        return state == PageLoaderState.READ;
    }

    /**
     * Appends one chunk: slice() gives each page its own 4096-byte view of the shared buffer, e.g.
     * i = 5 covers bytes 20480 to 24575.
     */
    private void addPages() {
        ByteBuffer buffer = (directAllocation)
            ? ByteBuffer.allocateDirect(8 * MEGABYTE)
            : ByteBuffer.allocate(8 * MEGABYTE);
        for (int i = 0; i < INIT_MEM_PAGE_COUNT; i++) {
            buffer.limit((i + 1) * Page.LENGTH);
            buffer.position(i * Page.LENGTH);
            memPages.add(Page.of(this, buffer.slice()));
        }
    }

    @Override
    public void startLoading() {
        state = PageLoaderState.LOAD;
        pageCount = 0;
        for (Page page : memPages) {
            page.setState(PageState.FREE);
        }
    }

    @Override
    public void stopLoading() {
        state = PageLoaderState.READ;
    }

    @Override
    public boolean hasPage(int pageNumber) {
        return pageNumber < pageCount;
    }

    @Override
    public Page newPage() {
        if (state == PageLoaderState.CLOSED) throw cacheIsClosed();
        if (state == PageLoaderState.READ)
            throw new ReadOnlyPageException("Cannot create new pages in readonly mode");

        if (pageCount >= MAX_MEM_PAGE_COUNT) {
            throw new ResourceExhaustedException("Memory cache cannot be bigger than 1GB.");
        }
        // Logs once per load, when page number 131072 is about to be handed out; the logged size
        // is (131072 + 1) * 4096 / MiB = 512 MB by integer division.
        if (pageCount == WARN_MEM_PAGE_COUNT) {
            log.warn("Many pages for an in memory cache consider using a file cache instead cache_size='{} MB'",
                (((long)pageCount) + 1) * Page.LENGTH / MEGABYTE
            );
        }
        int pageNumber = pageCount++;

        // Allocate more pages when needed
        if (pageNumber >= memPages.size()) {
            addPages();
        }
        Page page = memPages.get(pageNumber);
        page.setNumber(pageNumber);
        page.setState(PageState.LOADED);

        return page;
    }

    @Override
    public Page page(int pageNumber) {
        if (state == PageLoaderState.CLOSED) throw cacheIsClosed();
        if (pageNumber >= pageCount) {
            throw new InvalidPageException(
                "The page " + pageNumber + " doesn't exist."
            );
        }
        return memPages.get(pageNumber);
    }

    @Override
    public void release(Page ignored) { }

    @NotNull
    private static InvalidCacheStateException cacheIsClosed() {
        return new InvalidCacheStateException("Memory Cache is closed");
    }
}
