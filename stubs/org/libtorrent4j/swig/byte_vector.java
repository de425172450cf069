/* Stand-in for libtorrent4j (no native library here): a byte buffer handed to libtorrent calls. */
package org.libtorrent4j.swig;

public final class byte_vector {
    private final byte[] data;

    public byte_vector(byte[] data) { this.data = data.clone(); }
    public byte[] bytes() { return data.clone(); }
}
