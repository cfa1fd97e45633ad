/*
 * Checks how the config builder turns a path into a memory or a file cache, and how a null page
 * count falls back to the default.
 */
package almero.connector.commons.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class ZeeCacheConfigTest {

    @Test
    void pathSelectsMemoryOrFile() {
        // Null, empty and "[memory]" all give a null path, meaning a memory cache; a later path
        // call replaces an earlier Path.
        assertNull(ZeeCacheConfig.builder().path((String) null).build().path());
        assertNull(ZeeCacheConfig.builder().path("").build().path());
        assertNull(ZeeCacheConfig.builder().path("[memory]").build().path());
        assertEquals(Paths.get("cache", "c.zc"), ZeeCacheConfig.builder().path("cache/c.zc").build().path());
        assertNull(ZeeCacheConfig.builder().path(Path.of("cache")).path("[memory]").build().path());
    }

    @Test
    void nullMemPageCountIsTheDefault() {
        // Null restores the default of 2048 even after 16 was set.
        assertEquals(2048, ZeeCacheConfig.builder().memPageCount(16).memPageCount((Integer) null).build().memPageCount());
        assertEquals(16, ZeeCacheConfig.builder().memPageCount(Integer.valueOf(16)).build().memPageCount());
    }
}
