/* Stand-in for libtorrent4j (no native library here). */
package org.libtorrent4j.alerts;

import org.libtorrent4j.TorrentHandle;

public final class TorrentRemovedAlert extends TorrentAlert<Void> {
    public TorrentRemovedAlert(TorrentHandle handle) { super(AlertType.TORRENT_REMOVED, handle, "removed"); }
}
