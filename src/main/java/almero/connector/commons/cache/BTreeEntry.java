package almero.connector.commons.cache;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Abstract B+Tree entry
 */
abstract class BTreeEntry {


    /**
     * Sets the index of the entry within the page.
     * 
     * Setting entry index in page will also update the entry index of the data entries.
     */
    abstract void setEntryIndex(int entryIndex);


    /**
     * DataEntry storing the key
     */
    private final DataEntry keyEntry;

    BTreeEntry(@NotNull DataEntry keyEntry) {
        // A null key entry fails here with a NullPointerException instead of later on first use.
        this.keyEntry = Objects.requireNonNull(keyEntry);
    }

    /**
     * Index of the entry within page
     */
    final int entryIndex() {
        // The key entry's index doubles as the whole entry's index, because the key is always
        // stored first.
        return keyEntry.entryIndex();
    }

    /**
     * Indicate that this BTreeEntry is attached to a page.
     */
    final boolean hasEntryIndex() {
        return keyEntry.hasEntryIndex();
    }

    /**
     * Length (in bytes) occupied by the BTreeEntry.
     */
    abstract int localEntryLength();

    /**
     * DataEntry storing the key
     */
    final DataEntry keyEntry() {
        return keyEntry;
    }


}
