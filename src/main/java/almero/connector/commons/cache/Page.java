/*
 * Wraps one fixed-size buffer as a numbered cache page, with bounds-checked absolute reads and
 * writes of bytes, shorts, ints, longs, VarInts and byte ranges. Every write goes through modify,
 * which asks the owning PageLoader whether it is read-only, checks the range against the full page
 * length and marks the page MODIFIED. Reads are checked against the buffer's current limit
 * instead. The page can be written to or read from a FileChannel at byte offset number * LENGTH,
 * and it carries a borrow counter and free-list links for loaders that pool pages.
 */
package almero.connector.commons.cache;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

class Page {
    public static final int LEN_POW = 12; // 4096 length
    public static final int LENGTH = 1 << LEN_POW;
    public static final int INVALID_PAGE = -1;

    /**
     * Source of zero bytes for clear and zero; it is only read from.
     */
    private static final byte[] ZEROS = new byte[LENGTH];

    private final PageLoader loader;

    @NotNull private final ByteBuffer buffer;
    @NotNull private PageState state;

    private int number = INVALID_PAGE;
    /**
     * Number of borrow calls not yet matched by release.
     */
    private int borrowCount;

    /**
     * Links of a doubly linked free list; Page only stores them, and whoever owns the list keeps
     * them consistent.
     */
    private Page nextFree;
    private Page previousFree;

    private Page(PageLoader loader, @NotNull PageState state, @NotNull ByteBuffer buffer) {
        this.loader = Objects.requireNonNull(loader);
        this.state = Objects.requireNonNull(state);
        this.buffer = Objects.requireNonNull(buffer);
    }

    static Page of(@NotNull PageLoader loader, @NotNull ByteBuffer buffer) {
        return new Page(loader, PageState.FREE, buffer);
    }

    /**
     * Pages needed to hold size bytes, rounded up: 4096 gives 1, 4097 gives 1 + 1 = 2, and 0 gives
     * 0.
     */
    static int count(long size) {
        long pageCount = (size >>> LEN_POW) + ((size & (LENGTH - 1)) == 0 ? 0 : 1);
        if (pageCount <= Integer.MAX_VALUE) {
            return (int) pageCount;
        }
        throw new ResourceExhaustedException("Too long source page_count='" + pageCount +
            "' max_page_count_supported='" + Integer.MAX_VALUE + "'");
    }

    /**
     * The multiplication is done in long, so page 600000 gives 2457600000 instead of wrapping past
     * Integer.MAX_VALUE.
     */
    static long offset(int pageNumber) {
        if (pageNumber == INVALID_PAGE) {
            throw new InvalidPageException("Cannot read or write invalid page");
        }
        return (pageNumber) * (long) LENGTH;
    }

    public PageState state() {
        return state;
    }

    void setState(@NotNull PageState state) {
        this.state = state;
    }

    boolean isBorrowed() { return borrowCount > 0; }

    void borrow() { borrowCount++; }

    /**
     * Returns true when this call dropped the last borrow.
     */
    boolean release() {
        borrowCount--;
        return !isBorrowed();
    }

    public int number() {
        return number;
    }

    void setNumber(int number) {
        this.number = number;
    }

    Page nextFree() { return nextFree; }
    void setNextFree(Page nextFree) {
        this.nextFree = nextFree;
    }

    Page previousFree() { return previousFree; }
    void setPreviousFree(Page previousFree) {
        this.previousFree = previousFree;
    }

