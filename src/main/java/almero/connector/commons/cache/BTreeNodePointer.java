/*
 * Walks from a node page down to a leaf: each step turns an entry number into a child page number
 * with childPage, loads that page through the page loader, and either wraps it as a leaf pointer
 * or repeats on a new node pointer. Every pointer built here records this pointer as parent along
 * with the entry number used, which is the path BTreeLeafPointer.nextLeaf later climbs. Entry
 * numbers run from 0 to entryCount, with entryCount selecting the last child page.
 */
package almero.connector.commons.cache;

import java.util.function.Function;

/**
 * {@link BTreePointer} pointing to a node page.
 * <p>
 *     It is recommended to refresh the instance regularly to prevent storing stale pages.
 * </p>
 * 
 */
final class BTreeNodePointer extends BTreePointer {

    private final BTreeNodePage page;

    BTreeNodePointer(CachePageLoader pageLoader, BTreeNodePage page, BTreeNodePointer parent, int entryNumber) {
        super(pageLoader, parent, entryNumber);
        this.page = page;
    }

    @Override
    boolean isLeaf() {
        return false;
    }

    @Override
    BTreeNodePage page() {
        return page;
    }

    @Override
    BTreeLeafPointer asLeaf() {
        throw new ClassCastException("Not a leaf");
    }

    @Override
    BTreeNodePointer asNode() {
        return this;
    }

    @Override
    BTreeLeafPointer findLeaf(CacheData key) {
        // The find result's entry number, whether a match or the position where the key would go,
        // is used directly as the child slot to follow.
        BTreeFindResult findResult = page.findEntry(key);
        int childPage = page.childPage(findResult.entryNumber());
        return loadAndRecurse(childPage, findResult.entryNumber(), n -> n.findLeaf(key));
    }

    @Override
    BTreeLeafPointer lastLeaf() {
        int childPage = page.lastChildPage();
        // The last child is recorded under entry number entryCount, matching how childPage and
        // nextLeaf treat that slot.
        return loadAndRecurse(childPage, page.entryCount(), BTreeNodePointer::lastLeaf);
    }

    @Override
    BTreeLeafPointer firstLeaf() {
        int childPage = page.childPage(0);
        return loadAndRecurse(childPage, 0, BTreeNodePointer::firstLeaf);
    }

    /**
     * Loads the referred page and
     * <ul>
     *     <li>Returns a leaf pointer to {@code childPage} if it is a leaf
     *     <li>Calls {@code rec} with the node pointing to {@code childPage} if it is not a leaf
     * </ul>
     */
    BTreeLeafPointer loadAndRecurse(int childPageNum, int entryNumber, Function<BTreeNodePointer, BTreeLeafPointer> rec) {
        // Anything other than a leaf page is cast to a node page, so a different BTreePage subtype
        // would throw ClassCastException here.
        final BTreePage childPage = pageLoader.page(childPageNum, BTreePage.class);
        if (childPage instanceof BTreeLeafPage) {
            return new BTreeLeafPointer(pageLoader, (BTreeLeafPage) childPage, this, entryNumber);
        }
        else {
            return rec.apply(new BTreeNodePointer(pageLoader, (BTreeNodePage) childPage, this, entryNumber));
        }
    }

    /**
     * Unlike loadAndRecurse, stops after one level and may return either pointer kind.
     */
    BTreePointer child(int entryNumber) {
        int childPageNum = page.childPage(entryNumber);
        final BTreePage childPage = pageLoader.page(childPageNum, BTreePage.class);
        if (childPage instanceof BTreeLeafPage) {
            return new BTreeLeafPointer(pageLoader, (BTreeLeafPage) childPage, this, entryNumber);
        }
        else {
            return new BTreeNodePointer(pageLoader, (BTreeNodePage) childPage, this, entryNumber);
        }
    }


    /**
     * Wraps a page already in hand without reading this node's child slot or loading anything, so
     * the recorded entry number is taken as given.
     */
    BTreePointer futureChild(BTreePage page, int entryNumber) {
        if (page instanceof BTreeLeafPage) {
            return new BTreeLeafPointer(pageLoader, (BTreeLeafPage) page, this, entryNumber);
        }
        else {
            return new BTreeNodePointer(pageLoader, (BTreeNodePage) page, this, entryNumber);
        }
    }

    @Override
    public String toString() {
        if (isRoot()) {
            return String.format("BTreeNodePointer to %1$d (0x%1$x), no parent", page.pageNumber());
        }
        else {
            return String.format("BTreeNodePointer to %1$d (0x%1$x), %2$d @ parent %3$d (0x%3$x)", page.pageNumber(), entryNumber(), parent().page().pageNumber());
        }
    }
    
}
