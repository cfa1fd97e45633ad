/*
 * Marks a position in the tree as a leaf page plus the parent node pointer and the child entry
 * number that led to it, so leaf-to-leaf iteration can climb back up the recorded path; the find,
 * first-leaf and last-leaf lookups simply return this pointer.
 */
package almero.connector.commons.cache;

/**
 * {@link BTreePointer} pointing to a leaf page
 * <p>
 *     It is recommended to refresh the instance regularly to prevent storing stale pages.
 * </p>
 * 
 */
final class BTreeLeafPointer extends BTreePointer {

    private final BTreeLeafPage page;

    BTreeLeafPointer(CachePageLoader pageLoader, BTreeLeafPage page, BTreeNodePointer parent, int entryNumber) {
        super(pageLoader, parent, entryNumber);
        this.page = page;
    }

    @Override
    boolean isLeaf() {
        return true;
    }

    @Override
    BTreeLeafPointer asLeaf() {
        return this;
    }

    @Override
    BTreeNodePointer asNode() {
        throw new ClassCastException("Not a node");
    }

    @Override
    BTreeLeafPage page() {
        return page;
    }

    @Override
    BTreeLeafPointer findLeaf(CacheData key) {
        return this;
    }

    @Override
    BTreeLeafPointer lastLeaf() {
        return this;
    }

    @Override
    BTreeLeafPointer firstLeaf() {
        return this;
    }

    /**
     * Climbs while the entry number is at or beyond the ancestor's entry count, which is the last
     * child slot, then descends to the first leaf of the next slot; e.g. a leaf at entry 3 of a
     * 3-entry parent climbs, and if that parent sits at entry 1 of its own parent, the result is
     * child(2).firstLeaf(). Null means no leaf follows this one.
     */
    BTreeLeafPointer nextLeaf() {
        if (isRoot()) {
            return null;
        }
        else {
            int entryNum = entryNumber();
            BTreeNodePointer ancestor = parent();
            while (entryNum >= ancestor.page().entryCount()) {
                if (ancestor.isRoot()) {
                    return null;
                }
                entryNum = ancestor.entryNumber();
                ancestor = ancestor.parent();
            }
            return ancestor.child(entryNum + 1).firstLeaf();
        }
    }

    @Override
    public String toString() {
        if (isRoot()) {
            return String.format("BTreeLeafPointer to %1$d (0x%1$x), no parent", page.pageNumber());
        }
        else {
            return String.format("BTreeLeafPointer to %1$d (0x%1$x), %2$d @ parent %3$d (0x%3$x)", page.pageNumber(), entryNumber(), parent().page().pageNumber());
        }
    }

}
