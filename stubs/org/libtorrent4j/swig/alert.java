/* Stand-in for libtorrent4j (no native library here): the alert categories Engine masks. */
package org.libtorrent4j.swig;

public final class alert {
    public static final alert_category_t error_notification = new alert_category_t(1);
    public static final alert_category_t storage_notification = new alert_category_t(1 << 3);
    public static final alert_category_t status_notification = new alert_category_t(1 << 6);

    private alert() {}
}
