package com.example;

public final class R {

    private R() {
    }

    public static final class color {

        private color() {
        }

        public static int black = 2131099682;

        public static int purple_200 = 2131099740;

        public static int purple_500 = 2131099741;

        public static int purple_700 = 2131099742;

        public static int teal_200 = 2131099755;

        public static int teal_700 = 2131099756;

        public static int white = 2131099761;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int dl_chat_icon_fg = 2131230826;

        public static int ic_launcher_background = 2131230837;

        public static int ic_launcher_foreground = 2131230838;

        public static int img_chat_wallpaper_nebula = 2131230842;

        public static int img_dl_hero = 2131230843;
    }

    public static final class font {

        private font() {
        }

        public static int jetbrains_mono = 2131296256;

        public static int noto_sans_sinhala = 2131296257;

        public static int noto_sans_tamil = 2131296258;

        public static int plus_jakarta_sans = 2131296259;

        public static int space_grotesk = 2131296260;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 2131623936;

        public static int ic_launcher_round = 2131623937;
    }

    public static final class string {

        private string() {
        }

        public static int account_status_acknowledge_cta = 2131755035;

        public static int account_status_acknowledged = 2131755036;

        public static int account_status_active_limits = 2131755037;

        public static int account_status_appeal_attempt = 2131755038;

        public static int account_status_appeal_dialog_hint = 2131755039;

        public static int account_status_appeal_dialog_title = 2131755040;

        public static int account_status_appeal_reason_label = 2131755041;

        public static int account_status_appeals_header = 2131755042;

        public static int account_status_clean_sub = 2131755043;

        public static int account_status_clean_title = 2131755044;

        public static int account_status_expires_in = 2131755045;

        public static int account_status_extra_info_input_label = 2131755046;

        public static int account_status_extra_info_prefix = 2131755047;

        public static int account_status_good_standing = 2131755048;

        public static int account_status_no_appeals = 2131755049;

        public static int account_status_no_warnings = 2131755050;

        public static int account_status_permanent = 2131755051;

        public static int account_status_provide_info_cta = 2131755052;

        public static int account_status_restricted_pill = 2131755053;

        public static int account_status_restrictions_history = 2131755054;

        public static int account_status_reviewer_note_prefix = 2131755055;

        public static int account_status_standing_label = 2131755056;

        public static int account_status_submit_appeal_left = 2131755057;

        public static int account_status_subtitle = 2131755058;

        public static int account_status_title = 2131755059;

        public static int account_status_view_policies = 2131755060;

        public static int account_status_warnings_header = 2131755061;

        public static int admin_dismiss = 2131755062;

        public static int admin_mark_reviewed = 2131755063;

        public static int admin_metric_chats = 2131755064;

        public static int admin_metric_online = 2131755065;

        public static int admin_metric_reports = 2131755066;

        public static int admin_metric_users = 2131755067;

        public static int admin_reports_empty = 2131755068;

        public static int admin_reports_header = 2131755069;

        public static int admin_restore_btn = 2131755070;

        public static int admin_status_suspended = 2131755071;

        public static int admin_subtitle = 2131755072;

        public static int admin_suspend_btn = 2131755073;

        public static int admin_title = 2131755074;

        public static int admin_users_header = 2131755075;

        public static int ai_clear_cd = 2131755076;

        public static int ai_copy_cd = 2131755077;

        public static int ai_input_paused_placeholder = 2131755078;

        public static int ai_input_placeholder = 2131755079;

        public static int ai_pill_paused = 2131755080;

        public static int ai_pill_ready = 2131755081;

        public static int ai_privacy_paused = 2131755082;

        public static int ai_privacy_ready = 2131755083;

        public static int ai_prompt_chip_1_full = 2131755084;

        public static int ai_prompt_chip_1_label = 2131755085;

        public static int ai_prompt_chip_2_full = 2131755086;

        public static int ai_prompt_chip_2_label = 2131755087;

        public static int ai_prompt_chip_3_full = 2131755088;

        public static int ai_prompt_chip_3_label = 2131755089;

        public static int ai_prompt_chip_4_full = 2131755090;

        public static int ai_prompt_chip_4_label = 2131755091;

        public static int ai_send_cd = 2131755092;

        public static int ai_sheet_close_cd = 2131755093;

        public static int ai_sheet_placeholder = 2131755094;

        public static int ai_streaming_label = 2131755095;

        public static int ai_subtitle = 2131755096;

        public static int ai_thinking = 2131755097;

        public static int ai_title = 2131755098;

        public static int app_name = 2131755102;

        public static int audio_route_bluetooth = 2131755103;

        public static int audio_route_earpiece = 2131755104;

        public static int audio_route_speaker = 2131755105;

        public static int auth_accent_label = 2131755106;

        public static int auth_activity_unavailable = 2131755107;

        public static int auth_already_have_account = 2131755108;

        public static int auth_back_to_login = 2131755109;

        public static int auth_banner_cd = 2131755110;

        public static int auth_bio_label = 2131755111;

        public static int auth_brand_header = 2131755112;

        public static int auth_cap_ai_desc = 2131755113;

        public static int auth_cap_ai_title = 2131755114;

        public static int auth_cap_chats_desc = 2131755115;

        public static int auth_cap_chats_title = 2131755116;

        public static int auth_cap_security_desc = 2131755117;

        public static int auth_cap_security_title = 2131755118;

        public static int auth_checking_session = 2131755119;

        public static int auth_color_selected_cd = 2131755120;

        public static int auth_creating_account = 2131755121;

        public static int auth_default_bio = 2131755122;

        public static int auth_discoverable_desc = 2131755123;

        public static int auth_discoverable_title = 2131755124;

        public static int auth_display_name_label = 2131755125;

        public static int auth_display_name_placeholder = 2131755126;

        public static int auth_err_account_suspended = 2131755127;

        public static int auth_err_config = 2131755128;

        public static int auth_err_email_password_off = 2131755129;

        public static int auth_err_invalid_name = 2131755130;

        public static int auth_err_invalid_username = 2131755131;

        public static int auth_err_network = 2131755132;

        public static int auth_err_username_taken = 2131755133;

        public static int auth_google_login_cta = 2131755134;

        public static int auth_google_register_cta = 2131755135;

        public static int auth_legion_authorize_cta = 2131755136;

        public static int auth_legion_client_id_label = 2131755137;

        public static int auth_legion_cta = 2131755138;

        public static int auth_legion_dialog_desc = 2131755139;

        public static int auth_legion_dialog_title = 2131755140;

        public static int auth_legion_launch_error = 2131755141;

        public static int auth_legion_launched_notice = 2131755142;

        public static int auth_legion_need_signin_first = 2131755143;

        public static int auth_legion_proxy_label = 2131755144;

        public static int auth_legion_redirect_hint = 2131755145;

        public static int auth_new_member_preview = 2131755146;

        public static int auth_new_user_cta = 2131755147;

        public static int auth_other_ways_label = 2131755148;

        public static int auth_otp_code_label = 2131755149;

        public static int auth_phone_change_number = 2131755150;

        public static int auth_phone_country_dialog_title = 2131755151;

        public static int auth_phone_country_search_hint = 2131755152;

        public static int auth_phone_e164_preview = 2131755153;

        public static int auth_phone_input_label = 2131755154;

        public static int auth_phone_pick_country_cd = 2131755155;

        public static int auth_phone_primary_badge = 2131755156;

        public static int auth_phone_primary_sub = 2131755157;

        public static int auth_phone_primary_title = 2131755158;

