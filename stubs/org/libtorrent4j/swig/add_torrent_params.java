/* Stand-in for libtorrent4j (no native library here): what a transfer is added from, whether a
   magnet link, a .torrent file or resume data. */
package org.libtorrent4j.swig;

public final class add_torrent_params {
    /** Hex SHA-1 info-hash. */
    public String info_hash = "";
    public String name = "";
    public String save_path = "";
    public torrent_flags_t flags = new torrent_flags_t();
    /** The whole .torrent file, or null while the metadata is not known (a magnet link). */
    public byte[] torrent_file;
    public long total_uploaded;
    public long total_downloaded;
    public long seeding_time;

    public add_torrent_params copy() {
        add_torrent_params p = new add_torrent_params();
        p.info_hash = info_hash;
        p.name = name;
        p.save_path = save_path;
        p.flags = flags;
        p.torrent_file = torrent_file;
        p.total_uploaded = total_uploaded;
        p.total_downloaded = total_downloaded;
        p.seeding_time = seeding_time;
        return p;
    }
}
