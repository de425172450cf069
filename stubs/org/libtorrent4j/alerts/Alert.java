/* Stand-in for libtorrent4j (no native library here): an event the session reports to listeners. */
package org.libtorrent4j.alerts;

public abstract class Alert<T> {
    private final AlertType type;
    private final String message;

    protected Alert(AlertType type, String message) {
        this.type = type;
        this.message = message;
    }

    public AlertType type() { return type; }
    public String message() { return message; }
}