        public static int auth_phone_resend_now = 2131755159;

        public static int auth_phone_resend_wait = 2131755160;

        public static int auth_phone_send_otp_cta = 2131755161;

        public static int auth_phone_sending_otp = 2131755162;

        public static int auth_phone_verify_cta = 2131755163;

        public static int auth_phone_verify_hint = 2131755164;

        public static int auth_policies_footer_cta = 2131755165;

        public static int auth_provider_note = 2131755166;

        public static int auth_register_cancelled = 2131755167;

        public static int auth_register_failed = 2131755168;

        public static int auth_register_subtitle = 2131755169;

        public static int auth_register_title = 2131755170;

        public static int auth_sign_in_cta = 2131755171;

        public static int auth_signin_cancelled = 2131755172;

        public static int auth_signin_failed = 2131755173;

        public static int auth_signing_in = 2131755174;

        public static int auth_tab_login = 2131755175;

        public static int auth_tab_register = 2131755176;

        public static int auth_tagline = 2131755177;

        public static int auth_username_label = 2131755178;

        public static int auth_username_placeholder = 2131755179;

        public static int auth_username_supporting = 2131755180;

        public static int auth_whatsapp_support_optin = 2131755181;

        public static int avatar_cd = 2131755182;

        public static int call_accept_cta = 2131755183;

        public static int call_active_header = 2131755184;

        public static int call_audio_route_cd = 2131755185;

        public static int call_camera_cd = 2131755186;

        public static int call_decline_cta = 2131755187;

        public static int call_end_cd = 2131755188;

        public static int call_group_pill = 2131755189;

        public static int call_incoming_type = 2131755190;

        public static int call_mute_cd = 2131755191;

        public static int call_pip_cd = 2131755199;

        public static int call_ringing = 2131755200;

        public static int call_signaling_answer_linked = 2131755201;

        public static int call_signaling_disclosure = 2131755202;

        public static int call_signaling_offer_sent = 2131755203;

        public static int call_signaling_pending = 2131755204;

        public static int call_signaling_status = 2131755205;

        public static int calls_empty_subtitle = 2131755206;

        public static int calls_empty_title = 2131755207;

        public static int calls_error_title = 2131755208;

        public static int calls_group_suffix = 2131755209;

        public static int calls_incoming = 2131755210;

        public static int calls_loading = 2131755211;

        public static int calls_outgoing = 2131755212;

        public static int calls_quick_dial = 2131755213;

        public static int calls_recent = 2131755214;

        public static int calls_status_active = 2131755215;

        public static int calls_status_declined = 2131755216;

        public static int calls_status_ended = 2131755217;

        public static int calls_status_missed = 2131755218;

        public static int calls_status_ringing = 2131755219;

        public static int calls_subtitle = 2131755220;

        public static int calls_title = 2131755221;

        public static int calls_type_video = 2131755222;

        public static int calls_type_voice = 2131755223;

        public static int calls_video_cd = 2131755224;

        public static int calls_voice_cd = 2131755225;

        public static int channels_create_dialog_title = 2131755226;

        public static int channels_create_fab_cd = 2131755227;

        public static int channels_discover_header = 2131755228;

        public static int channels_empty_cta = 2131755229;

        public static int channels_empty_subtitle = 2131755230;

        public static int channels_empty_title = 2131755231;

        public static int channels_launch_cta = 2131755232;

        public static int channels_loading = 2131755233;

        public static int channels_public_toggle = 2131755234;

        public static int channels_subscribed_header = 2131755235;

        public static int channels_subtitle = 2131755236;

        public static int channels_title = 2131755237;

        public static int chats_ai_clear = 2131755238;

        public static int chats_ai_search_label = 2131755239;

        public static int chats_ask_ai_cd = 2131755240;

        public static int chats_badge_hidden = 2131755241;

        public static int chats_badge_locked = 2131755242;

        public static int chats_delete_folder_cd = 2131755243;

        public static int chats_discover_view_all = 2131755244;

        public static int chats_draft_prefix = 2131755245;

        public static int chats_empty_cta = 2131755246;

        public static int chats_empty_subtitle = 2131755247;

        public static int chats_empty_title = 2131755248;

        public static int chats_error_title = 2131755249;

        public static int chats_folder_all = 2131755250;

        public static int chats_folder_archived = 2131755251;

        public static int chats_folder_bots = 2131755252;

        public static int chats_folder_channel = 2131755253;

        public static int chats_folder_direct = 2131755254;

        public static int chats_folder_group = 2131755255;

        public static int chats_folder_unread = 2131755256;

        public static int chats_loading = 2131755257;

        public static int chats_mute_cd = 2131755258;

        public static int chats_new_chat_fab_cd = 2131755259;

        public static int chats_new_folder_chip = 2131755260;

        public static int chats_no_messages_yet = 2131755261;

        public static int chats_pin_cd = 2131755262;

        public static int chats_public_channels_header = 2131755263;

        public static int chats_search_placeholder = 2131755264;

        public static int chats_subscribers_count = 2131755265;

        public static int chats_subtitle_stats = 2131755266;

        public static int chats_title = 2131755267;

        public static int chats_typing_multi = 2131755268;

        public static int chats_typing_single = 2131755269;

        public static int chats_vault_banner = 2131755270;

        public static int chats_vault_open = 2131755271;

        public static int code_dialog_title = 2131755274;

        public static int code_paste_label = 2131755275;

        public static int color_amber = 2131755276;

        public static int color_crimson = 2131755277;

        public static int color_cyan = 2131755278;

        public static int color_emerald = 2131755279;

        public static int color_indigo = 2131755280;

        public static int common_accept = 2131755281;

        public static int common_active = 2131755282;

        public static int common_add = 2131755283;

        public static int common_all = 2131755284;

        public static int common_approve = 2131755285;

        public static int common_back = 2131755286;

        public static int common_cancel = 2131755287;

        public static int common_clear_search = 2131755288;

        public static int common_close = 2131755289;

        public static int common_copied = 2131755290;

        public static int common_copy = 2131755291;

        public static int common_decline = 2131755292;

        public static int common_delete = 2131755293;

        public static int common_direct_chat_fallback = 2131755294;

        public static int common_done = 2131755295;

        public static int common_expired = 2131755296;

        public static int common_guest_fallback = 2131755312;

        public static int common_join = 2131755313;

        public static int common_me_fallback = 2131755314;

        public static int common_member_fallback = 2131755315;

        public static int common_off = 2131755316;

        public static int common_ok = 2131755317;

        public static int common_open = 2131755318;

        public static int common_pending = 2131755320;

        public static int common_remove = 2131755321;

        public static int common_resolved = 2131755322;

        public static int common_retry = 2131755323;

        public static int common_revoked = 2131755324;

        public static int common_save = 2131755325;

        public static int common_search = 2131755326;

        public static int common_send = 2131755327;

        public static int common_someone = 2131755330;

        public static int common_submit = 2131755331;

        public static int common_unknown = 2131755332;

        public static int common_untitled_fallback = 2131755333;

        public static int common_verified = 2131755334;

        public static int contacts_accept_cd = 2131755336;

        public static int contacts_add_cd = 2131755337;

        public static int contacts_block = 2131755338;

        public static int contacts_decline_cd = 2131755339;

        public static int contacts_empty_subtitle = 2131755340;

        public static int contacts_empty_title = 2131755341;

        public static int contacts_fav_cd = 2131755342;

        public static int contacts_filter_blocked = 2131755343;

        public static int contacts_filter_directory = 2131755344;

        public static int contacts_filter_favorites = 2131755345;

