/*
 * Reads and writes the fixed header at the start of page 0: magic bytes, a format version, an
 * application version, the cache date in epoch seconds and the root table description.
 * HEADER_LENGTH is where the rest of page 0 begins, the offset at which CachePageLoader places the
 * b-tree leaf kept after the header.
 */
package almero.connector.commons.cache;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

class HeaderPage {

    public static final int PAGE_NUMBER = 0;

    private static final byte[] MAGIC = "Almero Cache".getBytes(StandardCharsets.UTF_8);
    private static final int MAGIC_INDEX = 0;
    private static final int VERSION_INDEX = MAGIC_INDEX + MAGIC.length;
    private static final int APP_VERSION_INDEX = VERSION_INDEX + Integer.BYTES;
    private static final int CACHE_DATE_INDEX = APP_VERSION_INDEX + Integer.BYTES;
    private static final int ROOT_TABLE_DESC_PAGE_INDEX = CACHE_DATE_INDEX + Long.BYTES;

    /**
     * With the 12-byte magic, fields start at 0, 12, 16, 20 and 28, giving 28 + 12 = 40 bytes.
     */
    static final int HEADER_LENGTH = ROOT_TABLE_DESC_PAGE_INDEX + 3 * Integer.BYTES;

    @NotNull
    private final PageLoader loader;


    private HeaderPage(@NotNull PageLoader pageLoader) {
        this.loader = pageLoader;
    }

    static HeaderPage of(@NotNull PageLoader pageLoader) {
        return new HeaderPage(pageLoader);
    }

    public boolean isCacheHeader() {
        return loader.testPage(PAGE_NUMBER, page -> {
            byte[] magic = new byte[MAGIC.length];
            page.get(MAGIC_INDEX, magic);
            return Arrays.equals(magic, MAGIC);
        });
    }

    public int version() {
        return loader.applyToPageAsInt(PAGE_NUMBER, page -> page.getInt(VERSION_INDEX));
    }

    public int applicationVersion() {
        return loader.applyToPageAsInt(PAGE_NUMBER, page -> page.getInt(APP_VERSION_INDEX));
    }

    public Instant cacheDate() {
        // Stored as whole seconds, so any fraction of a second passed to init is lost.
        return loader.applyToPage(PAGE_NUMBER, page -> Instant.ofEpochSecond(page.getLong(CACHE_DATE_INDEX)));
    }

    TableDesc rootTable() {
        return loader.applyToPage(PAGE_NUMBER, page -> TableDesc.read(page, ROOT_TABLE_DESC_PAGE_INDEX));
    }

    void rootTable(TableDesc tableDesc) {
        loader.consumePage(PAGE_NUMBER, page -> page.put(ROOT_TABLE_DESC_PAGE_INDEX, tableDesc.toByteBuffer()));
    }

    public void init(int version, int appVersion, Instant cacheDate) {
        Page page = loader.newPage();
        try {
            // Only the first page created after startLoading resets the count gets number 0, so
            // init must come before any other newPage call.
            if (page.number() != PAGE_NUMBER) {
                throw new InvalidPageException("Header page should be the first to be created");
            }
            page.put(MAGIC_INDEX, MAGIC);
            page.putInt(VERSION_INDEX, version);
            page.putInt(APP_VERSION_INDEX, appVersion);
            page.putLong(CACHE_DATE_INDEX, cacheDate.getEpochSecond());
            // Fills the root table slot with TableDesc.INVALID until rootTable(TableDesc) writes
            // another one.
            page.put(ROOT_TABLE_DESC_PAGE_INDEX, TableDesc.INVALID.toByteBuffer());
        } finally {
            loader.release(page);
        }
    }
}
