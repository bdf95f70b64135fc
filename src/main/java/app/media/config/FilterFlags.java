package app.media.config;

/**
 * Immutable bit set. Each hasBitN tests mask N. For example, flags 6 makes hasBit2 and hasBit4
 * true and the other two false.
 */
public class FilterFlags {
    public final int flags;

    public FilterFlags(int flags) {
        this.flags = flags;
    }

    public boolean hasBit2() {
        return (flags & 2) != 0;
    }

    public boolean hasBit16() {
        return (flags &16) != 0;
    }

    public boolean hasBit4() {
        return (flags &4) != 0;
    }

    public boolean hasBit8(){
        return (flags &8) != 0;
    }
}
