package almero.connector.commons.cache;

import java.util.NoSuchElementException;

/**
 * Abstract pointer used to navigate through the {@link BTreePage}s.
 */
abstract class BTreePointer {
    /**
     * Kept so that subclasses can load child pages through it.
     */
    protected final CachePageLoader pageLoader;
    private final BTreeNodePointer parent;
    private final int entryNumber;

    /**
     * parent is null only for the root; entryNumber is the number of the entry that led from the
     * parent to this page, 0 for the root.
     */
    protected BTreePointer(final CachePageLoader pageLoader, final BTreeNodePointer parent, final int entryNumber) {
        this.pageLoader = pageLoader;
        this.parent = parent;
        this.entryNumber = entryNumber;
    }

    /**
     * Creates a {@link BTreePointer} for the given {@code root}. The resulting pointer is a node pointer
     * or a leaf pointer depending on the kind of the page.
     *
     * @param root a root page
     * @return an pointer (not {@code null})
     */
    static BTreePointer of(final BTreePage root) {
        // Any page that is not a node page is cast to a leaf page, so a third kind of page would
        // fail here with a ClassCastException.
        if (root instanceof BTreeNodePage) {
            return new BTreeNodePointer(root.pageLoader(), (BTreeNodePage)root, null, 0);
        } else {
            return new BTreeLeafPointer(root.pageLoader(), (BTreeLeafPage)root, null, 0);
        }
    }

    static BTreeNodePointer of(final BTreeNodePage root) {
        return new BTreeNodePointer(root.pageLoader(), root, null, 0);

    }

    static BTreeLeafPointer of(final BTreeLeafPage root) {
        return new BTreeLeafPointer(root.pageLoader(), root, null, 0);
    }

    /**
     * Returns {@code true} if this pointer points on a leaf.
     *
     * @return a boolean
     */
    abstract boolean isLeaf();

    /**
     * Returns {@code true} if this pointer points on the root of the B-tree.
     *
     * @return a boolean
     */
    boolean isRoot() {
        // A null parent is what marks the root; of always creates the root with one.
        return parent == null;
    }

    /**
     * Returns the page of this pointer.
     *
     * @return a b-tree page
     */
    abstract BTreePage page();

    /**
     * The parent of this pointer.
     *
     * @return a node pointer (not {@code null})
     * @throws NoSuchElementException if this pointer is the root
     */
    BTreeNodePointer parent() {
        // The root is checked first so callers get a clear exception instead of a null parent.
        if (isRoot()) {
            throw new NoSuchElementException("Root node has no parent");
        }
        return parent;
    }

    /**
     * Returns the entry number of this pointer.
     *
     * @return an int
     */
    public int entryNumber() {
        return entryNumber;
    }

    /**
     * Returns this pointer as a leaf pointer.
     *
     * @return a {@link BTreeLeafPointer}
     */
    abstract BTreeLeafPointer asLeaf();

    /**
     * Returns this pointer as a node pointer.
     *
     * @return a {@link BTreeNodePointer}
     */
    abstract BTreeNodePointer asNode();

    /**
     * Returns a {@link BTreePointer} that represents the leaf where the given {@code key} is or would be.
     *
     * @param key a key
     * @return a {@link BTreeLeafPointer} pointing on the leaf
     */
    abstract BTreeLeafPointer findLeaf(final CacheData key);

    /**
     * The last leaf in the b-tree.
     *
     * @return a {@link BTreeLeafPointer}
     */
    abstract BTreeLeafPointer lastLeaf();

    /**
     * The first leaf in the b-tree.
     *
     * @return a {@link BTreeLeafPointer}
     */
    abstract BTreeLeafPointer firstLeaf();
}