        public static int contacts_filter_requests = 2131755346;

        public static int contacts_filter_saved = 2131755347;

        public static int contacts_filter_verified = 2131755348;

        public static int contacts_incoming = 2131755349;

        public static int contacts_key_version = 2131755350;

        public static int contacts_legion_badge = 2131755351;

        public static int contacts_legion_member = 2131755352;

        public static int contacts_loading = 2131755353;

        public static int contacts_message_cta = 2131755354;

        public static int contacts_msg_cd = 2131755355;

        public static int contacts_outgoing = 2131755356;

        public static int contacts_requests_empty_subtitle = 2131755357;

        public static int contacts_requests_empty_title = 2131755358;

        public static int contacts_safety_label = 2131755359;

        public static int contacts_search_placeholder = 2131755360;

        public static int contacts_share_cd = 2131755361;

        public static int contacts_share_chooser = 2131755362;

        public static int contacts_share_text = 2131755363;

        public static int contacts_subtitle = 2131755364;

        public static int contacts_title = 2131755365;

        public static int contacts_unblock = 2131755366;

        public static int conv_ai_e2ee_note = 2131755367;

        public static int conv_ai_explain_title = 2131755368;

        public static int conv_ai_panel_title = 2131755369;

        public static int conv_ai_polish_draft = 2131755370;

        public static int conv_ai_smart_replies = 2131755371;

        public static int conv_ai_summarize = 2131755372;

        public static int conv_ai_summary_title = 2131755373;

        public static int conv_ai_tools_cd = 2131755374;

        public static int conv_ai_translation_title = 2131755375;

        public static int conv_attach_code = 2131755376;

        public static int conv_attach_contact = 2131755377;

        public static int conv_attach_file = 2131755378;

        public static int conv_attach_location = 2131755379;

        public static int conv_attach_menu_cd = 2131755380;

        public static int conv_attach_photo = 2131755381;

        public static int conv_attach_poll = 2131755382;

        public static int conv_attach_quiz = 2131755383;

        public static int conv_attach_schedule = 2131755384;

        public static int conv_attach_video = 2131755385;

        public static int conv_attachment_fallback = 2131755386;

        public static int conv_badge_all_topics = 2131755387;

        public static int conv_badge_encrypted = 2131755388;

        public static int conv_badge_read_only = 2131755389;

        public static int conv_badge_slow_mode = 2131755390;

        public static int conv_cancel_rec_cd = 2131755391;

        public static int conv_cancel_reply_cd = 2131755392;

        public static int conv_channel_read_only_banner = 2131755393;

        public static int conv_code_copied = 2131755394;

        public static int conv_code_copy = 2131755395;

        public static int conv_code_copy_cd = 2131755396;

        public static int conv_contact_card_text = 2131755397;

        public static int conv_empty_subtitle = 2131755398;

        public static int conv_empty_title = 2131755399;

        public static int conv_error_title = 2131755400;

        public static int conv_events_cd = 2131755401;

        public static int conv_file_local_only_note = 2131755402;

        public static int conv_info_cd = 2131755403;

        public static int conv_input_placeholder = 2131755404;

        public static int conv_join_banner_text = 2131755405;

        public static int conv_join_channel_cta = 2131755406;

        public static int conv_jump_latest_cd = 2131755407;

        public static int conv_jump_latest_label = 2131755408;

        public static int conv_load_older = 2131755409;

        public static int conv_loading_messages = 2131755410;

        public static int conv_location_coords = 2131755411;

        public static int conv_location_msg_text = 2131755412;

        public static int conv_location_permission_needed = 2131755413;

        public static int conv_location_pin = 2131755414;

        public static int conv_mic_permission_needed = 2131755415;

        public static int conv_msg_deleted = 2131755416;

        public static int conv_msg_delivered_cd = 2131755417;

        public static int conv_msg_edited_badge = 2131755418;

        public static int conv_msg_encrypted_cd = 2131755419;

        public static int conv_msg_forwarded = 2131755420;

        public static int conv_msg_pause_cd = 2131755421;

        public static int conv_msg_play_cd = 2131755422;

        public static int conv_msg_read_cd = 2131755423;

        public static int conv_msg_scheduled_badge = 2131755424;

        public static int conv_msg_starred_cd = 2131755425;

        public static int conv_msg_summary_prefix = 2131755426;

        public static int conv_multi_delete_cd = 2131755427;

        public static int conv_multi_forward_cd = 2131755428;

        public static int conv_multi_selected = 2131755429;

        public static int conv_multi_star_cd = 2131755430;

        public static int conv_pause_rec_cd = 2131755431;

        public static int conv_pinned_label = 2131755432;

        public static int conv_poll_badge = 2131755433;

        public static int conv_poll_votes_count = 2131755434;

        public static int conv_quiz_badge = 2131755435;

        public static int conv_quiz_correct = 2131755436;

        public static int conv_quiz_explanation_prefix = 2131755437;

        public static int conv_quiz_incorrect = 2131755438;

        public static int conv_record_voice_cd = 2131755439;

        public static int conv_recording_hint = 2131755440;

        public static int conv_recording_live = 2131755441;

        public static int conv_recording_paused = 2131755442;

        public static int conv_replying_to = 2131755443;

        public static int conv_request_join_cta = 2131755444;

        public static int conv_restricted_banner = 2131755445;

        public static int conv_resume_rec_cd = 2131755446;

        public static int conv_schedule_10m = 2131755447;

        public static int conv_schedule_1h = 2131755448;

        public static int conv_schedule_1m = 2131755449;

        public static int conv_schedule_24h = 2131755450;

        public static int conv_schedule_30m = 2131755451;

        public static int conv_schedule_chip_prefix = 2131755452;

        public static int conv_schedule_dialog_desc = 2131755453;

        public static int conv_schedule_dialog_title = 2131755454;

        public static int conv_schedule_now = 2131755455;

        public static int conv_search_matches = 2131755456;

        public static int conv_search_no_matches = 2131755457;

        public static int conv_search_placeholder = 2131755458;

        public static int conv_send_cd = 2131755459;

        public static int conv_slash_ai = 2131755460;

        public static int conv_slash_code = 2131755461;

        public static int conv_slash_header = 2131755462;

        public static int conv_slash_poll = 2131755463;

        public static int conv_slash_quiz = 2131755464;

        public static int conv_slash_schedule = 2131755465;

        public static int conv_sticker_cd = 2131755466;

        public static int conv_subtitle_e2ee = 2131755467;

        public static int conv_subtitle_members = 2131755468;

        public static int conv_subtitle_subscribers = 2131755469;

        public static int conv_subtitle_typing = 2131755470;

        public static int conv_topics_cd = 2131755471;

        public static int conv_typing_ellipsis = 2131755472;

        public static int conv_video_call_cd = 2131755473;

        public static int conv_voice_call_cd = 2131755474;

        public static int conv_voice_over_limit_note = 2131755475;

        public static int default_web_client_id = 2131755480;

        public static int devices_alerts_empty = 2131755481;

        public static int devices_alerts_title = 2131755482;

        public static int devices_authorize_cta = 2131755483;

        public static int devices_browser_label = 2131755484;

        public static int devices_connected_header = 2131755485;

        public static int devices_copy_qr_uri = 2131755486;

        public static int devices_current_header = 2131755487;

        public static int devices_expires_in = 2131755488;

        public static int devices_generate_cta = 2131755489;

        public static int devices_hub_desc = 2131755490;

        public static int devices_hub_title = 2131755491;

