package almero.connector.commons.cache;

import org.jetbrains.annotations.NotNull;

/**
 * A Leaf Page of the BTree.
 * <p>
 * A leaf page stores a list of entries ({@link BTreeLeafEntry}).
 * </p>
 * 
 */
final class BTreeLeafPage extends BTreePage {

    /**
     * Number of entries index offset relative to {@link #offset}
     */
    private static final int ENTRY_COUNT_INDEX = 1;

    /**
     * Entry data zone offset relative to {@link #offset}
     */
    private static final int ENTRY_DATA_ZONE_INDEX = 3;

    /**
     * Entry pointer list offset relative to {@link #offset}
     */
    private static final int ENTRY_LIST_INDEX = 5;

    /**
     * Offset of the leaf page data within the {@link Page}.
     * <p>
     * This is used such that the {@link Page} implementations may hold multiple {@link BTreePage}.
     * <p>
     */
    private final int offset;

    BTreeLeafPage(CachePageLoader pageLoader, int number, int offset) {
        super(pageLoader, number);
        this.offset = offset;
    }

    /**
     * A new instance referring to existing page.
     * <p>
     *     No check is performed to ensure page is valid.
     * </p>
     */
    static BTreeLeafPage of(CachePageLoader pageLoader, int pageNumber, int offset) {
        return new BTreeLeafPage(pageLoader, pageNumber, offset);
    }

    /**
     * Initializes a new leaf page to empty list.
     */
    static BTreeLeafPage init(CachePageLoader pageLoader, Page page, int offset) {
        final BTreeLeafPage leafPage = new BTreeLeafPage(pageLoader, page.number(), offset);
        // Byte at offset holds the page type code, read back through code().
        page.put(leafPage.offset(), BTREE_LEAF_CODE);
        page.putShort(leafPage.offset() + ENTRY_COUNT_INDEX, (short) 0);
        // The data zone starts at 4096, the page end, and grows downwards as entries are added;
        // the pointer list grows upwards from offset + 5.
        page.putShort(leafPage.offset() + ENTRY_DATA_ZONE_INDEX, (short) Page.LENGTH);
        return leafPage;
    }

    @Override
    byte code() {
        return BTREE_LEAF_CODE;
    }

    /**
     * The offset of the entry data in the page file.
     */
    private int offset() {
        return offset;
    }

    @Override
    boolean isLeaf() {
        return true;
    }

    @Override
    boolean isLast(int entryNumber) {
        return entryNumber == entryCount() - 1;
    }

    @Override
    int entryCount() {
        return applyToPageAsInt(this::entryCount);
    }

    @Override
    protected int entryCount(Page page) {
        // The count is stored as an unsigned short, so masking with 0xFFFF allows 0 to 65535
        // entries.
        return page.getShort(offset() + ENTRY_COUNT_INDEX) & 0xFFFF;
    }

    @Override
    protected void setEntryCount(Page page, int value) {
        page.putShort(offset() + ENTRY_COUNT_INDEX, (short) value);
    }

    @Override
    protected int entryDataZone(Page page) {
        return page.getShort(offset() + ENTRY_DATA_ZONE_INDEX) & 0xFFFF;
    }

    @Override
    protected void setEntryDataZone(Page page, int value) {
        page.putShort(offset() + ENTRY_DATA_ZONE_INDEX, (short) value);
    }

    @Override
    protected int entryPointerIndex(int entryNumber) {
        // Each entry pointer is a 2-byte index; for example, entry 3 at offset 0 sits at 0 + 5 + 6
        // = 11.
        return offset() + ENTRY_LIST_INDEX + entryNumber * 2;
    }

    @Override
    @NotNull
    protected CacheData key(Page page, int entryNumber) {
        checkEntryNumber(page, entryNumber, true);
        final int entryIndex = entryIndex(page, entryNumber);
        return CacheData.of(this, DataEntry.of(page, entryIndex));
    }

    CacheData lastKey() {
        // On an empty page this asks for entry -1, which the entry number check rejects.
        return applyToPage(page -> key(page, entryCount(page) - 1));
    }

    CacheData readValue(int entryNumber) {
        return applyToPage(page -> {
            checkEntryNumber(page, entryNumber, true);
            final int entryIndex = entryIndex(page, entryNumber);
            final BTreeLeafEntry leafEntry = BTreeLeafEntry.of(page, entryIndex);
            return CacheData.of(this, leafEntry.valueEntry());
        });
    }

    CacheEntry readEntry(int entryNumber) {
        return applyToPage(page -> {
            checkEntryNumber(page, entryNumber, true);
            final int entryIndex = entryIndex(page, entryNumber);
            final BTreeLeafEntry leafEntry = BTreeLeafEntry.of(page, entryIndex);
            return CacheEntry.of(this, leafEntry);
        });
    }

    /**
     * Moves the upper half of the entries, from the pivot on, to target and returns the pivot;
     * with 7 entries the pivot is 3, so 3 stay and 4 move.
     */
    int splitTo(BTreeLeafPage target) {
        return applyToPageAsInt(page -> {
            final int pivot = entryCount(page) / 2;
            copyTo(page, target, pivot);
            compact(page, pivot);
            return pivot;
        });
    }

    @Override
    BTreeLeafEntry entry(int entryNumber) {
        return applyToPage(page -> entry(page, entryNumber));
    }

    @Override
    protected BTreeLeafEntry entry(Page page, int entryNumber) {
        final int entryIndex = entryIndex(page, entryNumber);
        return BTreeLeafEntry.of(page, entryIndex);
    }

    @Override
    public String toString() {
        return String.format("BTreeLeafPage %1$d (0x%1$x) with %2$d entries", pageNumber(), entryCount());
    }

}
