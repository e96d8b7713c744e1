/*
 * Holds public static final int values under readable names, split into nested classes for colour
 * entries and string entries, with no methods. Within each nested class the values rise in the
 * alphabetical order of the names, with gaps between runs, and the two classes use separate number
 * ranges. Most fields are assigned in their declaration, which makes them constant variables: they
 * can be used in switch case labels and annotation arguments, and their values are copied into the
 * code that reads them. A few are blank finals set in static blocks instead; those are read at run
 * time, and reading one initialises its nested class first.
 */
package co.mellevel.lib.res;

public final class R2 {
    /**
     * Colour constants, mostly in pairs that differ only by a _dark or _light suffix. Adding one
     * means choosing its value by hand, since nothing in the class keeps values unique or ordered.
     */
    public static final class ColorRes {
        public static final int abc_background_cache_hint_selector_material_dark = 2131099651;
        public static final int abc_background_cache_hint_selector_material_light = 2131099652;
        public static final int abc_btn_colored_borderless_text_material = 2131099653;
        public static final int abc_btn_colored_text_material = 2131099654;
        public static final int abc_color_highlight_material = 2131099655;
        public static final int abc_hint_foreground_material_dark = 2131099656;
        public static final int abc_hint_foreground_material_light = 2131099657;
        public static final int abc_input_method_navigation_guard = 2131099658;
        public static final int abc_primary_text_disable_only_material_dark = 2131099659;
        public static final int abc_primary_text_disable_only_material_light = 2131099660;
        public static final int abc_primary_text_material_dark = 2131099661;
        public static final int abc_primary_text_material_light = 2131099662;
        public static final int abc_search_url_text = 2131099663;
        public static final int abc_search_url_text_normal = 2131099664;
        public static final int abc_search_url_text_pressed = 2131099665;
        public static final int abc_search_url_text_selected = 2131099666;
        public static final int abc_secondary_text_material_dark = 2131099667;
        public static final int abc_secondary_text_material_light = 2131099668;
        public static final int abc_tint_btn_checkable = 2131099669;
        public static final int abc_tint_default = 2131099670;
        public static final int abc_tint_edittext = 2131099671;
        public static final int abc_tint_seek_thumb = 2131099672;
        public static final int abc_tint_spinner = 2131099673;
        public static final int abc_tint_switch_track = 2131099674;
        public static final int accent_material_dark = 2131099675;
        public static final int accent_material_light = 2131099676;
        public static final int background_floating_material_dark = 2131099677;
        public static final int background_floating_material_light = 2131099678;
        public static final int background_material_dark = 2131099679;
        public static final int background_material_light = 2131099680;
        public static final int bright_foreground_disabled_material_dark = 2131099685;
        public static final int bright_foreground_disabled_material_light = 2131099686;
        public static final int bright_foreground_inverse_material_dark = 2131099687;
        public static final int bright_foreground_inverse_material_light = 2131099688;
        public static final int bright_foreground_material_dark = 2131099689;
        public static final int bright_foreground_material_light = 2131099690;
        public static final int button_material_dark = 2131099695;
        public static final int button_material_light = 2131099696;
        public static final int common_google_signin_btn_text_dark = 2131099747;
        public static final int common_google_signin_btn_text_dark_default = 2131099748;
        public static final int common_google_signin_btn_text_dark_disabled = 2131099749;
        public static final int common_google_signin_btn_text_dark_focused = 2131099750;
        public static final int common_google_signin_btn_text_dark_pressed = 2131099751;
        public static final int common_google_signin_btn_text_light = 2131099752;
        public static final int common_google_signin_btn_text_light_default = 2131099753;
        public static final int common_google_signin_btn_text_light_disabled = 2131099754;
        public static final int common_google_signin_btn_text_light_focused = 2131099755;
        public static final int common_google_signin_btn_text_light_pressed = 2131099756;
        public static final int common_google_signin_btn_tint = 2131099757;
        public static final int dim_foreground_disabled_material_dark = 2131099771;
        public static final int dim_foreground_disabled_material_light = 2131099772;
        public static final int dim_foreground_material_dark = 2131099773;
        public static final int dim_foreground_material_light = 2131099774;
        public static final int error_color_material_dark = 2131099775;
        public static final int error_color_material_light = 2131099776;
        public static final int foreground_material_dark = 2131099777;
        public static final int foreground_material_light = 2131099778;
        public static final int highlighted_text_material_dark = 2131099779;
        public static final int highlighted_text_material_light = 2131099780;
        public static final int material_blue_grey_800 = 2131099781;
        public static final int material_blue_grey_900 = 2131099782;
        public static final int material_blue_grey_950 = 2131099783;
        public static final int material_deep_teal_200 = 2131099784;
        public static final int material_deep_teal_500 = 2131099785;
        public static final int material_grey_100 = 2131099786;
        public static final int material_grey_300 = 2131099787;
        public static final int material_grey_50 = 2131099788;
        public static final int material_grey_600 = 2131099789;
        public static final int material_grey_800 = 2131099790;
        public static final int material_grey_850 = 2131099791;
        public static final int material_grey_900 = 2131099792;

