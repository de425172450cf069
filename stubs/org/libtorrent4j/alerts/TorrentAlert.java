/* Stand-in for libtorrent4j (no native library here): an alert about one transfer. */
package org.libtorrent4j.alerts;

import org.libtorrent4j.TorrentHandle;

public abstract class TorrentAlert<T> extends Alert<T> {
    private final TorrentHandle handle;

    protected TorrentAlert(AlertType type, TorrentHandle handle, String message) {
        super(type, message);
        this.handle = handle;
    }

    public TorrentHandle handle() { return handle; }
}
