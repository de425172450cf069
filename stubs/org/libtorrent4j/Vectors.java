/* Stand-in for libtorrent4j (no native library here). */
package org.libtorrent4j;

import org.libtorrent4j.swig.byte_vector;

public final class Vectors {
    private Vectors() {}

    public static byte_vector bytes2byte_vector(byte[] data) { return new byte_vector(data); }
}
