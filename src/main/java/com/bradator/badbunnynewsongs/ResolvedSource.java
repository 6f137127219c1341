package com.bradator.badbunnynewsongs;

/**
 * A live stream's status as its server reports it: online flag, listener figures, bitrate in
 * kbit/s and the title now playing. unresolved() is the one instance that means no data; callers
 * compare it by identity.
 */
public class ResolvedSource {
    private static final ResolvedSource UNRESOLVED = new ResolvedSource(0, 0, 0, 0, 0, 0, "");

    public final int onlineStatus;
    public final int currentListeners;
    public final int totalListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String details;

    ResolvedSource(int onlineStatus, int currentListeners, int totalListeners, int peakListeners, int maxListeners, int bitrate, String details) {
        this.onlineStatus = onlineStatus;
        this.currentListeners = currentListeners;
        this.totalListeners = totalListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.details = details;
    }

    public static ResolvedSource unresolved() {
        return UNRESOLVED;
    }

    /**
     * The stream's current title; "" when the server gives none.
     */
    public String getDetails() {
        return details;
    }
}
