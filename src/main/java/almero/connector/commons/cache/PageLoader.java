/*
 * Defines how the cache obtains and gives back pages, and builds the two implementations: open
 * checks a cache file path and returns a FilePageLoader, and memory returns a MemoryPageLoader.
 * Callers fetch a page with page and hand it back with release. The default callback helpers pair
 * the two, releasing in a finally block so that a throwing callback still releases its page. In
 * the memory loader, newPage only works between startLoading and stopLoading, and readOnly reports
 * whether writes are currently rejected.
 */
package almero.connector.commons.cache;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

interface PageLoader extends Closeable {

    /**
     * Uses the file loader's default number of in-memory pages and direct buffers.
     */
    static PageLoader open(Path path) {
        return open(path, FilePageLoader.DEFAULT_MEM_PAGE_COUNT, true);
    }

    /**
     * Checks the path before building the loader. An existing path must be a readable regular
     * file, while a missing one needs a readable directory as parent, which is created with its
     * ancestors when absent. When neither Files.exists nor Files.notExists holds, existence could
     * not be determined and the path is rejected.
     */
    static PageLoader open(Path path, int memPageCount, boolean directAllocation) {
        if (Files.exists(path)) {
            if (!Files.isRegularFile(path)) {
                throw new InvalidCacheConfigException("Cache file " + path + " is not a file");
            } else if (!Files.isReadable(path)) {
                throw new InvalidCacheConfigException("Can't read cache file " + path);
            }
        } else if (Files.notExists(path)) {
            // A path with no parent, such as a file system root, cannot serve as a cache file.
            Path dir = path.toAbsolutePath().getParent();
            if (dir == null) {
                throw new InvalidCacheConfigException("File system root " + path.toAbsolutePath() + " isn't a file");
            } else if (Files.exists(dir)) {
                if (!Files.isDirectory(dir)) {
                    throw new InvalidCacheConfigException("Cache file's parent " + dir + " is not a directory");
                } else if (!Files.isReadable(dir)) {
                    throw new InvalidCacheConfigException("Can't read cache file's directory " + dir);
                }
            } else {
                try {
                    Files.createDirectories(dir);
                } catch (IOException e) {
                    throw new InvalidCacheConfigException("Can't create cache parent directories '" + dir + "': " + e.getMessage(), e);
                }
            }
        } else {
            throw new InvalidCacheConfigException("The existence of cache file " + path +
                " can't be detected, may be we have no access to one of it's parent folders.");
        }
        return new FilePageLoader(path, memPageCount, directAllocation);
    }

    /**
     * Defaults to direct buffers.
     */
    static PageLoader memory() {
        return memory(true);
    }

    static PageLoader memory(boolean directAllocation) {
        return new MemoryPageLoader(directAllocation);
    }

    void startLoading();

    void stopLoading();

    boolean readOnly();

    boolean hasPage(int pageNumber);

    Page newPage();

    Page page(int pageNumber);

    void release(Page page);

    /**
     * Fetches the page, applies function and releases the page even if function throws; the page
     * is already released by the time the result reaches the caller.
     */
    default <T> T applyToPage(int pageNumber, Function<Page, T> function) {
        Page page = page(pageNumber);
        try {
            return function.apply(page);
        } finally {
            release(page);
        }
    }

    default void consumePage(int pageNumber, Consumer<Page> consumer) {
        Page page = page(pageNumber);
        try {
            consumer.accept(page);
        } finally {
            release(page);
        }
    }

    default int applyToPageAsInt(int pageNumber, ToIntFunction<Page> function) {
        Page page = page(pageNumber);
        try {
            return function.applyAsInt(page);
        } finally {
            release(page);
        }
    }

    default boolean testPage(int pageNumber, Predicate<Page> predicate) {
        Page page = page(pageNumber);
        try {
            return predicate.test(page);
        } finally {
            release(page);
        }
    }

    @Override
    void close();

}
