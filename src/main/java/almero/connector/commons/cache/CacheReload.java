package almero.connector.commons.cache;

import org.jetbrains.annotations.Nullable;

/**
 * Information for requesting a cache reload.
 */
public final class CacheReload {

    /**
     * Shared instance for the no-reload case; a null cause is what makes needed() return false.
     */
    private static final CacheReload NO_RELOAD = new CacheReload(null);

    @Nullable
    private final String cause;

    private CacheReload(@Nullable String cause) {
        this.cause = cause;
    }

    /**
     * Request a cache reload.
     */
    public static CacheReload reload(String cause) {
        return new CacheReload(cause);
    }

    /**
     * No reload requested
     */
    public static CacheReload noReload() {
        return NO_RELOAD;
    }

    /**
     * Checks if reload is requested.
     *
     * @return {@code true} if a reload is requested.
     */
    public boolean needed() {
        // A reload is requested exactly when a cause was given, so reload(null) behaves like
        // noReload().
        return this.cause != null;
    }


    public String cause() {
        return cause;
    }
}
