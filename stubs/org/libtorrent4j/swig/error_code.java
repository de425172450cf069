/* Stand-in for libtorrent4j (no native library here): an error value and its message. */
package org.libtorrent4j.swig;

public final class error_code {
    private int value;
    private String message = "";

    public int value() { return value; }
    public String message() { return message; }

    void assign(int value, String message) { this.value = value; this.message = message; }
}
