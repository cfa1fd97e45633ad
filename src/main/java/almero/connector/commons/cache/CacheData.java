/*
 * Represents a byte sequence that is compared, hashed and printed the same way whether it lives in
 * a Java array or in a B-tree page entry with overflow chunks. Both variants expose their bytes
 * through a ByteIterator, and compareTo, equals, hashCode and toString are built on that iterator
 * alone, so an array key and a page key with the same bytes are equal and hash alike. The static
 * factories build the array variant; the page variant reads the entry's local data through its
 * BTreePage, then walks DataPage chunks through the page loader.
 */
package almero.connector.commons.cache;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.NoSuchElementException;

import org.jetbrains.annotations.NotNull;

/**
 * A class that provides access to raw bytes, usually stored in the cache.
 */
public abstract class CacheData implements Comparable<CacheData> {
    public static final CacheData EMPTY = of(new byte[0]);

    private CacheData() {}

    /**
     * Copies the array, so later changes by the caller don't alter the data.
     */
    public static CacheData of(final byte[] value) {
        return new ArrayCacheData(Arrays.copyOf(value, value.length));
    }

    /**
     * Takes the buffer's remaining bytes and advances its position to the limit.
     */
    public static CacheData of(final ByteBuffer value) {
        final byte[] bytes = new byte[value.remaining()];
        value.get(bytes);
        return new ArrayCacheData(bytes);
    }

    public static CacheData of(final String value) {
        return new ArrayCacheData(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * ByteBuffer writes big-endian, so 1 becomes 00 00 00 01; under the unsigned order of
     * compareTo, negative ints such as -1 (FF FF FF FF) sort after positive ones.
     */
    public static CacheData of(final int value) {
        final byte[] bytes = new byte[4];
        ByteBuffer.wrap(bytes).putInt(value);
        return new ArrayCacheData(bytes);
    }

    public static CacheData of(final long value) {
        final byte[] bytes = new byte[8];
        ByteBuffer.wrap(bytes).putLong(value);
        return new ArrayCacheData(bytes);
    }

    static CacheData of(final BTreePage page, final DataEntry entry) {
        return new PageCacheData(page, entry);
    }

    public static CacheData empty() {
        return EMPTY;
    }

    public abstract int length();

    public abstract ByteIterator byteIterator();

    public abstract void writeTo(final ByteBuffer buffer);

    public abstract byte[] bytes();

    public abstract int intValue();

    public abstract long longValue();

    public abstract String stringValue();

    abstract boolean hasEntry();

    abstract DataEntry entry();

    /**
     * The returned buffer is already flipped, ready to be read from position 0 to length().
     */
    public final ByteBuffer toByteBuffer() {
        final var bb = ByteBuffer.allocate(length());
        writeTo(bb);
        bb.flip();
        return bb;
    }

    /**
     * Orders by unsigned byte values, then by length when one sequence is a prefix of the other:
     * 0x7F sorts before 0x80, and AB before ABC.
     */
    @Override
    @SuppressWarnings("java:S3776") // Cognitive complexity
    public int compareTo(@NotNull final CacheData o) {
        final ByteIterator thisBytes = byteIterator();
        final ByteIterator otherBytes = o.byteIterator();
        while (thisBytes.hasNext() && otherBytes.hasNext()) {
            final int thisByte = thisBytes.next() & 0xFF;
            final int otherByte = otherBytes.next() & 0xFF;
            final int delta = Integer.signum(thisByte - otherByte);
            if (delta != 0) {
                return delta;
            }
        }
        return thisBytes.hasNext() ? 1 : otherBytes.hasNext() ? -1 : 0;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof CacheData)) return false;
        final var cacheData = (CacheData)o;
        return compareTo(cacheData) == 0;
    }

    @Override
    public int hashCode() {
        // Folds each signed byte with factor 31 from a start of 1, the same scheme as
        // Arrays.hashCode(byte[]), so equal sequences hash alike in either variant.
        int hashCode = 1;
        final ByteIterator it = byteIterator();
        while (it.hasNext()) {
            hashCode = 31 * hashCode + it.next();
        }
        return hashCode;
    }

    @Override
    public final String toString() {
        final int MAX_LEN = 32;
        final char[] chars = new char[MAX_LEN];
        final ByteIterator it = byteIterator();
        int count = 0;
        while (count < MAX_LEN && it.hasNext()) {
            final int b = it.next() & 0xFF;
            // Printable ASCII and bytes from 160 up appear as the matching Latin-1 character;
            // every other byte becomes a dot.
            if (32 <= b && b < 127 || 160 <= b) {
                chars[count++] = (char)b;
            }
            else {
                chars[count++] = '.';
            }
        }
        // With more than 32 bytes, the 32 shown are followed by an ellipsis; otherwise only the
        // filled characters are kept.
        return it.hasNext() ? (new String(chars) + "...") : new String(chars, 0, count);
    }