        public static final int notification_action_color_filter = 2131099819;
        /**
         * Left blank here and given its value in the static block below, where Java requires
         * exactly one assignment. Because it is not a constant variable, it cannot serve as a case
         * label or annotation argument.
         */
        public static final int notification_bg_color;
        public static final int notification_icon_bg_color = 2131099821;
        public static final int notification_material_background_media_default_color = 2131099822;
        public static final int primary_dark_material_dark = 2131099823;
        public static final int primary_dark_material_light = 2131099824;
        public static final int primary_material_dark = 2131099825;
        public static final int primary_material_light = 2131099826;
        public static final int primary_text_default_material_dark = 2131099827;
        public static final int primary_text_default_material_light = 2131099828;
        public static final int primary_text_disabled_material_dark = 2131099829;
        public static final int primary_text_disabled_material_light = 2131099830;
        public static final int ripple_material_dark = 2131099831;
        public static final int ripple_material_light = 2131099832;
        public static final int secondary_text_default_material_dark = 2131099833;
        public static final int secondary_text_default_material_light = 2131099834;
        public static final int secondary_text_disabled_material_dark = 2131099835;
        public static final int secondary_text_disabled_material_light = 2131099836;
        public static final int switch_thumb_disabled_material_dark = 2131099837;
        public static final int switch_thumb_disabled_material_light = 2131099838;
        public static final int switch_thumb_material_dark = 2131099839;
        public static final int switch_thumb_material_light = 2131099840;
        public static final int switch_thumb_normal_material_dark = 2131099841;
        public static final int switch_thumb_normal_material_light = 2131099842;

        public static final int tooltip_background_dark = 2131099843;
        public static final int tooltip_background_light = 2131099844;

        static {
            notification_bg_color = 2131099820;
        }
    }

    /**
     * String constants in runs grouped by name prefix, in the same ascending order as ColorRes.
     */
    public static final class StringRes {

