/* Stand-in for libtorrent4j (no native library here): session settings by name, as libtorrent keeps
   them; the name's number range (settings_pack) tells a string, int or bool. */
package org.libtorrent4j;

import com.dampcake.bencode.Bencode;
import com.dampcake.bencode.Type;
import java.util.Map;
import java.util.TreeMap;
import org.libtorrent4j.swig.settings_pack;

public final class SettingsPack {
    private static final Bencode BENCODE = new Bencode();

    private final Map<Integer, Object> values = new TreeMap<>();

    public void setString(int name, String value) { values.put(name, value); }
    public void setInteger(int name, int value) { values.put(name, value); }
    public void setBoolean(int name, boolean value) { values.put(name, value); }

    /**
     * A name that was never set gives an empty string, 0 or false in this stub, whereas
     * libtorrent's settings_pack gives that setting's default value.
     */
    public String getString(int name) { return (String) values.getOrDefault(name, ""); }
    public int getInteger(int name) { return (Integer) values.getOrDefault(name, 0); }
    public boolean getBoolean(int name) { return (Boolean) values.getOrDefault(name, false); }

    public SettingsPack downloadRateLimit(int value) {
        setInteger(settings_pack.int_types.download_rate_limit.swigValue(), value);
        return this;
    }

    public SettingsPack uploadRateLimit(int value) {
        setInteger(settings_pack.int_types.upload_rate_limit.swigValue(), value);
        return this;
    }

    public SettingsPack activeDownloads(int value) {
        setInteger(settings_pack.int_types.active_downloads.swigValue(), value);
        return this;
    }

    public SettingsPack activeSeeds(int value) {
        setInteger(settings_pack.int_types.active_seeds.swigValue(), value);
        return this;
    }

    public SettingsPack activeLimit(int value) {
        setInteger(settings_pack.int_types.active_limit.swigValue(), value);
        return this;
    }

    public SettingsPack connectionsLimit(int value) {
        setInteger(settings_pack.int_types.connections_limit.swigValue(), value);
        return this;
    }

    public SettingsPack listenInterfaces(String value) {
        setString(settings_pack.string_types.listen_interfaces.swigValue(), value);
        return this;
    }

    /** Copies every value that other sets, as apply_settings does. */
    void merge(SettingsPack other) { values.putAll(other.values); }

    byte[] encode() {
        Map<String, Object> d = new TreeMap<>();
        values.forEach((k, v) -> d.put(k.toString(), v instanceof Boolean ? ((Boolean) v ? 1 : 0) : v));
        return BENCODE.encode(d);
    }

    static SettingsPack decode(byte[] data) {
        SettingsPack sp = new SettingsPack();
        BENCODE.decode(data, Type.DICTIONARY).forEach((k, v) -> {
            int name = Integer.parseInt(k);
            if (name >= settings_pack.bool_type_base) sp.setBoolean(name, ((Number) v).longValue() != 0);
            else if (name >= settings_pack.int_type_base) sp.setInteger(name, ((Number) v).intValue());
            else sp.setString(name, (String) v);
        });
        return sp;
    }
}
