package almero.connector.commons.cache;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Writes cache file.
 */
public final class ZeeCacheWriter {

    private @NotNull final CachePageLoader pageLoader;
    private @NotNull final HeaderPage headerPage;

    private final Map<CacheData, ZeeCacheTableWriter> tables = new HashMap<>();

    /**
     * Create a new writer.
     *
     * @param pageLoader page loader
     * @param headerPage first page
     */
    public ZeeCacheWriter(@NotNull final CachePageLoader pageLoader,
                          @NotNull final HeaderPage headerPage) {
        this.pageLoader = pageLoader;
        this.headerPage = headerPage;
    }

    /**
     * Retrieve the {@code ZeeCacheTableWriter} related to the table.
     * If this writer does not exist, this method creates it.
     * @param name
     * @return a {@code ZeeCacheTableWriter}
     */
    public ZeeCacheTableWriter table(final String name) {
        return tables.computeIfAbsent(CacheData.of(name), tableKey -> ZeeCacheTableWriter.create(pageLoader, tableKey));
    }

    /**
     * Records each table's root page and entry count in the table of tables, then stores its
     * description in the header page. Tables added after this call are not recorded.
     */
    void close() {
        BTreePage tableTree = pageLoader.initHeaderBTreeLeafPage();
        // The count is fixed here because every table is then added under a distinct name key.
        ZeeCacheTableWriter rootTableWriter = ZeeCacheTableWriter.rootTable(pageLoader, tableTree, tables.size());
        for(ZeeCacheTableWriter tableWriter : tables.values()) {
            CacheData tableKey = tableWriter.tableKey();
            TableDesc tableDesc = tableWriter.tableDesc();
            rootTableWriter.add(tableKey, tableDesc.toCacheData());
        }

        TableDesc rootTableDesc = rootTableWriter.tableDesc();

        headerPage.rootTable(rootTableDesc);
    }
}
