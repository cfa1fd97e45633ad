package almero.connector.commons.cache;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.BiConsumer;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * ZeeCacheTable represents the tables in a {@code ZeeCache} and provides access
 * to the set of elements stored in that table.
 */
public class ZeeCacheTable implements Iterable<CacheEntry> {
    private final String name;
    private final CachePageLoader pageLoader;
    private final BTreePage rootPage;
    private final long size;


    private ZeeCacheTable(String name, CachePageLoader pageLoader, BTreePage rootPage, long size) {
        this.name = name;
        this.pageLoader = pageLoader;
        this.rootPage = rootPage;
        this.size = size;
    }

    static ZeeCacheTable of(String name, CachePageLoader pageLoader, TableDesc tableDesc) {
        // The root page is resolved once, here. Each table then reads pages through this loader,
        // so the cache must stay open while a table is in use.
        BTreePage rootPage = pageLoader.page(tableDesc.rootPageNumber(), BTreePage.class);
        return new ZeeCacheTable(name, pageLoader, rootPage, tableDesc.size());
    }

    /**
     * Returns the number of elements in the table.
     *
     * @return the size of the table.
     */
    long size() {
        return size;
    }

    /**
     * The name of this table.
     *
     * @return the name of this table.
     */
    public String name() {
        return name;
    }

    /**
     * Gets the value associated with the specified key in the table.
     *
     * @param key the string key.
     * @return the value of the key or null if no element are found.
     */
    @Nullable
    public CacheData get(String key) {
        return get(CacheData.of(key));
    }

    /**
     * Gets the value associated with the specified key in the table.
     *
     * @param key the key label.
     * @return the value of the key or null if no element are found.
     */
    @Nullable
    public CacheData get(CacheData key) {
        // Every lookup goes down to a leaf, because only leaf pages hold full values. A missing
        // key still yields a leaf, and findEntry reports it as not found.
        BTreeLeafPointer pointer = BTreePointer.of(rootPage).findLeaf(key);
        BTreeLeafPage page = pointer.page();
        BTreeFindResult findResult = page.findEntry(key);
        return findResult.found() ? page.readValue(findResult.entryNumber()) : null;
    }


    @Nullable
    public String getString(CacheData key) {
        CacheData value = get(key);
        if (value == null) {
            return null;
        }
        return value.stringValue();
    }

    @Nullable
    public String getString(String key) {
        return getString(CacheData.of(key));
    }

    /**
     * Returns an iterator over the elements in this table.
     *
     * @return an iterator.
     */
    @Override
    @NotNull
    public Iterator<CacheEntry> iterator() {
        return new CacheTableIterator(rootPage());
    }

    public void forEach(BiConsumer<CacheData, CacheData> action) {
        Objects.requireNonNull(action);
        for (CacheEntry e : this) {
            action.accept(e.key(), e.value());
        }
    }

    @Override
    public Spliterator<CacheEntry> spliterator() {
        // The size comes from the table descriptor and is passed as an exact size with no
        // characteristics. The stream therefore trusts it, and does not promise ordering or
        // distinct keys.
        return Spliterators.spliterator(iterator(), size, 0);
    }

    @NotNull
    public Stream<CacheEntry> stream() {
        return StreamSupport.stream(spliterator(), false);
    }

    BTreePage rootPage() {
        return rootPage;
    }

    private static class CacheTableIterator implements Iterator<CacheEntry> {
        private CacheEntry next;
        BTreeLeafPointer pagePtr;
        private int nextNumber;

        CacheTableIterator(BTreePage rootPage) {
            pagePtr = BTreePointer.of(rootPage).firstLeaf();
        }


        @Override
        public boolean hasNext() {
            // hasNext reads one entry ahead and keeps it in next, so repeated calls do not skip
            // entries.
            if (next != null) {
                return true;
            }
            while (pagePtr != null) {
                BTreeLeafPage leafPage = pagePtr.page();
                if (nextNumber < leafPage.entryCount()) {
                    next = leafPage.readEntry(nextNumber);
                    nextNumber++;
                    return true;
                } else {
                    // Leaves are linked in key order. An empty leaf is skipped, and iteration ends
                    // when nextLeaf returns null.
                    pagePtr = pagePtr.nextLeaf();
                    nextNumber = 0;
                }
            }
            return false;
        }

        @Override
        public CacheEntry next() {
            if (!hasNext()) {
                throw new NoSuchElementException("No more elements");
            }
            CacheEntry e = next;
            next = null;
            return e;
        }
    }
}
