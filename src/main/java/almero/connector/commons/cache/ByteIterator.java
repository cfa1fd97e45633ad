/*
 * Gives byte-by-byte access to a sequence held in one of three private variants: a plain array, a
 * shared empty instance, or a paged sequence that starts from a buffer of bytes already read and
 * then follows a chain of DataPage chunks by address. In the paged variant, hasNext() loads the
 * next chunk, and next() calls hasNext() itself, so callers may skip the check. remaining() counts
 * the bytes still to come across all chunks, not only those in the current buffer.
 */
package almero.connector.commons.cache;

import java.nio.ByteBuffer;
import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * Iterator over a sequence of bytes, either from an array or from cache pages.
 */
public abstract class ByteIterator {
    public abstract boolean hasNext();

    public abstract byte next();

    public abstract int remaining();

    /**
     * The private constructor restricts subclasses to the nested classes below.
     */
    private ByteIterator() {
        // Only nested classes
    }

    static ByteIterator of(final byte[] value) {
        return new OfArray(value);
    }

    static ByteIterator of(final CachePageLoader pageLoader, final CacheAddress next, final ByteBuffer firstBytes, final int length) {
        return new OfPage(pageLoader, next, firstBytes, length);
    }

    static ByteIterator empty() {
        return EMPTY;
    }

    /**
     * One stateless instance serves every empty sequence.
     */
    private static final ByteIterator EMPTY = new OfEmpty();

    private static final class OfArray extends ByteIterator {
        private final byte[] value;
        int index;

        public OfArray(final byte[] value) {
            this.value = Objects.requireNonNull(value);
        }

        @Override
        public boolean hasNext() {
            return index < value.length;
        }

        @Override
        public int remaining() {
            return value.length - index;
        }

        @Override
        public byte next() {
            if (index >= value.length) {
                throw new NoSuchElementException("No more bytes");
            }
            return value[index++];
        }
    }

    private static final class OfPage extends ByteIterator {
        private final CachePageLoader pageLoader;
        private CacheAddress more;
        private ByteBuffer buffer;
        /**
         * Total bytes still to return, counting the current buffer and all chunks not yet loaded;
         * once it reaches zero, hasNext() is false even if the chain continues.
         */
        private int remaining;

        OfPage(final CachePageLoader pageLoader, final CacheAddress more, final ByteBuffer firstBytes, final int length) {
            this.pageLoader = pageLoader;
            this.more = more;
            this.buffer = firstBytes;
            this.remaining = length;
        }

        @Override
        public boolean hasNext() {
            if (remaining <= 0) {
                return false;
            }
            if (buffer.hasRemaining()) {
                return true;
            }
            if (!more.isValid()) {
                return false;
            }
            // Load the next chunk of data from the overflow page.
            final var nextPage = pageLoader.page(more.page(), DataPage.class);
            // Caps the chunk at what is still owed: with 6 bytes remaining and a chunk length of
            // 100, only 6 bytes are read.
            var len = nextPage.length(more.index());
            if (remaining < len) {
                len = remaining;
            }
            // Reuses the buffer when it is large enough, after resetting position and limit so the
            // read fills at most len bytes; otherwise a buffer of exactly len bytes replaces it.
            if (buffer.capacity() < len) {
                buffer = ByteBuffer.allocate(len);
            }
            else {
                buffer.position(0);
                buffer.limit(len);
            }
            nextPage.read(more.index(), buffer);
            // Moves to the next address in the chain so the following refill reads the next chunk;
            // flip then exposes the bytes just read to next().
            more = nextPage.more(more.index());
            buffer.flip();
            return true;
        }

        @Override
        public int remaining() {
            return remaining;
        }

        @Override
        public byte next() {
            if (!hasNext()) {
                throw new NoSuchElementException("No more bytes");
            }
            --remaining;
            return buffer.get();
        }
    }

    private static final class OfEmpty extends ByteIterator {
        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public int remaining() {
            return 0;
        }

        @Override
        public byte next() {
            throw new NoSuchElementException("empty");
        }
    }
}
