/* Stand-in for libtorrent4j (no native library here): an info-hash. */
package org.libtorrent4j;

public final class Sha1Hash {
    private final String hex;

    public Sha1Hash(String hex) { this.hex = hex; }

    public String toHex() { return hex; }

    @Override public String toString() { return hex; }
}
