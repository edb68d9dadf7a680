package com.google.android.gms.plus;

public final class R {

	public static final class drawable {
		public static final int common_full_open_on_phone = 0x7f0200c1;
		public static final int common_ic_googleplayservices = 0x7f0200c2;
		public static final int common_signin_btn_icon_dark = 0x7f0200c3;
		public static final int common_signin_btn_icon_disabled_dark = 0x7f0200c4;
		public static final int common_signin_btn_icon_disabled_focus_dark = 0x7f0200c5;
		public static final int common_signin_btn_icon_disabled_focus_light = 0x7f0200c6;
		public static final int common_signin_btn_icon_disabled_light = 0x7f0200c7;
		public static final int common_signin_btn_icon_focus_dark = 0x7f0200c8;
		public static final int common_signin_btn_icon_focus_light = 0x7f0200c9;
		public static final int common_signin_btn_icon_light = 0x7f0200ca;
		public static final int common_signin_btn_icon_normal_dark = 0x7f0200cb;
		public static final int common_signin_btn_icon_normal_light = 0x7f0200cc;
		public static final int common_signin_btn_icon_pressed_dark = 0x7f0200cd;
		public static final int common_signin_btn_icon_pressed_light = 0x7f0200ce;
		public static final int common_signin_btn_text_dark = 0x7f0200cf;
		public static final int common_signin_btn_text_disabled_dark = 0x7f0200d0;
		public static final int common_signin_btn_text_disabled_focus_dark = 0x7f0200d1;
		public static final int common_signin_btn_text_disabled_focus_light = 0x7f0200d2;
		public static final int common_signin_btn_text_disabled_light = 0x7f0200d3;
		public static final int common_signin_btn_text_focus_dark = 0x7f0200d4;
		public static final int common_signin_btn_text_focus_light = 0x7f0200d5;
		public static final int common_signin_btn_text_light = 0x7f0200d6;
		public static final int common_signin_btn_text_normal_dark = 0x7f0200d7;
		public static final int common_signin_btn_text_normal_light = 0x7f0200d8;
		public static final int common_signin_btn_text_pressed_dark = 0x7f0200d9;
		public static final int common_signin_btn_text_pressed_light = 0x7f0200da;
		public static final int ic_plusone_medium_off_client = 0x7f0201d4;
		public static final int ic_plusone_small_off_client = 0x7f0201d5;
		public static final int ic_plusone_standard_off_client = 0x7f0201d6;
		public static final int ic_plusone_tall_off_client = 0x7f0201d7;
	}

	public static final class string {
		public static final int common_android_wear_notification_needs_update_text = 0x7f07000e;
		public static final int common_android_wear_update_text = 0x7f07000f;
		public static final int common_android_wear_update_title = 0x7f070010;
		public static final int common_google_play_services_enable_button = 0x7f070011;
		public static final int common_google_play_services_enable_text = 0x7f070012;
		public static final int common_google_play_services_enable_title = 0x7f070013;
		public static final int common_google_play_services_error_notification_requested_by_msg = 0x7f070014;
		public static final int common_google_play_services_install_button = 0x7f070015;
		public static final int common_google_play_services_install_text_phone = 0x7f070016;
		public static final int common_google_play_services_install_text_tablet = 0x7f070017;
		public static final int common_google_play_services_install_title = 0x7f070018;
		public static final int common_google_play_services_invalid_account_text = 0x7f070019;
		public static final int common_google_play_services_invalid_account_title = 0x7f07001a;
		public static final int common_google_play_services_needs_enabling_title = 0x7f07001b;
		public static final int common_google_play_services_network_error_text = 0x7f07001c;
		public static final int common_google_play_services_network_error_title = 0x7f07001d;
		public static final int common_google_play_services_notification_needs_installation_title = 0x7f07001e;
		public static final int common_google_play_services_notification_needs_update_title = 0x7f07001f;
		public static final int common_google_play_services_notification_ticker = 0x7f070020;
		public static final int common_google_play_services_sign_in_failed_text = 0x7f070021;
		public static final int common_google_play_services_sign_in_failed_title = 0x7f070022;
		public static final int common_google_play_services_unknown_issue = 0x7f070023;
		public static final int common_google_play_services_unsupported_text = 0x7f070024;
		public static final int common_google_play_services_unsupported_title = 0x7f070025;
		public static final int common_google_play_services_update_button = 0x7f070026;
		public static final int common_google_play_services_update_text = 0x7f070027;
		public static final int common_google_play_services_update_title = 0x7f070028;
		public static final int common_open_on_phone = 0x7f070029;
		public static final int common_signin_button_text = 0x7f07002a;
		public static final int common_signin_button_text_long = 0x7f07002b;
		public static final int commono_google_play_services_api_unavailable_text = 0x7f07002c;
	}

	public static final class color {
		public static final int common_action_bar_splitter = 0x7f0d0029;
		public static final int common_signin_btn_dark_text_default = 0x7f0d002a;
		public static final int common_signin_btn_dark_text_disabled = 0x7f0d002b;
		public static final int common_signin_btn_dark_text_focused = 0x7f0d002c;
		public static final int common_signin_btn_dark_text_pressed = 0x7f0d002d;
		public static final int common_signin_btn_default_background = 0x7f0d002e;
		public static final int common_signin_btn_light_text_default = 0x7f0d002f;
		public static final int common_signin_btn_light_text_disabled = 0x7f0d0030;
		public static final int common_signin_btn_light_text_focused = 0x7f0d0031;
		public static final int common_signin_btn_light_text_pressed = 0x7f0d0032;
		public static final int common_signin_btn_text_dark = 0x7f0d0074;
		public static final int common_signin_btn_text_light = 0x7f0d0075;
	}

	public static final class styleable {
		public static final int[] LoadingImageView = {0x7f010063, 0x7f010064, 0x7f010065};
		public static final int LoadingImageView_circleCrop = 2;
		public static final int LoadingImageView_imageAspectRatio = 1;
		public static final int LoadingImageView_imageAspectRatioAdjust = 0;
	}

	public static final class attr {
		public static final int circleCrop = 0x7f010065;
		public static final int imageAspectRatio = 0x7f010064;
		public static final int imageAspectRatioAdjust = 0x7f010063;
	}

	public static final class id {
		public static final int adjust_height = 0x7f0e003c;
		public static final int adjust_width = 0x7f0e003d;
		public static final int none = 0x7f0e0026;
		public static final int normal = 0x7f0e0021;
		public static final int wrap_content = 0x7f0e0053;
	}

	public static final class integer {
		public static final int google_play_services_version = 0x7f0b0004;
	}

	public static final class style {
	}

	public static final class raw {
	}
}
