/*
 * Checks the lifecycle of a cache: memory and file caches built by a loader, and file caches
 * reopened without one. It covers the decision to reuse or reload a file, which depends on a
 * forced reload, the application version, the time to live and the file format version. It also
 * covers one file cache shared by several users, with a reload that waits for the last of them to
 * close, and the errors raised for bad files, bad configs and closed caches. The loader counts its
 * runs, so the value a cache returns tells which load produced it.
 */
package almero.connector.commons.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Opening, loading, reloading, sharing and closing caches.
 */
class ZeeCacheTest {
    @TempDir
    Path dir;

    /**
     * Counts its loads and writes the load number under key "load" of table "t".
     */
    private final AtomicInteger loads = new AtomicInteger();
    /**
     * Each run stores its own run number, so "1" means the first load and a repeated number means
     * the file was reused.
     */
    private final ZeeCacheLoader loader = w -> w.table("t").add("load", String.valueOf(loads.incrementAndGet()));

    private static String load(ZeeCache cache) {
        return cache.getTable("t").getString("load");
    }

    /**
     * Returns a builder for cache.zc in the temporary directory, so each test can add its own
     * options before build.
     */
    private ZeeCacheConfig.Builder file() {
        return ZeeCacheConfig.builder().path(dir.resolve("cache.zc"));
    }

    @Test
    void memoryCacheLoadsAndReads() {
        // Each memory cache runs the loader once, so the two caches read "1" and "2".
        try (ZeeCache byMemory = ZeeCache.memory(1, loader);
             ZeeCache byConfig = ZeeCache.of(1, ZeeCacheConfig.memory(), loader)) {
            assertEquals("1", load(byMemory));
            assertEquals("2", load(byConfig));
        }
    }

    @Test
    void fileCacheIsWrittenAndReopenedWithoutLoader() throws IOException {
        // Writes the file with application version 7, then reopens it with version 7 and no
        // loader; loads stays at 1.
        ZeeCache.of(7, file().build(), loader).close();
        assertTrue(Files.size(dir.resolve("cache.zc")) > 0);
        try (ZeeCache reopened = ZeeCache.file(7, dir.resolve("cache.zc"))) {
            assertEquals("1", load(reopened));
        }
        assertEquals(1, loads.get());
        // Out of loading, zeroing a page is a write like any other and is refused.
        try (PageLoader pages = PageLoader.open(dir.resolve("cache.zc"))) {
            Page header = pages.page(0);
            // Page 0 of the written file refuses a zeroing write with ReadOnlyPageException.
            assertThrows(ReadOnlyPageException.class, () -> header.zero(0, Page.LENGTH));
        }
    }

    @Test
    void reloadDecisions() throws IOException {
        // Each step below expects the count of loads so far: a reused file repeats the last number
        // and a reload raises it.
        ZeeCacheConfig config = file().build();
        // A missing file is loaded.
        ZeeCache.of(1, config, loader).close();
        // Unchanged: reused as is.
        try (ZeeCache cache = ZeeCache.of(1, config, loader)) {
            assertEquals("1", load(cache));
        }
        // A forced reload runs the loader even though nothing changed.
        try (ZeeCache cache = ZeeCache.of(1, config, CacheReload.reload("forced"), loader)) {
            assertEquals("2", load(cache));
        }
        // Version 2 differs from the stored 1, so the file is loaded again.
        try (ZeeCache cache = ZeeCache.of(2, config, loader)) {
            assertEquals("3", load(cache));
        }
        // An application version of 0 turns that check off.
        try (ZeeCache cache = ZeeCache.of(0, config, loader)) {
            assertEquals("3", load(cache));
        }
        // An hour's time to live keeps the freshly written file, while Duration.ZERO reloads it.
        try (ZeeCache cache = ZeeCache.of(2, file().timeToLive(Duration.ofHours(1)).build(), loader)) {
            assertEquals("3", load(cache));
        }
        try (ZeeCache cache = ZeeCache.of(2, file().timeToLive(Duration.ZERO).build(), loader)) {
            assertEquals("4", load(cache));
        }
        // Another file format version: the int after the 12 magic bytes.
        try (FileChannel channel = FileChannel.open(dir.resolve("cache.zc"), StandardOpenOption.WRITE)) {
            // Writes the big-endian int 1 at file offset 12, which makes the next open load the
            // file again, giving "5".
            channel.write(ByteBuffer.allocate(Integer.BYTES).putInt(0, 1), 12);
        }
        try (ZeeCache cache = ZeeCache.of(2, config, loader)) {
            assertEquals("5", load(cache));
        }
    }

    @Test
    void fileCacheIsSharedUntilItsLastUserCloses() throws Exception {
        // A value larger than the pages kept in memory is read back from the file.
        ZeeCacheConfig config = file().memPageCount(8).build();
        // A 100,000-byte zero value, larger than the 8 pages kept in memory.
        ZeeCacheLoader withLargeValue = w -> w.table("t").add("large", new byte[100_000]);
        ZeeCache first = ZeeCache.of(1, config, withLargeValue);
        ZeeCache second = ZeeCache.of(1, config, withLargeValue);
        // Opening the same config twice returns the same instance, and closing it once leaves it
        // usable by the second user.
        assertSame(first, second);
        first.close();
        assertEquals(100_000, second.getTable("t").get("large").bytes().length);

        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<ZeeCache> reloaded = executor.submit(
                    () -> ZeeCache.of(1, config, CacheReload.reload("forced"), loader));
            // With second still open, the forced reload is expected to wait past 300 ms without
            // running its loader.
            assertThrows(TimeoutException.class, () -> reloaded.get(300, TimeUnit.MILLISECONDS));
            assertEquals(0, loads.get());
            // Closing the last user lets the waiting reload run; its loader's first run gives "1",
            // since the large-value loader does not count.
            second.close();
            try (ZeeCache third = reloaded.get(10, TimeUnit.SECONDS)) {
                assertNotSame(second, third);
                assertEquals("1", load(third));
            }
        } finally {
            // shutdownNow stops the worker thread even if an assertion above failed.
            executor.shutdownNow();
        }
    }

    @Test
    void invalidCachesAndConfigurationsAreRejected() throws IOException {
        Path missing = dir.resolve("missing.zc");
        // Both a missing file and a file of one zeroed page are rejected with
        // InvalidCacheException.
        assertThrows(InvalidCacheException.class, () -> ZeeCache.file(1, missing));
        Path garbage = Files.write(dir.resolve("garbage.zc"), new byte[Page.LENGTH]);
        assertThrows(InvalidCacheException.class, () -> ZeeCache.file(1, garbage));

        ZeeCacheConfig withTimeToLive = file().timeToLive(Duration.ofHours(1)).build();
        // Rejected as config errors: a time to live without a loader, a memory cache without a
        // loader, and a path that names a directory.
        assertThrows(InvalidCacheConfigException.class, () -> ZeeCache.of(1, withTimeToLive, null));
        assertThrows(InvalidCacheConfigException.class, () -> ZeeCache.memory(1, null));
        ZeeCacheConfig directory = ZeeCacheConfig.builder().path(dir).build();
        assertThrows(InvalidCacheConfigException.class, () -> ZeeCache.of(1, directory, loader));

        ZeeCache closed = ZeeCache.memory(1, loader);
        closed.close();
        // A closed cache refuses reads with InvalidCacheStateException.
        assertThrows(InvalidCacheStateException.class, () -> closed.getTable("t"));
    }
}