        public static int devices_keys_empty = 2131755492;

        public static int devices_keys_title = 2131755493;

        public static int devices_link_qr_btn = 2131755494;

        public static int devices_logout_others = 2131755495;

        public static int devices_manual_dialog_title = 2131755496;

        public static int devices_manual_session_label = 2131755497;

        public static int devices_manual_token_btn = 2131755498;

        public static int devices_manual_token_label = 2131755499;

        public static int devices_meta_line = 2131755500;

        public static int devices_name_label = 2131755501;

        public static int devices_none_linked = 2131755502;

        public static int devices_os_label = 2131755503;

        public static int devices_qr_cd = 2131755504;

        public static int devices_qr_dialog_title = 2131755505;

        public static int devices_qr_platform_label = 2131755506;

        public static int devices_recent_pairings = 2131755507;

        public static int devices_rename_cd = 2131755508;

        public static int devices_rename_dialog_title = 2131755509;

        public static int devices_revoke_btn = 2131755510;

        public static int devices_rotate_btn = 2131755511;

        public static int devices_scan_qr_btn = 2131755512;

        public static int devices_scanner_hint = 2131755513;

        public static int devices_scanner_title = 2131755514;

        public static int devices_security_header = 2131755515;

        public static int devices_session_id_prefix = 2131755516;

        public static int devices_this_device_pill = 2131755517;

        public static int devices_type_android = 2131755518;

        public static int devices_type_desktop = 2131755519;

        public static int devices_type_tablet = 2131755520;

        public static int devices_type_web = 2131755521;

        public static int edit_history_current = 2131755523;

        public static int edit_history_latest = 2131755524;

        public static int edit_history_none = 2131755525;

        public static int edit_history_previous = 2131755526;

        public static int edit_history_title = 2131755527;

        public static int error_unable_to_load = 2131755528;

        public static int events_details_label = 2131755529;

        public static int events_dialog_title = 2131755530;

        public static int events_going_btn = 2131755531;

        public static int events_going_count = 2131755532;

        public static int events_rsvp_btn = 2131755533;

        public static int events_schedule_cta = 2131755534;

        public static int events_title_label = 2131755535;

        public static int firestore_database_id = 2131755546;

        public static int folder_create_cta = 2131755547;

        public static int folder_dialog_title = 2131755548;

        public static int folder_filter_label = 2131755549;

        public static int folder_name_label = 2131755550;

        public static int gcm_defaultSenderId = 2131755551;

        public static int google_api_key = 2131755555;

        public static int google_app_id = 2131755556;

        public static int google_crash_reporting_api_key = 2131755557;

        public static int google_storage_bucket = 2131755558;

        public static int info_accent_cd = 2131755561;

        public static int info_accent_title = 2131755562;

        public static int info_activity_log = 2131755563;

        public static int info_add_member_empty = 2131755564;

        public static int info_add_member_title = 2131755565;

        public static int info_admin_only = 2131755566;

        public static int info_allow_invites = 2131755567;

        public static int info_allow_pin = 2131755568;

        public static int info_anti_spam = 2131755569;

        public static int info_archive = 2131755570;

        public static int info_archived = 2131755571;

        public static int info_block_user = 2131755572;

        public static int info_channel_stats = 2131755573;

        public static int info_channel_sub = 2131755574;

        public static int info_close_cd = 2131755575;

        public static int info_cloud_title = 2131755576;

        public static int info_direct_sub = 2131755577;

        public static int info_disappearing_title = 2131755578;

        public static int info_e2ee_ai_note = 2131755579;

        public static int info_e2ee_title = 2131755580;

        public static int info_events_btn = 2131755581;

        public static int info_export_json = 2131755582;

        public static int info_export_txt = 2131755583;

        public static int info_favorite = 2131755584;

        public static int info_files_tab = 2131755585;

        public static int info_group_sub = 2131755586;

        public static int info_hidden = 2131755587;

        public static int info_hide_chat = 2131755588;

        public static int info_invite_enable = 2131755589;

        public static int info_invite_qr_btn = 2131755590;

        public static int info_invite_qr_sub = 2131755591;

        public static int info_invite_qr_title = 2131755592;

        public static int info_invite_revoke = 2131755593;

        public static int info_invite_revoked = 2131755594;

        public static int info_invite_rotate_btn = 2131755595;

        public static int info_invite_title = 2131755596;

        public static int info_join_requests = 2131755597;

        public static int info_linked_group = 2131755598;

        public static int info_lock_chat = 2131755599;

        public static int info_locked = 2131755600;

        public static int info_members_title = 2131755601;

        public static int info_mute = 2131755602;

        public static int info_muted = 2131755603;

        public static int info_photos_tab = 2131755604;

        public static int info_pill_admin = 2131755605;

        public static int info_pill_cloud = 2131755606;

        public static int info_pill_e2ee = 2131755607;

        public static int info_pill_muted = 2131755608;

        public static int info_promote = 2131755609;

        public static int info_report_label = 2131755610;

        public static int info_report_title = 2131755611;

        public static int info_report_user = 2131755612;

        public static int info_safety_num = 2131755613;

        public static int info_slow_mode = 2131755614;

        public static int info_topics_btn = 2131755615;

        public static int info_unblock_user = 2131755616;

        public static int info_unmute = 2131755617;

        public static int info_your_key = 2131755618;

        public static int language_label = 2131755619;

        public static int language_subtitle = 2131755620;

        public static int legion_app_badge = 2131755621;

        public static int legion_callback_label = 2131755622;

        public static int legion_client_configured = 2131755623;

        public static int legion_complete_pending_btn = 2131755624;

        public static int legion_disconnect_btn = 2131755625;

        public static int legion_dossier_role = 2131755626;

        public static int legion_dossier_status = 2131755627;

        public static int legion_dossier_unit = 2131755628;

        public static int legion_pending_code_banner = 2131755629;

        public static int legion_refresh_session_btn = 2131755630;

        public static int legion_secret_configured = 2131755631;

        public static int legion_secret_missing_hint = 2131755632;

        public static int legion_session_active_until = 2131755633;

        public static int legion_session_expired = 2131755634;

        public static int legion_verify_token_btn = 2131755635;

        public static int loading_default = 2131755636;

        public static int lock_bio_no_match = 2131755637;

        public static int lock_bio_prompt_sub = 2131755638;

        public static int lock_bio_prompt_title = 2131755639;

        public static int lock_continue_no_pin = 2131755640;

        public static int lock_pin_label = 2131755641;

        public static int lock_subtitle = 2131755642;

        public static int lock_switch_sign_out = 2131755643;

        public static int lock_title = 2131755644;

        public static int lock_unlock_bio_btn = 2131755645;

        public static int lock_unlock_pin_btn = 2131755646;

        public static int lock_wrong_pin = 2131755647;

        public static int msg_act_copy = 2131755705;

        public static int msg_act_delete_everyone = 2131755706;

        public static int msg_act_edit = 2131755707;

        public static int msg_act_edit_history = 2131755708;

        public static int msg_act_edit_item = 2131755709;

        public static int msg_act_edit_label = 2131755710;

        public static int msg_act_emoji = 2131755711;

        public static int msg_act_emoji_label = 2131755712;

        public static int msg_act_explain_item = 2131755713;

        public static int msg_act_forward = 2131755714;

        public static int msg_act_forward_item = 2131755715;

        public static int msg_act_menu = 2131755716;

        public static int msg_act_pin = 2131755717;

        public static int msg_act_react_btn = 2131755718;

        public static int msg_act_reply = 2131755719;

