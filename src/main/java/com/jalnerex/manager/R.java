package com.jalnerex.manager;

public final class R {
    private R() {}

    public static final class attr {
        public static int autoSearchWarning = 2130772031;
        private attr() {}

    }
    public static final class bool {
        public static int player_always_max = 2130968579;
        public static int portrait_only = 2130968580;
        public static int reserve_always_visible = 2130968581;
        public static int wide_main_tabs = 2130968582;
        private bool() {}

    }
    public static final class color {
        public static int ast_gray = 2131034144;
        public static int ast_gray_song_details = 2131034145;
        public static int ast_gray_text = 2131034146;
        public static int ast_red = 2131034149;
        public static int ast_yellow = 2131034150;
        public static int bottom_bar_item_selector = 2131034156;
        public static int bottom_navigation_icon_color = 2131034157;
        public static int bottom_navigation_icon_color_select = 2131034158;
        public static int ic_launcher_background = 2131034232;
        public static int main_layout_gray = 2131034668;
        public static int white = 2131034915;
        private color() {}

    }
    public static final class dimen {
        public static int activity_horizontal_margin = 2131099729;
        public static int activity_vertical_margin = 2131099730;
        public static int bottom_nav_icon_size = 2131099732;
        public static int reserve_title_size = 2131100451;
        private dimen() {}

    }
    public static final class drawable {
        public static int action_collapse = 2131165303;
        public static int action_expand = 2131165304;
        public static int arrow_down_dark = 2131165305;
        public static int arrow_up_dark = 2131165310;
        public static int button_applause = 2131165321;
        public static int button_next_sel = 2131165323;
        public static int button_pause = 2131165324;
        public static int button_pause_a = 2131165325;
        public static int button_pause_sel = 2131165326;
        public static int button_play = 2131165327;
        public static int button_play_a = 2131165328;
        public static int button_play_sel = 2131165329;
        public static int button_prior_reserve_sel = 2131165330;
        public static int button_priority_reserv = 2131165331;
        public static int button_priority_reserv_a = 2131165332;
        public static int button_remote = 2131165333;
        public static int button_remote_a = 2131165334;
        public static int button_reserv = 2131165335;
        public static int button_reserv_a = 2131165336;
        public static int button_reserve_sel = 2131165337;
        public static int button_stop = 2131165339;
        public static int button_stop_a = 2131165340;
        public static int button_stop_sel = 2131165341;
        public static int expandable_indicator = 2131165368;
        public static int favorite_btn_selector = 2131165369;
        public static int genre_btn_selector = 2131165370;
        public static int ic_back_white = 2131165374;
        public static int ic_launcher_foreground = 2131165387;
        public static int icon_add_fav = 2131165400;
        public static int icon_add_fav_pressed = 2131165401;
        public static int icon_applause = 2131165402;
        public static int icon_applause_nonactive = 2131165403;
        public static int icon_applause_pressed = 2131165404;
        public static int icon_change_position = 2131165406;
        public static int icon_clear = 2131165409;
        public static int icon_connect = 2131165410;
        public static int icon_connect_yes = 2131165411;
        public static int icon_date = 2131165412;
        public static int icon_delete = 2131165413;
        public static int icon_edit_done = 2131165414;
        public static int icon_edit_edit = 2131165415;
        public static int icon_genre = 2131165416;
        public static int icon_midi = 2131165417;
        public static int icon_midi_expired = 2131165418;
        public static int icon_mp3 = 2131165419;
        public static int icon_mp3_expired = 2131165420;
        public static int icon_search = 2131165421;
        public static int icon_wav = 2131165423;
        public static int icon_wav_expired = 2131165424;
        public static int main_layout_tab_selector = 2131165438;
        public static int newsongs_layout_tab_selector = 2131165487;
        public static int player_swipe_hat = 2131165502;
        public static int settings_swtch_selector = 2131165506;
        private drawable() {}

    }
    public static final class id {
        public static int applause_button = 2131230804;
        public static int bottom_navigation = 2131230822;
        public static int button_clear_reserve = 2131230829;
        public static int button_edit_reserve = 2131230830;
        public static int button_r_clear = 2131230831;
        public static int button_r_edit = 2131230832;
        public static int buttons_favorites = 2131230833;
        public static int buttons_prior_reserve = 2131230834;
        public static int buttons_reserve = 2131230835;
        public static int catalog_item = 2131230842;
        public static int content_fragment = 2131230868;
        public static int content_fragment_settings = 2131230869;
        public static int dd_button = 2131230882;
        public static int del_button = 2131230887;
        public static int favorites_item = 2131230954;
        public static int genres_item = 2131230975;
        public static int infoTextView = 2131231006;
        public static int ip_selector_autosearch = 2131231013;
        public static int ip_selector_octet1 = 2131231014;
        public static int ip_selector_octet2 = 2131231015;
        public static int ip_selector_octet3 = 2131231016;
        public static int ip_selector_octet4 = 2131231017;
        public static int ip_selector_warning = 2131231018;
        public static int main_tab_text = 2131231039;
        public static int main_tab_text_smallpadding = 2131231040;
        public static int menu_action_disconnect = 2131231067;
        public static int menu_action_quit = 2131231068;
        public static int menu_action_settings = 2131231069;
        public static int mic_effect_spinner = 2131231071;
        public static int mic_level_spinner = 2131231072;
        public static int mic_volume_spinner = 2131231073;
        public static int music_melody_spinner = 2131231107;
        public static int music_temp_spinner = 2131231108;
        public static int music_tone_spinner = 2131231109;
        public static int new_songs_item = 2131231121;
        public static int player_arrow_view = 2131231164;
        public static int player_frame = 2131231165;
        public static int player_next_button = 2131231166;
        public static int player_play_pause_button = 2131231167;
        public static int player_song_artist = 2131231168;
        public static int player_song_info = 2131231169;
        public static int player_song_title = 2131231170;
        public static int player_stop_button = 2131231171;
        public static int player_swipe_area = 2131231172;
        public static int player_swipe_hat = 2131231173;
        public static int reserve_dynamic_list = 2131231186;
        public static int reserve_fragment_stub = 2131231187;
        public static int reserve_item = 2131231188;
        public static int reserve_list = 2131231189;
        public static int root_settings = 2131231196;
        public static int search_item = 2131231215;
        public static int settings_device_fwinfo = 2131231225;
        public static int settings_device_ip = 2131231226;
        public static int settings_device_model = 2131231227;
        public static int settings_device_serial = 2131231228;
        public static int settings_item = 2131231229;
        public static int settings_screen_on = 2131231230;
        public static int settings_use_gdrive = 2131231231;
        public static int song_buttons_layout = 2131231247;
        public static int song_left = 2131231250;
        public static int song_position = 2131231251;
        public static int song_progress_bar = 2131231255;
        public static int song_row_artist = 2131231256;
        public static int song_row_number = 2131231257;
        public static int song_row_title = 2131231258;
        public static int start_activity_cancel_button = 2131231276;
        public static int start_activity_cant_connect_hint = 2131231277;
        public static int start_activity_connect_button = 2131231278;
        public static int start_activity_error_desc_view = 2131231279;
        public static int start_activity_error_heading_view = 2131231280;
        public static int start_activity_error_title_view = 2131231281;
        public static int start_activity_ip_hint_view = 2131231282;
        public static int start_activity_ip_selector = 2131231283;
        public static int start_activity_percents_sign = 2131231284;
        public static int start_activity_percents_value = 2131231285;
        public static int start_activity_progress_bar = 2131231286;
        public static int start_activity_state_image = 2131231287;
        public static int start_activity_state_text = 2131231288;
        public static int start_activity_understood_button = 2131231289;
        public static int statusbar_placeholder = 2131231293;
        public static int toolbar_catalog = 2131231336;
        public static int toolbar_settings = 2131231337;
        public static int version_text_view = 2131231360;
        public static int viewpager = 2131231369;
        public static int volume_seek_bar = 2131231372;
        public static int volume_spinner = 2131231373;
        private id() {}

    }
    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_settings = 2131427357;
        public static int activity_start = 2131427358;
        public static int device_info_group = 2131427376;
        public static int dynamic_song_row = 2131427377;
        public static int ip_selector = 2131427388;
        public static int main_tabs_layout = 2131427395;
        public static int my_dropdown_item = 2131427442;
        public static int my_spinner_item = 2131427443;
        public static int player_layout = 2131427460;
        public static int reserve_fragment = 2131427462;
        public static int settings_fragment = 2131427466;
        public static int song_buttons_layout = 2131427468;
        public static int tabs_text_views = 2131427473;
        private layout() {}

    }
    public static final class menu {
        public static int bottom_nvigation_menu = 2131558400;
        public static int menu_main = 2131558403;
        public static int menu_settings = 2131558404;
        public static int reserve_menu = 2131558405;
        public static int search_menu = 2131558406;
        private menu() {}

    }
    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
        private mipmap() {}

    }
    public static final class string {
        public static int Autosearch = 2131755008;
        public static int ScreenAlwaysOn = 2131755010;
        public static int action_disconnect = 2131755038;
        public static int action_quit = 2131755039;
        public static int action_settings = 2131755040;
        public static int add_to_reserve_template = 2131755041;
        public static int app_name = 2131755043;
        public static int app_nm = 2131755044;
        public static int app_short_nm = 2131755045;
        public static int cancel_action_text = 2131755064;
        public static int catalog_fragment_title = 2131755065;
        public static int connected = 2131755088;
        public static int connection_string = 2131755089;
        public static int device_model = 2131755092;
        public static int disconnected = 2131755096;
        public static int empty_genres_notification = 2131755097;
        public static int error = 2131755099;
        public static int error_desc_cert_info = 2131755101;
        public static int error_desc_connect = 2131755102;
        public static int error_desc_fw_too_new = 2131755103;
        public static int error_desc_fw_too_old = 2131755104;
        public static int error_desc_incompat_devices = 2131755105;
        public static int error_desc_no_devices = 2131755106;
        public static int error_desc_non_karaoke_mode = 2131755107;
        public static int error_desc_unknown = 2131755108;
        public static int error_title_cert_info = 2131755110;
        public static int error_title_connect = 2131755111;
        public static int error_title_fw_too_new = 2131755112;
        public static int error_title_fw_too_old = 2131755113;
        public static int error_title_incompat_devices = 2131755114;
        public static int error_title_no_devices = 2131755115;
        public static int error_title_non_karaoke_mode = 2131755116;
        public static int error_title_unknown = 2131755117;
        public static int favorites_fragment_title = 2131755123;
        public static int finished_action_text = 2131755143;
        public static int genres_fragment_title = 2131755155;
        public static int genres_label = 2131755156;
        public static int incorrect_ip = 2131755161;
        public static int ip_string = 2131755162;
        public static int mic_effect = 2131755211;
        public static int mic_level = 2131755212;
        public static int mic_volume = 2131755213;
        public static int music_loud = 2131755276;
        public static int music_melody = 2131755277;
        public static int music_normal = 2131755278;
        public static int music_off = 2131755279;
        public static int music_quiet = 2131755280;
        public static int music_temp = 2131755281;
        public static int music_tone = 2131755282;
        public static int music_volume = 2131755283;
        public static int new_songs_fragment_title = 2131755284;
        public static int privacy_policy_desc = 2131755293;
        public static int privacy_policy_link = 2131755294;
        public static int reestablishing_connection = 2131755297;
        public static int release_label = 2131755298;
        public static int reserve_fragment_title = 2131755299;
        public static int search = 2131755300;
        public static int select_ip_activity_cancel = 2131755305;
        public static int select_ip_activity_connect = 2131755306;
        public static int select_ip_activity_last_scan_failed = 2131755307;
        public static int select_ip_activity_understood = 2131755308;
        public static int settings_fragment_title = 2131755312;
        public static int settings_fwversion = 2131755313;
        public static int show_youtube_search_list_text = 2131755315;
        public static int start_activity_cant_connect = 2131755321;
        public static int start_activity_connecting = 2131755322;
        public static int start_activity_load_intr_warn = 2131755323;
        public static int start_activity_loading_db = 2131755324;
        public static int start_activity_read_intr_warn = 2131755325;
        public static int start_activity_reading_db = 2131755326;
        public static int start_activity_scanning = 2131755327;
        public static int switch_mode = 2131755329;
        public static int temp_label = 2131755330;
        public static int tone_label = 2131755331;
        public static int unknownArtist = 2131755334;
        public static int unknownTitle = 2131755335;
        public static int use_gdrive_text = 2131755336;
        public static int youtube_api_key = 2131755339;
        private string() {}

    }
    public static final class style {
        public static int AppTheme = 2131820555;
        public static int actionbar = 2131821677;
        public static int artist_label = 2131821678;
        public static int bigtext = 2131821679;
        public static int boldtext = 2131821680;
        public static int details_artist = 2131821681;
        public static int details_num = 2131821682;
        public static int details_text = 2131821683;
        public static int details_title = 2131821684;
        public static int ip_dot = 2131821685;
        public static int ip_input = 2131821686;
        public static int player_label = 2131821688;
        public static int redtext = 2131821689;
        public static int row_back_text = 2131821690;
        public static int row_back_text_label = 2131821691;
        public static int row_back_text_label_right = 2131821692;
        private style() {}

    }
    public static final class styleable {
        public static int[] IPSelector = { 2130772031 };
        public static int IPSelector_autoSearchWarning = 0;
        private styleable() {}

    }
}
