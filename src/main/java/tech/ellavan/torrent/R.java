package tech.ellavan.torrent;

public final class R {
  private R() {}

  public static final class array {
    public static int encryption_labels = 0x7f030000;
    public static int encryption_values = 0x7f030001;
    public static int proxy_kind_labels = 0x7f030002;
    public static int proxy_kind_values = 0x7f030003;

    private array() {}
  }

  public static final class color {
    public static int blue = 0x7f060021;
    public static int navy = 0x7f0602ee;
    public static int teal = 0x7f060306;
    public static int white = 0x7f060309;

    private color() {}
  }

  public static final class drawable {
    public static int ic_add = 0x7f080087;
    public static int ic_launcher_background = 0x7f080093;
    public static int ic_launcher_foreground = 0x7f080094;
    public static int ic_more = 0x7f080098;
    public static int ic_stat_torrent = 0x7f08009e;

    private drawable() {}
  }

  public static final class id {
    public static int action_pause_all = 0x7f090040;
    public static int action_resume_all = 0x7f090041;
    public static int action_settings = 0x7f090042;
    public static int bar = 0x7f090055;
    public static int empty = 0x7f09009d;
    public static int fab = 0x7f0900a6;
    public static int input = 0x7f0900cd;
    public static int list = 0x7f0900dd;
    public static int menu = 0x7f0900fb;
    public static int name = 0x7f09011e;
    public static int pick_file = 0x7f09014a;
    public static int settings_container = 0x7f09017b;
    public static int state = 0x7f090197;
    public static int stats = 0x7f09019a;
    public static int toolbar = 0x7f0901c3;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f0c001c;
    public static int activity_settings = 0x7f0c001d;
    public static int dialog_add = 0x7f0c002e;
    public static int item_torrent = 0x7f0c0033;

    private layout() {}
  }

  public static final class menu {
    public static int main = 0x7f0e0000;

    private menu() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0f0000;
    public static int ic_launcher_round = 0x7f0f0001;

    private mipmap() {}
  }

  public static final class plurals {
    public static int notif_active = 0x7f100001;

    private plurals() {}
  }

