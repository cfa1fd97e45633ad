/*
 * Command-line tool that either loads key=value pairs into one table of a cache, with a forced
 * reload, or opens the cache with no loader when no pairs are given. It then walks the tables in
 * the order the table iterator gives and prints each entry as "table key=value".
 */
package almero.connector.commons.cache.example;

import java.util.Arrays;
import java.util.Iterator;

import almero.connector.commons.cache.CacheEntry;
import almero.connector.commons.cache.CacheException;
import almero.connector.commons.cache.CacheReload;
import almero.connector.commons.cache.ZeeCache;
import almero.connector.commons.cache.ZeeCacheConfig;
import almero.connector.commons.cache.ZeeCacheTable;

/**
 * Loads {@code key=value} pairs into a table of a cache, or opens an existing cache, then prints every table's
 * entries in key order.
 * <p>
 * Arguments: {@code <cache file, or [memory]> [<table> <key=value>...]}
 * </p>
 */
public final class ZeeCacheExample {

    private ZeeCacheExample() {
    }

    public static void main(String[] args) {
        if (args.length == 0) {
            System.err.println("usage: <cache file, or [memory]> [<table> <key=value>...]");
            // Exits with status 2 on a usage error and with 1 on a cache error.
            System.exit(2);
        }
        // The first argument is a file path, or "[memory]" or empty for a memory cache.
        ZeeCacheConfig config = ZeeCacheConfig.builder().path(args[0]).build();
        // args[1] names the table and the pairs start at index 2; with exactly two arguments there
        // are no pairs, and the cache is opened as is.
        String[] pairs = args.length > 2 ? Arrays.copyOfRange(args, 2, args.length) : new String[0];
        try (ZeeCache cache = pairs.length > 0
                ? ZeeCache.of(1, config, CacheReload.reload("example pairs given"), writer -> {
                    for (String pair : pairs) {
                        // Splits at the first '=', so "a=b=c" gives key "a" and value "b=c", and
                        // "=v" gives an empty key.
                        int separator = pair.indexOf('=');
                        if (separator < 0) {
                            throw new IllegalArgumentException("Not a key=value pair: " + pair);
                        }
                        writer.table(args[1]).add(pair.substring(0, separator), pair.substring(separator + 1));
                    }
                })
                : ZeeCache.of(1, config, null)) {
            for (Iterator<ZeeCacheTable> tables = cache.tableIterator(); tables.hasNext(); ) {
                ZeeCacheTable table = tables.next();
                for (CacheEntry entry : table) {
                    System.out.println(table.name() + " " + entry.key().stringValue() + "=" + entry.value().stringValue());
                }
            }
        } catch (CacheException e) {
            // Cache errors print only their message before exiting with status 1.
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }
}
