/* Stand-in for libtorrent4j (no native library here): what a session starts with. */
package org.libtorrent4j;

public final class SessionParams {
    private SettingsPack settings;

    public SessionParams() { this.settings = new SettingsPack(); }

    /** Reads what SessionManager.saveState wrote; throws on anything else. */
    public SessionParams(byte[] state) { this.settings = SettingsPack.decode(state); }

    public SettingsPack getSettings() { return settings; }
    public void setSettings(SettingsPack settings) { this.settings = settings; }
}
