/* Stand-in for libtorrent4j (no native library here): one transfer of the session. With no network
   nothing is downloaded: a transfer is as complete as the files under its save path, checked against
   the piece hashes when it is added and on forceRecheck, as libtorrent does. */
package org.libtorrent4j;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.libtorrent4j.alerts.SaveResumeDataAlert;
import org.libtorrent4j.alerts.TorrentFinishedAlert;
import org.libtorrent4j.swig.add_torrent_params;
import org.libtorrent4j.swig.torrent_flags_t;

public final class TorrentHandle {
    private final SessionManager session;
    private final add_torrent_params p;
    /** Null while the metadata is not known. */
    private final TorrentInfo ti;
    private volatile boolean valid = true;
    private boolean checking;
    private long done;
    private long seedingMillis;
    /** When the current stretch of seeding began, or 0 when not seeding. */
    private long seedingSince;
    private boolean needSave = true;

    TorrentHandle(SessionManager session, add_torrent_params params) {
        this.session = session;
        this.p = params.copy();
        this.ti = p.torrent_file == null ? null : new TorrentInfo(p.torrent_file);
        this.checking = ti != null;
        this.seedingMillis = p.seeding_time * 1000;
    }

    public boolean isValid() { return valid; }
    public Sha1Hash infoHash() { return new Sha1Hash(p.info_hash); }
    public String savePath() { return p.save_path; }

    public synchronized TorrentStatus status() {
        TorrentStatus.State state = ti == null ? TorrentStatus.State.DOWNLOADING_METADATA
            : checking ? TorrentStatus.State.CHECKING_FILES
            : finished() ? TorrentStatus.State.SEEDING : TorrentStatus.State.DOWNLOADING;
        long seeding = seedingMillis + (seedingSince > 0 ? System.currentTimeMillis() - seedingSince : 0);
        return new TorrentStatus(p.name, state, ti == null ? 0 : ti.totalSize(), done, p.total_uploaded,
            p.total_downloaded, p.flags, seeding / 1000);
    }

    public synchronized torrent_flags_t getFlags() { return p.flags; }
    public synchronized void setFlags(torrent_flags_t flags) { change(p.flags.or_(flags)); }
    public synchronized void unsetFlags(torrent_flags_t flags) { change(p.flags.and_(flags.inv())); }
    public void pause() { setFlags(TorrentFlags.PAUSED); }
    public void resume() { unsetFlags(TorrentFlags.PAUSED); }

    public void forceRecheck() {
        if (ti == null) return;
        synchronized (this) { checking = true; }
        session.execute(this::check);
    }

    /**
     * Only xt and dn in this stub; libtorrent's make_magnet_uri also lists the transfer's trackers
     * as tr=.
     */
    public String makeMagnetUri() {
        String uri = "magnet:?xt=urn:btih:" + p.info_hash;
        return p.name.isEmpty() ? uri : uri + "&dn=" + URLEncoder.encode(p.name, StandardCharsets.UTF_8);
    }

    public synchronized boolean needSaveResumeData() { return needSave; }

    /** The data comes with a SAVE_RESUME_DATA alert. */
    public void saveResumeData() {
        add_torrent_params snapshot;
        synchronized (this) {
            settle();
            p.seeding_time = seedingMillis / 1000;
            needSave = false;
            snapshot = p.copy();
        }
        session.post(new SaveResumeDataAlert(this, new AddTorrentParams(snapshot)));
    }

    boolean hasMetadata() { return ti != null; }

    synchronized void invalidate() { valid = false; }

    /** Hashes every piece from the files under the save path; done is the share that matches. */
    void check() {
        long good = 0;
        long pieceLength = ti.pieceLength();
        for (int i = 0; i < ti.numPieces(); i++) {
            int len = (int) Math.min(pieceLength, ti.totalSize() - i * pieceLength);
            byte[] piece = read(i * pieceLength, len);
            if (piece != null && Arrays.equals(TorrentInfo.sha1(piece), ti.pieceHash(i))) good += len;
        }
        boolean complete;
        synchronized (this) {
            settle();
            done = good;
            checking = false;
            needSave = true;
            settle();
            complete = finished();
        }
        if (complete) session.post(new TorrentFinishedAlert(this));
    }

    void deleteFiles() {
        if (ti == null) return;
        for (String path : ti.paths()) new File(p.save_path, path).delete();
        // A multi-file transfer's folder goes too, once it is empty.
        new File(p.save_path, ti.name()).delete();
    }

    private boolean finished() { return ti != null && !checking && done == ti.totalSize(); }

    private void change(torrent_flags_t flags) {
        settle();
        p.flags = flags;
        needSave = true;
        settle();
    }

    /** Books the seeding time up to now, and restarts the clock if the transfer seeds. */
    private void settle() {
        long now = System.currentTimeMillis();
        if (seedingSince > 0) seedingMillis += now - seedingSince;
        seedingSince = finished() && !p.flags.and_(TorrentFlags.PAUSED).non_zero() ? now : 0;
    }

    /** The bytes at offset across the transfer's files, or null where a file is missing or short. */
    private byte[] read(long offset, int len) {
        byte[] buf = new byte[len];
        long start = 0;
        for (int f = 0; f < ti.paths().size(); f++) {
            long length = ti.lengths().get(f);
            long from = Math.max(offset, start);
            long to = Math.min(offset + len, start + length);
            if (from < to) {
                try (RandomAccessFile file = new RandomAccessFile(new File(p.save_path, ti.paths().get(f)), "r")) {
                    file.seek(from - start);
                    file.readFully(buf, (int) (from - offset), (int) (to - from));
                } catch (IOException e) {
                    return null;
                }
            }
            start += length;
        }
        return buf;
    }
}
