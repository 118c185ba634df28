package com.dradalor.babelten;

public final class R {

	public static final class drawable {
		public static final int ic_launcher = 0x7f020024;
		public static final int icon_notification = 0x7f020026;
		public static final int notification_icon = 0x7f020039;
	}

	public static final class raw {
		public static final int allroaming = 0x7f050000;
		public static final int b10_base_roaming = 0x7f050001;
		public static final int conf = 0x7f050002;
		public static final int newloc = 0x7f050003;
	}

	public static final class string {
		public static final int allowed_providers = 0x7f060006;
		public static final int app_name = 0x7f060000;
		public static final int app_name_bb10 = 0x7f060003;
		public static final int default_downloading_locations_dialog = 0x7f06000f;
		public static final int default_error_downloading_locations = 0x7f060011;
		public static final int default_error_loading_locations = 0x7f060010;
		public static final int default_error_updating_locations = 0x7f060012;
		public static final int default_loading_locations_dialog = 0x7f060013;
		public static final int default_notif_bg_new_location_list = 0x7f06000b;
		public static final int default_notif_bg_running_content = 0x7f06000d;
		public static final int default_notif_bg_running_ticker = 0x7f06000e;
		public static final int default_notif_bg_running_title = 0x7f06000c;
		public static final int hello_world = 0x7f060001;
		public static final int init_locations_dialog = 0x7f060014;
		public static final int init_partner_dialog = 0x7f060015;
		public static final int is_bandwidth_estimation_active = 0x7f060007;
		public static final int is_bigfile_estimation_active = 0x7f060009;
		public static final int is_biz_check_active = 0x7f06000a;
		public static final int is_imsi_control_active = 0x7f060004;
		public static final int is_remote_logging_active = 0x7f060008;
		public static final int is_sim_provider_control_active = 0x7f060005;
		public static final int menu_settings = 0x7f060002;
		public static final int update_partner_dialog = 0x7f060016;
	}

	public static final class style {
		public static final int AppBaseTheme = 0x7f070000;
		public static final int AppTheme = 0x7f070001;
	}
}
