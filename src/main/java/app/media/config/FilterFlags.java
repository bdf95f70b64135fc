package app.media.config;

/**
 * Immutable bit set: mask 2 delete, 4 lock, 8 unlock, 16 download. For example, flags 6 makes
 * canDelete and canLock true and the other two false.
 */
public class FilterFlags {
    public final int flags;

    public FilterFlags(int flags) {
        this.flags = flags;
    }

    public boolean canDelete() {
        return (flags & 2) != 0;
    }

    public boolean canDownload() {
        return (flags &16) != 0;
    }

    public boolean canLock() {
        return (flags &4) != 0;
    }

    public boolean canUnlock(){
        return (flags &8) != 0;
    }
}
