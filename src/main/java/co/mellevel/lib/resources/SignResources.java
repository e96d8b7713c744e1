/*
 * Holds int identifiers for string entries under StringResources: sign-in labels, connection state
 * labels, and strings for abc_, Facebook and Google Play services. Most fields have constant
 * initializers, while four are blank finals that the static block at the end sets.
 */
package co.mellevel.lib.resources;

public final class SignResources {

    /**
     * Static nested, so its fields are read as SignResources.StringResources.name without any
     * instance.
     */
    public static final class StringResources {

        /**
         * Blank final with no initializer, so it isn't a compile-time constant. Readers fetch its
         * value at run time, which runs the static block, instead of copying a number into their
         * own class.
         */
        public static final int libSign_restoring;

        public static final int libSign_sign_in;

        public static final int libSign_sign_out;

        public static final int google_sign_client_id;

        /**
         * A field with a literal initializer is a compile-time constant that the Java compiler
         * copies into every class that reads it, so a changed value here reaches those classes
         * only when they are recompiled.
         */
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

        /**
         * s1 to s7 take consecutive values, the same way the abc_ group above does.
         */
        public static final int s1 = 2131689668;

        public static final int s2 = 2131689669;

        public static final int s3 = 2131689670;

        public static final int s4 = 2131689671;

        public static final int s5 = 2131689672;

        public static final int s6 = 2131689673;

        public static final int s7 = 2131689674;

        public static final int search_menu_title = 2131689677;

        /**
         * state_auth through state_wait also take consecutive values.
         */
        public static final int state_auth = 2131689687;

        public static final int state_connected = 2131689688;

        public static final int state_connecting = 2131689689;

        public static final int state_disconnected = 2131689690;

        public static final int state_get_config = 2131689691;

        public static final int state_starting = 2131689692;

        public static final int state_wait = 2131689693;

        public static final int status_bar_notification_info_overflow = 2131689694;

        public static final int user_agent_header = 2131689727;

        /**
         * Declared after higher-numbered entries, but declaration order has no effect, since each
         * field holds only its own value.
         */
        public static final int com_facebook_device_auth_instructions = 2131689531;

        public static final int com_facebook_image_download_unknown_error = 2131689532;

        public static final int com_facebook_internet_permission_error_message = 2131689533;

        public static final int com_facebook_internet_permission_error_title = 2131689534;

        public static final int com_facebook_like_button_liked = 2131689535;

        public static final int com_facebook_like_button_not_liked = 2131689536;

        public static final int com_facebook_loading = 2131689537;

        public static final int com_facebook_loginview_cancel_action = 2131689538;

        public static final int com_facebook_loginview_log_in_button = 2131689539;

        public static final int com_facebook_loginview_log_in_button_continue = 2131689540;

        public static final int com_facebook_loginview_log_in_button_long = 2131689541;

        public static final int com_facebook_loginview_log_out_action = 2131689542;

        public static final int com_facebook_loginview_log_out_button = 2131689543;

        public static final int com_facebook_loginview_logged_in_as = 2131689544;

        public static final int com_facebook_loginview_logged_in_using_facebook = 2131689545;

        public static final int com_facebook_send_button_text = 2131689546;

        public static final int com_facebook_share_button_text = 2131689547;

        public static final int com_facebook_smart_device_instructions = 2131689548;

        public static final int com_facebook_smart_device_instructions_or = 2131689549;

        public static final int com_facebook_smart_login_confirmation_cancel = 2131689550;

        public static final int com_facebook_smart_login_confirmation_continue_as = 2131689551;

        public static final int com_facebook_smart_login_confirmation_title = 2131689552;

        public static final int com_facebook_tooltip_default = 2131689553;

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

        static {
            // These four values fall between the common_ entries and s1, so none of them collides
            // with a literal above.
            google_sign_client_id = 2131689616;
            libSign_restoring = 2131689624;
            libSign_sign_in = 2131689625;
            libSign_sign_out = 2131689626;
        }

    }
}
