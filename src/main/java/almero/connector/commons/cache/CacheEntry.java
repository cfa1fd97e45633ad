package almero.connector.commons.cache;

import org.jetbrains.annotations.NotNull;

/**
 * A key-value pair of a table, read from a leaf page.
 */
public final class CacheEntry {
    private final @NotNull CacheData key;
    private final @NotNull CacheData value;

    /**
     * Private, so an entry is only made through of, from a leaf page and one of its leaf entries.
     */
    private CacheEntry(@NotNull CacheData key, @NotNull CacheData value) {
        this.key = key;
        this.value = value;
    }

    /**
     * The key and the value are read from the page the way {@link BTreeLeafPage#readValue(int)} reads a value.
     */
    static CacheEntry of(@NotNull BTreeLeafPage page, @NotNull BTreeLeafEntry leafEntry) {
        // The key is read first, then the value, both from the same page.
        return new CacheEntry(CacheData.of(page, leafEntry.keyEntry()), CacheData.of(page, leafEntry.valueEntry()));
    }

    @NotNull
    public CacheData key() {
        return key;
    }

    @NotNull
    public CacheData value() {
        return value;
    }
}
