/* Stand-in for libtorrent4j (no native library here): the session object that SessionManager.swig()
   hands out; SessionHandle works through it. */
package org.libtorrent4j.swig;

import org.libtorrent4j.SessionManager;

public final class session {
    private final SessionManager manager;

    public session(SessionManager manager) { this.manager = manager; }
    public SessionManager manager() { return manager; }
}
