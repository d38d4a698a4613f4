package net.raldetix.quranmp3;

/**
 * Status of a SHOUTcast stream as read from its 7.html page. empty() is one shared instance, and
 * callers compare against it by identity.
 */
final class ShoutcastMetadata {

    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");

    /** Non-zero when a source is connected (STREAMSTATUS 1). */
    final int online;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    /** Bitrate in kbps. */
    final int bitrate;
    private final String name;

    ShoutcastMetadata(int online, int currentListeners, int uniqueListeners, int peakListeners,
                      int maxListeners, int bitrate, String name) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.name = name != null ? name : "";
    }

    static ShoutcastMetadata empty() {
        return EMPTY;
    }

    /**
     * The current title (SONGTITLE), never null.
     */
    String getName() {
        return name;
    }

}
