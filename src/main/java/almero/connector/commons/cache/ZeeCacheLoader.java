package almero.connector.commons.cache;

/**
 * Defines the interface for loading a cache.
 */
@FunctionalInterface
public interface ZeeCacheLoader {
    /**
     * The callback used to load a ZeeCache. The writer is closed once this method returns, so it cannot be
     * accessed afterwards.
     *
     * @param cacheWriter The cache writer used to store the cache's data.
     */
    void load(ZeeCacheWriter cacheWriter);
}
