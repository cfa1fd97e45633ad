package almero.connector.commons.cache;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A Node Page of the BTree.
 * <p>
 * A node page stores a list of entries ({@link BTreeNodeEntry}).
 * </p>
 * <p>
 * Entries are ordered from smallest to greatest.
 * </p>
 * 
 */
final class BTreeNodePage  extends BTreePage {

    private static final int ENTRY_COUNT_INDEX = 1;
    private static final int ENTRY_DATA_ZONE_INDEX = 3;
    private static final int LAST_CHILD_PAGE_NUMBER_INDEX = 5;
    /**
     * Node layout: type byte at 0, count at 1, data zone at 3, last child page number at 5 (4
     * bytes), pointer list from 9; a node page always starts at offset 0.
     */
    private static final int ENTRY_LIST_INDEX = 9;

    private BTreeNodePage(CachePageLoader pageLoader, int pageNumber) {
        super(pageLoader, pageNumber);
    }

    /**
     * A new instance referring to existing page.
     * <p>
     *     No check is performed to ensure {@code pageNumber} refers to a valid page.
     * </p>
     */
    static BTreeNodePage of(CachePageLoader pageLoader, int pageNumber) {
        return new BTreeNodePage(pageLoader, pageNumber);
    }

    /**
     * Initializes an empty node page.
     */
    public static BTreeNodePage init(CachePageLoader pageLoader, Page page) {
        final BTreeNodePage nodePage = new BTreeNodePage(pageLoader, page.number());
        page.put(0, BTREE_NODE_CODE);
        page.putShort(ENTRY_COUNT_INDEX, (short) 0);
        page.putShort(ENTRY_DATA_ZONE_INDEX, (short) Page.LENGTH);
        // -1 marks an empty node that has no last child yet.
        page.putInt(LAST_CHILD_PAGE_NUMBER_INDEX, Page.INVALID_PAGE);
        return nodePage;
    }

    @Override
    byte code() {
        return BTREE_NODE_CODE;
    }

    @Override
    boolean isLeaf() {
        return false;
    }

    @Override
    boolean isLast(int entryNumber) {
        // A node with n keys has n + 1 children; entry number n designates the last child page.
        return entryNumber == entryCount();
    }

    @Override
    int entryCount() {
        return applyToPageAsInt(this::entryCount);
    }

    @Override
    protected int entryCount(Page page) {
        return page.getShort(ENTRY_COUNT_INDEX) & 0xFFFF;
    }

    @Override
    protected void setEntryCount(Page page, int value) {
        page.putShort(ENTRY_COUNT_INDEX, (short) value);
    }

    @Override
    protected int entryDataZone(Page page) {
        return page.getShort(ENTRY_DATA_ZONE_INDEX) & 0xFFFF;
    }

    @Override
    protected void setEntryDataZone(Page page, int value) {
        page.putShort(ENTRY_DATA_ZONE_INDEX, (short) value);
    }

    @Override
    protected int entryPointerIndex(int entryNumber) {
        return ENTRY_LIST_INDEX + entryNumber * 2;
    }

    @Override
    @NotNull
    protected CacheData key(Page page, int entryNumber) {
        checkEntryNumber(page, entryNumber, true);
        final int entryIndex = entryIndex(page, entryNumber);
        return CacheData.of(this, DataEntry.of(page, entryIndex));
    }

    /**
     * The last child page's pageNumber.
     */
    int lastChildPage() {
        return applyToPageAsInt(page -> page.getInt(LAST_CHILD_PAGE_NUMBER_INDEX));
    }

    /**
     * Updates the last child page's pageNumber.
     */
    public void setLastChildPage(int pageNumber) {
        consumePage(page -> page.putInt(LAST_CHILD_PAGE_NUMBER_INDEX, pageNumber));
    }

    /**
     * Get the child page's pageNumber for entry {@code entryNumber}.
     */
    int childPage(int entryNumber) {
        return applyToPageAsInt((page) -> childPage(page, entryNumber));
    }

    private int childPage(Page page, int entryNumber) {
        // false here lets entryNumber equal the count, which selects the last child page.
        checkEntryNumber(page, entryNumber, false);
        if (entryNumber == entryCount(page)) {
            return lastChildPage();
        }
        else {
            final int entryIndex = entryIndex(page, entryNumber);
            final BTreeNodeEntry entry = BTreeNodeEntry.of(page, entryIndex);
            return page.getInt(entry.childIndex());
        }
    }

