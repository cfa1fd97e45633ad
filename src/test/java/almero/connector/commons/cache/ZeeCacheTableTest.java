/*
 * Writes tables through loaders and reads them back, with lookups by each key form and scans by
 * iterator, forEach and stream. The cases cover duplicate keys, the unsigned key order and the
 * order of table names, splits from 30,000 keys in three insert orders, a thousand tables, and
 * large overflowing entries in a file cache with few memory pages. Where a case writes a file, it
 * is first built and closed through ZeeCache.of, then reopened and checked the same way as a
 * memory cache built by the same loader.
 */
package almero.connector.commons.cache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Writing tables, looking keys up and scanning them in order.
 */
class ZeeCacheTableTest {
    @TempDir
    Path dir;

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    /**
     * Collectors.toMap throws on a repeated key, so this read also checks that the scanned keys
     * are distinct.
     */
    private static Map<String, String> read(ZeeCacheTable table) {
        return table.stream().collect(Collectors.toMap(e -> e.key().stringValue(), e -> e.value().stringValue()));
    }

    @Test
    void everyAddFormStoresItsEntry() {
        // The source cache is built first so that a CacheEntry from its iterator can be passed to
        // add(CacheEntry); resources close in reverse order, so the target cache closes before
        // source.
        ZeeCache source = ZeeCache.memory(1, w -> w.table("source").add("entry", "from an entry"));
        try (source; ZeeCache cache = ZeeCache.memory(1, w -> {
            // Add returns the table writer, so all eight add forms are chained, one per key.
            w.table("t").add(source.getTable("source").iterator().next())
                    .add(CacheData.of("data"), CacheData.of("cache data"))
                    .add(CacheData.of("buffer"), ByteBuffer.wrap("byte buffer".getBytes(StandardCharsets.UTF_8)))
                    .add(CacheData.of("data bytes"), "bytes".getBytes(StandardCharsets.UTF_8))
                    .add(CacheData.of("data string"), "string")
                    .add("string", "string value")
                    .add("string bytes", "string bytes value".getBytes(StandardCharsets.UTF_8))
                    .add("raw".getBytes(StandardCharsets.UTF_8), "raw bytes".getBytes(StandardCharsets.UTF_8));
        })) {
            assertEquals(Map.of("entry", "from an entry", "data", "cache data", "buffer", "byte buffer",
                    "data bytes", "bytes", "data string", "string", "string", "string value",
                    "string bytes", "string bytes value", "raw", "raw bytes"), read(cache.getTable("t")));
        }
    }

    @Test
    void duplicateKeyKeepsItsFirstValueAndCountsOnce() {
        // Key "a" is added twice: the first value "1" is expected to stay, and the key to count
        // once.
        ZeeCacheLoader loader = w -> w.table("t").add("a", "1").add("a", "2").add("b", "3");
        // Builds the file and closes it, so that ZeeCache.file below reopens it without a loader.
        ZeeCache.of(1, ZeeCacheConfig.builder().path(dir.resolve("dup.zc")).build(), loader).close();
        try (ZeeCache memory = ZeeCache.memory(1, loader); ZeeCache file = ZeeCache.file(1, dir.resolve("dup.zc"))) {
            for (ZeeCache cache : List.of(memory, file)) {
                ZeeCacheTable table = cache.getTable("t");
                assertEquals(2, table.stream().count());
                assertEquals(List.of("a", "b"), table.stream().map(e -> e.key().stringValue()).toList());
                assertEquals("1", table.getString("a"));
            }
        }
    }

    @Test
    void lookups() {
        try (ZeeCache cache = ZeeCache.memory(1, w -> w.table("t").add("k", "v").add(CacheData.of(7), "seven"))) {
            assertNull(cache.getTable("missing"));
            ZeeCacheTable table = cache.getTable("t");
            assertEquals(CacheData.of("v"), table.get("k"));
            assertEquals("v", table.getString("k"));
            assertEquals(CacheData.of("seven"), table.get(CacheData.of(7)));
            assertEquals("seven", table.getString(CacheData.of(7)));
            assertNull(table.get("missing"));
            assertNull(table.get(CacheData.of(8)));
            assertNull(table.getString("missing"));
            assertNull(table.getString(CacheData.of(8)));
        }
    }

    @Test
    void scansFollowUnsignedKeyOrder() {
        // The expected scan order puts the empty key first, each prefix before its extensions, and
        // 0x7F before 0x80 and 0xFF, since bytes compare unsigned.
        List<byte[]> ordered = List.of(bytes(), bytes('a'), bytes('a', 'b'), bytes('a', 'b', 'c'), bytes(0x7F),
                bytes(0x80), bytes(0xFF));
        List<byte[]> shuffled = new ArrayList<>(ordered);
        // The fixed seed 3 makes the shuffle repeat from run to run.
        Collections.shuffle(shuffled, new Random(3));
        try (ZeeCache cache = ZeeCache.memory(1, w -> {
            // Each key is also its value, so collecting the values in forEach checks the key order
            // too.
            shuffled.forEach(k -> w.table("t").add(k, k));
            // Tables are created in the order b, c, a; the table iterator is expected to return
            // them sorted by name, together with "t".
            List.of("b", "c", "a").forEach(name -> w.table(name).add("k", name));
        })) {
            ZeeCacheTable table = cache.getTable("t");
            List<byte[]> iterated = new ArrayList<>();
            table.iterator().forEachRemaining(e -> iterated.add(e.key().bytes()));
            List<byte[]> forEach = new ArrayList<>();
            table.forEach((key, value) -> forEach.add(value.bytes()));
            List<byte[]> streamed = table.stream().map(e -> e.key().bytes()).toList();
            for (List<byte[]> scan : List.of(iterated, forEach, streamed)) {
                assertEquals(ordered.size(), scan.size());
                for (int i = 0; i < ordered.size(); i++) {
                    assertArrayEquals(ordered.get(i), scan.get(i));
                }
            }
            List<String> names = new ArrayList<>();
            cache.tableIterator().forEachRemaining(t -> names.add(t.name()));
            assertEquals(List.of("a", "b", "c", "t"), names);
        }
    }

