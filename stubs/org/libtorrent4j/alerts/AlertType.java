/* Stand-in for libtorrent4j (no native library here): the alert types Engine listens for. */
package org.libtorrent4j.alerts;

public enum AlertType {
    ADD_TORRENT, TORRENT_FINISHED, TORRENT_REMOVED, SAVE_RESUME_DATA, METADATA_RECEIVED, TORRENT_ERROR;

    /**
     * Returns the ordinal here, not libtorrent's alert type number.
     */
    public int swig() { return ordinal(); }
}
