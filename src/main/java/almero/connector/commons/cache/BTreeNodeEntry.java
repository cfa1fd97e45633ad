package almero.connector.commons.cache;

import java.util.StringJoiner;

/**
 * B+Tree entry for a node
 */
final class BTreeNodeEntry extends BTreeEntry {

    BTreeNodeEntry(DataEntry keyEntry) {
        super(keyEntry);
    }

    /**
     * Create a new unattached entry
     */
    static BTreeNodeEntry of(CacheData key) {
        return new BTreeNodeEntry(DataEntry.of(key));
    }

    /**
     * Create a new unattached entry
     */
    static BTreeNodeEntry of(int keyLength) {
        // Builds an entry sized for a key of keyLength bytes, used to measure how much space a
        // rewritten key needs.
        return new BTreeNodeEntry(DataEntry.of(keyLength));
    }

    /**
     * Load a node entry from a data page
     */
    static BTreeNodeEntry of(Page page, int entryIndex) {
        final DataEntry keyEntry = DataEntry.of(page, entryIndex);
        return new BTreeNodeEntry(keyEntry);
    }

    @Override
    void setEntryIndex(int entryIndex) {
        this.keyEntry().setEntryIndex(entryIndex);
    }

    /**
     * The child page's index for the entry relative to the entry index.
     */
    int childRelativeIndex() { return keyEntry().localEntryLength(); }

    /**
     * The child page's length for the entry.
     */
    int childLength() { return 4; }

    /**
     * The child page's index for the entry.
     */
    int childIndex() { return entryIndex() + childRelativeIndex(); }

    @Override
    int localEntryLength() {
        // Node entry length is key length plus 4 bytes of child page number; for example a 20-byte
        // key gives 24.
        return keyEntry().localEntryLength() + childLength();
    }

    @Override
    public String toString() {
        final StringJoiner joiner = new StringJoiner(", ", "BTreeNodeEntry(", ")");
        // Index-dependent fields are only printed once the entry is attached to a page.
        if (hasEntryIndex()) {
            final int entryIndex = entryIndex();
            joiner.add("entry_index=" + entryIndex + " (" + Integer.toHexString(entryIndex) + ")");
        }
        joiner.add("local_entry_length=" + localEntryLength());
        joiner.add("key_data_length=" + keyEntry().dataLength());
        joiner.add("key_overflow=" + keyEntry().overflow());
        joiner.add("key_local_data_length=" + keyEntry().localDataLength());
        joiner.add("key_local_entry_length=" + keyEntry().localEntryLength());
        joiner.add("child_relative_index=" + childRelativeIndex());
        if (hasEntryIndex()) {
            final int childIndex = childIndex();
            joiner.add("child_index=" + childIndex + " (" + Integer.toHexString(childIndex) + ")");
        }
        return joiner.toString();
    }


}
