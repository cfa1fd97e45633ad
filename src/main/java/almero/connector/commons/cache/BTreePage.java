package almero.connector.commons.cache;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A page containing a level of the B-tree of data entries.
 * <p/>
 * A b-tree page may be a leaf or a node of the tree, this is why this class is abstract.
 *
 * @see BTreeNodePage
 * @see BTreeLeafPage
 */
abstract class BTreePage extends CachePage {
    BTreePage(final CachePageLoader pagesLoader, final int pageNumber) {
        super(pagesLoader, pageNumber);
    }

    // Entry pointers (2 bytes each) grow from the start of the pointer zone,
    // entries grow downwards from the end of the page (4096).

    /**
     * Returns {@code true} if this page is a leaf page of {@code false} if it is a node page.
     *
     * @return a boolean
     */
    abstract boolean isLeaf();

    /**
     * Returns the count of entries in the page.
     *
     * @return an int
     */
    abstract int entryCount();

    /**
     * Returns {@code true} if the given {@code entryNumber} is the number of the last entry, {@code false} otherwise.
     *
     * @param entryNumber an int
     * @return a boolean
     */
    abstract boolean isLast(final int entryNumber);

    // ---------------------------------------------------------------------
    // ---   Fundamental element access methods
    // ---------------------------------------------------------------------

    /**
     * Returns the count of entries in the given {@code page}.
     *
     * @param page the page (not {@code null})
     * @return an int
     */
    protected abstract int entryCount(final Page page);

    /**
     * Sets the count of entries of the given {@code page}.
     *
     * @param page the page (not {@code null}),
     * @param entryCount the entry count (≥ 0)
     */
    protected abstract void setEntryCount(final Page page, final int entryCount);

    /**
     * Returns the index of the pointer of the given {@code entryNumber}.
     *
     * @param entryNumber the number of the entry (≥ 0)
     * @return the index of the pointer in the page
     */
    protected abstract int entryPointerIndex(final int entryNumber);

    /**
     * Returns the position of the start of the page zone containing entries.
     *
     * @param page the page (not {@code null})
     * @return an int
     */
    protected abstract int entryDataZone(final Page page);

    /**
     * Sets the page zone containing entries.
     *
     * @param page the page containing entries
     * @param entryDataZone the entry data zone
     */
    protected abstract void setEntryDataZone(final Page page, final int entryDataZone);

    /**
     * Returns the key of the given entry.
     *
     * @param page the page (not {@code null})
     * @param entryNumber the number of the entry (&gt;= 0 and &lt; {@code #entryCount()})
     * @return the key (not {@code null})
     */
    @NotNull protected abstract CacheData key(final Page page, final int entryNumber);

    // ---------------------------------------------------------------------
    // ---   Low level methods that need to access the page
    // ---------------------------------------------------------------------
    // This method checks that the entry number is within the bounds of the page.
    protected final void checkEntryNumber(final Page page, final int entryNumber, final boolean strict) {
        // A negative number is always rejected; a number equal to the entry count is accepted only
        // when strict is false, so an insertion may target the slot just past the last entry.
        if (entryNumber < 0) {
            throw new IndexOutOfBoundsException("Negative entry number " + entryNumber + " for page " + pageNumber());
        }
        final var count = entryCount(page);
        if (entryNumber > count || (strict && entryNumber == count)) {
            throw new IndexOutOfBoundsException("Entry number too large " + entryNumber + (strict ? " >=" : " >") + " " + count + " for page " + pageNumber());
        }
    }

    // This method returns the index in the page of an entry from its number.
    protected final int entryIndex(final Page page, final int entryNumber) {
        // Pointers are stored as 16-bit values; masking with 0xFFFF reads them as unsigned, so an
        // index such as 40000 is not turned negative.
        return page.getShort(entryPointerIndex(entryNumber)) & 0xFFFF;
    }

    // This method returns the index in the page of an entry from its number.
    protected final int entryIndex(final int entryNumber) {
        return applyToPageAsInt(page -> entryIndex(page, entryNumber));
    }

    /**
     * Find the index of the entry identified by the given {@code key}.
     *
     * @param key the entry identifier (not {@code null})
     * @return the entry that contains the key.
     */
    final BTreeFindResult findEntry(@NotNull final CacheData key) {
        return applyToPage(page -> {
            int first = 0;
            int last = entryCount(page) - 1;
            while (first <= last) {
                // Both bounds are at most entryCount - 1, which fits in two bytes of pointers, so
                // first + last cannot overflow here.
                int middle = (first + last) / 2;
                final CacheData middleKey = key(page, middle);
                final int compare = middleKey.compareTo(key);
                if (compare < 0) {
                    first = middle + 1;
                } else if (compare > 0) {
                    last = middle - 1;
                } else {
                    return new BTreeFindResult(true, middle);
                }
            }
            // When the key is not found, first is the insertion point: every entry before it has a
            // smaller key and every entry from it on has a larger one. On an empty page this is 0.
            return new BTreeFindResult(false, first);
        });
    }