        public static int msg_act_report = 2131755720;

        public static int msg_act_report_item = 2131755721;

        public static int msg_act_report_label = 2131755722;

        public static int msg_act_save = 2131755723;

        public static int msg_act_select_multi = 2131755724;

        public static int msg_act_star = 2131755725;

        public static int msg_act_summarize_btn = 2131755726;

        public static int msg_act_summarize_voice = 2131755727;

        public static int msg_act_translate = 2131755728;

        public static int msg_act_translate_choose = 2131755729;

        public static int msg_act_translate_e2ee_note = 2131755730;

        public static int msg_act_translate_item = 2131755731;

        public static int msg_act_unstar = 2131755732;

        public static int msg_act_voice_hint = 2131755733;

        public static int msg_act_voice_label = 2131755734;

        public static int msg_act_voice_transcript = 2131755735;

        public static int multi_account_add_cta = 2131755736;

        public static int multi_account_cloud_sessions = 2131755737;

        public static int multi_account_desc = 2131755738;

        public static int multi_account_remove_cd = 2131755739;

        public static int multi_account_title = 2131755740;

        public static int nav_ai = 2131755741;

        public static int nav_calls = 2131755742;

        public static int nav_chats = 2131755743;

        public static int nav_contacts = 2131755744;

        public static int nav_settings = 2131755745;

        public static int nav_stories = 2131755746;

        public static int new_chat_add_members = 2131755748;

        public static int new_chat_admin_only = 2131755749;

        public static int new_chat_channel_name_label = 2131755750;

        public static int new_chat_create_group = 2131755751;

        public static int new_chat_desc_label = 2131755752;

        public static int new_chat_group_name_label = 2131755753;

        public static int new_chat_handle_label = 2131755754;

        public static int new_chat_launch_channel = 2131755755;

        public static int new_chat_no_users = 2131755756;

        public static int new_chat_public_channel = 2131755757;

        public static int new_chat_title = 2131755758;

        public static int new_chat_type_channel = 2131755759;

        public static int new_chat_type_direct = 2131755760;

        public static int new_chat_type_group = 2131755761;

        public static int pin_confirm_label = 2131755763;

        public static int pin_dialog_desc = 2131755764;

        public static int pin_dialog_set_title = 2131755765;

        public static int pin_dialog_update_title = 2131755766;

        public static int pin_invalid_error = 2131755767;

        public static int pin_mismatch_error = 2131755768;

        public static int pin_new_label = 2131755769;

        public static int pin_remove_btn = 2131755770;

        public static int pin_save_cta = 2131755771;

        public static int policy_draft_badge = 2131755772;

        public static int policy_draft_notice = 2131755773;

        public static int policy_screen_subtitle = 2131755774;

        public static int policy_screen_title = 2131755775;

        public static int poll_add_option = 2131755776;

        public static int poll_dialog_title = 2131755777;

        public static int poll_option_label = 2131755778;

        public static int poll_post_cta = 2131755779;

        public static int poll_question_label = 2131755780;

        public static int pro_feat_ai_free = 2131755781;

        public static int pro_feat_ai_pro = 2131755782;

        public static int pro_feat_ai_title = 2131755783;

        public static int pro_feat_folders_free = 2131755784;

        public static int pro_feat_folders_pro = 2131755785;

        public static int pro_feat_folders_title = 2131755786;

        public static int pro_feat_media_free = 2131755787;

        public static int pro_feat_media_pro = 2131755788;

        public static int pro_feat_media_title = 2131755789;

        public static int pro_feat_pins_free = 2131755790;

        public static int pro_feat_pins_pro = 2131755791;

        public static int pro_feat_pins_title = 2131755792;

        public static int pro_feat_stickers_free = 2131755793;

        public static int pro_feat_stickers_pro = 2131755794;

        public static int pro_feat_stickers_title = 2131755795;

        public static int pro_sheet_disclosure = 2131755796;

        public static int pro_sheet_free_pro = 2131755797;

        public static int pro_sheet_tier = 2131755798;

        public static int pro_sheet_title = 2131755799;

        public static int project_id = 2131755800;

        public static int qr_camera_denied = 2131755801;

        public static int qr_camera_permission_rationale = 2131755802;

        public static int qr_camera_unavailable = 2131755803;

        public static int qr_display_cd = 2131755804;

        public static int qr_enable_camera_btn = 2131755805;

        public static int qr_paste_label = 2131755806;

        public static int qr_process_btn = 2131755807;

        public static int qr_scanner_default_hint = 2131755808;

        public static int qr_scanner_default_title = 2131755809;

        public static int quiz_dialog_title = 2131755810;

        public static int quiz_explanation_label = 2131755811;

        public static int quiz_option_correct_suffix = 2131755812;

        public static int quiz_option_label = 2131755813;

        public static int quiz_post_cta = 2131755814;

        public static int quiz_question_label = 2131755815;

        public static int recaptcha_site_key = 2131755818;

        public static int role_operator = 2131756311;

        public static int settings_about_desc = 2131755821;

        public static int settings_about_highlights = 2131755822;

        public static int settings_about_tagline = 2131755823;

        public static int settings_about_title = 2131755824;

        public static int settings_accent_label = 2131755825;

        public static int settings_account_status_btn = 2131755826;

        public static int settings_apk_export_btn = 2131755827;

        public static int settings_apk_export_cd = 2131755828;

        public static int settings_apk_export_failed = 2131755829;

        public static int settings_apk_export_success = 2131755830;

        public static int settings_apk_export_unavailable = 2131755831;

        public static int settings_apk_exporting = 2131755832;

        public static int settings_apk_meta_label = 2131755833;

        public static int settings_apk_section_desc = 2131755834;

        public static int settings_apk_section_title = 2131755835;

        public static int settings_apk_size_unavailable = 2131755836;

        public static int settings_auto_download = 2131755837;

        public static int settings_auto_sync = 2131755838;

        public static int settings_autolock_1m = 2131755839;

        public static int settings_autolock_30s = 2131755840;

        public static int settings_autolock_5m = 2131755841;

        public static int settings_autolock_immediately = 2131755842;

        public static int settings_autolock_label = 2131755843;

        public static int settings_backup_dialog_hint = 2131755844;

        public static int settings_backup_history = 2131755845;

        public static int settings_backup_item_meta = 2131755846;

        public static int settings_backup_passphrase_label = 2131755847;

        public static int settings_bio_label = 2131755848;

        public static int settings_bot_console_btn = 2131755849;

        public static int settings_bubble_classic = 2131755850;

        public static int settings_bubble_compact = 2131755851;

        public static int settings_bubble_label = 2131755852;

        public static int settings_bubble_minimal = 2131755853;

        public static int settings_bubble_modern = 2131755854;

        public static int settings_business_suite_btn = 2131755855;

        public static int settings_cat_about = 2131755856;

        public static int settings_cat_account = 2131755857;

        public static int settings_cat_appearance = 2131755858;

        public static int settings_cat_chats = 2131755859;

        public static int settings_cat_devices = 2131755860;

        public static int settings_cat_notifications = 2131755861;

        public static int settings_cat_privacy = 2131755862;

        public static int settings_cat_security = 2131755863;

        public static int settings_cat_storage = 2131755864;

        public static int settings_change_phone_cta = 2131755865;

        public static int settings_change_photo = 2131755866;

        public static int settings_clear_cache = 2131755867;

        public static int settings_compact_density = 2131755868;

        public static int settings_custom_status_label = 2131755869;

        public static int settings_delete_account = 2131755870;

