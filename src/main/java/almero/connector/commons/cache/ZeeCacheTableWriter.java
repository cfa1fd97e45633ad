/*
 * Writes key/value entries into one cache table stored as a B-tree of pages obtained from the page
 * loader. add descends from the root to the leaf for the key, drops duplicate keys, and inserts
 * the entry. When a page is full it is split, and the new page is declared in its parent; this
 * recurses upward and grows a new root when the root itself splits. Separator keys in parent pages
 * are refreshed whenever a page's last key changes. Key and value bytes that do not fit in their
 * page spill into chained data pages, shared across entries through currentDataPage.
 */
package almero.connector.commons.cache;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * To add entries into a table of the cache, you just have to call {@link #add(CacheEntry)}.
 */
public final class ZeeCacheTableWriter {

    private static final Logger log = LoggerFactory.getLogger(ZeeCacheTableWriter.class);
    /**
     * Holds CacheData.EMPTY for the root table that lists all other tables.
     */
    private @NotNull final CacheData tableKey;
    private @NotNull final CachePageLoader pageLoader;
    /**
     * Replaced by a new node page when the root splits, so tableDesc must be read after the last
     * add.
     */
    private @NotNull BTreePage rootPage;
    /**
     * Overflow page shared by successive entries; it is reused while it still has space.
     */
    private @Nullable DataPage currentDataPage;
    /**
     * Counts only keys actually inserted, starting from the value given to the constructor.
     */
    private long size;

    ZeeCacheTableWriter(@NotNull final CachePageLoader pageLoader,
                        @NotNull final BTreePage rootPage,
                        @NotNull final CacheData tableKey, long size) {
        this.pageLoader = Objects.requireNonNull(pageLoader);
        this.rootPage = Objects.requireNonNull(rootPage);
        this.tableKey = Objects.requireNonNull(tableKey);
        this.size = size;
    }

    static ZeeCacheTableWriter create(@NotNull final CachePageLoader pageLoader,
                                      @NotNull final CacheData tableKey) {
        // A new table starts as a single empty leaf that is also its root, with size 0.
        return new ZeeCacheTableWriter(pageLoader, pageLoader.newBTreeLeafPage(), tableKey, 0L);
    }

    static ZeeCacheTableWriter rootTable(@NotNull final CachePageLoader pageLoader,
                                         @NotNull final BTreePage rootPage, long size) {
        return new ZeeCacheTableWriter(pageLoader, rootPage, CacheData.EMPTY, size);
    }

    /**
     * @return Key of the table.
     */
    public CacheData tableKey() {
        return tableKey;
    }

    TableDesc tableDesc() {
        // Uses the current root, which may have changed since construction if pages were split.
        return TableDesc.of(rootPage.pageNumber(), size);
    }

    /**
     * Adds {@code (key, value)} to the table.
     * @param key
     * @param value
     * @return {@code this}
     */
    public ZeeCacheTableWriter add(final CacheData key, final CacheData value) {
        // The returned pointer records the path from the root (parent pages and entry numbers),
        // which the split and key-update logic below walks back up.
        final BTreeLeafPointer leafPagePtr = BTreePointer.of(rootPage).findLeaf(key);
        // A duplicate key dropped by addInLeaf is not counted.
        if(addInLeaf(leafPagePtr, key, value)) {
            this.size++;
        }

        return this;
    }

    /**
     * @return {@code true} if the entry was added, {@code false} if its key was already in the table.
     */
    private boolean addInLeaf(BTreeLeafPointer leafPagePtr, CacheData key, CacheData value) {

        final BTreeLeafPage page = leafPagePtr.page();
        // When the key is absent, entryNumber is the position where it must be inserted to keep
        // the leaf sorted.
        BTreeFindResult entry = page.findEntry(key);
        if(entry.found()) {
            log.warn("duplicate_entry_in_cache_table key='{}' table='{}'", key, tableKey);
            return false;
        }
        int entryNumber = entry.entryNumber();
        final BTreeLeafEntry leafEntry = BTreeLeafEntry.of(key, value);

        if(page.notEnoughSpace(leafEntry)) {
            BTreeLeafPage newPage = pageLoader.newBTreeLeafPage();
            // After the split, entries from firstEntryInNewPage onward live in newPage, which sits
            // to the right of the old page.
            int firstEntryInNewPage = page.splitTo(newPage);
            DeclareResult declare = declareNewPage(leafPagePtr, newPage);
            // Example: with firstEntryInNewPage = 5, insertion position 3 stays at 3 in the old
            // page, while position 7 becomes position 2 in the new page.
            if(entryNumber < firstEntryInNewPage) {
                leafPagePtr = declare.oldPagePtr().asLeaf();
            }
            else {
                leafPagePtr = declare.newPagePtr().asLeaf();
                entryNumber -= firstEntryInNewPage;
            }
        }

        insertEntry(leafPagePtr.page(), key, value, leafEntry, entryNumber);
        // A new last entry raises the leaf's maximum key, so the separator key held by an ancestor
        // must follow.
        if(leafPagePtr.page().isLast(entryNumber)) {
            updateParentLastKey(leafPagePtr);
        }
        return true;
    }

    /**
     * Links newPage as the right sibling of oldPagePtr's page and returns fresh pointers to both,
     * because splits higher up can move either page to a different parent or position.
     */
    private DeclareResult declareNewPage(BTreePointer oldPagePtr, BTreePage newPage) {

        // On a root split, a new node root gets the old page as keyed entry 0 and the new page as
        // its unkeyed last child.
        if(oldPagePtr.isRoot()) {
            BTreeNodePage newRoot = pageLoader.newBTreeNodePage();
            BTreeNodePointer rootPtr = BTreePointer.of(newRoot);
            BTreePointer oldPageNewPtr = rootPtr.futureChild(oldPagePtr.page(), 0);

            // A node entry's key is the last key of the rightmost leaf under its child, which for
            // a leaf is the leaf's own last key.
            CacheData oldPageLastKey = oldPagePtr.lastLeaf().page().lastKey();
            insertChild(oldPageNewPtr, BTreeNodeEntry.of(oldPageLastKey), oldPageLastKey);
            newRoot.setLastChildPage(newPage.pageNumber());
            rootPage = newRoot;

            BTreePointer newPageNewPtr = rootPtr.futureChild(newPage, 1);
            return new DeclareResult(oldPageNewPtr, newPageNewPtr);
        }
        else {
            BTreeNodePointer parentPtr = oldPagePtr.parent();
            BTreeNodePage parentPage = parentPtr.page();

            // The new page goes directly after the old page in the parent.
            BTreePointer newPagePtr = parentPtr.futureChild(newPage, oldPagePtr.entryNumber() + 1);
            boolean insertNewPage;
            // A node's last child has no key entry. If the old page is not last, the new page gets
            // a keyed entry at entryNumber + 1. Otherwise the new page becomes the last child, and
            // the old page gets a new keyed entry at its own position.
            if(!parentPage.isLast(oldPagePtr.entryNumber())) {
                insertNewPage = true;
            }
            else {
                insertNewPage = false;
                parentPage.setLastChildPage(newPage.pageNumber());
            }

            CacheData insertKey = (insertNewPage? newPagePtr : oldPagePtr).lastLeaf().page().lastKey();
            BTreeNodeEntry insertEntry = BTreeNodeEntry.of(insertKey);
            // If the parent is full it is split first, and both pointers are remapped to whichever
            // half now holds them.
            if(parentPage.notEnoughSpace(insertEntry)) {
                BTreeNodePage newParentPage = pageLoader.newBTreeNodePage();
                int firstInNew = parentPage.splitTo(newParentPage);
                DeclareResult declareParent = declareNewPage(parentPtr, newParentPage);

                oldPagePtr = updatePointer(oldPagePtr, firstInNew, declareParent);
                newPagePtr = updatePointer(newPagePtr, firstInNew, declareParent);
            }

            insertChild(insertNewPage? newPagePtr : oldPagePtr, insertEntry, insertKey);

            if(insertNewPage) {
                // The old page's entry still carries the pre-split maximum, which now belongs to
                // the new page, so it is lowered to the old page's current last key.
                updateParentLastKey(oldPagePtr);
            }

            return new DeclareResult(oldPagePtr, newPagePtr);
        }
    }

    /**
     * Updates {@code pagePtr} after its parent page was split.
     *
     * @param pagePtr A pointer on a child of the split page.
     * @param firstInNew Number of the first entry in the new page.
     * @param declare Old and new parent pages after the split.
     * @return An updated pointer.
     */
    private static @NotNull BTreePointer updatePointer(BTreePointer pagePtr, int firstInNew, DeclareResult declare) {
        // Example: with firstInNew = 4, child entry 6 becomes entry 2 of the new parent, while
        // entry 3 stays entry 3 of the old one.
        if(pagePtr.entryNumber() < firstInNew) {
            // Pointer to old page
            return declare.oldPagePtr().asNode().futureChild(pagePtr.page(), pagePtr.entryNumber());
        }
        else {
            // Pointer to new page
            return declare.newPagePtr().asNode().futureChild(pagePtr.page(), pagePtr.entryNumber() - firstInNew);
        }
    }

    /**
     * Climbs while the page is the last child of its parent, since a last child has no key of its
     * own. The first ancestor entry found off that path holds the separator to rewrite; if the
     * climb reaches the root, there is nothing to update.
     */
    private void updateParentLastKey(BTreePointer pagePtr) {
        if(pagePtr.isRoot()) {
            return;
        }
        BTreeNodePointer destPagePtr = pagePtr.parent();

        int entryNumber = pagePtr.entryNumber();
        while(destPagePtr.page().isLast(entryNumber)) {
            if(destPagePtr.isRoot()) {
                return;
            }

            entryNumber = destPagePtr.entryNumber();
            destPagePtr = destPagePtr.parent();
        }

        BTreeLeafPage leafPage = pagePtr.lastLeaf().page();
        CacheData key = leafPage.lastKey();
        DataEntry srcKeyEntry = key.entry();
        // The overflow address stored in the leaf for this key is passed to updateKey together
        // with the key bytes.
        CacheAddress more = leafPage.more(srcKeyEntry);
        BTreeNodePage destPage = destPagePtr.page();
        BTreeEntry destEntry = destPage.entry(entryNumber);
        // Positive delta means the new separator needs more local bytes than the one it replaces.
        int delta = srcKeyEntry.localEntryLength() - destEntry.keyEntry().localEntryLength();

        if(delta > destPage.freeSpace()) {
            BTreeNodePage newDestSiblingPage = pageLoader.newBTreeNodePage();
            int firstInNew = destPage.splitTo(newDestSiblingPage);
            DeclareResult declare = declareNewPage(destPagePtr, newDestSiblingPage);
            if(entryNumber < firstInNew) {
                destPagePtr = declare.oldPagePtr().asNode();
            }
            else {
                destPagePtr = declare.newPagePtr().asNode();
                entryNumber -= firstInNew;
            }

            destPage = destPagePtr.page();
            // After the split, if the entry ended up as the last child of its half, it has no key
            // slot, so the update continues from that half's parent instead.
            if(destPage.isLast(entryNumber)) {
                updateParentLastKey(destPagePtr);
                return;
            }
        }

        destPage.updateKey(entryNumber, more, key.byteIterator());
    }

    private void insertEntry(BTreeLeafPage leafPage, CacheData key, CacheData value, BTreeLeafEntry entry, int entryNumber) {
        // The slot is reserved first; the key and value bytes are then written into it, spilling
        // to data pages as needed.
        leafPage.insertNewEntry(entryNumber, entry);

        writeWithOverflow(entry.keyEntry(), key.byteIterator(), leafPage::writeLocalData);
        writeWithOverflow(entry.valueEntry(), value.byteIterator(), leafPage::writeLocalData);
    }

    private void insertChild(BTreePointer insertPagePtr, BTreeNodeEntry entry, CacheData key) {
        BTreeNodePage nodePage = insertPagePtr.parent().page();
        BTreePage childPage = insertPagePtr.page();

        int entryNumber = insertPagePtr.entryNumber();

        nodePage.insertNewEntry(entryNumber, entry);
        writeWithOverflow(entry.keyEntry(), key.byteIterator(), nodePage::writeLocalData);
        // The entry is linked to the child page only after its key is written.
        nodePage.setChild(entry, childPage.pageNumber());
    }

    /**
     * The entry's declared length must match the bytes to write exactly, or an
     * IllegalArgumentException is thrown before anything is written.
     */
    private void writeWithOverflow(DataEntry entry, ByteIterator data, LocalDataWriter writeAction) {
        if(entry.dataLength() != data.remaining()) {
            throw new IllegalArgumentException("Different entry (" + entry.dataLength() + ") and data (" + data.remaining() + ") length.");
        }

        DataPage morePage;
        CacheAddress moreAddress;

        // An overflowing entry's chain starts at the free position of the shared current data
        // page, and that address is stored with the local part.
        if(entry.overflow()) {
            morePage = currentDataPage();
            moreAddress = CacheAddress.of(morePage.pageNumber(), morePage.freeSpaceIndex());
        }
        else {
            morePage = null;
            moreAddress = CacheAddress.INVALID;
        }

        // writeAction consumes the locally stored prefix, and the loop below writes whatever
        // remains.
        writeAction.writeLocalData(entry, moreAddress, data);

        while(data.hasNext()) {

            DataPage dataPage = morePage;

            // If the rest does not fit in this page's free payload, a fresh page is created and
            // its address is written as the continuation link; otherwise INVALID ends the chain.
            if(data.remaining() > dataPage.freePayloadSpace()) {
                morePage = newCurrentDataPage();
                moreAddress = CacheAddress.of(morePage.pageNumber(), morePage.freeSpaceIndex());
            }
            else {
                morePage = null;
                moreAddress = CacheAddress.INVALID;
            }

            dataPage.write(data, moreAddress);
        }
    }

    /**
     * Starts a new page only when there is none yet or the current one has no more space.
     */
    private DataPage currentDataPage() {
        if(this.currentDataPage == null || !this.currentDataPage.hasMoreSpace()) {
            this.currentDataPage = pageLoader.newDataPage();
        }
        return currentDataPage;
    }

    /**
     * Always starts a new page, because a chain continues at a known fresh address.
     */
    private  DataPage newCurrentDataPage() {
        this.currentDataPage = pageLoader.newDataPage();
        return currentDataPage;
    }

    /**
     * Lets leaf and node pages share writeWithOverflow through method references.
     */
    private interface LocalDataWriter {

        void writeLocalData(DataEntry entry, CacheAddress more, ByteIterator data);
    }

    /**
     * Pointers to the original page and to its new sibling after a split, each reflecting any
     * parent splits.
     */
    private static final class DeclareResult {
        private final BTreePointer oldPagePtr;
        private final BTreePointer newPagePtr;

        private DeclareResult(BTreePointer oldPagePtr, BTreePointer newPagePtr) {
            this.oldPagePtr = oldPagePtr;
            this.newPagePtr = newPagePtr;
        }

        public BTreePointer oldPagePtr() {
            return oldPagePtr;
        }

        public BTreePointer newPagePtr() {
            return newPagePtr;
        }
    }

    /**
     * Adds {@code entry} to the table.
     * @param entry
     * @return {@code this}
     */
    public ZeeCacheTableWriter add(final CacheEntry entry) {
        // Delegates to add(CacheData, CacheData), so duplicate keys are skipped here too.
        return add(entry.key(), entry.value());
    }

    /**
     * Adds {@code (key, value)} to the table.
     * @param key
     * @param value
     * @return {@code this}
     */
    public ZeeCacheTableWriter add(final CacheData key, final ByteBuffer value) {
        return add(key, CacheData.of(value));
    }

    /**
     * Adds {@code (key, value)} to the table.
     * @param key
     * @param value
     * @return {@code this}
     */
    public ZeeCacheTableWriter add(final CacheData key, final byte[] value) {
        return add(key, ByteBuffer.wrap(value));
    }

    /**
     * Adds {@code (key, value)} to the table.
     * @param key
     * @param value
     * @return {@code this}
     */
    public ZeeCacheTableWriter add(final CacheData key, final String value) {
        // The value is stored as its UTF-8 bytes.
        return add(key, value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Adds {@code (key, value)} to the table.
     * @param key
     * @param value
     * @return {@code this}
     */
    public ZeeCacheTableWriter add(final String key, final String value) {
        // The key is converted with CacheData.of(String), and the value is stored as UTF-8 bytes.
        return add(CacheData.of(key), value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Adds {@code (key, value)} to the table.
     * @param key
     * @param value
     * @return {@code this}
     */
    public ZeeCacheTableWriter add(final String key, final byte[] value) {
        return add(CacheData.of(key), value);
    }

    /**
     * Adds {@code (key, value)} to the table.
     * @param key
     * @param value
     * @return {@code this}
     */
    public ZeeCacheTableWriter add(final byte[] key, final byte[] value) {
        return add(CacheData.of(key), value);
    }
}
