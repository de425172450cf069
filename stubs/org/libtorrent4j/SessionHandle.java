/* Stand-in for libtorrent4j (no native library here): a handle on the running session. */
package org.libtorrent4j;

import org.libtorrent4j.swig.remove_flags_t;
import org.libtorrent4j.swig.session;

public final class SessionHandle {
    public static final remove_flags_t DELETE_FILES = new remove_flags_t(1);

    private final session s;

    public SessionHandle(session s) { this.s = s; }

    /** The TorrentHandle comes with the ADD_TORRENT alert. */
    public void asyncAddTorrent(AddTorrentParams params) { s.manager().asyncAdd(params.swig()); }
}
