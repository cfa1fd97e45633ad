/*
 * Pairs a key DataEntry with a value DataEntry stored back to back in a page, the value starting
 * right where the key's local bytes end.
 */
package almero.connector.commons.cache;

final class BTreeLeafEntry extends BTreeEntry {

    /**
     * DataEntry storing the value
     */
    private final DataEntry valueEntry;

    private BTreeLeafEntry(DataEntry keyEntry, DataEntry valueEntry) {
        super(keyEntry);
        this.valueEntry = valueEntry;
    }

    static BTreeLeafEntry of(CacheData key, CacheData value) {
        final DataEntry keyEntry = DataEntry.of(key);
        final DataEntry valueEntry = DataEntry.of(value);
        return new BTreeLeafEntry(keyEntry, valueEntry);
    }

    /**
     * The value's position is derived from the key's: a key at index 100 whose local length is 12
     * puts the value at 112.
     */
    static BTreeLeafEntry of(Page page, int entryIndex) {
        final DataEntry keyEntry = DataEntry.of(page, entryIndex);
        final DataEntry valueEntry = DataEntry.of(page, entryIndex + keyEntry.localEntryLength());
        return new BTreeLeafEntry(keyEntry, valueEntry);
    }

    @Override
    void setEntryIndex(int entryIndex) {
        this.keyEntry().setEntryIndex(entryIndex);
        // Keeps the value entry directly after the key, matching the layout that of(Page, int)
        // reads back.
        this.valueEntry.setEntryIndex(entryIndex + this.keyEntry().localEntryLength());
    }

    /**
     * DataEntry storing the value
     */
    DataEntry valueEntry() { return valueEntry; }

    @Override
    int localEntryLength() {
        return keyEntry().localEntryLength() + valueEntry().localEntryLength();
    }

}