    void setChild(BTreeNodeEntry entry, int child) {
        consumePage(page -> setChild(page, entry, child));
    }

    private void setChild(Page page, BTreeNodeEntry entry, int child) {
        page.putInt(entry.childIndex(), child);
    }

    @Override
    BTreeNodeEntry entry(int entryNumber) {
        return applyToPage(page -> entry(page, entryNumber));
    }

    @Override
    protected BTreeNodeEntry entry(Page page, int entryNumber) {
        final int entryIndex = entryIndex(page, entryNumber);
        return BTreeNodeEntry.of(page, entryIndex);
    }


    int splitTo(BTreeNodePage target) {
        return applyToPageAsInt(page -> {
            final int pivot = entryCount(page) / 2;
            // The pivot key itself is not copied: it moves up to the parent, and its child becomes
            // this page's new last child.
            copyTo(page, target, pivot + 1);
            // The target must take over the old last child before this page's last child is
            // overwritten on the next line.
            target.setLastChildPage(lastChildPage());
            setLastChildPage(childPage(page, pivot));
            compact(page, pivot);
            // With 7 entries the pivot is 3; entries 4 to 6 go to target, entry 3's child becomes
            // this page's last child, and 4 is returned.
            return pivot + 1;
        });
    }


    /**
     * An entry's key length is not fixed one. This may be especially true for long keys when data size spans several pages.
     * <p>
     * This method rewrites the key of an entry in place, compacting the entries stored after it.
     * </p>
     *
     * @param entryNumber entry to update
     * @param more new value for {@code key.more()} for the updated key
     * @param keyData data for the remaining key expected length for the updated key (must exactly fill up the key data)
     * @throws ResourceExhaustedException if there is not enough free space to write key.
     */
    public void updateKey(int entryNumber, CacheAddress more, ByteIterator keyData) {
        consumePage(page -> {
            checkEntryNumber(page, entryNumber, true);
            final BTreeNodeEntry updatedEntry = entry(page, entryNumber);
            final BTreeNodeEntry sourceEntry = BTreeNodeEntry.of(keyData.remaining());
            // Only the growth in length has to fit; a shorter key always passes this check.
            if (freeSpace(page) < sourceEntry.localEntryLength() - updatedEntry.localEntryLength()) {
                throw new ResourceExhaustedException("Not enough free space");
            }
            // Now let's work - we have a table of pointers, the key and the index we want to modify
            final int entryIndex = updatedEntry.entryIndex();
            // The child number is read before compaction, which overwrites the old entry bytes.
            final int updatedChild = page.getInt(updatedEntry.childIndex());
            // Record all the "pre" pointers
            final int count = entryCount(page);
            final List<Integer> entryNumbers = new ArrayList<>(count);
            final List<BTreeEntry> entries = new ArrayList<>(count);
            for (int i = 0; i <  count; i++) {
                final int idx = entryIndex(page, i);
                // Entries at lower indexes were written later and sit below the updated entry, so
                // compaction shifts them; entries above it keep their place.
                if (idx < entryIndex) {
                    entryNumbers.add(i);
                    entries.add(BTreeNodeEntry.of(page, idx));
                }
                else {
                    entries.add(null);
                }
            }
            // "post" pointers will be discarded/overwritten so only the pre pointers have to be maintaned separately
            doCompact(page, entryNumbers, entries, entryIndex + updatedEntry.localEntryLength());
            // Zero the free zone between the pointer list and the entry data
            final int entryDataZone = entryDataZone(page);
            // Zeroing leaves no stale bytes from moved entries in the free zone.
            page.zero(entryPointerIndex(count), entryDataZone);
            // Write the updated entry just before the entry data zone
            final int newEntryIndex = entryDataZone(page) - sourceEntry.localEntryLength();
            sourceEntry.setEntryIndex(newEntryIndex);
            // The pointer keeps its slot, so entry order and numbering stay the same.
            page.putShort(entryPointerIndex(entryNumber), (short)newEntryIndex);
            writeLocalData(sourceEntry.keyEntry(), more, keyData);
            setChild(page, sourceEntry, updatedChild);
            // We record the new data zone
            setEntryDataZone(page, newEntryIndex);
        });
    }

    @Override
    public String toString() {
        return String.format("BTreeNodePage %1$d (0x%1$x) with %2$d entries", pageNumber(), entryCount());
    }

}
