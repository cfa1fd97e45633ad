package almero.connector.commons.cache;

import java.io.Closeable;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ZeeCache is an ordered key-value store backed either by a file or by memory.
 * <p>
 * Data is structured in tables with a set of ordered entries.
 * Entries consist of a key-value pair.
 * </p><p>
 * Tables are serialized into a B+ tree. Leaf pages contain the full key and value, which provides
 * sequential access to the entire content of a table.
 * </p><b>Cache Lifecycle</b><p>
 * A file cache is shared by all the users of the same path. It stays in use as long as at least one user holds it
 * open, and it is released when the last user closes it. A reload of a file cache that is in use waits until
 * the cache is released.
 * See {@link #file(int, Path)}.
 * </p>
 */
public final class ZeeCache implements Closeable {
    /**
     * The current version of the cache file format.
     */
    private static final int VERSION = 2;
    /**
     * This constant value specifies the time the process may wait for ZeeCache to be released before aborting.
     */
    private static final Duration RELOAD_TIMEOUT = Duration.ofHours(6);

    private static final Logger log = LoggerFactory.getLogger(ZeeCache.class);
    /**
     * Shared state for file caches, keyed by the path string. Entries are never removed, so a path
     * keeps its CacheUsage (and its lock) after its last user closes it, and later opens of that
     * path reuse the same lock.
     */
    private static final ConcurrentHashMap<String, CacheUsage> cacheCache = new ConcurrentHashMap<>();

    /**
     * The cache name, i.e. the cache file path; null for a memory cache.
     */
    private final @Nullable String name;
    /**
     * The page loader instances provide an interface to the underlying cache file.
     * More information on this interface is available in {@link CachePageLoader} and {@link PageLoader}.
     */
    private final @NotNull CachePageLoader pageLoader;
    /**
     * The root table contains metadata about all the other tables.
     *
     * @see ZeeCacheTable#name()
     */
    private @Nullable ZeeCacheTable rootTable;

    /**
     * Constructs a new instance of {@code ZeeCache} with the specified `name` and {@code pageLoader}.
     * <p>
     * This constructor is marked as {@code private} to ensure it can only be invoked from within {@code ZeeCache}
     * using a static factory method, such as {@link #memory(int, ZeeCacheLoader)} or {@link #file(int, Path)}.
     * </p>
     *
     * @param name       The cache name, or null for a memory cache.
     * @param pageLoader The page loader instance to load or map the underlying cache file into memory.
     */
    private ZeeCache(@Nullable String name, @NotNull CachePageLoader pageLoader) {
        this.name = name;
        this.pageLoader = pageLoader;
    }

    /**
     * Returns a ZeeCache instance based on the provided configuration and cache loader.
     * If the cache path is defined, a file cache is opened; otherwise a memory cache is created.
     *
     * @param applicationVersion The version of the application. It allows the application to signal the context in
     *                           which ZeeCache is running; to increase the quality of the {@link CacheReload}
     *                           condition, you should set a version that takes into account the running code.
     * @param config             The configuration for the ZeeCache instance.
     * @param shouldReload       The condition to determine whether the cache should be reloaded.
     * @param cacheLoader        The cache loader function to load cache data.
     * @return A ZeeCache instance based on the specified configuration.
     * @throws InvalidCacheConfigException If the configuration is invalid or the cache loader is missing.
     * @see ZeeCacheLoader For information on cache loading.
     * @see CacheReload For more information on the cache reload condition.
     */
    public static ZeeCache of(int applicationVersion,
                              @NotNull ZeeCacheConfig config,
                              @Nullable CacheReload shouldReload,
                              @Nullable ZeeCacheLoader cacheLoader) {
        Path path = config.path();
        if (path != null) {
            return file(applicationVersion, path, config.memPageCount(), config.directAllocation(), config.timeToLive(),
                    shouldReload, cacheLoader);
        }
        return memory(applicationVersion, cacheLoader);
    }

    public static ZeeCache of(int applicationVersion,
                              @NotNull ZeeCacheConfig config,
                              @Nullable ZeeCacheLoader cacheLoader) {
        return of(applicationVersion, config, CacheReload.noReload(), cacheLoader);
    }

    /**
     * Creates or retrieves a {@code file} instance based on the specified parameters.
     * <p>
     * If the cache for the given `path` is in use and does not need to be reloaded, the existing instance is reused.
     * If it needs to be reloaded, an attempt is made to wait for it to be released.
     * This wait has a timeout, specified by  {@link #RELOAD_TIMEOUT}; if a timeout occurs, an error
     * is raised.
     * Once the cache is not in use, the file is opened and, if needed, reloaded using the provided `cacheLoader`.
     * </p>
     *
     * @param appVersion   The version of the application using the cache. This parameter is part of the condition that
     *                     determines if the cache needs to be reloaded.
     * @param path         The file path.
     * @param memPageCount The number of pages to hold in memory.
     * @param timeToLive   The cache TTL (Time to live). When the TTL is exceeded, the cache loader is triggered again.
     * @param shouldReload The condition to determine whether the cache should be reloaded.
     * @param cacheLoader  The cache loader. If null, an existing cache file is used as is.
     * @throws InvalidCacheConfigException If a time to live is set without a cache loader.
     * @throws TimeoutCacheException       Thrown if {@link #RELOAD_TIMEOUT} is exceeded when waiting for cache session
     *                                     to finish.
     */
    private static ZeeCache file(int appVersion,
                                 Path path,
                                 int memPageCount,
                                 boolean directAllocation,
                                 Duration timeToLive,
                                 CacheReload shouldReload,
                                 ZeeCacheLoader cacheLoader) {
        Objects.requireNonNull(path);
        if (timeToLive != null && cacheLoader == null) {
            throw new InvalidCacheConfigException("A cache loader should be defined when a time to live is set.");
        }
        String cacheName = path.toString();
        CacheUsage usage = cacheCache.computeIfAbsent(cacheName, __ -> new CacheUsage());
        usage.lock.lock();
        try {
            // Remaining wait budget, in nanoseconds. It is shared by every pass of the loop below,
            // so repeated wake-ups cannot push the total wait past RELOAD_TIMEOUT.
            long timeout = RELOAD_TIMEOUT.toNanos();
            // wait for the previous cache session to finish.
            while (usage.used()) {
                // if the cache is still used and timeout is reached raised an error.
                if (timeout <= 0) {
                    throw new TimeoutCacheException("Timeout while waiting to reload the cache");
                }
                //to prevent a needless wait, check again if the cache may be reloaded.
                CacheReload reload = shouldReload(usage.cache.pageLoader, appVersion, timeToLive, shouldReload,
                        cacheLoader);
                if (!reload.needed()) {
                    log.debug("zeecache_file_reuse_existing_cache cache='{}'", cacheName);
                    // Joining a live session only raises the usage count. The same instance goes
                    // back to this caller, who must close it once, like every other user.
                    usage.use();
                    return usage.cache;
                }
                log.debug("zeecache_file_should_reload_existing_cache cache='{}' cause='{}'", cacheName,
                        reload.cause());
                // awaitNanos gives up the lock while it waits. Another thread can therefore close
                // or join the cache in the meantime, which is why used() is checked again at the
                // top of the loop.
                timeout = usage.waitReleased(timeout);
            }

            // create a new cache
            log.debug("zeecache_file_create_new_cache cache='{}'", cacheName);
            // This point is reached only when no user holds the cache. Opening the file here,
            // under the lock, means no two threads open or reload the same path at once.
            CachePageLoader pageLoader = CachePageLoader.of(PageLoader.open(path, memPageCount, directAllocation));
            try {
                CacheReload reload = shouldReload(pageLoader, appVersion, timeToLive, shouldReload,
                        cacheLoader);
                // A loader or header failure falls through to the catch below, which closes the
                // new page loader. usage.cache is not replaced and the usage count is not raised,
                // so the failed attempt leaves nothing in use.
                loadCache(reload, pageLoader, appVersion, cacheLoader);
                usage.cache = new ZeeCache(cacheName, pageLoader);
                usage.use();
                return usage.cache;
            } catch (Throwable e) {
                pageLoader.close();
                throw e;
            }
        } catch (InterruptedException e) {
            // The interrupt comes from awaitNanos. The finally block still unlocks, because the
            // lock is taken again before awaitNanos returns.
            throw new InterruptedCacheException("Interrupted while waiting to reload the cache", e);
        } finally {
            usage.lock.unlock();
        }
    }

    public static ZeeCache file(int appVersion, @NotNull Path path) {
        // Defaults: 2048 memory pages, direct allocation, no time to live, no forced reload and no
        // loader. The file must therefore already hold a valid cache, or shouldReload throws.
        return file(appVersion, path, FilePageLoader.DEFAULT_MEM_PAGE_COUNT, true, null, CacheReload.noReload(), null);
    }

    /**
     * Constructs an in-memory {@code ZeeCache} using the provided {@code cacheLoader}.
     * <p>
     * This method initializes a new cache in memory without using any file-based storage.
     * It requires a {@code cacheLoader} to populate the cache with data.
     * </p>
     * <br>Usage Warnings:
     * <ul>
     *     <li>A cache loader must be defined; otherwise, an {@link InvalidCacheConfigException} will be thrown.
     *     <li>The cache is only held in memory.
     * </ul>
     *
     * @param appVersion  The version of the application, written in the cache header.
     * @param cacheLoader The cache loader used to load data into the in-memory cache.
     * @return {@code ZeeCache} instance.
     * @throws InvalidCacheConfigException If {@code cacheLoader} is null.
     * @see ZeeCacheLoader For information on cache loading.
     */
    public static ZeeCache memory(int appVersion,
                                  ZeeCacheLoader cacheLoader) {
        if (cacheLoader == null) {
            throw new InvalidCacheConfigException("A cache loader should be defined for memory cache.");
        }
        CachePageLoader pageLoader = CachePageLoader.of(PageLoader.memory());
        // A memory page loader starts empty, so a reload is always forced here and the header
        // check is skipped.
        loadCache(CacheReload.reload("memory cache should be reload"), pageLoader, appVersion, cacheLoader);
        return new ZeeCache(null, pageLoader);
    }

    /**
     * Determines if the cache should be reloaded based on various conditions.
     * If a reload is requested,
     * the cache version has changed,
     * the application version has changed (if the application version provided differ than 0),
     * the cache has expired,
     * or the cache file is missing or empty,
     * a reload is required.
     *
     * @param pageLoader   The page loader instance linked to the cache file.
     * @param appVersion   The version of the application using the cache.
     * @param shouldReload The condition to determine if the cache should be reloaded.
     * @param timeToLive   The time to live of the cache.
     * @param cacheLoader  The cache loader.
     * @return The reload condition, with its cause when a reload is needed.
     * @throws InvalidCacheException If the file header is invalid, or if there is no cache file and no cache loader.
     */
    private static CacheReload shouldReload(CachePageLoader pageLoader,
                                            int appVersion,
                                            @Nullable Duration timeToLive,
                                            @Nullable CacheReload shouldReload,
                                            @Nullable ZeeCacheLoader cacheLoader) {
        // A forced reload wins before the file is read. It is returned as is, so its cause is the
        // one that gets logged.
        if (shouldReload != null && shouldReload.needed()) {
            return shouldReload;
        }
        // Page 0 holds the header. If the page is missing, the file is new or empty.
        if (pageLoader.hasPage(0)) {
            HeaderPage headerPage = pageLoader.headerPage();
            if (!headerPage.isCacheHeader()) {
                // The page loader is closed before throwing. In file(), the catch closes the same
                // loader a second time, so close() must allow being called twice.
                pageLoader.close();
                throw new InvalidCacheException("Invalid cache file header");
            }
            int fileVersion = headerPage.version();
            if (fileVersion != VERSION) {
                return CacheReload.reload("cache version changed");
            }
            int fileApplicationVersion = headerPage.applicationVersion();
            // An appVersion of 0 turns off the application-version check. For example, a cache
            // written by version 5 is reused when opened with 0, but reloaded when opened with 6.
            if (fileApplicationVersion != appVersion && appVersion != 0) {
                return CacheReload.reload("application version changed");
            }
            Instant fileDate = headerPage.cacheDate();
            // The age is measured from the date written into the header at load time, not from the
            // file's timestamp. For example, with a TTL of 1 hour, a cache loaded at 10:00 expires
            // after 11:00.
            if (timeToLive != null && Instant.now().isAfter(fileDate.plus(timeToLive))) {
                return CacheReload.reload("cache expired");
            }
            return CacheReload.noReload();
        } else if (cacheLoader != null) {
            // we don't need to handle shouldReload
            return CacheReload.reload("Cache file doesn't exist or is empty");
        } else {
            // no cache loader is defined and no valid cache file is available.
            pageLoader.close();
            throw new InvalidCacheException("File doesn't exist and no cacheLoader was provided");
        }
    }

    /**
     * Loads or reloads the cache content using the specified cache loader if necessary.
     * <p>
     * This method should be called with the condition returned by {@link #shouldReload(CachePageLoader, int, Duration, CacheReload,
     * ZeeCacheLoader)}.
     * </p>
     * If the cache needs to be reloaded, it is done by processing through {@link ZeeCacheLoader#load(ZeeCacheWriter)}
     * with the provided page loader.
     * Proper header initialization is also written to the file.
     *
     * @param reload      The reload condition.
     * @param pageLoader  The page loader instance linked to the cache file.
     * @param cacheLoader The cache loader function to load the actual data.
     */
    private static void loadCache(CacheReload reload,
                                  CachePageLoader pageLoader,
                                  int appVersion,
                                  ZeeCacheLoader cacheLoader) {
        if (reload.needed()) {
            log.info("zeecache_load_cache_start cause='{}'", reload.cause());
            // The header is initialised only after startLoading. The date written is the load
            // start, and the TTL check later measures from it.
            pageLoader.startLoading();
            HeaderPage headerPage = pageLoader.headerPage();
            headerPage.init(VERSION, appVersion, Instant.now());
            ZeeCacheWriter cacheWriter = new ZeeCacheWriter(pageLoader, headerPage);
            cacheLoader.load(cacheWriter);
            // The writer is closed before stopLoading, so anything it still buffers reaches the
            // pages before loading ends. If load throws, stopLoading is never called.
            cacheWriter.close();
            pageLoader.stopLoading();
            log.info("zeecache_load_cache_success");
        }
    }

    /**
     * Retrieves a table with its entries from the cache based on the provided table name.
     * <p>
     * Tables are looked up by name in the root table.
     * If the table is not found, this method returns null.
     * </p>
     *
     * @param name The name of the table to retrieve.
     * @return The table with its entries, or null if the table is not found.
     */
    @Nullable
    public ZeeCacheTable getTable(String name) {
        CacheData value = rootTable().get(name);
        if (value == null) {
            return null;
        }
        TableDesc tableDesc = TableDesc.read(value);
        return ZeeCacheTable.of(name, pageLoader, tableDesc);
    }

    /**
     * Returns an iterator over all the available tables.
     *
     * @return An iterator over all available tables.
     */
    @NotNull
    public Iterator<ZeeCacheTable> tableIterator() {
        return new TableIterator(rootTable().iterator());
    }

    /**
     * Built on first use and then kept for the life of this instance. The root table has an empty
     * name, and its entries map table names to table descriptors.
     */
    private ZeeCacheTable rootTable() {
        if (rootTable == null) {
            HeaderPage headerPage = pageLoader.headerPage();
            TableDesc tableDesc = headerPage.rootTable();
            rootTable = ZeeCacheTable.of("", pageLoader, tableDesc);
        }
        return rootTable;
    }

    /**
     * Closes the cache and releases its mapping.
     * <p>
     * A shared file cache is only closed when its last user releases it.
     * See {@link CacheUsage#release()}.
     * </p>
     */
    @Override
    public void close() {
        CacheUsage usage = name != null ? cacheCache.get(name) : null;
        if (usage != null) {
            usage.lock.lock();
            try {
                // Another instance can hold the same path name only after its session was released
                // and a new cache was opened. In that case it owns its own page loader and closes
                // it directly. The shared instance closes only when the usage count reaches zero.
                if (usage.cache != this || usage.release()) {
                    pageLoader.close();
                }
            } finally {
                usage.lock.unlock();
            }
        } else {
            // Memory caches, and names with no CacheUsage entry, are not shared, so they close at
            // once.
            pageLoader.close();
        }
    }

    private final class TableIterator implements Iterator<ZeeCacheTable> {
        private final Iterator<CacheEntry> iterator;

        TableIterator(Iterator<CacheEntry> iterator) {
            this.iterator = iterator;
        }

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public ZeeCacheTable next() {
            CacheEntry next = iterator.next();
            TableDesc tableDesc = TableDesc.read(next.value());
            // The root table's keys are the table names, read as strings.
            return ZeeCacheTable.of(next.key().stringValue(), pageLoader, tableDesc);
        }
    }

    /**
     * The {@code CacheUsage} class manages the usage of a file cache. It holds the {@link ZeeCache} instance that is
     * shared among multiple threads in {@link #cache}.
     * The releasing logic is handled by {@link #release()}. The main lock for accessing or reloading is defined using
     * {@link #lock}.
     *
     * <p>Threads waiting for the cache to be released are signaled via {@link #released}.</p>
     *
     * @see ZeeCache#cacheCache for the cache holding this state.
     */
    private static final class CacheUsage {
        private static final Logger log = LoggerFactory.getLogger(CacheUsage.class);
        /**
         * The main lock used to manage cache access.
         * <p>This lock provides additional signaling mechanisms through {@link #released}.</p>
         */
        final Lock lock = new ReentrantLock();
        /**
         * Condition used wait that the cache is not used before reloading.
         */
        final Condition released = lock.newCondition();
        /**
         * The number of users of the cache.
         */
        int using;
        /**
         * The {@link ZeeCache} instance shared among multiple threads.
         */
        ZeeCache cache;

        /**
         * Marks the cache as in use by incrementing the usage count.
         */
        void use() {
            using++;
            log.debug("zeecache_usage_use cache='{}' using='{}'", cache.name, using);
        }

        /**
         * Checks if the cache is currently in use.
         *
         * @return {@code true} if the cache is in use; {@code false} otherwise.
         */
        boolean used() {
            return using > 0;
        }

        /**
         * Waits for the cache to be released.
         * <p>Waits at most the duration specified by {@code nanos}.</p>
         *
         * @param nanos The maximum time to wait, in nanoseconds.
         * @return The remaining wait time, in nanoseconds; zero or less if the wait timed out.
         * @throws InterruptedException If the thread is interrupted while waiting.
         */
        long waitReleased(long nanos) throws InterruptedException {
            String cacheName = cache.name;
            log.debug("zeecache_wait_release_start cache='{}' delay='{}'", cacheName, nanos);
            // The thread must hold lock when this is called. The returned value shrinks by the
            // time spent waiting, and is zero or less on timeout.
            long remaining = released.awaitNanos(nanos);
            log.debug("zeecache_wait_release_end cache='{}' remaining='{}'", cacheName, remaining);
            return remaining;
        }

        /**
         * Releases the cache by decrementing the usage count.
         * <p>
         * If the usage count reaches zero, the cache is fully released, and threads waiting for the cache will be notified.
         * If the cache is still in use, a debug message is logged indicating the current usage count.
         * When the cache is fully released, the caller should close the PageLoader.
         * </p>
         *
         * @return {@code true} if the cache was successfully released; {@code false} if it's still in use by others.
         */
        boolean release() {
            log.debug("zeecache_release cache='{}' using='{}'", cache.name, using);
            using--;
            if (!used()) {
                log.debug("zeecache_release_do_release cache='{}' ", cache.name);
                // The cache is cleared so that the next file() call creates a new instance. The
                // page loader itself is closed by the caller, in ZeeCache.close.
                cache = null;
                released.signalAll();
                return true;
            } else {
                log.debug("zeecache_release_used cache='{}' using='{}'", cache.name, using);
                return false;
            }
        }
    }
}
