/* Stand-in for libtorrent4j (no native library here): a set of flags. */
package org.libtorrent4j.swig;

public final class alert_category_t extends bitfield<alert_category_t> {
    public alert_category_t() { this(0); }
    public alert_category_t(long bits) { super(bits); }
    @Override protected alert_category_t make(long bits) { return new alert_category_t(bits); }
}
