/*
 * Opens the cache file lazily and reads or writes pages through one FileChannel for a
 * FilePageLoader. The open options follow the loader's mode at the moment of opening, so the
 * loader closes the channel on each mode switch to have it reopened with the options of the new
 * mode.
 */
package almero.connector.commons.cache;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper handling {@link FileChannel} interactions.
 */
class FileCacheChannelHandler {

    private static final Logger log = LoggerFactory.getLogger(FileCacheChannelHandler.class);

    private final FilePageLoader loader;
    private final Path path;
    private FileChannel channel;

    FileCacheChannelHandler(FilePageLoader loader, Path path) {
        this.loader = loader;
        this.path = path;
    }

    private FileChannel channel() {
        if (channel == null) {
            Set<OpenOption> options = new HashSet<>();
            options.add(StandardOpenOption.READ);
            // Outside read-only mode the file is created if missing and truncated to empty when
            // opened, so earlier pages in it are lost.
            if (!loader.readOnly()) {
                options.add(StandardOpenOption.WRITE);
                options.add(StandardOpenOption.CREATE);
                options.add(StandardOpenOption.TRUNCATE_EXISTING);
            }
            try {
                channel = FileChannel.open(path, options);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return channel;
    }

    int loadPageCount() {
        try {
            // A missing file counts as zero pages, so a fresh cache starts empty in read mode.
            return Files.exists(path) ? Page.count(Files.size(path)) : 0;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    void closeChannel() {
        if (channel != null) {
            try {
                channel.close();
                // Cleared only after a successful close, so the next channel() call opens a new
                // channel with the options of the current mode.
                channel = null;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    void save(Page page) {
        // Calls readOnly() on each save, which throws InvalidCacheStateException once the loader
        // is closed.
        if (!loader.readOnly()) {
            page.write(channel());
        } else {
            log.warn("Page {} modified when the page loader is in read only mode, modifications will be discarded.", page.number());
        }
    }

    void read(Page page) {
        page.read(channel());
    }
}
