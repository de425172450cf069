/* Stand-in for libtorrent4j (no native library here). */
package org.libtorrent4j.alerts;

import org.libtorrent4j.TorrentHandle;

public final class AddTorrentAlert extends TorrentAlert<Void> {
    public AddTorrentAlert(TorrentHandle handle) { super(AlertType.ADD_TORRENT, handle, "added"); }
}
