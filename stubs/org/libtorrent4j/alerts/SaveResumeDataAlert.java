/* Stand-in for libtorrent4j (no native library here): carries a transfer's resume data. */
package org.libtorrent4j.alerts;

import org.libtorrent4j.AddTorrentParams;
import org.libtorrent4j.TorrentHandle;

public final class SaveResumeDataAlert extends TorrentAlert<Void> {
    private final AddTorrentParams params;

    public SaveResumeDataAlert(TorrentHandle handle, AddTorrentParams params) {
        super(AlertType.SAVE_RESUME_DATA, handle, "resume data saved");
        this.params = params;
    }

    public AddTorrentParams params() { return params; }
}
