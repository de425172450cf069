/* Stand-in for libtorrent4j (no native library here): the per-transfer flags Engine uses. */
package org.libtorrent4j;

import org.libtorrent4j.swig.torrent_flags_t;

public final class TorrentFlags {
    public static final torrent_flags_t PAUSED = new torrent_flags_t(1 << 4);
    public static final torrent_flags_t AUTO_MANAGED = new torrent_flags_t(1 << 5);
    public static final torrent_flags_t UPDATE_SUBSCRIBE = new torrent_flags_t(1 << 8);
    public static final torrent_flags_t SEQUENTIAL_DOWNLOAD = new torrent_flags_t(1 << 9);

    private TorrentFlags() {}
}