    static class ArrayCacheData extends CacheData {
        private final byte[] value;

        /**
         * Keeps the array without copying; the factories above pass freshly built arrays.
         */
        ArrayCacheData(final byte[] value) {
            this.value = value;
        }

        @Override
        public int length() {
            return value.length;
        }

        @Override
        boolean hasEntry() {
            return false;
        }

        @Override
        DataEntry entry() {
            throw new NoSuchElementException("This key implementation don't comes from a page.");
        }

        @Override
        public ByteIterator byteIterator() {
            return ByteIterator.of(value);
        }

        @Override
        public void writeTo(final ByteBuffer buffer) {
            buffer.put(value);
        }

        @Override
        public byte[] bytes() {
            // Returns a copy, so callers cannot change the stored bytes.
            return Arrays.copyOf(value, value.length);
        }

        @Override
        public int intValue() {
            if (value.length != 4) throw new NumberFormatException("Not an integer");
            return ByteBuffer.wrap(value).getInt();
        }

        @Override
        public long longValue() {
            if (value.length != 8) throw new NumberFormatException("Not a long integer");
            return ByteBuffer.wrap(value).getLong();
        }

        @Override
        public String stringValue() {
            return new String(value, StandardCharsets.UTF_8);
        }
    }

    static class PageCacheData extends CacheData {
        private final CachePageLoader pageLoader;
        private final BTreePage page;
        private final DataEntry entry;

        PageCacheData(final BTreePage page, final DataEntry entry) {
            this.pageLoader = page.pageLoader();
            this.page = page;
            this.entry = entry;
        }

        @Override
        public int length() {
            return entry.dataLength();
        }

        @Override
        boolean hasEntry() {
            return true;
        }

        @Override
        DataEntry entry() {
            return entry;
        }

        @Override
        public ByteIterator byteIterator() {
            if (entry.dataLength() == 0) {
                // If this is empty then return directly an empty iterator.
                return ByteIterator.empty();
            }
            // From this point, this entry contains at least the first byte.
            final var next = page.more(entry);
            // Reads the entry's local part into a buffer of exactly that size and flips it; once
            // that buffer is drained, the iterator continues from the address returned by more(),
            // which is INVALID when the entry has no overflow.
            final var bytes = ByteBuffer.allocate(entry.localDataLength());
            page.readData(entry, bytes);
            bytes.flip();
            return ByteIterator.of(pageLoader, next, bytes, entry.dataLength());
        }

        @Override
        public void writeTo(final ByteBuffer buffer) {
            if (entry.dataLength() == 0) {
                // If this entry has no data, don't write anything.
                return;
            }
            // The whole entry must fit: if the buffer has fewer remaining bytes than length(), it
            // is left untouched and an exception is thrown.
            if (buffer.remaining() < length()) {
                throw new BufferUnderflowException();
            }
            // From here, the buffer length is > 0 and is large enough to store the entry data
            if (!entry.overflow()) {
                // Easy case where there is no overflow
                page.readData(entry, buffer);
            } else {
                final int saveLimit = buffer.limit();
                final int initialPosition = buffer.position();
                page.readData(entry, buffer);
                // Narrows the limit to the end of this entry's bytes, so chunk reads stop there
                // even when the buffer has more room, and the saved limit is restored afterwards;
                // for a 10-byte entry written from position 5, the limit becomes 15.
                buffer.limit(initialPosition + entry.dataLength());
                var more = page.more(entry);
                // Reads each overflow chunk in chain order, advancing the buffer position, until a
                // chunk's next address is invalid.
                do {
                    final var data = pageLoader.page(more.page(), DataPage.class);
                    data.read(more.index(), buffer);
                    more = data.more(more.index());
                } while (more.isValid());
                buffer.limit(saveLimit);
            }
        }

        @Override
        public byte[] bytes() {
            final var value = new byte[length()];
            writeTo(ByteBuffer.wrap(value));
            return value;
        }

        @Override
        public int intValue() {
            // Requires exactly 4 bytes and decodes them big-endian, which matches of(int).
            if (length() != 4) throw new NumberFormatException("Not an integer");
            return toByteBuffer().getInt();
        }

        @Override
        public long longValue() {
            if (length() != 8) throw new NumberFormatException("Not a long integer");
            return toByteBuffer().getLong();
        }

        @Override
        public String stringValue() {
            return new String(bytes(), StandardCharsets.UTF_8);
        }
    }
}
