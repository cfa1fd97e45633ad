/*
 * Checks CacheData values in two forms, built in memory and read back from a table of a one-table
 * memory cache. It covers the conversions between bytes, buffers, strings, ints and longs,
 * equality and hashing across both forms, the unsigned prefix-first order, and the shortened
 * toString.
 */
package almero.connector.commons.cache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Values made in memory and values read from pages.
 */
class CacheDataTest {

    @Test
    void valuesConvertBothWays() {
        byte[] array = {1, 2, 3};
        CacheData ofArray = CacheData.of(array);
        // The next assertion requires that changing the source array after of(byte[]) leaves the
        // value as it was.
        array[0] = 9;
        assertArrayEquals(new byte[]{1, 2, 3}, ofArray.bytes());
        // The buffer's position is 1, so only the remaining bytes 4 and 5 are expected and the
        // leading 0 is skipped.
        ByteBuffer buffer = ByteBuffer.wrap(new byte[]{0, 4, 5}).position(1);
        assertArrayEquals(new byte[]{4, 5}, CacheData.of(buffer).bytes());
        // The accented character makes this a round trip through a multi-byte string encoding.
        assertEquals("héllo", CacheData.of("héllo").stringValue());
        assertEquals(-42, CacheData.of(-42).intValue());
        assertEquals(Long.MIN_VALUE, CacheData.of(Long.MIN_VALUE).longValue());
        assertEquals(ByteBuffer.wrap(new byte[]{1, 2, 3}), ofArray.toByteBuffer());
        // A three-byte value is expected to fail both numeric reads with NumberFormatException.
        assertThrows(NumberFormatException.class, ofArray::intValue);
        assertThrows(NumberFormatException.class, ofArray::longValue);
    }

    @Test
    void valuesReadFromPagesMatchValuesMadeInMemory() {
        // A 303-character value with a distinct tail, so a read that returned only a leading part
        // of it would fail the equality checks below.
        CacheData overflowing = CacheData.of("v".repeat(300) + "end");
        // The keys are the list indexes 0 to 4: an int, a long, a string, the empty value and the
        // long string.
        List<CacheData> values = List.of(CacheData.of(42), CacheData.of(42L), CacheData.of("text"), CacheData.EMPTY,
                overflowing);
        try (ZeeCache cache = ZeeCache.memory(1, w -> {
            for (int i = 0; i < values.size(); i++) {
                w.table("t").add(CacheData.of(i), values.get(i));
            }
        })) {
            ZeeCacheTable table = cache.getTable("t");
            for (int i = 0; i < values.size(); i++) {
                CacheData read = table.get(CacheData.of(i));
                // Equality is checked in both directions, and with hashCode and toByteBuffer, so a
                // value read from a page and one made in memory must be interchangeable.
                assertEquals(values.get(i), read);
                assertEquals(read, values.get(i));
                assertEquals(values.get(i).hashCode(), read.hashCode());
                assertEquals(values.get(i).toByteBuffer(), read.toByteBuffer());
            }
            assertEquals(42, table.get(CacheData.of(0)).intValue());
            assertEquals(42L, table.get(CacheData.of(1)).longValue());
            assertEquals("text", table.get(CacheData.of(2)).stringValue());
            assertEquals(overflowing.stringValue(), table.get(CacheData.of(4)).stringValue());
            // Index 1 holds a long and index 0 an int, so each is expected to refuse the other's
            // numeric read.
            assertThrows(NumberFormatException.class, () -> table.get(CacheData.of(1)).intValue());
            assertThrows(NumberFormatException.class, () -> table.get(CacheData.of(0)).longValue());
        }
    }

    @Test
    void bytesCompareUnsignedAndPrefixFirst() {
        // Unsigned, 0x80 is 128 and sorts above 0x7F, which is 127; as a signed byte it would be
        // -128 and sort below.
        assertTrue(CacheData.of(new byte[]{(byte) 0x80}).compareTo(CacheData.of(new byte[]{0x7F})) > 0);
        // When one value is a prefix of the other, the shorter one sorts first.
        assertTrue(CacheData.of("ab").compareTo(CacheData.of("abc")) < 0);
        assertTrue(CacheData.of("abc").compareTo(CacheData.of("ab")) > 0);
        assertEquals(0, CacheData.of("ab").compareTo(CacheData.of("ab")));
    }

    @Test
    void toStringIsCutAt32Characters() {
        // 33 characters print as the first 32 followed by "...", while exactly 32 print with no
        // suffix.
        assertEquals("a".repeat(32) + "...", CacheData.of("a".repeat(33)).toString());
        assertEquals("a".repeat(32), CacheData.of("a".repeat(32)).toString());
        // A zero byte prints as a dot.
        assertEquals("a.b", CacheData.of(new byte[]{'a', 0, 'b'}).toString());
    }
}
