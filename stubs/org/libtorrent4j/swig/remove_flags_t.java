/* Stand-in for libtorrent4j (no native library here): a set of flags. */
package org.libtorrent4j.swig;

public final class remove_flags_t extends bitfield<remove_flags_t> {
    public remove_flags_t() { this(0); }
    public remove_flags_t(long bits) { super(bits); }
    @Override protected remove_flags_t make(long bits) { return new remove_flags_t(bits); }
}