  public static final class string {
    public static int add = 0x7f11001b;
    public static int add_failed = 0x7f11001c;
    public static int add_hint = 0x7f11001d;
    public static int add_title = 0x7f11001e;
    public static int added = 0x7f11001f;
    public static int also_delete_files = 0x7f110020;
    public static int app_name = 0x7f110022;
    public static int app_short_name = 0x7f110023;
    public static int cancel = 0x7f110032;
    public static int cant_read_file = 0x7f110033;
    public static int cat_about = 0x7f110034;
    public static int cat_completion = 0x7f110035;
    public static int cat_files = 0x7f110036;
    public static int cat_limits = 0x7f110037;
    public static int cat_network = 0x7f110038;
    public static int cat_proxy = 0x7f110039;
    public static int cat_when = 0x7f11003a;
    public static int channel_transfers = 0x7f11003b;
    public static int channel_transfers_desc = 0x7f11003c;
    public static int copied = 0x7f110041;
    public static int copy_failed = 0x7f110043;
    public static int copy_magnet = 0x7f110044;
    public static int crash_copy = 0x7f110045;
    public static int crash_disclaimer = 0x7f110046;
    public static int crash_dismiss = 0x7f110047;
    public static int crash_title = 0x7f110048;
    public static int empty_hint = 0x7f110049;
    public static int engine_failed = 0x7f11004a;
    public static int engine_idle = 0x7f11004b;
    public static int engine_running = 0x7f11004c;
    public static int fetch_failed = 0x7f110053;
    public static int fetching = 0x7f110054;
    public static int more = 0x7f11007e;
    public static int no_magnet_yet = 0x7f1100bd;
    public static int not_a_link = 0x7f1100be;
    public static int notif_all_done = 0x7f1100c0;
    public static int notif_idle = 0x7f1100c1;
    public static int notif_idle_text = 0x7f1100c2;
    public static int open_torrent_file = 0x7f1100c3;
    public static int pause = 0x7f1100c9;
    public static int pause_all = 0x7f1100ca;
    public static int pref_battery_min = 0x7f1100cb;
    public static int pref_battery_min_sum = 0x7f1100cc;
    public static int pref_crash_reports = 0x7f1100cd;
    public static int pref_crash_reports_sum = 0x7f1100ce;
    public static int pref_dht = 0x7f1100cf;
    public static int pref_dht_sum = 0x7f1100d0;
    public static int pref_dl_limit = 0x7f1100d1;
    public static int pref_encryption = 0x7f1100d2;
    public static int pref_engine = 0x7f1100d3;
    public static int pref_lsd = 0x7f1100d4;
    public static int pref_lsd_sum = 0x7f1100d5;
    public static int pref_max_active = 0x7f1100d6;
    public static int pref_max_active_sum = 0x7f1100d7;
    public static int pref_max_conns = 0x7f1100d8;
    public static int pref_max_conns_sum = 0x7f1100d9;
    public static int pref_port_fixed = 0x7f1100da;
    public static int pref_port_fixed_sum = 0x7f1100db;
    public static int pref_port_random = 0x7f1100dc;
    public static int pref_port_random_sum = 0x7f1100dd;
    public static int pref_proxy_force = 0x7f1100de;
    public static int pref_proxy_force_sum = 0x7f1100df;
    public static int pref_proxy_host = 0x7f1100e0;
    public static int pref_proxy_hostnames = 0x7f1100e1;
    public static int pref_proxy_hostnames_sum = 0x7f1100e2;
    public static int pref_proxy_kind = 0x7f1100e3;
    public static int pref_proxy_pass = 0x7f1100e4;
    public static int pref_proxy_peers = 0x7f1100e5;
    public static int pref_proxy_peers_sum = 0x7f1100e6;
    public static int pref_proxy_port = 0x7f1100e7;
    public static int pref_proxy_trackers = 0x7f1100e8;
    public static int pref_proxy_trackers_sum = 0x7f1100e9;
    public static int pref_proxy_user = 0x7f1100ea;
    public static int pref_rate_sum = 0x7f1100eb;
    public static int pref_save_path = 0x7f1100ec;
    public static int pref_save_path_help = 0x7f1100ed;
    public static int pref_seed_minutes = 0x7f1100ee;
    public static int pref_seed_minutes_sum = 0x7f1100ef;
    public static int pref_seed_ratio = 0x7f1100f0;
    public static int pref_seed_ratio_sum = 0x7f1100f1;
    public static int pref_sequential = 0x7f1100f2;
    public static int pref_sequential_sum = 0x7f1100f3;
    public static int pref_shutdown = 0x7f1100f4;
    public static int pref_shutdown_sum = 0x7f1100f5;
    public static int pref_start_paused = 0x7f1100f6;
    public static int pref_start_paused_sum = 0x7f1100f7;
    public static int pref_stop_after = 0x7f1100f8;
    public static int pref_stop_after_sum = 0x7f1100f9;
    public static int pref_ul_limit = 0x7f1100fa;
    public static int pref_upnp = 0x7f1100fb;
    public static int pref_upnp_sum = 0x7f1100fc;
    public static int pref_utp = 0x7f1100fd;
    public static int pref_utp_sum = 0x7f1100fe;
    public static int pref_version = 0x7f1100ff;
    public static int pref_wifi_only = 0x7f110100;
    public static int pref_wifi_only_sum = 0x7f110101;
    public static int recheck = 0x7f110103;
    public static int remove = 0x7f110104;
    public static int remove_title = 0x7f110105;
    public static int resume = 0x7f110106;
    public static int resume_all = 0x7f110107;
    public static int sequential_off = 0x7f11010c;
    public static int sequential_on = 0x7f11010d;
    public static int settings = 0x7f11010e;
    public static int show_path = 0x7f11010f;
    public static int stop_engine = 0x7f110113;
    public static int unknown = 0x7f110115;

    private string() {}
  }

  public static final class style {
    public static int Theme_Torrent = 0x7f120294;
    public static int Theme_Torrent_Settings = 0x7f120295;

    private style() {}
  }

  public static final class xml {
    public static int prefs = 0x7f140000;

    private xml() {}
  }
}