    /**
     * Returns the {@link CacheAddress} of the overflow data of the given entry, stored in the page at the
     * position specified by {@code entry.moreIndex()}.
     *
     * @param entry the entry (not {@code null})
     * @return the cache address, or {@link CacheAddress#INVALID} if the entry does not overflow
     */
    final CacheAddress more(final DataEntry entry) {
        // Only overflowing entries hold an address at moreIndex; reading it for any other entry
        // would decode unrelated bytes.
        return entry.overflow()
            ? applyToPage(page -> CacheAddress.readFrom(page, entry.moreIndex()))
            : CacheAddress.INVALID;
    }

    /**
     * Returns the free space in this page, between the end of the entry pointers and the start of the entry data zone.
     *
     * @return the free space in bytes
     */
    final int freeSpace() {
        return applyToPageAsInt(this::freeSpace);
    }

    protected final int freeSpace(final Page page) {
        final int entryDataZone = entryDataZone(page);
        // The pointer index of entry number entryCount is the first byte past the last pointer,
        // i.e. the end of the pointer list.
        final int entryListEnd = entryPointerIndex(entryCount(page));
        return entryDataZone - entryListEnd;
    }

    /**
     * Returns {@code true} if the given {@code entry} is greater than the free space, {@code false} otherwise.
     * This will also take into account that the free space rules requires also to add an index {@link BTreePage#entryPointerIndex(int)}.
     *
     * @param entry an entry
     * @return {@code true} if there are not enough space for the given {@code entry}, {@code false} otherwise
     */
    final boolean notEnoughSpace(final BTreeEntry entry) {
        return testPage(page -> {
            // The extra 2 bytes are the new entry pointer, so an entry of 30 bytes needs 32 free
            // bytes.
            final int requiredSpace = entry.localEntryLength() + 2;
            final int freeSpace = freeSpace(page);
            return requiredSpace > freeSpace;
        });
    }

    /**
     * Reads the local data of the given {@link DataEntry} into the given {@link ByteBuffer}, starting at its current position.
     * At most {@code entry.localDataLength()} bytes are read, and no more than the remaining space of the buffer.
     *
     * @param entry an entry (not {@code null}) that needs to be present in this node
     * @param targetBuffer the target buffer (not {@code null}) that will be filled with the entry data
     */
    final void readData(final DataEntry entry, final ByteBuffer targetBuffer) {
        readEntrySegment(entry.dataIndex(), entry.localDataLength(), targetBuffer);
    }

    // This method reads a page entry by appending bytes at the current position
    // of the buffer (i.e. the position is incremented).
    protected final void readEntrySegment(final int index, final int length, final ByteBuffer targetBuffer) {
        if (length == 0) return; // Empty data- skip
        // When the buffer has no more room than the segment, the whole remaining space is filled
        // and the read stops at the buffer limit.
        if (targetBuffer.remaining() <= length) {
            // Remaining buffer length is not larger than the length to read - use the remaining of the buffer.
            consumePage(page -> page.get(index, targetBuffer));
        } else {
            // Use current buffer length to read it.
            // Saves the limit of the given buffer
            final int saveLimit = targetBuffer.limit();
            // Sets the limit to the current position plus the length to read.
            targetBuffer.limit(targetBuffer.position() + length);
            // Read the buffer.
            consumePage(page -> page.get(index, targetBuffer));
            // Reestablish the given limit.
            targetBuffer.limit(saveLimit);
        }
    }

    // ---------------------------------------------------------------------
    // ---   Mutating methods (addition, removing, writing)
    // ---------------------------------------------------------------------

    final void insertNewEntry(final int entryNumber, final BTreeEntry entry) {
        // We assume that the page has been checked before.
        consumePage(page -> {
            // Non-strict check: entryNumber may equal the count, which appends after the last
            // entry.
            checkEntryNumber(page, entryNumber, false);
            // Place the new entry into the free space.
            final int newEntryIndex = entryDataZone(page) - entry.localEntryLength();
            // Set the entry index
            entry.setEntryIndex(newEntryIndex);
            // Look for a the index of the new entry pointer
            final int newEntryPointer = entryPointerIndex(entryNumber);
            // Look for the last entry index
            final int lastEntryPointer = entryPointerIndex(entryCount(page));
            // Compute the block length of pointers that has to be shifted.
            final int blockLen = lastEntryPointer - newEntryPointer;
            // Shift the following pointers to create space for the new pointer
            final byte[] block = new byte[blockLen];
            // The pointers from entryNumber to the end are copied out before being written two
            // bytes further, so that the overlapping move does not overwrite bytes not yet read.
            // With three entries and entryNumber 1, two pointers (4 bytes) are moved.
            page.get(newEntryPointer, block);
            page.put(newEntryPointer + 2, block);
            // Write the entry pointer from newEntryIndex.
            page.putShort(newEntryPointer, (short)newEntryIndex);
            // Increment the entry count.
            setEntryCount(page, entryCount(page) + 1);
            // Set the entry data zone
            setEntryDataZone(page, newEntryIndex);
        });
    }

