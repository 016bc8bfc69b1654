package com.jalnerex.libcommon;

public final class R {
    private R() {}
    public static final class attr {
        private attr() {}
        public static int expanded = 2130772428;
        public static int iconResource = 2130772552;
        public static int labelText = 2130772617;
        public static int sc_border_width = 2130772934;
        public static int sc_checked_text_color = 2130772935;
        public static int sc_corner_radius = 2130772936;
        public static int sc_tint_color = 2130772937;
        public static int valueText = 2130773227;
    }
    public static final class color {
        private color() {}
        public static int ast_bottom_nav_background = 2131034141;
        public static int ast_dialog_background = 2131034142;
        public static int ast_expired_text = 2131034143;
        public static int ast_gray = 2131034144;
        public static int ast_gray_song_details = 2131034145;
        public static int ast_gray_text = 2131034146;
        public static int ast_primary_back = 2131034147;
        public static int ast_primary_text = 2131034148;
        public static int ast_red = 2131034149;
        public static int blue = 2131034155;
        public static int main_layout_gray = 2131034668;
    }
    public static final class dimen {
        private dimen() {}
        public static int dialog_signin_margin = 2131099795;
    }
    public static final class drawable {
        private drawable() {}
        public static int action_collapse = 2131165303;
        public static int action_expand = 2131165304;
        public static int arrow_left = 2131165306;
        public static int arrow_left_red = 2131165307;
        public static int arrow_right = 2131165308;
        public static int arrow_right_red = 2131165309;
        public static int button_left_arrow = 2131165322;
        public static int button_right_arrow = 2131165338;
        public static int cancel_button_corners = 2131165343;
        public static int expandable_indicator = 2131165368;
        public static int favorite_btn_selector = 2131165369;
        public static int genre_btn_selector = 2131165370;
        public static int ic_favorites_export = 2131165383;
        public static int ic_favorites_gray = 2131165384;
        public static int ic_genres_gray = 2131165385;
        public static int ic_newsongs_gray = 2131165395;
        public static int ic_reserve_gray = 2131165396;
        public static int ic_search_gray = 2131165398;
        public static int ic_settings_gray = 2131165399;
        public static int icon_add_fav = 2131165400;
        public static int icon_add_fav_pressed = 2131165401;
        public static int icon_bvocal = 2131165405;
        public static int icon_check_all = 2131165407;
        public static int icon_checked = 2131165408;
        public static int icon_date = 2131165412;
        public static int icon_genre = 2131165416;
        public static int icon_midi = 2131165417;
        public static int icon_midi_expired = 2131165418;
        public static int icon_mp3 = 2131165419;
        public static int icon_mp3_expired = 2131165420;
        public static int icon_search = 2131165421;
        public static int icon_unchecked = 2131165422;
        public static int icon_wav = 2131165423;
        public static int icon_wav_expired = 2131165424;
        public static int icon_youtube_active = 2131165425;
        public static int null_select_handle = 2131165501;
        public static int search_box_cursor = 2131165505;
        public static int signin_button_corners = 2131165507;
        public static int signing_dialog_shape = 2131165508;
    }
    public static final class id {
        private id() {}
        public static int backup_item = 2131230813;
        public static int bvocal_image_view = 2131230836;
        public static int catalog_list = 2131230843;
        public static int detail_artist = 2131230895;
        public static int detail_bvocal = 2131230896;
        public static int detail_genre = 2131230897;
        public static int detail_num = 2131230898;
        public static int detail_title = 2131230899;
        public static int detail_type = 2131230900;
        public static int detail_youtube = 2131230901;
        public static int export_item = 2131230937;
        public static int favorite_image_button = 2131230939;
        public static int favorites_import_action_desc_view = 2131230940;
        public static int favorites_import_action_selector = 2131230941;
        public static int favorites_import_date_view = 2131230942;
        public static int favorites_import_diff_added_view = 2131230943;
        public static int favorites_import_diff_modified_view = 2131230944;
        public static int favorites_import_diff_removed_view = 2131230945;
        public static int favorites_import_left_button = 2131230946;
        public static int favorites_import_merge_button = 2131230947;
        public static int favorites_import_no_changes_view = 2131230948;
        public static int favorites_import_replace_button = 2131230949;
        public static int favorites_import_right_button = 2131230950;
        public static int favorites_import_subpage_title = 2131230951;
        public static int favorites_import_summary_view = 2131230952;
        public static int favorites_import_view_pager = 2131230953;
        public static int favorites_list = 2131230955;
        public static int favorites_recycle_bin_list = 2131230956;
        public static int genre_btn = 2131230973;
        public static int genre_title_id = 2131230974;
        public static int genres_list = 2131230976;
        public static int group_indicator = 2131230983;
        public static int import_item = 2131231002;
        public static int infoTextView = 2131231006;
        public static int ipOct1 = 2131231009;
        public static int ipOct2 = 2131231010;
        public static int ipOct3 = 2131231011;
        public static int ipOct4 = 2131231012;
        public static int language_layout = 2131231024;
        public static int language_text = 2131231025;
        public static int layout_to_padding = 2131231027;
        public static int new_songs_date = 2131231120;
        public static int newsongs_list = 2131231122;
        public static int next_month = 2131231123;
        public static int prev_month = 2131231177;
        public static int progress_dialog_text = 2131231179;
        public static int recycle_bin_item = 2131231184;
        public static int search_item = 2131231215;
        public static int selector_no = 2131231223;
        public static int selector_yes = 2131231224;
        public static int settings_item = 2131231229;
        public static int settings_screen_on = 2131231230;
        public static int share_item = 2131231232;
        public static int song_detail_layout = 2131231248;
        public static int song_layout = 2131231249;
        public static int song_pref_layout = 2131231252;
        public static int song_pref_temp_control = 2131231253;
        public static int song_pref_tone_control = 2131231254;
        public static int song_row_artist = 2131231256;
        public static int song_row_number = 2131231257;
        public static int song_row_title = 2131231258;
        public static int trigger_all_genres = 2131231353;
        public static int type_image_view = 2131231354;
    }
    public static final class layout {
        private layout() {}
        public static int catalog_fragment = 2131427359;
        public static int edit_ip_layout = 2131427378;
        public static int favorites_fragment = 2131427379;
        public static int favorites_import_action_page = 2131427380;
        public static int favorites_import_dialog_fragment = 2131427381;
        public static int favorites_import_diff_page = 2131427382;
        public static int favorites_import_summary_page = 2131427383;
        public static int genre_row = 2131427384;
        public static int genres_fragment = 2131427385;
        public static int language_layout = 2131427389;
        public static int new_song_fragment = 2131427444;
        public static int progress_dialog_view = 2131427461;
        public static int signin_notes = 2131427467;
        public static int song_detail_layout = 2131427469;
        public static int song_layout = 2131427470;
        public static int song_pref_layout = 2131427471;
        public static int yes_no_selector = 2131427474;
    }
    public static final class menu {
        private menu() {}
        public static int favorites_menu = 2131558401;
        public static int genre_menu = 2131558402;
        public static int menu_main = 2131558403;
        public static int search_menu = 2131558406;
    }
    public static final class plurals {
        private plurals() {}
        public static int n_artists = 2131689473;
        public static int n_songs_of = 2131689474;
    }
    public static final class string {
        private string() {}
        public static int FROM_PLACEHOLER = 2131755009;
        public static int app_name = 2131755043;
        public static int apr = 2131755047;
        public static int aug = 2131755048;
        public static int backup_favorites = 2131755049;
        public static int cancel = 2131755063;
        public static int common_signin_button_text = 2131755086;
        public static int could_not_connect_to_google = 2131755090;
        public static int dec = 2131755091;
        public static int dialog_apply = 2131755093;
        public static int dialog_cancel = 2131755094;
        public static int dialog_next = 2131755095;
        public static int empty_genres_notification = 2131755097;
        public static int empty_list = 2131755098;
        public static int favorites_action_merge = 2131755121;
        public static int favorites_action_replace = 2131755122;
        public static int favorites_import_action_title = 2131755124;
        public static int favorites_import_and_others = 2131755125;
        public static int favorites_import_contains = 2131755126;
        public static int favorites_import_created_at = 2131755127;
        public static int favorites_import_date_unavailable = 2131755128;
        public static int favorites_import_diff_title = 2131755129;
        public static int favorites_import_empty = 2131755130;
        public static int favorites_import_no_changes = 2131755131;
        public static int favorites_import_summary_title = 2131755132;
        public static int favorites_import_title = 2131755133;
        public static int favorites_import_to_be_added = 2131755134;
        public static int favorites_import_to_be_modified = 2131755135;
        public static int favorites_import_to_be_removed = 2131755136;
        public static int favorites_merge_desc = 2131755137;
        public static int favorites_recently_removed = 2131755138;
        public static int favorites_removal_message = 2131755139;
        public static int favorites_removal_title = 2131755140;
        public static int favorites_replace_desc = 2131755141;
        public static int feb = 2131755142;
        public static int gdrive_filename = 2131755144;
        public static int genre_chanson = 2131755145;
        public static int genre_children = 2131755146;
        public static int genre_cinema = 2131755147;
        public static int genre_folk = 2131755148;
        public static int genre_patriotic = 2131755149;
        public static int genre_pop = 2131755150;
        public static int genre_rap = 2131755151;
        public static int genre_retro = 2131755152;
        public static int genre_rock = 2131755153;
        public static int genre_romances = 2131755154;
        public static int genres_label = 2131755156;
        public static int hy_upd = 2131755158;
        public static int import_favorites = 2131755160;
        public static int jan = 2131755164;
        public static int jul = 2131755165;
        public static int jun = 2131755166;
        public static int ky_upd = 2131755167;
        public static int kz_upd = 2131755168;
        public static int link_to_ast_privacy_policy = 2131755169;
        public static int main_upd = 2131755186;
        public static int mar = 2131755187;
        public static int may = 2131755210;
        public static int nov = 2131755285;
        public static int oct = 2131755286;
        public static int operation_progress = 2131755287;
        public static int recycle_bin = 2131755295;
        public static int recycle_bin_title = 2131755296;
        public static int release_label = 2131755298;
        public static int search = 2131755300;
        public static int selector_no = 2131755309;
        public static int selector_yes = 2131755310;
        public static int sep = 2131755311;
        public static int share_favorites = 2131755314;
        public static int signin_disclaimer = 2131755318;
        public static int signin_reason = 2131755319;
        public static int signin_title = 2131755320;
        public static int temp_label = 2131755330;
        public static int tone_label = 2131755331;
        public static int tt_upd = 2131755332;
        public static int uk_upd = 2131755333;
        public static int uz_upd = 2131755337;
        public static int version_noun = 2131755338;
        public static int youtube_signin_reason = 2131755340;
    }
    public static final class style {
        private style() {}
        public static int artist_label = 2131821678;
        public static int bigtext = 2131821679;
        public static int boldtext = 2131821680;
        public static int details_artist = 2131821681;
        public static int details_num = 2131821682;
        public static int details_text = 2131821683;
        public static int details_title = 2131821684;
        public static int ip_dot = 2131821685;
        public static int ip_input = 2131821686;
        public static int list_style = 2131821687;
        public static int player_label = 2131821688;
        public static int redtext = 2131821689;
        public static int row_back_text = 2131821690;
        public static int row_back_text_label = 2131821691;
        public static int row_back_text_label_right = 2131821692;
        public static int search_box_style = 2131821693;
    }
    public static final class styleable {
        private styleable() {}
        public static int[] ArrowsValueControl = {
                2130772617, 2130773227
        };
        public static int ArrowsValueControl_labelText = 0;
        public static int ArrowsValueControl_valueText = 1;
        public static int[] AstAttr = {
                2130772617, 2130773227
        };
        public static int AstAttr_labelText = 0;
        public static int AstAttr_valueText = 1;
        public static int[] FlexIconAndTextView = {
                2130772428, 2130772552, 2130772617, 2130773227
        };
        public static int FlexIconAndTextView_expanded = 0;
        public static int FlexIconAndTextView_iconResource = 1;
        public static int FlexIconAndTextView_labelText = 2;
        public static int FlexIconAndTextView_valueText = 3;
        public static int[] SelectorButton = {
                2130772934, 2130772935, 2130772936, 2130772937
        };
        public static int SelectorButton_sc_border_width = 0;
        public static int SelectorButton_sc_checked_text_color = 1;
        public static int SelectorButton_sc_corner_radius = 2;
        public static int SelectorButton_sc_tint_color = 3;
    }
    public static final class xml {
        private xml() {}
        public static int authenticator = 2131951616;
        public static int paths = 2131951617;
    }
}
