/* Stand-in for libtorrent4j (no native library here): reading and writing resume data, bencoded as
   libtorrent does, through the com.dampcake bencode package. */
package org.libtorrent4j.swig;

import com.dampcake.bencode.Bencode;
import com.dampcake.bencode.Type;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

public final class libtorrent {
    private static final Bencode BENCODE = new Bencode(true);

    private libtorrent() {}

    public static byte[] write_resume_data_buf(add_torrent_params p) {
        Map<String, Object> d = new TreeMap<>();
        // Unlike libtorrent, which writes the info-hash as 20 raw bytes and adds a file-format
        // key, this stub writes 40 hex characters and no file-format key.
        d.put("info-hash", p.info_hash);
        d.put("name", p.name);
        d.put("save_path", p.save_path);
        d.put("flags", p.flags.bits);
        d.put("total_uploaded", p.total_uploaded);
        d.put("total_downloaded", p.total_downloaded);
        d.put("seeding_time", p.seeding_time);
        if (p.torrent_file != null) d.put("torrent", p.torrent_file);
        return BENCODE.encode(d);
    }

    /** Bad data is reported through ec, not thrown. */
    public static add_torrent_params read_resume_data_ex(byte_vector buf, error_code ec) {
        add_torrent_params p = new add_torrent_params();
        try {
            Map<String, Object> d = BENCODE.decode(buf.bytes(), Type.DICTIONARY);
            p.info_hash = text(d.get("info-hash"));
            // Only a 40-digit lowercase hex info-hash passes here, unlike libtorrent, which reads
            // the raw hash bytes.
            if (!p.info_hash.matches("[0-9a-f]{40}")) throw new IllegalArgumentException("no info-hash");
            p.name = text(d.get("name"));
            p.save_path = text(d.get("save_path"));
            p.flags = new torrent_flags_t(number(d.get("flags")));
            p.total_uploaded = number(d.get("total_uploaded"));
            p.total_downloaded = number(d.get("total_downloaded"));
            p.seeding_time = number(d.get("seeding_time"));
            Object torrent = d.get("torrent");
            if (torrent != null) p.torrent_file = bytes(torrent);
            ec.assign(0, "");
        } catch (RuntimeException e) {
            ec.assign(1, "invalid resume data: " + e.getMessage());
        }
        return p;
    }

    private static String text(Object o) { return new String(bytes(o), StandardCharsets.UTF_8); }

    private static long number(Object o) { return o == null ? 0 : ((Number) o).longValue(); }

    private static byte[] bytes(Object o) {
        ByteBuffer b = ((ByteBuffer) o).duplicate();
        byte[] out = new byte[b.remaining()];
        b.get(out);
        return out;
    }
}
