package almero.connector.commons.cache;

/**
 * Result of {@link BTreePage#findEntry(CacheData)}.
 * 
 */
final class BTreeFindResult {

    /**
     * Indicates that the key was found at entry number {@link #entryNumber}.
     */
    private final boolean found;

    /**
     * Either the entry number matching the key if {@link #found} or the entry number where it should be.
     */
    private final int entryNumber;

    /**
     * Instances only carry the search outcome; they are built by the page search and never change.
     */
    BTreeFindResult(boolean found, int entryNumber) {
        this.found = found;
        this.entryNumber = entryNumber;
    }

    /**
     * Indicates that the key was found at entry number {@link #entryNumber()}.
     */
    public boolean found() {
        return found;
    }

    /**
     * Either the entry number matching the key if {@link #found} or the entry number where it should be.
     */
    public int entryNumber() {
        // When not found, this is the insertion point; in a node page it is also the child to
        // descend into.
        return entryNumber;
    }
}