        public static int settings_delete_confirm = 2131755871;

        public static int settings_delete_dialog_desc = 2131755872;

        public static int settings_delete_dialog_title = 2131755873;

        public static int settings_developer_portal_btn = 2131755874;

        public static int settings_devices_summary = 2131755875;

        public static int settings_ecosystem_card_title = 2131755876;

        public static int settings_edit_profile = 2131755877;

        public static int settings_enable_ai = 2131755878;

        public static int settings_enable_ai_sub = 2131755879;

        public static int settings_export_backup = 2131755880;

        public static int settings_flush_sync = 2131755881;

        public static int settings_font_scale_label = 2131755882;

        public static int settings_identity_card_sub = 2131755883;

        public static int settings_identity_card_title = 2131755884;

        public static int settings_identity_key_header = 2131755885;

        public static int settings_legion_card_title = 2131755886;

        public static int settings_legion_connect = 2131755887;

        public static int settings_legion_connected = 2131755888;

        public static int settings_legion_linked_sub = 2131755889;

        public static int settings_legion_relink = 2131755890;

        public static int settings_legion_token_btn = 2131755891;

        public static int settings_legion_token_label = 2131755892;

        public static int settings_legion_unlinked_sub = 2131755893;

        public static int settings_link_phone_cta = 2131755894;

        public static int settings_link_phone_dialog_hint = 2131755895;

        public static int settings_link_phone_dialog_title = 2131755896;

        public static int settings_live_preview_header = 2131755897;

        public static int settings_live_preview_msg1 = 2131755898;

        public static int settings_live_preview_msg2 = 2131755899;

        public static int settings_local_cache_title = 2131755900;

        public static int settings_name_label = 2131755901;

        public static int settings_note_empty = 2131755902;

        public static int settings_note_placeholder = 2131755903;

        public static int settings_notes_vault_header = 2131755904;

        public static int settings_notif_all = 2131755905;

        public static int settings_notif_calls = 2131755906;

        public static int settings_notif_disclosure = 2131755907;

        public static int settings_notif_dnd = 2131755908;

        public static int settings_notif_groups = 2131755909;

        public static int settings_notif_messages = 2131755910;

        public static int settings_notif_sound = 2131755911;

        public static int settings_notif_vibration = 2131755912;

        public static int settings_open_admin = 2131755913;

        public static int settings_open_devices_btn = 2131755914;

        public static int settings_open_vault = 2131755915;

        public static int settings_phone_unlinked = 2131755916;

        public static int settings_phone_unlinked_sub = 2131755917;

        public static int settings_phone_verified_sub = 2131755918;

        public static int settings_photo_vis_label = 2131755919;

        public static int settings_pick_photo_hint = 2131755920;

        public static int settings_pin_create_btn = 2131755921;

        public static int settings_pin_set_btn = 2131755922;

        public static int settings_pin_status_none = 2131755923;

        public static int settings_pin_status_ready = 2131755924;

        public static int settings_policies_btn = 2131755925;

        public static int settings_presence_label = 2131755926;

        public static int settings_presence_quick_title = 2131755927;

        public static int settings_privacy_app_lock = 2131755928;

        public static int settings_privacy_app_lock_sub = 2131755929;

        public static int settings_privacy_biometrics = 2131755930;

        public static int settings_privacy_block_screenshots = 2131755931;

        public static int settings_privacy_discoverable = 2131755932;

        public static int settings_privacy_hide_previews = 2131755933;

        public static int settings_privacy_last_seen = 2131755934;

        public static int settings_privacy_online = 2131755935;

        public static int settings_privacy_read_receipts = 2131755936;

        public static int settings_privacy_two_step = 2131755937;

        public static int settings_pro_card_sub = 2131755938;

        public static int settings_pro_tier_btn = 2131755939;

        public static int settings_pro_tier_free = 2131755940;

        public static int settings_pro_tier_pro = 2131755941;

        public static int settings_quick_nav_cd = 2131755942;

        public static int settings_reduced_motion = 2131755943;

        public static int settings_refresh = 2131755944;

        public static int settings_restore_backup = 2131755945;

        public static int settings_rotate_keys = 2131755946;

        public static int settings_save_profile = 2131755947;

        public static int settings_section_about = 2131755948;

        public static int settings_section_account = 2131755949;

        public static int settings_section_appearance = 2131755950;

        public static int settings_section_chats = 2131755951;

        public static int settings_section_devices = 2131755952;

        public static int settings_section_notifications = 2131755953;

        public static int settings_section_privacy = 2131755954;

        public static int settings_section_security = 2131755955;

        public static int settings_section_storage = 2131755956;

        public static int settings_set_btn = 2131755957;

        public static int settings_sign_out = 2131755958;

        public static int settings_status_preset_clear = 2131755959;

        public static int settings_status_preset_focus = 2131755960;

        public static int settings_status_preset_gaming = 2131755961;

        public static int settings_status_preset_meeting = 2131755962;

        public static int settings_storage_usage = 2131755963;

        public static int settings_subtitle = 2131755964;

        public static int settings_support_center_btn = 2131755965;

        public static int settings_switch_account = 2131755966;

        public static int settings_sync_queue_btn = 2131755967;

        public static int settings_sync_queue_sub = 2131755968;

        public static int settings_sync_queue_title = 2131755969;

        public static int settings_sync_stats = 2131755970;

        public static int settings_theme_dark = 2131755971;

        public static int settings_theme_label = 2131755972;

        public static int settings_theme_light = 2131755973;

        public static int settings_theme_system = 2131755974;

        public static int settings_title = 2131755975;

        public static int settings_trust_support_card_title = 2131755976;

        public static int settings_update_center_btn = 2131755977;

        public static int settings_username_label = 2131755978;

        public static int settings_vault_badge = 2131755979;

        public static int settings_vis_contacts = 2131755980;

        public static int settings_vis_everyone = 2131755981;

        public static int settings_vis_nobody = 2131755982;

        public static int settings_wallpaper_constellation = 2131755983;

        public static int settings_wallpaper_label = 2131755984;

        public static int settings_wallpaper_obsidian = 2131755985;

        public static int settings_whatsapp_optin_label = 2131755986;

        public static int settings_wifi_only = 2131755987;

        public static int shell_account_switcher_cd = 2131755988;

        public static int shell_channels_cd = 2131755989;

        public static int shell_desktop_empty_subtitle = 2131755990;

        public static int shell_desktop_empty_title = 2131755991;

        public static int shell_hidden_vault_cd = 2131755992;

        public static int shell_offline_banner = 2131755993;

        public static int shell_offline_banner_pending = 2131755994;

        public static int shell_qr_scanner_cd = 2131755995;

        public static int shell_saved_notes_cd = 2131755996;

        public static int shell_settings_cd = 2131755997;

        public static int status_away = 2131756001;

        public static int status_dnd = 2131756003;

        public static int status_offline = 2131756004;

        public static int status_online = 2131756005;

        public static int sticker_bolt = 2131756006;

        public static int sticker_fire = 2131756007;

        public static int sticker_lock = 2131756008;

        public static int sticker_rocket = 2131756009;

        public static int sticker_salute = 2131756010;

        public static int sticker_shield = 2131756011;

        public static int sticker_skull = 2131756012;

        public static int sticker_target = 2131756013;

        public static int stories_attach_photo = 2131756014;

        public static int stories_badge_new = 2131756015;

        public static int stories_caption_label = 2131756016;

        public static int stories_close_cd = 2131756017;

        public static int stories_create_title = 2131756018;

        public static int stories_empty_cta = 2131756019;

