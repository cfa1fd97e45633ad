package almero.connector.commons.cache;

import java.nio.ByteBuffer;

/**
 * Page of variable size data records. The data are stored linearly after the page header.
 *
 * <h1>Format</h1>
 *
 * <table>
 *     <caption>Data page format.</caption>
 *     <tr>
 *         <th>From</th>
 *         <th>To</th>
 *         <th>Length</th>
 *         <th>Content</th>
 *     </tr>
 *     <tr>
 *         <td>0</td>
 *         <td>0</td>
 *         <td>1</td>
 *         <td>Type Code (0x44 or 'D')</td>
 *     </tr>
 *     <tr>
 *         <td>1</td>
 *         <td>2</td>
 *         <td>2</td>
 *         <td>Index of free space at the end of entries.</td>
 *     </tr>
 *     <tr>
 *         <td>3</td>
 *         <td>4095</td>
 *         <td>4093</td>
 *         <td>entries</td>
 *     </tr>
 * </table>
 *
 * <h2>Entry</h2>
 *
 * <table>
 *     <caption>Inline data entry format.</caption>
 *     <tr>
 *         <th>From</th>
 *         <th>To</th>
 *         <th>Length</th>
 *         <th>Content</th>
 *     </tr>
 *     <tr>
 *         <td>0</td>
 *         <td>1</td>
 *         <td>2</td>
 *         <td>Length of the data in the page.</td>
 *     </tr>
 *     <tr>
 *         <td>2</td>
 *         <td>7</td>
 *         <td>6</td>
 *         <td>If data are spread on more than one block, this is the {@link CacheAddress address} of the next block.</td>
 *     </tr>
 *     <tr>
 *         <td>8</td>
 *         <td>-</td>
 *         <td>{@code length}</td>
 *         <td>Data stored inline into the entry.</td>
 *     </tr>
 * </table>
 */
class DataPage extends CachePage {

    /**
     * Space kept back for an entry header, so a written entry never runs past the page end.
     */
    private static final int MIN_PAYLOAD_LENGTH = 8;

    private static final int FREE_SPACE_INDEX = 1;
    private static final int HEADER_LENGTH = 3;

    private static final int ENTRY_HEADER_LENGTH = 8;
    private static final int ENTRY_MORE_ADDRESS_INDEX = 2;
    private static final int ENTRY_CONTENT_INDEX = 8;

    DataPage(CachePageLoader pageLoader, int pageNumber) {
        super(pageLoader, pageNumber);
    }

    static DataPage of(CachePageLoader pageLoader, int pageNumber) {
        return new DataPage(pageLoader, pageNumber);
    }

    static DataPage init(CachePageLoader pageLoader, Page page) {
        DataPage dataPage = new DataPage(pageLoader, page.number());
        page.put(0, DATA_CODE);
        dataPage.freeSpaceIndex(page, HEADER_LENGTH);
        return dataPage;
    }

    int freeSpaceIndex() {
        return applyToPageAsInt(this::freeSpaceIndex);
    }

    private int freeSpaceIndex(Page page) {
        // Masked to read the stored short as unsigned, so offsets from 32768 up to 4095 page size
        // stay positive.
        return page.getShort(FREE_SPACE_INDEX) & 0xFFFF;
    }

    private void freeSpaceIndex(Page page, int index) {
        page.putShort(FREE_SPACE_INDEX, (short) index);
    }

    int freePayloadSpace() {
        return applyToPageAsInt(this::freePayloadSpace);
    }

    int freePayloadSpace(Page page) {
        // Page size minus used bytes minus one entry header; for example a fresh page gives 4096 -
        // 3 - 8 = 4085 payload bytes.
        return Page.LENGTH - freeSpaceIndex(page) - MIN_PAYLOAD_LENGTH;
    }

    boolean hasMoreSpace() {
        return freePayloadSpace() > MIN_PAYLOAD_LENGTH;
    }

    void read(int index, ByteBuffer buffer) {
        consumePage(page -> {
            int len = page.getShort(index) & 0xFFFF;
            // The buffer limit is narrowed so only this entry's bytes are copied, then restored
            // for the caller.
            if (len < buffer.remaining()) {
                int oldLimit = buffer.limit();
                buffer.limit(buffer.position() + len);
                page.get(index + ENTRY_CONTENT_INDEX, buffer);
                buffer.limit(oldLimit);
            } else {
                page.get(index + ENTRY_CONTENT_INDEX, buffer);
            }
        });
    }

    int length(int index) {
        return applyToPageAsInt(page -> page.getShort(index) & 0xFFFF);
    }

    CacheAddress more(int index) {
        return applyToPage(page -> CacheAddress.readFrom(page, index + ENTRY_MORE_ADDRESS_INDEX));
    }

    void write(ByteIterator data, CacheAddress more) {
        consumePage(page -> {
            int remaining = data.remaining();
            int availableSpace = freePayloadSpace(page);
            // Writes as much as fits in this page; the caller chains the rest through the more
            // address.
            int len = (remaining < availableSpace) ? remaining : availableSpace;
            int entryIndex = freeSpaceIndex(page);
            page.putShort(entryIndex, (short) len);
            more.writeTo(page, entryIndex + ENTRY_MORE_ADDRESS_INDEX);
            // The free space index is moved past the header and content before the bytes are
            // copied.
            freeSpaceIndex(page, entryIndex + ENTRY_HEADER_LENGTH + len);
            page.put(entryIndex + ENTRY_CONTENT_INDEX, data, len);
        });
    }

    @Override
    byte code() {
        return DATA_CODE;
    }

    @Override
    public String toString() {
        return String.format("DataPage %1$d (0x%1$x)", pageNumber());
    }
}
