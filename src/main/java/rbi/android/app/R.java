package rbi.android.app;

public final class R {
  private R() {}

  public static final class bool {
    public static int com_braze_enable_location_collection = 0x7f040002;

    public static int com_braze_firebase_cloud_messaging_registration_enabled = 0x7f040003;

    public static int com_braze_handle_push_deep_links_automatically = 0x7f040004;

    public static int geofences_enabled = 0x7f040008;

    private bool() {}
  }

  public static final class color {
    public static int com_braze_default_notification_accent_color = 0x7f050048;

    public static int iconBackground = 0x7f05007e;

    public static int notificationBGColor = 0x7f05008b;

    public static int splashBGColor = 0x7f0500a3;

    private color() {}
  }

  public static final class drawable {
    public static int com_braze_push_large_notification_icon = 0x7f07006b;

    public static int com_braze_push_small_notification_icon = 0x7f07006c;

    public static int ic_launcher_background = 0x7f0700a2;

    public static int ic_notify_bk = 0x7f0700a3;

    public static int ic_notify_fhs = 0x7f0700a4;

    public static int ic_notify_plk = 0x7f0700a5;

    public static int ic_stat_notify = 0x7f0700a6;

    public static int ic_stat_notify_large = 0x7f0700a7;

    public static int ic_tick_bk = 0x7f0700a8;

    public static int ic_tick_fhs = 0x7f0700a9;

    public static int ic_tick_plk = 0x7f0700aa;

    public static int launch_splash = 0x7f0700ac;

    public static int splash_background = 0x7f0700b6;

    private drawable() {}
  }

  public static final class integer {
    public static int com_braze_trigger_action_minimum_time_interval_seconds = 0x7f090003;

    private integer() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f0b001c;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;

    public static int ic_launcher_foreground = 0x7f0c0001;

    public static int ic_launcher_round = 0x7f0c0002;

    private mipmap() {}
  }

  public static final class string {
    public static int appConfigStage = 0x7f0e001c;

    public static int app_name = 0x7f0e001d;

    public static int appsflyer_dev_key = 0x7f0e001e;

    public static int attribution_provider = 0x7f0e001f;

    public static int branch_live_key = 0x7f0e0020;

    public static int branch_test_key = 0x7f0e0021;

    public static int cdp_provider = 0x7f0e0029;

    public static int cdp_provider_env = 0x7f0e002a;

    public static int com_braze_api_key = 0x7f0e002c;

    public static int com_braze_custom_endpoint = 0x7f0e002d;

    public static int com_braze_firebase_cloud_messaging_sender_id = 0x7f0e0031;

    public static int com_crashlytics_android_build_id = 0x7f0e002b;

    public static int custom_url_scheme = 0x7f0e0063;

    public static int default_web_client_id = 0x7f0e0064;

    public static int facebook_app_id = 0x7f0e0065;

    public static int facebook_client_token = 0x7f0e0066;

    public static int fb_login_protocol_scheme = 0x7f0e006a;

    public static int firebase_database_url = 0x7f0e006c;

    public static int forceCodeForRefreshToken = 0x7f0e006d;

    public static int gcm_defaultSenderId = 0x7f0e006e;

    public static int google_api_key = 0x7f0e006f;

    public static int google_app_id = 0x7f0e0070;

    public static int google_crash_reporting_api_key = 0x7f0e0071;

    public static int google_storage_bucket = 0x7f0e0072;

    public static int package_name = 0x7f0e0075;

    public static int project_id = 0x7f0e0076;

    public static int push_notification_provider = 0x7f0e0077;

    public static int server_client_id = 0x7f0e0079;

    public static int title_activity_main = 0x7f0e007b;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f0f0005;

    public static int AppTheme_NoActionBar = 0x7f0f0006;

    public static int AppTheme_NoActionBarLaunch = 0x7f0f0007;

    private style() {}
  }

  public static final class xml {
    public static int config = 0x7f110002;

    public static int file_paths = 0x7f110003;

    private xml() {}
  }
}
