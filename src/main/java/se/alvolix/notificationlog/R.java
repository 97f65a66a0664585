package se.alvolix.notificationlog;

public final class R {

  private R() {}

  public static final class color {
    public static int app_filter_inherited_background = 0x7f05001d;
    public static int app_filter_inherited_icon = 0x7f05001e;
    public static int app_filter_override_background = 0x7f05001f;
    public static int app_filter_override_icon = 0x7f050020;
    public static int drawer_item_text_color = 0x7f05005d;
    public static int dropdown_popup_background = 0x7f05005e;
    public static int dropdown_popup_outline = 0x7f05005f;
    public static int log_row_separator = 0x7f050066;
    public static int on_primary = 0x7f0502d9;
    public static int on_primary_container = 0x7f0502da;
    public static int on_surface = 0x7f0502db;
    public static int primary = 0x7f0502dc;
    public static int primary_container = 0x7f0502dd;
    public static int surface = 0x7f0502ec;
    public static int system_status_bar = 0x7f0502f3;
    public static int window_background = 0x7f0502f6;

    private color() {}
  }

  public static final class dimen {
    public static int drawer_header_height = 0x7f060090;
    public static int drawer_header_max_height = 0x7f060091;
    public static int drawer_header_min_height = 0x7f060092;
    public static int drawer_header_padding = 0x7f060093;
    public static int folded_portrait_width = 0x7f060097;
    public static int log_page_horizontal_padding = 0x7f0600a2;
    public static int navigation_drawer_width = 0x7f06030a;
    public static int navigation_menu_item_height = 0x7f06030b;
    public static int page_padding = 0x7f06031b;

    private dimen() {}
  }

  public static final class drawable {
    public static int drawer_item_background = 0x7f070086;
    public static int dropdown_popup_background = 0x7f070087;
    public static int ic_filter_list = 0x7f070091;
    public static int ic_launcher = 0x7f070093;
    public static int ic_log_filter = 0x7f070094;
    public static int ic_log_filter_active = 0x7f070095;
    public static int log_row_separator = 0x7f07009e;

    private drawable() {}
  }

  public static final class id {
    public static int app_list = 0x7f08004a;
    public static int app_list_loading = 0x7f08004b;
    public static int app_list_refresh = 0x7f08004c;
    public static int app_lock = 0x7f08004d;
    public static int app_rule_toggle = 0x7f08004e;
    public static int clear_logs = 0x7f08006a;
    public static int content_frame = 0x7f080075;
    public static int content_toggles = 0x7f080076;
    public static int drawer_layout = 0x7f080097;
    public static int empty_view = 0x7f0800a1;
    public static int event_toggles = 0x7f0800a6;
    public static int export_logs = 0x7f0800aa;
    public static int field_toggles = 0x7f0800ac;
    public static int group_summaries = 0x7f0800c2;
    public static int image_limit_mib = 0x7f0800d0;
    public static int lock_overlay = 0x7f0800e4;
    public static int log_limit_mib = 0x7f0800e5;
    public static int log_list = 0x7f0800e6;
    public static int logs_refresh = 0x7f0800e7;
    public static int nav_filter_apps = 0x7f080123;
    public static int nav_filter_logging = 0x7f080124;
    public static int nav_log_display = 0x7f080125;
    public static int nav_settings = 0x7f080126;
    public static int nav_view_drawer = 0x7f080127;
    public static int nav_view_logs = 0x7f080128;
    public static int nav_view_permanent = 0x7f080129;
    public static int notification_access = 0x7f080135;
    public static int only_seen_toggle = 0x7f08013b;
    public static int page_title = 0x7f08014d;
    public static int routine_updates = 0x7f080169;
    public static int save_storage_limits = 0x7f08016d;
    public static int scroll_to_top = 0x7f080175;
    public static int seen_first_toggle = 0x7f080181;
    public static int toolbar = 0x7f0801c8;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f0b001c;
    public static int drawer_header = 0x7f0b002d;
    public static int fragment_event_settings = 0x7f0b002e;
    public static int fragment_filter_logging = 0x7f0b002f;
    public static int fragment_log_display = 0x7f0b0030;
    public static int fragment_page = 0x7f0b0031;
    public static int fragment_settings = 0x7f0b0032;
    public static int fragment_view_logs = 0x7f0b0033;

    private layout() {}
  }

  public static final class menu {
    public static int drawer_menu = 0x7f0d0000;

    private menu() {}
  }

  public static final class string {
    public static int app_name = 0x7f0f001c;
    public static int navigation_close = 0x7f0f009b;
    public static int navigation_indented_filter_apps = 0x7f0f009c;
    public static int navigation_indented_filter_logging = 0x7f0f009d;
    public static int navigation_indented_log_display = 0x7f0f009e;
    public static int navigation_open = 0x7f0f009f;
    public static int navigation_settings_header = 0x7f0f00a0;
    public static int notification_listener_label = 0x7f0f00a1;
    public static int page_filter_apps = 0x7f0f00a2;
    public static int page_filter_logging = 0x7f0f00a3;
    public static int page_log_display = 0x7f0f00a4;
    public static int page_settings = 0x7f0f00a5;
    public static int page_view_logs = 0x7f0f00a6;

    private string() {}
  }

  public static final class style {
    public static int ThemeOverlay_NotificationLog_Toolbar = 0x7f1002e4;
    public static int Theme_NotificationLog = 0x7f100271;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f120000;
    public static int data_extraction_rules = 0x7f120001;

    private xml() {}
  }
}