        public static int stories_empty_subtitle = 2131756020;

        public static int stories_empty_title = 2131756021;

        public static int stories_error_title = 2131756022;

        public static int stories_hide_from = 2131756023;

        public static int stories_loading = 2131756024;

        public static int stories_meta_views = 2131756025;

        public static int stories_photo_label = 2131756026;

        public static int stories_photo_selected = 2131756027;

        public static int stories_post_fab_cd = 2131756028;

        public static int stories_publish_cta = 2131756029;

        public static int stories_reply_cd = 2131756030;

        public static int stories_reply_placeholder = 2131756031;

        public static int stories_reply_quote_prefix = 2131756032;

        public static int stories_reply_source = 2131756033;

        public static int stories_subtitle = 2131756034;

        public static int stories_title = 2131756035;

        public static int stories_viewers_cd = 2131756036;

        public static int stories_viewers_empty = 2131756037;

        public static int stories_viewers_title = 2131756038;

        public static int support_assigned_agent = 2131756039;

        public static int support_awaiting_agent = 2131756040;

        public static int support_center_subtitle = 2131756041;

        public static int support_center_title = 2131756042;

        public static int support_description_label = 2131756043;

        public static int support_help_empty_sub = 2131756044;

        public static int support_help_empty_title = 2131756045;

        public static int support_need_more_help_cta = 2131756046;

        public static int support_new_ticket_cta = 2131756047;

        public static int support_official_staff_badge = 2131756048;

        public static int support_reply_placeholder = 2131756049;

        public static int support_search_placeholder = 2131756050;

        public static int support_subject_label = 2131756051;

        public static int support_tab_help_center = 2131756052;

        public static int support_tab_my_tickets = 2131756053;

        public static int support_ticket_closed_banner = 2131756054;

        public static int support_ticket_whatsapp_optin = 2131756055;

        public static int support_tickets_empty_sub = 2131756056;

        public static int support_tickets_empty_title = 2131756057;

        public static int textlk_add_contact_cta = 2131756061;

        public static int textlk_contacts_cd = 2131756062;

        public static int textlk_edit_contact_cta = 2131756063;

        public static int textlk_empty_group = 2131756064;

        public static int textlk_first_name_label = 2131756065;

        public static int textlk_group_id_label = 2131756066;

        public static int textlk_last_name_label = 2131756067;

        public static int textlk_load_group_cta = 2131756068;

        public static int textlk_not_configured = 2131756069;

        public static int textlk_page_indicator = 2131756070;

        public static int textlk_phone_label = 2131756071;

        public static int textlk_send_sms_cta = 2131756072;

        public static int textlk_sender_id_label = 2131756073;

        public static int textlk_sms_message_label = 2131756074;

        public static int textlk_subtitle = 2131756075;

        public static int textlk_title = 2131756076;

        public static int textlk_use_http_endpoint = 2131756077;

        public static int textlk_view_contact_cta = 2131756078;

        public static int time_gap_label = 2131756312;

        public static int time_minutes_ago = 2131756079;

        public static int time_now = 2131756080;

        public static int time_today = 2131756081;

        public static int time_yesterday = 2131756082;

        public static int topics_all_stream = 2131756085;

        public static int topics_dialog_title = 2131756086;

        public static int topics_new_label = 2131756087;

        public static int update_allow_installs = 2131756088;

        public static int update_allow_installs_hint = 2131756089;

        public static int update_auto_check = 2131756090;

        public static int update_available_body = 2131756091;

        public static int update_available_pill = 2131756092;

        public static int update_available_title = 2131756093;

        public static int update_center_subtitle = 2131756094;

        public static int update_center_title = 2131756095;

        public static int update_channel = 2131756096;

        public static int update_channel_beta = 2131756097;

        public static int update_channel_stable = 2131756098;

        public static int update_check_now = 2131756099;

        public static int update_checking = 2131756100;

        public static int update_checksum_label = 2131756101;

        public static int update_compatibility_required = 2131756102;

        public static int update_current_version = 2131756103;

        public static int update_download = 2131756104;

        public static int update_downloading = 2131756105;

        public static int update_failed_generic = 2131756106;

        public static int update_history = 2131756107;

        public static int update_install = 2131756108;

        public static int update_installing = 2131756109;

        public static int update_last_check = 2131756110;

        public static int update_not_configured = 2131756111;

        public static int update_notification_channel = 2131756112;

        public static int update_notification_channel_desc = 2131756113;

        public static int update_release_notes = 2131756114;

        public static int update_retry = 2131756115;

        public static int update_size_label = 2131756116;

        public static int update_up_to_date = 2131756117;

        public static int update_verification_failed = 2131756118;

        public static int update_verified = 2131756119;

        public static int update_verify = 2131756120;

        public static int update_verifying = 2131756121;

        public static int update_wifi_only = 2131756122;

        public static int update_wifi_required = 2131756313;

        public static int v3_account_removed = 2131756123;

        public static int v3_bulk_revoke_failed = 2131756124;

        public static int v3_event_failed = 2131756125;

        public static int v3_export_failed = 2131756126;

        public static int v3_group_sync_failed = 2131756127;

        public static int v3_group_synced = 2131756128;

        public static int v3_hide_failed = 2131756129;

        public static int v3_legion_error = 2131756130;

        public static int v3_legion_missing_code = 2131756131;

        public static int v3_legion_refreshed = 2131756132;

        public static int v3_legion_save_failed = 2131756133;

        public static int v3_legion_token_active = 2131756134;

        public static int v3_legion_token_failed = 2131756135;

        public static int v3_legion_token_inactive = 2131756136;

        public static int v3_legion_unlinked = 2131756137;

        public static int v3_lock_failed = 2131756138;

        public static int v3_manual_pair_failed = 2131756139;

        public static int v3_manual_paired = 2131756140;

        public static int v3_qr_confirm_failed = 2131756141;

        public static int v3_qr_create_failed = 2131756142;

        public static int v3_qr_created = 2131756143;

        public static int v3_qr_wrong_account = 2131756144;

        public static int v3_rename_failed = 2131756145;

        public static int v3_rsvp_failed = 2131756146;

        public static int v3_token_rotate_failed = 2131756147;

        public static int v3_token_rotated = 2131756148;

        public static int v3_topic_failed = 2131756149;

        public static int v6_review_status_cta = 2131756150;

        public static int vault_empty = 2131756151;

        public static int vault_pill_hidden = 2131756152;

        public static int vault_pill_locked = 2131756153;

        public static int vault_title = 2131756154;

        public static int vault_unhide_btn = 2131756155;

        public static int vm_account_deleted = 2131756156;

        public static int vm_account_switch_cancelled = 2131756157;

        public static int vm_account_switched = 2131756158;

        public static int vm_admin_action_failed = 2131756159;

        public static int vm_ai_disabled = 2131756160;

        public static int vm_ai_e2ee_replies_blocked = 2131756161;

        public static int vm_ai_e2ee_search_blocked = 2131756162;

        public static int vm_ai_e2ee_summary_blocked = 2131756163;

        public static int vm_ai_error = 2131756164;

        public static int vm_ai_explain_fallback = 2131756165;

        public static int vm_ai_no_messages = 2131756166;

        public static int vm_ai_reset = 2131756167;

        public static int vm_ai_rewrite_failed = 2131756168;

        public static int vm_ai_search_fallback = 2131756169;

        public static int vm_ai_smart_reply_failed = 2131756170;

        public static int vm_ai_summary_fallback = 2131756171;

        public static int vm_ai_translate_fallback = 2131756172;