    /**
     * Writes the whole buffer at this page's file offset, looping because a positional write may
     * store fewer bytes than remain; each retry targets offset plus the bytes already written. A
     * page still numbered INVALID_PAGE throws InvalidPageException.
     */
    void write(FileChannel channel) {
        try {
            buffer.clear();
            while (buffer.hasRemaining()) {
                channel.write(buffer, offset() + buffer.position());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Fills the buffer from this page's file offset, looping over short reads.
     */
    void read(FileChannel channel) {
        try {
            buffer.clear();
            while (buffer.hasRemaining()) {
                // On end of file the rest of the page becomes zeros, which also ends the loop;
                // e.g. a file ending 100 bytes into the page leaves bytes 100 to 4095 as zero.
                int read = channel.read(buffer, offset() + buffer.position());
                // If the file is too short
                if (read < 0) {
                    // Set remaining bytes to 0
                    int remaining = buffer.remaining();
                    if (remaining > 0) {
                        buffer.put(new byte[remaining]);
                    }
                }
            }
            // The position now sits at the end, so flip sets position 0 and the limit at the full
            // buffer, making every byte readable.
            buffer.flip();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    void reset() {
        setNumber(INVALID_PAGE);
        setState(PageState.FREE);
        borrowCount = 0;
    }

    /**
     * Zeroes all bytes directly rather than through modify, so the read-only check does not apply;
     * reset then marks the page FREE and unnumbered.
     */
    void clear() {
        buffer.clear();
        buffer.put(ZEROS);
        buffer.clear();
        reset();
    }

    /**
     * Zeroes from fromIndex up to but excluding toIndex through a duplicate, so the shared
     * buffer's position is left untouched.
     */
    void zero(int fromIndex, int toIndex) {
        modify(fromIndex, toIndex - fromIndex);
        final ByteBuffer bb = buffer.duplicate();
        bb.limit(toIndex);
        bb.position(fromIndex);
        bb.put(ZEROS, 0, toIndex - fromIndex);
    }

    private long offset() {
        return offset(number);
    }

    /**
     * Reads are limited by the buffer's current limit, which clear and read set to the whole
     * buffer.
     */
    private void checkPageBounds(int index, int length) {
        int limit = buffer.limit();
        if (index + length > limit) {
            throw new PageOverflowException(number, index, length, limit);
        }
    }

    /**
     * Writes are limited by LENGTH whatever the current limit is; e.g. index 4094 with 4 bytes
     * fails because 4098 > 4096.
     */
    private void maxCheckPageBounds(int index, int length) {
        if (index + length > LENGTH) {
            throw new PageOverflowException(number, index, length, LENGTH);
        }
    }

    /**
     * Every write passes through here: writes are rejected while the loader is read-only, then the
     * range is checked, then the page is flagged MODIFIED.
     */
    private void modify(int index, int size) {
        if (loader.readOnly()) {
            throw new ReadOnlyPageException("Cannot modify read only page " + number);
        }
        maxCheckPageBounds(index, size);
        setState(PageState.MODIFIED);
    }

    public byte get(int index) {
        checkPageBounds(index, Byte.BYTES);
        return buffer.get(index);
    }

    public void get(int index, ByteBuffer dest) {
        checkPageBounds(index, dest.remaining());
        final ByteBuffer bb = buffer.duplicate();
        bb.limit(index + dest.remaining());
        bb.position(index);
        dest.put(bb);
    }

    public void get(int index, byte[] dst, int offset, int length) {
        checkPageBounds(index, length);
        final ByteBuffer bb = buffer.duplicate();
        bb.limit(index + length);
        bb.position(index);
        bb.get(dst, offset, length);
    }

    public void get(int index, byte[] dst) {
        get(index, dst, 0, dst.length);
    }

    public short getShort(int index) {
        checkPageBounds(index, Short.BYTES);
        return buffer.getShort(index);
    }

    public int getInt(int index) {
        checkPageBounds(index, Integer.BYTES);
        return buffer.getInt(index);
    }

    public long getLong(int index) {
        checkPageBounds(index, Long.BYTES);
        return buffer.getLong(index);
    }

    /**
     * Decodes the VarInt that starts at index; VarInt.read describes the byte layout.
     */
    public VarInt getVarInt(int index) {
        return VarInt.read(buffer, index);
    }

    public void put(int index, byte b) {
        modify(index, Byte.BYTES);
        buffer.put(index, b);
    }

    public void putShort(int index, short value) {
        modify(index, Short.BYTES);
        buffer.putShort(index, value);
    }

    public void putInt(int index, int value) {
        modify(index, Integer.BYTES);
        buffer.putInt(index, value);
    }

    public void putLong(int index, long value) {
        modify(index, Long.BYTES);
        buffer.putLong(index, value);
    }

    public void putVarInt(int index, VarInt value) {
        modify(index, value.length());
        value.writeTo(buffer, index);
    }

    /**
     * Copies at most maxLength bytes from src, returns how many were copied, and advances src by
     * the same count; e.g. with 10 remaining and maxLength 4 it copies 4 and leaves 6 in src.
     */
    public int put(int index, ByteBuffer src, int maxLength) {
        if (maxLength == 0) return 0;
        int remaining = src.remaining();
        if (remaining <= maxLength) {
            modify(index, remaining);
            buffer.position(index);
            buffer.put(src);
            return remaining;
        }
        else {
            modify(index, maxLength);
            // A duplicate with a narrowed limit copies exactly maxLength bytes without touching
            // src's own limit; src's position is then moved to match.
            ByteBuffer bb = src.duplicate();
            bb.limit(bb.position() + maxLength);
            buffer.position(index);
            buffer.put(bb);
            src.position(bb.position());
            return maxLength;
        }
    }

    /**
     * Same contract as the ByteBuffer variant, but it pulls bytes one at a time with absolute
     * puts, so this buffer's position does not move.
     */
    public int put(int index, ByteIterator src, int maxLength) {
        if (maxLength == 0) return 0;
        int remaining = src.remaining();
        int len = (remaining <= maxLength) ? remaining : maxLength;
        modify(index, len);
        int n = index + len;
        for (int i = index; i < n; i++) {
            buffer.put(i, src.next());
        }
        return len;
    }

    /**
     * Copies all remaining bytes of src and moves this buffer's position; absolute reads and later
     * writes do not depend on that position.
     */
    public void put(int index, ByteBuffer src) {
        modify(index, src.remaining());
        buffer.position(index);
        buffer.put(src);
    }

    public void put(int index, byte[] b) {
        put(index, b, 0, b.length);
    }

    public void put(int index, byte[] src, int offset, int length) {
        modify(index, length);
        buffer.position(index);
        buffer.put(src, offset, length);
    }

    /**
     * Copies length bytes from another page through a duplicate of its buffer, so the source's
     * position and limit stay as they were.
     */
    public void copyFrom(int index, Page src, int srcIndex, int length) {
        modify(index, length);
        ByteBuffer bb = src.buffer.duplicate();
        bb.limit(srcIndex + length);
        bb.position(srcIndex);
        buffer.position(index);
        buffer.put(bb);
    }

    /**
     * Shows the number in decimal and hex and the first byte as an unsigned value and as a
     * character, e.g. Page 10 (0xa): 65 ('A').
     */
    @Override
    public String toString() {
        return String.format("Page %1$d (0x%1$x): %2$d ('%2$c')",
            number, buffer.get(0) & 0xFF
        );
    }
}
