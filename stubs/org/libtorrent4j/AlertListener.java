/* Stand-in for libtorrent4j (no native library here): receives the alerts of the types it lists. */
package org.libtorrent4j;

import org.libtorrent4j.alerts.Alert;

public interface AlertListener {
    /** The AlertType.swig() values wanted, or null for all. */
    int[] types();

    void alert(Alert<?> alert);
}