        public static int vm_ai_voice_done = 2131756173;

        public static int vm_ai_voice_summary_fallback = 2131756174;

        public static int vm_ai_welcome = 2131756175;

        public static int vm_archive_failed = 2131756176;

        public static int vm_backup_passphrase_short = 2131756177;

        public static int vm_backup_read_error = 2131756178;

        public static int vm_backup_restored = 2131756179;

        public static int vm_backup_saved = 2131756180;

        public static int vm_backup_wrong_pass = 2131756181;

        public static int vm_cache_cleared = 2131756182;

        public static int vm_call_start_failed = 2131756183;

        public static int vm_call_update_failed = 2131756184;

        public static int vm_channel_created = 2131756185;

        public static int vm_chat_exported = 2131756186;

        public static int vm_chat_hidden = 2131756187;

        public static int vm_chat_locked = 2131756188;

        public static int vm_chat_unhidden = 2131756189;

        public static int vm_chat_unlocked = 2131756190;

        public static int vm_contact_req_accepted = 2131756191;

        public static int vm_contact_req_declined = 2131756192;

        public static int vm_contact_req_failed = 2131756193;

        public static int vm_contact_req_sent = 2131756194;

        public static int vm_contact_resp_failed = 2131756195;

        public static int vm_contact_update_failed = 2131756196;

        public static int vm_create_failed = 2131756197;

        public static int vm_delete_failed = 2131756198;

        public static int vm_delete_reauth = 2131756199;

        public static int vm_device_key_rotated = 2131756200;

        public static int vm_device_renamed = 2131756201;

        public static int vm_device_revoked = 2131756202;

        public static int vm_devices_revoked_others = 2131756203;

        public static int vm_edit_failed = 2131756204;

        public static int vm_encrypted_key_mismatch = 2131756205;

        public static int vm_encrypted_wire_placeholder = 2131756206;

        public static int vm_error_load_backups = 2131756207;

        public static int vm_error_load_calls = 2131756208;

        public static int vm_error_load_channels = 2131756209;

        public static int vm_error_load_chats = 2131756210;

        public static int vm_error_load_contacts = 2131756211;

        public static int vm_error_load_devices = 2131756212;

        public static int vm_error_load_folders = 2131756213;

        public static int vm_error_load_messages = 2131756214;

        public static int vm_error_load_notes = 2131756215;

        public static int vm_error_load_profile = 2131756216;

        public static int vm_error_load_reports = 2131756217;

        public static int vm_error_load_requests = 2131756218;

        public static int vm_error_load_settings = 2131756219;

        public static int vm_error_load_stories = 2131756220;

        public static int vm_error_load_users = 2131756221;

        public static int vm_event_created = 2131756222;

        public static int vm_fav_added = 2131756223;

        public static int vm_fav_removed = 2131756224;

        public static int vm_file_large_disclosure = 2131756225;

        public static int vm_file_read_error = 2131756226;

        public static int vm_file_upload_failed = 2131756227;

        public static int vm_firestore_generic_error = 2131756228;

        public static int vm_firestore_perm_error = 2131756229;

        public static int vm_folder_created = 2131756230;

        public static int vm_folder_deleted = 2131756231;

        public static int vm_folder_failed = 2131756232;

        public static int vm_group_created = 2131756233;

        public static int vm_image_upload_failed = 2131756234;

        public static int vm_invite_enabled = 2131756235;

        public static int vm_invite_failed = 2131756236;

        public static int vm_invite_joined = 2131756237;

        public static int vm_invite_requested = 2131756238;

        public static int vm_invite_revoked = 2131756239;

        public static int vm_invite_rotated = 2131756240;

        public static int vm_join_failed = 2131756241;

        public static int vm_join_request_sent = 2131756242;

        public static int vm_joined_channel = 2131756243;

        public static int vm_keys_rotated = 2131756244;

        public static int vm_keys_sync_failed = 2131756245;

        public static int vm_legion_linked = 2131756246;

        public static int vm_legion_no_proxy = 2131756247;

        public static int vm_member_add_failed = 2131756248;

        public static int vm_member_added = 2131756249;

        public static int vm_member_promote_failed = 2131756250;

        public static int vm_member_promoted = 2131756251;

        public static int vm_member_remove_failed = 2131756252;

        public static int vm_member_removed = 2131756253;

        public static int vm_msg_deleted = 2131756254;

        public static int vm_msg_edited = 2131756255;

        public static int vm_msg_pinned = 2131756256;

        public static int vm_msg_starred = 2131756257;

        public static int vm_mute_failed = 2131756258;

        public static int vm_note_deleted = 2131756259;

        public static int vm_note_saved = 2131756260;

        public static int vm_open_chat_error = 2131756261;

        public static int vm_perm_failed = 2131756262;

        public static int vm_photo_large_disclosure = 2131756263;

        public static int vm_photo_read_error = 2131756264;

        public static int vm_pin_failed = 2131756265;

        public static int vm_poll_failed = 2131756266;

        public static int vm_profile_failed = 2131756267;

        public static int vm_profile_saved = 2131756268;

        public static int vm_qr_cancelled = 2131756269;

        public static int vm_qr_expired = 2131756270;

        public static int vm_qr_paired = 2131756271;

        public static int vm_qr_unrecognized = 2131756272;

        public static int vm_quiz_failed = 2131756273;

        public static int vm_quiz_published = 2131756274;

        public static int vm_react_failed = 2131756275;

        public static int vm_report_failed = 2131756276;

        public static int vm_report_sent = 2131756277;

        public static int vm_request_approved = 2131756278;

        public static int vm_request_declined = 2131756279;

        public static int vm_request_review_failed = 2131756280;

        public static int vm_revoke_failed = 2131756281;

        public static int vm_save_failed = 2131756282;

        public static int vm_saved_to_vault = 2131756283;

        public static int vm_send_failed = 2131756284;

        public static int vm_settings_saved = 2131756285;

        public static int vm_settings_sync_failed = 2131756286;

        public static int vm_shared_image_fallback = 2131756287;

        public static int vm_slow_mode_blocked = 2131756288;

        public static int vm_star_failed = 2131756289;

        public static int vm_sticker_failed = 2131756290;

        public static int vm_story_failed = 2131756291;

        public static int vm_story_published = 2131756292;

        public static int vm_sync_flushed = 2131756293;

        public static int vm_theme_failed = 2131756294;

        public static int vm_theme_updated = 2131756295;

        public static int vm_timer_failed = 2131756296;

        public static int vm_timer_updated = 2131756297;

        public static int vm_topic_created = 2131756298;

        public static int vm_user_blocked = 2131756299;

        public static int vm_user_unblocked = 2131756300;

        public static int vm_voice_failed = 2131756301;

        public static int vm_voice_large_disclosure = 2131756302;

        public static int vm_voice_shared_msg = 2131756303;

        public static int vm_vote_failed = 2131756304;

        public static int vm_welcome_bot_name = 2131756305;

        public static int vm_welcome_msg_1 = 2131756306;

        public static int vm_welcome_msg_2 = 2131756307;

        public static int voice_audio_too_large = 2131756308;

        public static int voice_mic_unavailable = 2131756309;

        public static int voice_playback_failed = 2131756310;
    }

    public static final class style {

        private style() {
        }

        public static int Theme_MyApplication = 2131820816;
    }

    public static final class xml {

        private xml() {
        }

        public static int backup_rules = 2131951616;

        public static int data_extraction_rules = 2131951617;

        public static int file_paths = 2131951618;
    }
}