    /**
     * Leaf and node splits, whatever order the keys come in.
     */
    @ParameterizedTest
    @ValueSource(strings = {"shuffled", "ascending", "descending"})
    void manyEntriesInAnyOrder(String order) {
        // The zero-padded five-digit keys make string order match numeric order, for example
        // "key-00009" before "key-00010".
        List<Integer> numbers = IntStream.range(0, 30_000).boxed().collect(Collectors.toList());
        if (order.equals("shuffled")) {
            Collections.shuffle(numbers, new Random(5));
        } else if (order.equals("descending")) {
            Collections.reverse(numbers);
        }
        try (ZeeCache cache = ZeeCache.memory(1,
                w -> numbers.forEach(n -> w.table("t").add(String.format("key-%05d", n), "value-" + n)))) {
            ZeeCacheTable table = cache.getTable("t");
            // Whatever the insert order, the scan must return keys 0 to 29,999 in ascending order
            // and then end.
            Iterator<CacheEntry> entries = table.iterator();
            for (int n = 0; n < numbers.size(); n++) {
                CacheEntry entry = entries.next();
                assertEquals(String.format("key-%05d", n), entry.key().stringValue());
                assertEquals("value-" + n, entry.value().stringValue());
            }
            assertFalse(entries.hasNext());
            // Point lookups follow the insert order, so shuffled keys are looked up at random.
            for (int n : numbers) {
                assertEquals("value-" + n, table.getString(String.format("key-%05d", n)));
            }
        }
    }

    @Test
    void thousandTablesInMemoryAndFile() {
        // A thousand tables, each holding one key "k" with a value that names its table.
        ZeeCacheLoader loader = w -> IntStream.range(0, 1000).forEach(i -> w.table("table-" + i).add("k", "v" + i));
        ZeeCache.of(1, ZeeCacheConfig.builder().path(dir.resolve("tables.zc")).build(), loader).close();
        // Names are sorted as strings, so "table-10" comes before "table-2".
        List<String> expected = IntStream.range(0, 1000).mapToObj(i -> "table-" + i).sorted().toList();
        try (ZeeCache memory = ZeeCache.memory(1, loader); ZeeCache file = ZeeCache.file(1, dir.resolve("tables.zc"))) {
            for (ZeeCache cache : List.of(memory, file)) {
                for (int i = 0; i < 1000; i++) {
                    assertEquals("v" + i, cache.getTable("table-" + i).getString("k"));
                }
                List<String> names = new ArrayList<>();
                cache.tableIterator().forEachRemaining(t -> names.add(t.name()));
                assertEquals(expected, names);
            }
        }
    }

    /**
     * Keys and values of several KB overflow into data pages; their distinguishing bytes lie past the part
     * kept in the leaf and node pages. Few memory pages make the file cache evict pages and read them back.
     */
    @Test
    void largeKeysAndValuesInAFileCacheWithFewMemoryPages() {
        Random random = new Random(11);
        TreeMap<CacheData, byte[]> expected = new TreeMap<>();
        while (expected.size() < 600) {
            // Each key is 200 'k' characters, a number below 100,000 and up to 5,999 'x'
            // characters; a repeated key replaces its entry, so the loop runs until there are 600
            // distinct keys.
            String key = "k".repeat(200) + random.nextInt(100_000) + "x".repeat(random.nextInt(6000));
            // Values are random bytes of 0 to 7,999 bytes, so the empty value is possible.
            byte[] value = new byte[random.nextInt(8000)];
            random.nextBytes(value);
            // The TreeMap orders its keys by CacheData.compareTo, so its iteration gives the order
            // the table scan must match.
            expected.put(CacheData.of(key), value);
        }
        List<Map.Entry<CacheData, byte[]>> shuffled = new ArrayList<>(expected.entrySet());
        // The same seeded Random shuffles the insert order, so the run repeats exactly.
        Collections.shuffle(shuffled, random);
        // Only 8 pages are kept in memory for the file cache.
        ZeeCacheConfig config = ZeeCacheConfig.builder().path(dir.resolve("large.zc"))
                .memPageCount(8).directAllocation(false).build();
        ZeeCache.of(1, config, w -> shuffled.forEach(e -> w.table("t").add(e.getKey(), e.getValue()))).close();
        // The file was just written, so it is reopened with a null loader; the config has no time
        // to live.
        try (ZeeCache cache = ZeeCache.of(1, config, null)) {
            ZeeCacheTable table = cache.getTable("t");
            Iterator<Map.Entry<CacheData, byte[]>> expectedEntries = expected.entrySet().iterator();
            // The table is Iterable over its entries; had the scan more entries than expected,
            // expectedEntries.next() would throw.
            for (CacheEntry entry : table) {
                Map.Entry<CacheData, byte[]> next = expectedEntries.next();
                assertEquals(next.getKey(), entry.key());
                assertArrayEquals(next.getValue(), entry.value().bytes());
            }
            assertFalse(expectedEntries.hasNext());
            // Lookups in the shuffled order reach the overflowing keys at random.
            for (Map.Entry<CacheData, byte[]> e : shuffled) {
                assertArrayEquals(e.getValue(), table.get(e.getKey()).bytes());
            }
        }
    }
}
