/* Stand-in for libtorrent4j (no native library here): a set of flags. */
package org.libtorrent4j.swig;

public final class torrent_flags_t extends bitfield<torrent_flags_t> {
    public torrent_flags_t() { this(0); }
    public torrent_flags_t(long bits) { super(bits); }
    @Override protected torrent_flags_t make(long bits) { return new torrent_flags_t(bits); }
}
