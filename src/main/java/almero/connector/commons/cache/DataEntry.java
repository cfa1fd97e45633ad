/*
 * Describes where one data entry's parts sit in a page: the encoded length, then a cache-address
 * link only when the data exceed 256 bytes, then the bytes kept locally, at most 128 when
 * overflowing. Index helpers add these parts to the entry's start. Entries built from data or a
 * length have no start until setEntryIndex is called.
 */
package almero.connector.commons.cache;

import org.jetbrains.annotations.Nullable;

final class DataEntry {

    private static final int MIN_DATA_LENGTH = 128;
    private static final int MAX_DATA_LENGTH = 256;

    /**
     * Null until setEntryIndex for entries built from data or a length; entryIndex() and every
     * index derived from it throw IllegalStateException meanwhile.
     */
    @Nullable
    private Integer entryIndex;
    private final VarInt length;

    private DataEntry(@Nullable Integer entryIndex, VarInt length) {
        this.entryIndex = entryIndex;
        this.length = length;
    }

    static DataEntry of(CacheData data) {
        return new DataEntry(null, VarInt.of(data.length()));
    }

    static DataEntry of(int dataLength) {
        return new DataEntry(null, VarInt.of(dataLength));
    }

    static DataEntry of(Page page, int entryIndex) {
        return new DataEntry(entryIndex, page.getVarInt(entryIndex));
    }

    boolean hasEntryIndex() {
        return entryIndex != null;
    }

    void setEntryIndex(int entryIndex) {
        this.entryIndex = entryIndex;
    }

    int entryIndex() {
        if (this.entryIndex == null) {
            throw new IllegalStateException("no entry index defined");
        }
        return entryIndex;
    }

    VarInt varLength() {
        return length;
    }

    int dataLength() {
        return length.intValue();
    }

    boolean overflow() {
        return this.dataLength() > MAX_DATA_LENGTH;
    }

    /**
     * For 300 bytes of data this gives 128, since 300 > 256; for 200 bytes it gives 200.
     */
    int localDataLength() {
        return overflow() ? MIN_DATA_LENGTH : dataLength();
    }

    int localEntryLength() {
        return length.length() + moreLength() + localDataLength();
    }

    int moreRelativeIndex() {
        return length.length();
    }

    // Overflowing entries keep a 6 byte link to the rest of the data
    int moreLength() {
        return overflow() ? CacheAddress.BYTES : 0;
    }

    int moreIndex() {
        return entryIndex() + moreRelativeIndex();
    }

    /**
     * Offset of the data inside the entry: for 300 bytes it is length.length() +
     * CacheAddress.BYTES, for 200 bytes just length.length().
     */
    int dataRelativeIndex() {
        return this.moreRelativeIndex() + moreLength();
    }

    int dataIndex() {
        return this.entryIndex() + this.dataRelativeIndex();
    }
}