        public static final int abc_action_bar_home_description = 2131689472;
        public static final int abc_action_bar_up_description = 2131689473;
        public static final int abc_action_menu_overflow_description = 2131689474;
        public static final int abc_action_mode_done = 2131689475;
        public static final int abc_activity_chooser_view_see_all = 2131689476;
        public static final int abc_activitychooserview_choose_application = 2131689477;
        public static final int abc_capital_off = 2131689478;
        public static final int abc_capital_on = 2131689479;
        public static final int abc_font_family_body_1_material = 2131689480;
        public static final int abc_font_family_body_2_material = 2131689481;
        public static final int abc_font_family_button_material = 2131689482;
        public static final int abc_font_family_caption_material = 2131689483;
        public static final int abc_font_family_display_1_material = 2131689484;
        public static final int abc_font_family_display_2_material = 2131689485;
        public static final int abc_font_family_display_3_material = 2131689486;
        public static final int abc_font_family_display_4_material = 2131689487;
        public static final int abc_font_family_headline_material = 2131689488;
        public static final int abc_font_family_menu_material = 2131689489;
        public static final int abc_font_family_subhead_material = 2131689490;
        public static final int abc_font_family_title_material = 2131689491;
        public static final int abc_menu_alt_shortcut_label = 2131689492;
        public static final int abc_menu_ctrl_shortcut_label = 2131689493;
        public static final int abc_menu_delete_shortcut_label = 2131689494;
        public static final int abc_menu_enter_shortcut_label = 2131689495;
        public static final int abc_menu_function_shortcut_label = 2131689496;
        public static final int abc_menu_meta_shortcut_label = 2131689497;
        public static final int abc_menu_shift_shortcut_label = 2131689498;
        public static final int abc_menu_space_shortcut_label = 2131689499;
        public static final int abc_menu_sym_shortcut_label = 2131689500;
        public static final int abc_prepend_shortcut_label = 2131689501;
        public static final int abc_search_hint = 2131689502;
        public static final int abc_searchview_description_clear = 2131689503;
        public static final int abc_searchview_description_query = 2131689504;
        public static final int abc_searchview_description_search = 2131689505;
        public static final int abc_searchview_description_submit = 2131689506;
        public static final int abc_searchview_description_voice = 2131689507;
        public static final int abc_shareactionprovider_share_with = 2131689508;
        public static final int abc_shareactionprovider_share_with_application = 2131689509;
        public static final int abc_toolbar_collapse_description = 2131689510;

        public static final int common_google_play_services_enable_button = 2131689554;
        public static final int common_google_play_services_enable_text = 2131689555;
        public static final int common_google_play_services_enable_title = 2131689556;
        public static final int common_google_play_services_install_button = 2131689557;
        public static final int common_google_play_services_install_text = 2131689558;
        public static final int common_google_play_services_install_title = 2131689559;
        public static final int common_google_play_services_notification_channel_name = 2131689560;
        public static final int common_google_play_services_notification_ticker = 2131689561;
        public static final int common_google_play_services_unknown_issue = 2131689562;
        public static final int common_google_play_services_unsupported_text = 2131689563;
        public static final int common_google_play_services_update_button = 2131689564;
        public static final int common_google_play_services_update_text = 2131689565;
        public static final int common_google_play_services_update_title = 2131689566;
        public static final int common_google_play_services_updating_text = 2131689567;
        public static final int common_google_play_services_wear_update_text = 2131689568;
        public static final int common_open_on_phone = 2131689569;
        public static final int common_signin_button_text = 2131689570;
        public static final int common_signin_button_text_long = 2131689571;


        public static final int s1 = 2131689668;
        public static final int s2 = 2131689669;
        public static final int s3 = 2131689670;
        public static final int s4 = 2131689671;

        public static final int s5 = 2131689672;
        public static final int s6 = 2131689673;
        public static final int s7 = 2131689674;
        public static final int search_menu_title = 2131689677;


        /**
         * Like user_agent_header, the fields state_auth through state_wait are blank finals set in
         * the static block below, so none of them is a constant variable.
         */
        public static final int state_auth;

        public static final int state_connected;
        public static final int state_connecting;
        public static final int state_disconnected;
        public static final int state_get_config;
        public static final int state_starting;
        public static final int state_wait;
        /**
         * Assigned in place, so it stays a constant variable even though it sits between fields
         * that are set in the static block.
         */
        public static final int status_bar_notification_info_overflow = 2131689694;

        public static final int user_agent_header;

        static {
            state_auth = 2131689687;
            state_connected = 2131689688;
            state_connecting = 2131689689;
            state_disconnected = 2131689690;
            state_get_config = 2131689691;
            state_starting = 2131689692;
            state_wait = 2131689693;
            user_agent_header = 2131689727;
        }
    }
}
