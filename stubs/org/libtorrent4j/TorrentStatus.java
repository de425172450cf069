/* Stand-in for libtorrent4j (no native library here): a snapshot of one transfer. There are no peers
   here, so rates and peer counts are zero. */
package org.libtorrent4j;

import org.libtorrent4j.swig.torrent_flags_t;

public final class TorrentStatus {
    public enum State { CHECKING_FILES, DOWNLOADING_METADATA, DOWNLOADING, FINISHED, SEEDING, CHECKING_RESUME_DATA }

    private final String name;
    private final State state;
    private final long total;
    private final long done;
    private final long allTimeUpload;
    private final long allTimeDownload;
    private final torrent_flags_t flags;
    private final long seedingDuration;

    TorrentStatus(String name, State state, long total, long done, long allTimeUpload,
                  long allTimeDownload, torrent_flags_t flags, long seedingDuration) {
        this.name = name;
        this.state = state;
        this.total = total;
        this.done = done;
        this.allTimeUpload = allTimeUpload;
        this.allTimeDownload = allTimeDownload;
        this.flags = flags;
        this.seedingDuration = seedingDuration;
    }

    public String name() { return name; }
    public State state() { return state; }
    public float progress() { return total > 0 ? (float) done / total : 0f; }
    public long total() { return total; }
    /**
     * This is the full size, as if every file were wanted; in libtorrent it leaves out pieces
     * whose priority is zero.
     */
    public long totalWanted() { return total; }
    public long totalWantedDone() { return done; }
    public int downloadPayloadRate() { return 0; }
    public int uploadPayloadRate() { return 0; }
    public int numSeeds() { return 0; }
    public int numPeers() { return 0; }
    public long allTimeUpload() { return allTimeUpload; }
    public long allTimeDownload() { return allTimeDownload; }
    public boolean isFinished() { return total > 0 && done == total; }
    public torrent_flags_t flags() { return flags; }
    /** Seconds spent seeding while not paused. */
    public long seedingDuration() { return seedingDuration; }
}
