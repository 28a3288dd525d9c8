package com.mivetro;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int adSize = 2130837538;
        public static final int adSizes = 2130837539;
        public static final int adUnitId = 2130837540;
        public static final int adUnitType = 2130837541;
        public static final int ad_marker_color = 2130837542;
        public static final int ad_marker_width = 2130837543;
        public static final int auto_show = 2130837559;
        public static final int bar_height = 2130837566;
        public static final int buffered_color = 2130837568;
        public static final int buttonSize = 2130837578;
        public static final int circleCrop = 2130837592;
        public static final int colorScheme = 2130837607;
        public static final int controller_layout_id = 2130837635;
        public static final int default_artwork = 2130837639;
        public static final int fastforward_increment = 2130837665;
        public static final int guru_repeat_toggle_modes = 2130837680;
        public static final int guru_resize_mode = 2130837681;
        public static final int guru_surface_type = 2130837682;
        public static final int hide_during_ads = 2130837685;
        public static final int hide_on_touch = 2130837686;
        public static final int imageAspectRatio = 2130837693;
        public static final int imageAspectRatioAdjust = 2130837694;
        public static final int played_ad_marker_color = 2130837743;
        public static final int played_color = 2130837744;
        public static final int player_layout_id = 2130837745;
        public static final int rewind_increment = 2130837758;
        public static final int scopeUris = 2130837759;
        public static final int scrubber_color = 2130837760;
        public static final int scrubber_disabled_size = 2130837761;
        public static final int scrubber_dragged_size = 2130837762;
        public static final int scrubber_drawable = 2130837763;
        public static final int scrubber_enabled_size = 2130837764;
        public static final int show_shuffle_button = 2130837775;
        public static final int show_timeout = 2130837776;
        public static final int shutter_background_color = 2130837777;
        public static final int touch_target_height = 2130837834;
        public static final int unplayed_color = 2130837839;
        public static final int use_artwork = 2130837840;
        public static final int use_controller = 2130837841;

        private attr() {
        }
    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2130968652;
        public static final int common_google_signin_btn_text_dark_default = 2130968653;
        public static final int common_google_signin_btn_text_dark_disabled = 2130968654;
        public static final int common_google_signin_btn_text_dark_focused = 2130968655;
        public static final int common_google_signin_btn_text_dark_pressed = 2130968656;
        public static final int common_google_signin_btn_text_light = 2130968657;
        public static final int common_google_signin_btn_text_light_default = 2130968658;
        public static final int common_google_signin_btn_text_light_disabled = 2130968659;
        public static final int common_google_signin_btn_text_light_focused = 2130968660;
        public static final int common_google_signin_btn_text_light_pressed = 2130968661;
        public static final int common_google_signin_btn_tint = 2130968662;
        public static final int exo_edit_mode_background_color = 2130968671;

        private color() {
        }
    }

    public static final class dimen {
        public static final int exo_media_button_height = 2131034220;
        public static final int exo_media_button_width = 2131034221;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2131099791;
        public static final int common_google_signin_btn_icon_dark = 2131099792;
        public static final int common_google_signin_btn_icon_dark_focused = 2131099793;
        public static final int common_google_signin_btn_icon_dark_normal = 2131099794;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2131099795;
        public static final int common_google_signin_btn_icon_disabled = 2131099796;
        public static final int common_google_signin_btn_icon_light = 2131099797;
        public static final int common_google_signin_btn_icon_light_focused = 2131099798;
        public static final int common_google_signin_btn_icon_light_normal = 2131099799;
        public static final int common_google_signin_btn_icon_light_normal_background = 2131099800;
        public static final int common_google_signin_btn_text_dark = 2131099801;
        public static final int common_google_signin_btn_text_dark_focused = 2131099802;
        public static final int common_google_signin_btn_text_dark_normal = 2131099803;
        public static final int common_google_signin_btn_text_dark_normal_background = 2131099804;
        public static final int common_google_signin_btn_text_disabled = 2131099805;
        public static final int common_google_signin_btn_text_light = 2131099806;
        public static final int common_google_signin_btn_text_light_focused = 2131099807;
        public static final int common_google_signin_btn_text_light_normal = 2131099808;
        public static final int common_google_signin_btn_text_light_normal_background = 2131099809;
        public static final int exo_controls_repeat_all = 2131099810;
        public static final int exo_controls_repeat_off = 2131099811;
        public static final int exo_controls_repeat_one = 2131099812;
        public static final int exo_edit_mode_logo = 2131099813;
        public static final int googleg_disabled_color_18 = 2131099814;
        public static final int googleg_standard_color_18 = 2131099815;

        private drawable() {
        }
    }

    public static final class id {
        public static final int Banner = 2131165185;
        public static final int adjust_height = 2131165246;
        public static final int adjust_width = 2131165247;
        public static final int auto = 2131165252;
        public static final int button = 2131165263;
        public static final int buttonInstall = 2131165264;
        public static final int center = 2131165268;
        public static final int closeButton = 2131165276;
        public static final int currencyIcon = 2131165291;
        public static final int dark = 2131165294;
        public static final int description = 2131165297;
        public static final int fill = 2131165306;
        public static final int fit = 2131165309;
        public static final int fixed_height = 2131165310;
        public static final int fixed_width = 2131165311;
        public static final int fullScreenButton = 2131165314;
        public static final int fullScreenImageButton = 2131165315;
        public static final int guru_exo_artwork = 2131165317;
        public static final int guru_exo_content_frame = 2131165318;
        public static final int guru_exo_controller = 2131165319;
        public static final int guru_exo_controller_placeholder = 2131165320;
        public static final int guru_exo_duration = 2131165321;
        public static final int guru_exo_ffwd = 2131165322;
        public static final int guru_exo_next = 2131165323;
        public static final int guru_exo_overlay = 2131165324;
        public static final int guru_exo_pause = 2131165325;
        public static final int guru_exo_play = 2131165326;
        public static final int guru_exo_position = 2131165327;
        public static final int guru_exo_prev = 2131165328;
        public static final int guru_exo_progress = 2131165329;
        public static final int guru_exo_repeat_toggle = 2131165330;
        public static final int guru_exo_rew = 2131165331;
        public static final int guru_exo_shuffle = 2131165332;
        public static final int guru_exo_shutter = 2131165333;
        public static final int guru_exo_subtitles = 2131165334;
        public static final int icon_only = 2131165360;
        public static final int light = 2131165377;
        public static final int motivationLayout = 2131165388;
        public static final int none = 2131165393;
        public static final int normal = 2131165394;
        public static final int player_view = 2131165404;
        public static final int radio = 2131165408;
        public static final int skipButton = 2131165432;
        public static final int soundButton = 2131165434;
        public static final int standard = 2131165440;
        public static final int surface_view = 2131165445;
        public static final int text = 2131165455;
        public static final int text2 = 2131165456;
        public static final int texture_view = 2131165459;
        public static final int timerButton = 2131165461;
        public static final int title = 2131165462;
        public static final int topContainer = 2131165466;
        public static final int videoView = 2131165475;
        public static final int wide = 2131165476;
        public static final int wrap_content = 2131165478;
        public static final int zoom = 2131165479;

        private id() {
        }
    }

    public static final class integer {
        public static final int google_play_services_version = 2131230724;

        private integer() {
        }
    }

    public static final class layout {
        public static final int guru_activity_video = 2131361836;
        public static final int guru_exo_play_video_layout = 2131361837;
        public static final int guru_exo_playback_control_view = 2131361838;
        public static final int guru_exo_player_control_view = 2131361839;
        public static final int guru_exo_player_view = 2131361840;
        public static final int guru_exo_simple_player_view = 2131361841;
        public static final int guru_post_video_layout = 2131361842;

        private layout() {
        }
    }

    public static final class string {
        public static final int app_name = 2131492892;
        public static final int common_google_play_services_enable_button = 2131492917;
        public static final int common_google_play_services_enable_text = 2131492918;
        public static final int common_google_play_services_enable_title = 2131492919;
        public static final int common_google_play_services_install_button = 2131492920;
        public static final int common_google_play_services_install_text = 2131492921;
        public static final int common_google_play_services_install_title = 2131492922;
        public static final int common_google_play_services_notification_ticker = 2131492924;
        public static final int common_google_play_services_unknown_issue = 2131492925;
        public static final int common_google_play_services_unsupported_text = 2131492926;
        public static final int common_google_play_services_update_button = 2131492927;
        public static final int common_google_play_services_update_text = 2131492928;
        public static final int common_google_play_services_update_title = 2131492929;
        public static final int common_google_play_services_updating_text = 2131492930;
        public static final int common_google_play_services_wear_update_text = 2131492931;
        public static final int common_open_on_phone = 2131492932;
        public static final int common_signin_button_text = 2131492933;
        public static final int common_signin_button_text_long = 2131492934;
        public static final int exo_controls_repeat_all_description = 2131492940;
        public static final int exo_controls_repeat_off_description = 2131492941;
        public static final int exo_controls_repeat_one_description = 2131492942;
        public static final int fcm_fallback_notification_channel_label = 2131492944;
        public static final int s1 = 2131492968;
        public static final int s2 = 2131492969;
        public static final int s3 = 2131492970;
        public static final int s4 = 2131492971;
        public static final int s5 = 2131492972;
        public static final int s6 = 2131492973;

        private string() {
        }
    }

    public static final class style {
        public static final int Theme_IAPTheme = 2131558678;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] AdView = new int[]{R.attr.adUnitId, R.attr.adUnitType};
        public static final int AdView_adUnitId = 0;
        public static final int AdView_adUnitType = 1;
        public static final int[] AdsAttrs = new int[]{R.attr.adSize, R.attr.adSizes, R.attr.adUnitId};
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] GuruAspectRatioFrameLayout = new int[]{R.attr.guru_resize_mode};
        public static final int GuruAspectRatioFrameLayout_guru_resize_mode = 0;
        public static final int[] GuruDefaultTimeBar = new int[]{R.attr.ad_marker_color, R.attr.ad_marker_width, R.attr.bar_height, R.attr.buffered_color, R.attr.played_ad_marker_color, R.attr.played_color, R.attr.scrubber_color, R.attr.scrubber_disabled_size, R.attr.scrubber_dragged_size, R.attr.scrubber_drawable, R.attr.scrubber_enabled_size, R.attr.touch_target_height, R.attr.unplayed_color};
        public static final int GuruDefaultTimeBar_ad_marker_color = 0;
        public static final int GuruDefaultTimeBar_ad_marker_width = 1;
        public static final int GuruDefaultTimeBar_bar_height = 2;
        public static final int GuruDefaultTimeBar_buffered_color = 3;
        public static final int GuruDefaultTimeBar_played_ad_marker_color = 4;
        public static final int GuruDefaultTimeBar_played_color = 5;
        public static final int GuruDefaultTimeBar_scrubber_color = 6;
        public static final int GuruDefaultTimeBar_scrubber_disabled_size = 7;
        public static final int GuruDefaultTimeBar_scrubber_dragged_size = 8;
        public static final int GuruDefaultTimeBar_scrubber_drawable = 9;
        public static final int GuruDefaultTimeBar_scrubber_enabled_size = 10;
        public static final int GuruDefaultTimeBar_touch_target_height = 11;
        public static final int GuruDefaultTimeBar_unplayed_color = 12;
        public static final int[] GuruPlayerControlView = new int[]{R.attr.controller_layout_id, R.attr.fastforward_increment, R.attr.guru_repeat_toggle_modes, R.attr.rewind_increment, R.attr.show_shuffle_button, R.attr.show_timeout};
        public static final int GuruPlayerControlView_controller_layout_id = 0;
        public static final int GuruPlayerControlView_fastforward_increment = 1;
        public static final int GuruPlayerControlView_guru_repeat_toggle_modes = 2;
        public static final int GuruPlayerControlView_rewind_increment = 3;
        public static final int GuruPlayerControlView_show_shuffle_button = 4;
        public static final int GuruPlayerControlView_show_timeout = 5;
        public static final int[] GuruPlayerView = new int[]{R.attr.auto_show, R.attr.controller_layout_id, R.attr.default_artwork, R.attr.fastforward_increment, R.attr.guru_repeat_toggle_modes, R.attr.guru_resize_mode, R.attr.guru_surface_type, R.attr.hide_during_ads, R.attr.hide_on_touch, R.attr.player_layout_id, R.attr.rewind_increment, R.attr.show_shuffle_button, R.attr.show_timeout, R.attr.shutter_background_color, R.attr.use_artwork, R.attr.use_controller};
        public static final int GuruPlayerView_auto_show = 0;
        public static final int GuruPlayerView_controller_layout_id = 1;
        public static final int GuruPlayerView_default_artwork = 2;
        public static final int GuruPlayerView_fastforward_increment = 3;
        public static final int GuruPlayerView_guru_repeat_toggle_modes = 4;
        public static final int GuruPlayerView_guru_resize_mode = 5;
        public static final int GuruPlayerView_guru_surface_type = 6;
        public static final int GuruPlayerView_hide_during_ads = 7;
        public static final int GuruPlayerView_hide_on_touch = 8;
        public static final int GuruPlayerView_player_layout_id = 9;
        public static final int GuruPlayerView_rewind_increment = 10;
        public static final int GuruPlayerView_show_shuffle_button = 11;
        public static final int GuruPlayerView_show_timeout = 12;
        public static final int GuruPlayerView_shutter_background_color = 13;
        public static final int GuruPlayerView_use_artwork = 14;
        public static final int GuruPlayerView_use_controller = 15;
        public static final int[] LoadingImageView = new int[]{R.attr.circleCrop, R.attr.imageAspectRatio, R.attr.imageAspectRatioAdjust};
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int[] SignInButton = new int[]{R.attr.buttonSize, R.attr.colorScheme, R.attr.scopeUris};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;

        private styleable() {
        }
    }
}