    // Write local data of the entry where the new entry is being written.
    final void writeLocalData(final DataEntry entry, final CacheAddress more, final ByteIterator data) {
        consumePage(page -> {
            // The variable-length header is written first at entryIndex; moreIndex and dataIndex
            // are positions derived from the entry and follow it.
            page.putVarInt(entry.entryIndex(), entry.varLength());
            if (entry.overflow()) {
                // An overflowing entry also stores the address of its next data chunk before the
                // local bytes.
                more.writeTo(page, entry.moreIndex());
                page.put(entry.dataIndex(), data, entry.localDataLength());
            }
            else {
                page.put(entry.dataIndex(), data, entry.localDataLength());
            }
        });
    }

    // ---------------------------------------------------------------------
    // ---   Level moving and compacting
    // ---------------------------------------------------------------------

    abstract BTreeEntry entry(final int entryNumber);

    protected abstract BTreeEntry entry(final Page page, final int entryNumber);

    protected final void copyTo(final Page page, final BTreePage target, final int from) {
        target.consumePage(targetPage -> {
            // The target is filled from the end of the page (4096) down, and pointers from the
            // start of the target's own pointer zone up, which may sit at another offset than this
            // page's.
            int targetEntryIndex = Page.LENGTH;
            int targetEntryPointerIndex = target.entryPointerIndex(0);
            // Copy entries from "from" to the end of the page.
            final var copyCount = entryCount(page) - from;
            for (int i = 0; i < copyCount; i++) {
                final BTreeEntry entry = entry(page, from + i);

                // Copy the data.
                targetEntryIndex -= entry.localEntryLength();
                // Each entry is copied as a whole, header included, so overflow addresses stored
                // inside it stay valid.
                targetPage.copyFrom(targetEntryIndex, page, entry.entryIndex(), entry.localEntryLength());

                // Write the pointer index.
                targetPage.putShort(targetEntryPointerIndex, (short)targetEntryIndex);

                targetEntryPointerIndex += 2;
            }
            // The target count and data zone are set only after all entries are copied, so
            // freeSpace on the target is meaningful only from then on.
            target.setEntryCount(targetPage, copyCount);
            target.setEntryDataZone(targetPage, targetEntryIndex);
        });
    }

    protected final void compact(final Page page, final int count) {
        var oldCount = entryCount(page);
        // Nothing is done when the count is unchanged; the data zone is then left as it was.
        if (oldCount == count) return;
        if (count > 0) {
            final List<Integer> entryNumbers = new ArrayList<>(count);
            final List<BTreeEntry> entries = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                entryNumbers.add(i);
                entries.add(entry(page, i));
            }
            // Compaction restarts from 4096, so the kept entries are packed at the end of the page
            // and any gap left by removed entries is reclaimed.
            doCompact(page, entryNumbers, entries, Page.LENGTH);
        } else {
            // With no entry kept, the data zone goes back to the page end.
            setEntryDataZone(page, Page.LENGTH);
        }
        setEntryCount(page, count);
        // The bytes between the last kept pointer and the new data zone are cleared, leaving the
        // free space all zeros.
        page.zero(entryPointerIndex(count), entryDataZone(page));
    }

    // Moves the given entries next to each other below newEntryIndex,
    // removing the gaps between them, and updates their pointers.
    protected final void doCompact(final Page page, final List<Integer> entryNumbers, final List<BTreeEntry> entries, final int newEntryIndex) {
        // Process entries from the highest index to the lowest one.
        entryNumbers.sort(Comparator.comparingInt((final Integer i) -> entries.get(i).entryIndex()).reversed());
        // Find the maximal buffer length.
        final int longestEntry = entries.stream().filter(Objects::nonNull).mapToInt(BTreeEntry::localEntryLength).max().orElse(0);
        // One buffer sized for the longest entry is reused for every move.
        final byte[] buffer = new byte[longestEntry];
        var newIndex = newEntryIndex;
        // Entries are processed from the highest index down; since each is only moved upward
        // toward 4096, the space it moves into has already been vacated by the entries handled
        // before it.
        for (final int i : entryNumbers) {
            final BTreeEntry entry = entries.get(i);
            final int len = entry.localEntryLength();
            final int oldEntryIndex = entry.entryIndex();
            newIndex -= len;
            // Move the data only if the new index is different
            if (oldEntryIndex != newIndex) {
                page.get(oldEntryIndex, buffer, 0, len);
                page.put(newIndex, buffer, 0, len);
            }
            // Low-level page manipulation
            page.putShort(entryPointerIndex(i), (short) newIndex);
        }
        // After the loop newIndex is the start of the lowest packed entry; with no entries it
        // stays at newEntryIndex.
        setEntryDataZone(page, newIndex);
    }
}
