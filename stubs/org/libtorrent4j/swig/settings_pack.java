/* Stand-in for libtorrent4j (no native library here): the setting names that Engine and SettingsPack
   use. As in libtorrent, each kind of value has its own number range, so a name tells its type. */
package org.libtorrent4j.swig;

public final class settings_pack {
    public static final int string_type_base = 0;
    public static final int int_type_base = 0x4000;
    public static final int bool_type_base = 0x8000;

    /**
     * Numbers follow declaration order here, so most differ from libtorrent's.
     */
    public enum string_types {
        user_agent, listen_interfaces, proxy_hostname, proxy_username, proxy_password;
        public int swigValue() { return string_type_base + ordinal(); }
    }

    public enum int_types {
        download_rate_limit, upload_rate_limit, active_downloads, active_seeds, active_limit,
        connections_limit, out_enc_policy, in_enc_policy, allowed_enc_level, proxy_type, proxy_port,
        alert_mask;
        public int swigValue() { return int_type_base + ordinal(); }
    }

    public enum bool_types {
        enable_dht, enable_lsd, enable_upnp, enable_natpmp, enable_outgoing_utp, enable_incoming_utp,
        enable_outgoing_tcp, enable_incoming_tcp, proxy_peer_connections, proxy_tracker_connections,
        proxy_hostnames, anonymous_mode;
        public int swigValue() { return bool_type_base + ordinal(); }
    }

    private settings_pack() {}
}
