/* Stand-in for libtorrent4j (no native library here): a session with no network. It keeps the
   transfers, runs file checks and delivers alerts to listeners on a thread of its own, as
   libtorrent4j does; with no peers, nothing is downloaded or uploaded. */
package org.libtorrent4j;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import org.libtorrent4j.alerts.AddTorrentAlert;
import org.libtorrent4j.alerts.Alert;
import org.libtorrent4j.alerts.TorrentRemovedAlert;
import org.libtorrent4j.swig.add_torrent_params;
import org.libtorrent4j.swig.remove_flags_t;
import org.libtorrent4j.swig.session;

public final class SessionManager {
    private final List<AlertListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, TorrentHandle> torrents = new LinkedHashMap<>();
    private SettingsPack settings = new SettingsPack();
    private volatile ExecutorService worker;
    private volatile boolean paused;

    public void start(SessionParams params) {
        if (isRunning()) return;
        settings = params.getSettings();
        paused = false;
        worker = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "session-alerts");
            t.setDaemon(true);
            return t;
        });
    }

    public void stop() {
        ExecutorService w = worker;
        if (w == null) return;
        worker = null;
        w.shutdownNow();
        synchronized (torrents) {
            for (TorrentHandle h : torrents.values()) h.invalidate();
            torrents.clear();
        }
    }

    public boolean isRunning() { return worker != null; }
    public void pause() { paused = true; }
    public void resume() { paused = false; }
    public boolean isPaused() { return paused; }
    public void addListener(AlertListener listener) { listeners.add(listener); }
    public void removeListener(AlertListener listener) { listeners.remove(listener); }
    public void applySettings(SettingsPack sp) { settings.merge(sp); }
    /**
     * Only the settings are written in this stub, whereas libtorrent's saved session state also
     * holds other parts, such as DHT state.
     */
    public byte[] saveState() { return settings.encode(); }
    public long downloadRate() { return 0; }
    public long uploadRate() { return 0; }
    public session swig() { return new session(this); }

    public void remove(TorrentHandle h) { remove(h, new remove_flags_t()); }

    public void remove(TorrentHandle h, remove_flags_t flags) {
        synchronized (torrents) {
            if (!torrents.remove(h.infoHash().toHex(), h)) return;
        }
        h.invalidate();
        if (flags.and_(SessionHandle.DELETE_FILES).non_zero()) h.deleteFiles();
        post(new TorrentRemovedAlert(h));
    }

    /** The handle comes with an ADD_TORRENT alert; an info-hash already held is not added twice. */
    void asyncAdd(add_torrent_params params) {
        TorrentHandle h;
        synchronized (torrents) {
            // A duplicate info-hash is dropped here with no alert, unlike libtorrent, which posts
            // an add-torrent alert carrying a duplicate-torrent error.
            if (!isRunning() || torrents.containsKey(params.info_hash)) return;
            h = new TorrentHandle(this, params);
            torrents.put(params.info_hash, h);
        }
        post(new AddTorrentAlert(h));
        if (h.hasMetadata()) execute(h::check);
    }

    void post(Alert<?> alert) {
        execute(() -> {
            for (AlertListener l : listeners) if (wants(l, alert)) l.alert(alert);
        });
    }

    void execute(Runnable task) {
        ExecutorService w = worker;
        if (w == null) return;
        try {
            w.execute(task);
        } catch (RejectedExecutionException e) {
            // Stopped meanwhile: the task is dropped, as the session's alerts are.
        }
    }

    private static boolean wants(AlertListener listener, Alert<?> alert) {
        int[] types = listener.types();
        if (types == null) return true;
        for (int t : types) if (t == alert.type().swig()) return true;
        return false;
    }
}
