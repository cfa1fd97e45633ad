/*
 * Serves fixed-size cache pages from a file through a bounded pool of in-memory buffers, with one
 * lock guarding all state. Callers borrow a page with page or newPage and hand it back with
 * release; released buffers join the tail of a doubly linked free list but stay mapped by number,
 * so a later page call can take them back without reading the file. When a buffer is needed, the
 * head of the free list is reused, saved first if modified. startLoading moves from READ to LOAD,
 * stopLoading back, and close to CLOSED.
 */
package almero.connector.commons.cache;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Closeable;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;

class FilePageLoader implements PageLoader, Closeable {

    public static final int DEFAULT_MEM_PAGE_COUNT = 2048;

    /**
     * Total wait for a free buffer across all wake-ups in nextFreePage, not a wait per wake-up.
     */
    private static final Duration PAGE_TIMEOUT = Duration.ofMinutes(10);

    /**
     * Pages in the file in READ mode, or pages created so far in LOAD mode; newPage hands out
     * numbers from it in order.
     */
    private int pageCount;
    private PageLoaderState state;

    private final FileCacheChannelHandler channelHandler;

    private final Page[] memPages;

    /**
     * Maps page numbers to the buffers holding them, borrowed ones and released ones still in the
     * free list alike; an entry goes only when nextFreePage reuses its buffer or startLoading
     * clears the map.
     */
    private final Map<Integer, Page> memPagesByNumber;

    /**
     * Ends of the free list, linked through each page's previousFree and nextFree; both are null
     * when every buffer is borrowed.
     */
    private Page firstFree;
    private Page lastFree;

    private final Lock lock = new ReentrantLock();
    /**
     * Signalled by release so one thread waiting in nextFreePage can take the returned buffer.
     */
    private final Condition morePages = lock.newCondition();

    /**
     * The pool needs at least one buffer, since createFreePageList starts from memPages[0]. The
     * loader starts in READ mode with the page count taken from the file size.
     */
    FilePageLoader(Path path, int memPageCount, boolean directAllocation) {
        this.state = PageLoaderState.READ;
        this.channelHandler = new FileCacheChannelHandler(this, path);

        this.memPages = new Page[memPageCount];
        this.memPagesByNumber = new HashMap<>(2 * memPageCount);

        this.initPageCount();
        this.createPages(memPageCount, directAllocation);
        this.createFreePageList(memPageCount);
    }

    private void initPageCount() {
        switch (state) {
            case READ:
                pageCount = this.channelHandler.loadPageCount();
                break;
            case LOAD:
                pageCount = 0;
                break;
            case CLOSED:
                throw cacheIsClosed();
            default:
                // Nothing to do
        }
    }

    private void createPages(int memPageCount, boolean directAllocation) {
        // One block of memPageCount * Page.LENGTH bytes is cut into slices sharing its memory;
        // slice i covers bytes from i * Page.LENGTH up to (i + 1) * Page.LENGTH.
        ByteBuffer buffer = directAllocation ? ByteBuffer.allocateDirect(memPageCount * Page.LENGTH) : ByteBuffer.allocate(memPageCount * Page.LENGTH);
        for (int i = 0; i < memPageCount; i++) {
            buffer.limit((i + 1) * Page.LENGTH);
            buffer.position(i * Page.LENGTH);
            this.memPages[i] = Page.of(this, buffer.slice());
        }
    }

    private void createFreePageList(int memPageCount) {
        // Chains the buffers in array order, so memPages[0] is the first handed out.
        Page previousPage = memPages[0];
        firstFree = previousPage;
        for (int i = 1; i < memPageCount; i++) {
            Page page = memPages[i];
            previousPage.setNextFree(page);
            page.setPreviousFree(previousPage);
            previousPage = page;
        }
        previousPage.setNextFree(null);
        lastFree = previousPage;
    }

