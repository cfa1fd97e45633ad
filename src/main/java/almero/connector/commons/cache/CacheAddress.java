package almero.connector.commons.cache;

import java.util.Objects;

/**
 * This class represents an address within a cache file.
 * An address is written as follow:
 *
 * <ul>
 *     <li>BYTES      0 to  3: Page number                (4 bytes)</li>
 *     <li>BYTES      4 to  5: Index in the page          (2 bytes)</li>
 * </ul>
 *
 * A page number of {@code -1} denotes an invalid address.
 */
final class CacheAddress {
    static final CacheAddress INVALID = new CacheAddress(Page.INVALID_PAGE, (short) -1);
    static final int BYTES = 6;

    private final int page;
    private final short index;

    private CacheAddress(final int page, final short index) {
        // Indexes are positions in a 4096-byte page; a page number of -1 is allowed because it
        // marks INVALID.
        if (index > Page.LENGTH) {
            throw new IllegalArgumentException("Invalid index");
        }
        // We don't check that the page number is not too big.
        this.page = page;
        this.index = index;
    }

    static CacheAddress of(final int page, final int index) {
        // The int is cast to short, so values above 32767 wrap before the bound check.
        return new CacheAddress(page, (short)index);
    }

    static CacheAddress of(final int page, final short index) {
        return new CacheAddress(page, index);
    }

    static CacheAddress readFrom(final Page page, final int index) {
        final var addrNumber = page.getInt(index);
        // The six bytes are a 4-byte page number followed by a 2-byte index, matching writeTo and
        // BYTES.
        final var addrIndex = page.getShort(index + 4);
        return of(addrNumber, addrIndex);
    }

    void writeTo(final Page page, final int index) {
        page.putInt(index, this.page);
        page.putShort(index + 4, this.index);
    }

    public int page() {
        return page;
    }

    public int index() {
        return index;
    }

    public boolean isValid() {
        return page != Page.INVALID_PAGE;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CacheAddress that = (CacheAddress)o;
        return page == that.page && index == that.index;
    }

    @Override
    public int hashCode() {
        return Objects.hash(page, index);
    }

    @Override
    public String toString() {
        return page + ":" + index;
    }
}
