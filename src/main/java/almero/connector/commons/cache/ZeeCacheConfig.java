/*
 * Holds the immutable settings that ZeeCache.of reads to build a cache: a non-null path opens a
 * shared file cache, while a null path creates a memory cache and ignores the other settings.
 * Values are collected in the mutable Builder, whose defaults are no path, no time to live, the
 * file page loader's default page count and direct allocation enabled, and then copied into the
 * config by build().
 */
package almero.connector.commons.cache;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides the configuration for a ZeeCache instance.
 */
public final class ZeeCacheConfig {
    private final @Nullable Path path;
    /**
     * For a file cache, a non-null value also requires a cache loader, otherwise ZeeCache.file
     * throws InvalidCacheConfigException.
     */
    private final @Nullable Duration timeToLive;
    private final int memPageCount;
    private final boolean directAllocation;


    /**
     * Copies the builder's fields, so changing the builder later does not alter an already built
     * config.
     */
    public ZeeCacheConfig(@NotNull Builder builder) {
        this.path = builder.path;
        this.timeToLive = builder.timeToLive;
        this.memPageCount = builder.memPageCount;
        this.directAllocation = builder.directAllocation;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * All builder defaults, so the path stays null and ZeeCache.of builds a memory cache.
     */
    public static ZeeCacheConfig memory() {
        return builder().build();
    }


    public static class Builder {
        private @Nullable Path path;
        private @Nullable Duration timeToLive;
        private int memPageCount = FilePageLoader.DEFAULT_MEM_PAGE_COUNT;
        private boolean directAllocation = true;

        /**
         * The file path of the cache. Without a path, a memory cache is used.
         *
         * @param path The file path
         * @return This builder.
         */
        public Builder path(Path path) {
            this.path = path;
            return this;
        }

        public Builder path(String path) {
            // Null, "" and "[memory]" all clear the path and select a memory cache; any other
            // string goes through Paths.get, which throws InvalidPathException on a malformed
            // path.
            if (path == null || path.isEmpty() || "[memory]".equals(path)) {
                this.path = null;
            } else {
                this.path = Paths.get(path);
            }
            return this;
        }

        /**
         * Sets the time to live for the cache.
         *
         * @param timeToLive time to live.
         * @return This builder.
         */
        public Builder timeToLive(Duration timeToLive) {
            this.timeToLive = timeToLive;
            return this;
        }

        public Builder memPageCount(Integer memoryPageCount) {
            // A null boxed value falls back to the default page count instead of failing on
            // unboxing.
            this.memPageCount = memoryPageCount != null ? memoryPageCount : FilePageLoader.DEFAULT_MEM_PAGE_COUNT;
            return this;
        }

        public Builder memPageCount(int memoryPageCount) {
            this.memPageCount = memoryPageCount;
            return this;
        }

        public Builder directAllocation(boolean directAllocation) {
            this.directAllocation = directAllocation;
            return this;
        }

        public ZeeCacheConfig build() {
            return new ZeeCacheConfig(this);
        }

    }

    @Nullable
    public Path path() {
        return path;
    }

    @Nullable
    public Duration timeToLive() {
        return timeToLive;
    }

    public int memPageCount() {
        return memPageCount;
    }

    public boolean directAllocation() {
        return directAllocation;
    }
}