    @Override
    public void startLoading() {
        lock.lock();
        try {
            switch (state) {
                case READ:
                    // Forgets every cached page and closes the channel so the next file access
                    // reopens it for writing, which truncates the file; pageCount restarts at
                    // zero, so the first new page is number 0, the header page.
                    for (Page page : memPages) {
                        page.reset();
                    }
                    this.memPagesByNumber.clear();
                    this.channelHandler.closeChannel();
                    this.state = PageLoaderState.LOAD;
                    this.initPageCount();
                    // First free page stays untouched
                    break;
                case LOAD:
                    // Nothing to do
                    break;
                case CLOSED:
                    throw cacheIsClosed();
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void stopLoading() {
        lock.lock();
        try {
            switch (state) {
                case LOAD:
                    // Modified pages are written before the channel closes; the file is then
                    // reopened read-only and pageCount is taken from its new size.
                    this.saveAll();
                    this.channelHandler.closeChannel();
                    this.state = PageLoaderState.READ;
                    this.initPageCount();
                    // First free page stays untouched
                    break;
                case READ:
                    // Nothing to do
                    break;
                case CLOSED:
                    throw cacheIsClosed();
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void close() {
        lock.lock();
        try {
            switch (state) {
                case READ:
                    state = PageLoaderState.CLOSED;
                    this.channelHandler.closeChannel();
                    break;
                case LOAD:
                    // Closing file must be done in this order:
                    // - try to save all pages
                    // - always close file.
                    try {
                        this.saveAll();
                    } finally {
                        state = PageLoaderState.CLOSED;
                        this.channelHandler.closeChannel();
                    }
                    break;
                // Closing an already closed loader does nothing.
                default:
                    // Nothing to do
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean readOnly() {
        lock.lock();
        try {
            if (this.state == PageLoaderState.CLOSED) {
                throw cacheIsClosed();
            }
            return this.state == PageLoaderState.READ;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean hasPage(int pageNumber) {
        lock.lock();
        try {
            // Compares only against pageCount.
            return pageNumber < this.pageCount;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public Page newPage() {
        lock.lock();
        try {
            if (this.state != PageLoaderState.LOAD) {
                throw new ReadOnlyPageException("Cannot create new pages in readonly mode");
            }

            // At Integer.MAX_VALUE the page still gets that number and pageCount wraps to
            // Integer.MIN_VALUE, so the next call sees a negative number and throws.
            int pageNumber = this.pageCount++;
            if (pageNumber < 0) {
                throw new ResourceExhaustedException("Can't have more that " + Integer.MAX_VALUE + " pages");
            }

            Page page = nextFreePage(pageNumber);
            page.setState(PageState.LOADED);
            memPagesByNumber.put(pageNumber, page);
            return page;
        } catch (InterruptedException e) {
            throw new InterruptedCacheException("Interrupted while taking a free page", e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public Page page(int pageNumber) {
        lock.lock();
        try {
            try {
                Page page = memPagesByNumber.get(pageNumber);
                if (page == null) {
                    // Unmapped pages below pageCount are read from the file, including pages
                    // created in LOAD mode whose buffers were saved and reused.
                    if (pageNumber >= this.pageCount) {
                        throw new InvalidPageException("The page " + pageNumber + " doesn't exist.");
                    }
                    page = nextFreePage(pageNumber);
                    try {
                        channelHandler.read(page);
                    } catch (RuntimeException e) {
                        // A failed read hands the buffer back to the free list.
                        release(page);
                        throw e;
                    }
                    page.setState(PageState.LOADED);
                    memPagesByNumber.put(pageNumber, page);
                } else {
                    if (!page.isBorrowed()) {
                        // The page is in the free list, remove it from this list before returning it
                        // The page order has no importance.
                        // Depending on the position of the page in the list, we need to update the: firstFree, lastFree, previousPage or nextFree
                        if ((page == lastFree) && (page == firstFree)) {
                            // We want to borrow the last free page
                            lastFree = null;
                            firstFree = null;
                        } else if (page == lastFree) {
                            // We want to borrow the  last free page, update the reference
                            lastFree = page.previousFree();
                            lastFree.setNextFree(null);
                        } else if (page == firstFree) {
                            // We want to borrow the first free page, update the reference
                            firstFree = page.nextFree();
                            firstFree.setPreviousFree(null);
                        } else {
                            // We want to borrow a free page
                            page.previousFree().setNextFree(page.nextFree());
                            page.nextFree().setPreviousFree(page.previousFree());
                        }
                        page.setNextFree(null);
                        page.setPreviousFree(null);
                    }
                    // Called whether or not the page is already borrowed, so several callers can
                    // hold the same buffer.
                    page.borrow();
                }
                return page;
            } catch (InterruptedException e) {
                throw new InterruptedCacheException("Interrupted while waiting for a free page", e);
            }
        } finally {
            lock.unlock();
        }
    }

    @SuppressFBWarnings("SF_SWITCH_FALLTHROUGH")
    private Page nextFreePage(int pageNumber) throws InterruptedException {
        long pageTimeout = PAGE_TIMEOUT.toNanos();
        while (firstFree == null) {
            if (pageTimeout <= 0L) {
                throw new TimeoutCacheException("Timeout when waiting for page " + pageNumber + " for " + PAGE_TIMEOUT.toMinutes() + " minutes");
            }
            pageTimeout = morePages.awaitNanos(pageTimeout);
        }
        Page page = firstFree;
        firstFree = page.nextFree();
        if (firstFree != null) {
            firstFree.setPreviousFree(null);
        } else {
            lastFree = null;
        }
        // Falls through on purpose: a MODIFIED buffer is saved, then, like a LOADED one, removed
        // from the map under its old number and cleared; every buffer is then renumbered, and a
        // FREE one only that.
        switch (page.state()) {
            case MODIFIED:
                channelHandler.save(page);
                // Fall through
            case LOADED:
                memPagesByNumber.remove(page.number());
                page.clear();
                // Fall through
            case FREE:
                page.setNumber(pageNumber);
                break;
        }
        page.setNextFree(null);
        page.setPreviousFree(null);
        page.borrow();
        return page;
    }

    @Override
    public void release(Page page) {
        lock.lock();
        try {
            // Appended to the tail only when release() reports the page became free, so the buffer
            // released longest ago is the next one nextFreePage reuses.
            if (page.release()) {
                // We have just release the page
                if (lastFree != null) {
                    // Add a free page after the lastFree
                    page.setPreviousFree(lastFree);
                    lastFree.setNextFree(page);
                } else {
                    firstFree = page;
                }
                lastFree = page;
                morePages.signal();
            }
        } finally {
            lock.unlock();
        }
    }

    private void saveAll() {
        // In READ mode nothing is written, as save would only log and discard. Saved pages become
        // LOADED so a later saveAll skips them.
        if (this.state == PageLoaderState.LOAD) {
            for (Page page : memPages) {
                if (page.state() == PageState.MODIFIED) {
                    this.channelHandler.save(page);
                    page.setState(PageState.LOADED);
                }
            }
        }
    }

    @NotNull
    static InvalidCacheStateException cacheIsClosed() {
        return new InvalidCacheStateException("File Cache is closed");
    }
}
