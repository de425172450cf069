/* Stand-in for libtorrent4j (no native library here): parameters of a transfer to add. */
package org.libtorrent4j;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import org.libtorrent4j.swig.add_torrent_params;
import org.libtorrent4j.swig.libtorrent;
import org.libtorrent4j.swig.torrent_flags_t;

public final class AddTorrentParams {
    private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    private final add_torrent_params p;

    public AddTorrentParams() {
        this(new add_torrent_params());
        p.flags = TorrentFlags.AUTO_MANAGED.or_(TorrentFlags.UPDATE_SUBSCRIBE);
    }

    public AddTorrentParams(add_torrent_params p) { this.p = p; }

    public add_torrent_params swig() { return p; }

    public String getSavePath() { return p.save_path; }
    public void setSavePath(String path) { p.save_path = path; }
    public torrent_flags_t getFlags() { return p.flags; }
    public void setFlags(torrent_flags_t flags) { p.flags = flags; }

    public void setTorrentInfo(TorrentInfo ti) {
        p.torrent_file = ti.bencode();
        p.info_hash = ti.infoHash().toHex();
        p.name = ti.name();
    }

    public static byte[] writeResumeDataBuf(AddTorrentParams params) {
        return libtorrent.write_resume_data_buf(params.p);
    }

    /** Takes xt=urn:btih: with a hex or base32 info-hash, and dn=; throws on anything else. */
    public static AddTorrentParams parseMagnetUri(String uri) {
        if (!uri.startsWith("magnet:?")) throw new IllegalArgumentException("not a magnet link");
        AddTorrentParams params = new AddTorrentParams();
        // Keys other than dn and xt, such as tr, are skipped in this stub, unlike libtorrent,
        // which keeps the magnet's trackers.
        for (String pair : uri.substring(8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            String key = pair.substring(0, eq);
            String value = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            if (key.equals("dn")) params.p.name = value;
            if (key.equals("xt") && value.regionMatches(true, 0, "urn:btih:", 0, 9)) {
                params.p.info_hash = hexHash(value.substring(9));
            }
        }
        if (params.p.info_hash.isEmpty()) throw new IllegalArgumentException("no info-hash in magnet link");
        return params;
    }

    private static String hexHash(String hash) {
        if (hash.matches("[0-9a-fA-F]{40}")) return hash.toLowerCase(Locale.ROOT);
        String b32 = hash.toUpperCase(Locale.ROOT);
        if (!b32.matches("[A-Z2-7]{32}")) throw new IllegalArgumentException("bad info-hash: " + hash);
        byte[] out = new byte[20];
        long buffer = 0;
        int bits = 0;
        int n = 0;
        for (char c : b32.toCharArray()) {
            buffer = (buffer << 5) | BASE32.indexOf(c);
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                out[n++] = (byte) (buffer >> bits);
            }
        }
        return TorrentInfo.hex(out);
    }
}
