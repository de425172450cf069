/* Stand-in for libtorrent4j (no native library here): the flag-set arithmetic shared by the
   *_flags_t / *_category_t classes below. */
package org.libtorrent4j.swig;

public abstract class bitfield<T extends bitfield<T>> {
    protected final long bits;

    protected bitfield(long bits) { this.bits = bits; }

    protected abstract T make(long bits);

    public T or_(T other) { return make(bits | other.bits); }
    public T and_(T other) { return make(bits & other.bits); }
    public T inv() { return make(~bits); }
    public boolean non_zero() { return bits != 0; }
    public int to_int() { return (int) bits; }
}
