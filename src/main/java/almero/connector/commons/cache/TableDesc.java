/*
 * Immutable descriptor of a table, made of its root page number and its size and stored as a
 * 12-byte record: an int followed by a long.
 */
package almero.connector.commons.cache;

import java.nio.ByteBuffer;

class TableDesc {
    /**
     * Stands for no table: an invalid root page and size 0.
     */
    public static final TableDesc INVALID = new TableDesc(Page.INVALID_PAGE, 0);
    /**
     * Offset of the size field, right after the 4-byte root page number.
     */
    public static final int SIZE_INDEX = Integer.BYTES;
    public static final int BYTES = Integer.BYTES + Long.BYTES;

    private final int rootPageNumber;
    private final long size;

    private TableDesc(int rootPageNumber, long size) {
        this.rootPageNumber = rootPageNumber;
        this.size = size;
    }

    static TableDesc of(int rootPageNumber, long size) {
        return new TableDesc(rootPageNumber, size);
    }

    static TableDesc read(Page page, int index) {
        return new TableDesc(page.getInt(index), page.getLong(index + SIZE_INDEX));
    }

    /**
     * Rejects data of any length other than 12 bytes.
     */
    static TableDesc read(CacheData data) {
        if (data.length() != BYTES) throw new IllegalArgumentException("Not a table desc");
        ByteBuffer bb = data.toByteBuffer();
        return new TableDesc(bb.getInt(), bb.getLong());
    }

    public int rootPageNumber() {
        return rootPageNumber;
    }

    public long size() {
        return size;
    }

    /**
     * Returns a flipped buffer, ready to read from position 0, in ByteBuffer's default big-endian
     * order.
     */
    public ByteBuffer toByteBuffer() {
        ByteBuffer bb = ByteBuffer.allocate(BYTES);
        bb.putInt(rootPageNumber);
        bb.putLong(size);
        bb.flip();
        return bb;
    }

    CacheData toCacheData() {
        return CacheData.of(toByteBuffer());
    }
}
