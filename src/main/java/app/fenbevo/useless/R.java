package app.fenbevo.useless;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int notebook_ink = 0x7f02000f;

    public static int notebook_paper = 0x7f020010;

    public static int notebook_secondary = 0x7f020011;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_notification = 0x7f04001b;

    public static int launcher_ink = 0x7f04001c;

    public static int launcher_paper = 0x7f04001d;

    public static int notebook_icon = 0x7f04001e;

    public static int tab_book = 0x7f04002c;

    public static int tab_book_filled = 0x7f04002d;

    public static int tab_moon = 0x7f04002e;

    public static int tab_moon_filled = 0x7f04002f;

    public static int tab_search = 0x7f040030;

    public static int tab_sun = 0x7f040031;

    public static int tab_sun_filled = 0x7f040032;

    public static int tab_wish = 0x7f040033;

    public static int tab_wish_filled = 0x7f040034;

    public static int tab_you = 0x7f040035;

    public static int tab_you_filled = 0x7f040036;
  }

  public static final class id {
    private id() {}

    public static int widget_course = 0x7f050076;

    public static int widget_heading = 0x7f050077;

    public static int widget_root = 0x7f050078;

    public static int widget_streak = 0x7f050079;

    public static int widget_title = 0x7f05007a;
  }

  public static final class layout {
    private layout() {}

    public static int today_widget = 0x7f070009;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;
  }

  public static final class plurals {
    private plurals() {}

    public static int about_days = 0x7f090000;

    public static int certificate_finish_all = 0x7f090001;

    public static int days_in_a_row_caps = 0x7f090002;

    public static int streak_days = 0x7f090003;

    public static int streak_in_row = 0x7f090004;

    public static int today_lessons_due = 0x7f090005;

    public static int today_lessons_read = 0x7f090006;

    public static int wished_by_others = 0x7f090007;

    public static int wished_by_reader_others = 0x7f090008;

    public static int wished_by_you_others = 0x7f090009;
  }

  public static final class string {
    private string() {}

    public static int about_advice = 0x7f0b0000;

    public static int about_lessons = 0x7f0b0001;

    public static int about_reports = 0x7f0b0002;

    public static int about_research = 0x7f0b0003;

    public static int about_sources = 0x7f0b0004;

    public static int about_this_course = 0x7f0b0005;

    public static int account_name = 0x7f0b01ef;

    public static int account_save = 0x7f0b01f0;

    public static int add_email_method = 0x7f0b0006;

    public static int add_your_name = 0x7f0b0007;

    public static int ai_written = 0x7f0b0008;

    public static int all_lessons = 0x7f0b0009;

    public static int already_learning = 0x7f0b000a;

    public static int app_name = 0x7f0b000e;

    public static int apple_method_linked = 0x7f0b000f;

    public static int arrives = 0x7f0b0010;

    public static int arrives_at = 0x7f0b0011;

    public static int ask_sign_in = 0x7f0b0012;

    public static int back_anytime = 0x7f0b0013;

    public static int back_keeps = 0x7f0b0014;

    public static int back_lesson = 0x7f0b0015;

    public static int back_more = 0x7f0b0016;

    public static int back_stop = 0x7f0b0017;

    public static int because_finished = 0x7f0b0018;

    public static int because_learning = 0x7f0b0019;

    public static int because_read = 0x7f0b001a;

    public static int catalog_pick = 0x7f0b0022;

    public static int certificate_name = 0x7f0b01f1;

    public static int certificate_peek = 0x7f0b0023;

    public static int certificates_empty = 0x7f0b0024;

    public static int certificates_empty_detail = 0x7f0b0025;

    public static int certificates_label = 0x7f0b0026;

    public static int change_name = 0x7f0b01f2;

    public static int change_name_on_it = 0x7f0b0027;

    public static int change_time = 0x7f0b0028;

    public static int choose_keep = 0x7f0b0029;

    public static int continue_learning = 0x7f0b003e;

    public static int continue_today = 0x7f0b003f;

    public static int cooldown = 0x7f0b0040;

    public static int course_drop = 0x7f0b01f3;

    public static int course_drop_action = 0x7f0b01f4;

    public static int course_lesson = 0x7f0b0041;

    public static int course_pace = 0x7f0b0042;

    public static int courses_count = 0x7f0b0043;

    public static int courses_link = 0x7f0b0044;

    public static int courses_wait = 0x7f0b0045;

    public static int courses_wait_one = 0x7f0b0046;

    public static int credit_anonymous = 0x7f0b0047;

    public static int credit_as = 0x7f0b0048;

    public static int credit_as_reader = 0x7f0b0049;

    public static int credit_change = 0x7f0b004a;

    public static int credit_detail = 0x7f0b004b;

    public static int credit_named = 0x7f0b004c;

    public static int credit_question = 0x7f0b004d;

    public static int date_short = 0x7f0b004e;

    public static int date_today = 0x7f0b004f;

    public static int delete_confirm = 0x7f0b0052;

    public static int delete_detail = 0x7f0b0053;

    public static int disable_notifications = 0x7f0b0054;

    public static int dismiss = 0x7f0b0055;

    public static int done = 0x7f0b0056;

    public static int draft_detail = 0x7f0b0057;

    public static int draft_request = 0x7f0b0058;

    public static int draft_requested = 0x7f0b0059;

    public static int draft_requested_detail = 0x7f0b005a;

    public static int each_day = 0x7f0b005c;

    public static int each_day_amount = 0x7f0b005d;

    public static int email_code = 0x7f0b01f5;

    public static int email_code_sent = 0x7f0b005e;

    public static int email_intro = 0x7f0b005f;

    public static int email_intro_wish = 0x7f0b0060;

    public static int email_method_linked = 0x7f0b0061;

    public static int email_verified = 0x7f0b0062;

    public static int empty_catalog = 0x7f0b0063;

    public static int enable_notifications = 0x7f0b0064;

    public static int enough_for_today = 0x7f0b0065;

    public static int error_account_changed = 0x7f0b0066;

    public static int error_bad_email = 0x7f0b0067;

    public static int error_check_device = 0x7f0b0068;

    public static int error_code = 0x7f0b0069;

    public static int error_email_taken = 0x7f0b006a;

    public static int error_generic = 0x7f0b006b;

    public static int error_rate_limit = 0x7f0b006c;

    public static int error_server = 0x7f0b006d;

    public static int error_verification = 0x7f0b006e;

    public static int existing_account_confirmation = 0x7f0b006f;

    public static int feedback_another = 0x7f0b0071;

    public static int feedback_detail = 0x7f0b0072;

    public static int feedback_outline = 0x7f0b0073;

    public static int feedback_sent = 0x7f0b0074;

    public static int feedback_title = 0x7f0b0075;

    public static int finished = 0x7f0b0076;

    public static int finished_label = 0x7f0b0077;

    public static int finished_lessons = 0x7f0b0078;

    public static int first_read = 0x7f0b0079;

    public static int flag_finance = 0x7f0b007a;

    public static int flag_health = 0x7f0b007b;

    public static int flag_legal = 0x7f0b007c;

    public static int friends_account_detail = 0x7f0b007d;

    public static int from_8am = 0x7f0b01f6;

    public static int group_count = 0x7f0b007e;

    public static int group_learning = 0x7f0b007f;

    public static int group_requested = 0x7f0b0080;

    public static int group_saved = 0x7f0b0081;

    public static int keep_reading = 0x7f0b01f7;

    public static int lesson_count = 0x7f0b0084;

    public static int lesson_line = 0x7f0b0085;

    public static int lesson_not_counted = 0x7f0b0086;

    public static int lesson_not_counted_detail = 0x7f0b0087;

    public static int lesson_of = 0x7f0b0088;

    public static int lesson_position = 0x7f0b0089;

    public static int lesson_sync_pending = 0x7f0b008a;

    public static int lesson_tomorrow = 0x7f0b008b;

    public static int lesson_tomorrow_line = 0x7f0b008c;

    public static int lesson_writing = 0x7f0b008d;

    public static int lessons = 0x7f0b008e;

    public static int lessons_left = 0x7f0b008f;

    public static int lessons_total = 0x7f0b0090;

    public static int locked_summary = 0x7f0b0091;

    public static int long_lessons_arrive_in = 0x7f0b01f8;

    public static int longest_streak = 0x7f0b0092;

    public static int mine_empty = 0x7f0b00d5;

    public static int minutes = 0x7f0b00d6;

    public static int more = 0x7f0b00d7;

    public static int more_category = 0x7f0b00d8;

    public static int more_like_this = 0x7f0b00d9;

    public static int more_names = 0x7f0b00da;

    public static int name_field = 0x7f0b01f9;

    public static int name_goes_on = 0x7f0b00db;

    public static int name_label = 0x7f0b00dc;

    public static int name_on_certificate = 0x7f0b00dd;

    public static int name_save = 0x7f0b00de;

    public static int next_lesson_of = 0x7f0b00e0;

    public static int no_slots = 0x7f0b00e1;

    public static int not_written = 0x7f0b00e3;

    public static int notebook_a_reminder_for_your_lesson = 0x7f0b00e4;

    public static int notebook_about = 0x7f0b00e5;

    public static int notebook_account = 0x7f0b00e6;

    public static int notebook_all_categories = 0x7f0b00e7;

    public static int notebook_back = 0x7f0b00e8;

    public static int notebook_beta_preview = 0x7f0b00e9;

    public static int notebook_bring_your_progress_with_you = 0x7f0b00ea;

    public static int notebook_browse_courses = 0x7f0b00eb;

    public static int notebook_can_t_find_your_course = 0x7f0b00ec;

    public static int notebook_cancel = 0x7f0b00ed;

    public static int notebook_categories = 0x7f0b00ee;

    public static int notebook_change_email = 0x7f0b00ef;

    public static int notebook_check_your_email = 0x7f0b00f0;

    public static int notebook_choose_a_course_to_keep = 0x7f0b00f1;

    public static int notebook_close = 0x7f0b00f2;

    public static int notebook_commit_to_more_courses_at_once_your_wishes_get_reviewed_first = 0x7f0b01fa;

    public static int notebook_commitment = 0x7f0b01fb;

    public static int notebook_courses = 0x7f0b00f3;

    public static int notebook_courses_and_what_they_cover = 0x7f0b01fc;

    public static int notebook_courses_you_save_or_commit_to_will_appear_here = 0x7f0b01fd;

    public static int notebook_current_plan = 0x7f0b00f4;

    public static int notebook_delete_account = 0x7f0b00f5;

    public static int notebook_done_for_today = 0x7f0b00f6;

    public static int notebook_email_address = 0x7f0b00f7;

    public static int notebook_i_ll_read_one_lesson_a_day_until_it_s_done_i_accept_that_none_of_it_will_be_useful = 0x7f0b01fe;

    public static int notebook_in_a_row = 0x7f0b00f8;

    public static int notebook_keep_browsing = 0x7f0b00f9;

    public static int notebook_keep_reading_as_a_guest = 0x7f0b00fa;

    public static int notebook_lesson_outline = 0x7f0b00fb;

    public static int notebook_maybe_later = 0x7f0b00fc;

    public static int notebook_name_on_certificates = 0x7f0b00fd;

    public static int notebook_no_courses_in_this_language_yet = 0x7f0b00fe;

    public static int notebook_no_matching_courses = 0x7f0b01ff;

    public static int notebook_ok = 0x7f0b00ff;

    public static int notebook_or_something_new = 0x7f0b0200;

    public static int notebook_pick_up_where_you_left_off = 0x7f0b0100;

    public static int notebook_plus_is_active_on_this_account = 0x7f0b0101;

    public static int notebook_purchases_aren_t_available_in_this_android_build = 0x7f0b0102;

    public static int notebook_read_lesson_1_first = 0x7f0b0103;

    public static int notebook_read_the_next_lesson = 0x7f0b0201;

    public static int notebook_read_today = 0x7f0b0104;

    public static int notebook_reading = 0x7f0b0105;

    public static int notebook_reading_language = 0x7f0b0106;

    public static int notebook_reading_on_this_device_as_a_guest = 0x7f0b0107;

    public static int notebook_related_courses = 0x7f0b0202;

    public static int notebook_request_another_course_on_this_topic = 0x7f0b0203;

    public static int notebook_retry_lesson_outline = 0x7f0b0108;

    public static int notebook_save_name = 0x7f0b0109;

    public static int notebook_search = 0x7f0b0204;

    public static int notebook_searching = 0x7f0b010a;

    public static int notebook_see_your_certificate = 0x7f0b010b;

    public static int notebook_send_another_code = 0x7f0b010c;

    public static int notebook_settings = 0x7f0b010d;

    public static int notebook_share_certificate = 0x7f0b0205;

    public static int notebook_sign_in_with_email = 0x7f0b010e;

    public static int notebook_sign_in_with_your_email_to_keep_your_courses_across_devices = 0x7f0b010f;

    public static int notebook_sign_out = 0x7f0b0110;

    public static int notebook_something_new = 0x7f0b0206;

    public static int notebook_start_learning = 0x7f0b0111;

    public static int notebook_stop_this_commitment = 0x7f0b0207;

    public static int notebook_suggest_a_change_to_the_outline = 0x7f0b0208;

    public static int notebook_system_notification_settings = 0x7f0b0112;

    public static int notebook_the_outline_and_first_lesson_are_still_to_come = 0x7f0b0209;

    public static int notebook_today = 0x7f0b0113;

    public static int notebook_tomorrow = 0x7f0b0114;

    public static int notebook_try_plus_during_the_preview_there_s_no_charge = 0x7f0b0115;

    public static int notebook_try_preview_plus = 0x7f0b0116;

    public static int notebook_useless_plus = 0x7f0b0117;

    public static int notebook_verification_code = 0x7f0b0118;

    public static int notebook_verify = 0x7f0b0119;

    public static int notebook_version = 0x7f0b011a;

    public static int notebook_view_plus = 0x7f0b011b;

    public static int notebook_we_ll_tell_you_when_it_s_here = 0x7f0b011c;

    public static int notebook_wish_for_this_course = 0x7f0b020a;

    public static int notebook_you_can_stop_whenever_you_like = 0x7f0b011d;

    public static int notebook_your_certificate = 0x7f0b011e;

    public static int notebook_your_courses = 0x7f0b011f;

    public static int notice_code = 0x7f0b0120;

    public static int notice_permission = 0x7f0b0121;

    public static int notifications_detail = 0x7f0b0122;

    public static int notifications_off = 0x7f0b0123;

    public static int offline = 0x7f0b0124;

    public static int open = 0x7f0b020b;

    public static int open_dialer = 0x7f0b0125;

    public static int open_link = 0x7f0b0126;

    public static int or_something_new = 0x7f0b0127;

    public static int outline_about = 0x7f0b0128;

    public static int outline_lesson = 0x7f0b0129;

    public static int plan_free = 0x7f0b012a;

    public static int plan_plus = 0x7f0b012b;

    public static int plan_preview = 0x7f0b012c;

    public static int plus_more_courses = 0x7f0b012d;

    public static int privacy = 0x7f0b012e;

    public static int rank = 0x7f0b0131;

    public static int read_count = 0x7f0b0132;

    public static int read_done = 0x7f0b0133;

    public static int read_first_not_sure = 0x7f0b0134;

    public static int read_lesson_n = 0x7f0b0135;

    public static int read_next_one = 0x7f0b0136;

    public static int read_summary = 0x7f0b0137;

    public static int related_label = 0x7f0b0138;

    public static int reminder_for = 0x7f0b0139;

    public static int reminder_intro = 0x7f0b013a;

    public static int reminder_intro_wishes = 0x7f0b013b;

    public static int reminder_off = 0x7f0b013c;

    public static int remove_from_your_courses = 0x7f0b013d;

    public static int request_limit_day = 0x7f0b013e;

    public static int request_limit_minute = 0x7f0b013f;

    public static int retry = 0x7f0b0140;

    public static int sample = 0x7f0b0141;

    public static int save_later = 0x7f0b0142;

    public static int saved = 0x7f0b020c;

    public static int search_clear = 0x7f0b0143;

    public static int search_courses = 0x7f0b0144;

    public static int search_nothing = 0x7f0b0145;

    public static int search_wish = 0x7f0b0146;

    public static int search_wish_detail = 0x7f0b0147;

    public static int see_course = 0x7f0b0148;

    public static int see_it = 0x7f0b0149;

    public static int send_code = 0x7f0b014b;

    public static int set_name = 0x7f0b020d;

    public static int settings_notifications = 0x7f0b014c;

    public static int settings_plan = 0x7f0b014d;

    public static int settings_turn_on_notifications = 0x7f0b014e;

    public static int share = 0x7f0b020e;

    public static int share_course = 0x7f0b014f;

    public static int show_it_off = 0x7f0b0150;

    public static int sign_out_confirm = 0x7f0b0151;

    public static int sign_out_detail = 0x7f0b0152;

    public static int start = 0x7f0b0154;

    public static int start_learning_label = 0x7f0b0155;

    public static int start_success = 0x7f0b0156;

    public static int started = 0x7f0b0157;

    public static int started_stamp = 0x7f0b0158;

    public static int starts = 0x7f0b0159;

    public static int starts_today = 0x7f0b015a;

    public static int starts_tomorrow = 0x7f0b015b;

    public static int state_active = 0x7f0b015c;

    public static int state_finished = 0x7f0b015e;

    public static int state_locked = 0x7f0b015f;

    public static int state_open = 0x7f0b0162;

    public static int state_pending = 0x7f0b0163;

    public static int state_read = 0x7f0b0164;

    public static int state_reading = 0x7f0b0165;

    public static int state_stopped = 0x7f0b0166;

    public static int stop = 0x7f0b0168;

    public static int stop_confirm = 0x7f0b0169;

    public static int stop_course = 0x7f0b016a;

    public static int stop_detail = 0x7f0b016b;

    public static int stopped_at = 0x7f0b016c;

    public static int stopped_lesson = 0x7f0b016d;

    public static int summary_by_state = 0x7f0b016e;

    public static int support = 0x7f0b016f;

    public static int switch_account_detail = 0x7f0b0170;

    public static int takes = 0x7f0b0173;

    public static int thanks_empty = 0x7f0b0175;

    public static int thanks_label = 0x7f0b0176;

    public static int today_done = 0x7f0b0177;

    public static int today_empty = 0x7f0b0178;

    public static int today_explore = 0x7f0b0179;

    public static int ui_language_tag = 0x7f0b017c;

    public static int update_available = 0x7f0b017d;

    public static int update_check = 0x7f0b017e;

    public static int update_checking = 0x7f0b017f;

    public static int update_current = 0x7f0b0180;

    public static int update_download = 0x7f0b0181;

    public static int update_error = 0x7f0b0182;

    public static int update_install_error = 0x7f0b0183;

    public static int update_later = 0x7f0b0184;

    public static int update_retry = 0x7f0b0185;

    public static int update_title = 0x7f0b0186;

    public static int use_existing_account = 0x7f0b0187;

    public static int webview_update = 0x7f0b0188;

    public static int whats_new = 0x7f0b0189;

    public static int when_you_finish = 0x7f0b018a;

    public static int widget_detail = 0x7f0b020f;

    public static int widget_dismiss = 0x7f0b018b;

    public static int widget_done = 0x7f0b018c;

    public static int widget_heading = 0x7f0b018d;

    public static int widget_hint_title = 0x7f0b018e;

    public static int widget_instructions = 0x7f0b018f;

    public static int widget_label = 0x7f0b0190;

    public static int widget_open = 0x7f0b0191;

    public static int widget_summary = 0x7f0b0192;

    public static int widget_today = 0x7f0b0193;

    public static int wish_about_another = 0x7f0b0194;

    public static int wish_about_outline = 0x7f0b0195;

    public static int wish_already_written = 0x7f0b0196;

    public static int wish_another_heading = 0x7f0b0197;

    public static int wish_another_hint = 0x7f0b0198;

    public static int wish_asked_courses = 0x7f0b0199;

    public static int wish_asked_pending = 0x7f0b019a;

    public static int wish_asked_pending_friends = 0x7f0b019b;

    public static int wish_checking_copy = 0x7f0b019c;

    public static int wish_compose_heading = 0x7f0b019d;

    public static int wish_courses_note = 0x7f0b019e;

    public static int wish_declined_copy = 0x7f0b019f;

    public static int wish_detail_title = 0x7f0b01a0;

    public static int wish_edit = 0x7f0b01a1;

    public static int wish_exists_copy = 0x7f0b01a2;

    public static int wish_exists_detail = 0x7f0b01a3;

    public static int wish_explore = 0x7f0b01a4;

    public static int wish_field_feedback = 0x7f0b01a5;

    public static int wish_field_wish = 0x7f0b01a6;

    public static int wish_follow = 0x7f0b01a7;

    public static int wish_free = 0x7f0b01a8;

    public static int wish_free_courses = 0x7f0b01a9;

    public static int wish_free_plus = 0x7f0b01aa;

    public static int wish_granted_on = 0x7f0b01ab;

    public static int wish_guide = 0x7f0b01ac;

    public static int wish_guide_link = 0x7f0b01ad;

    public static int wish_human_review = 0x7f0b01ae;

    public static int wish_ideas = 0x7f0b01af;

    public static int wish_in_line_since = 0x7f0b01b0;

    public static int wish_intro = 0x7f0b01b1;

    public static int wish_made = 0x7f0b01b2;

    public static int wish_made_copy = 0x7f0b01b3;

    public static int wish_made_friends = 0x7f0b01b4;

    public static int wish_new_action = 0x7f0b01b5;

    public static int wish_next = 0x7f0b01b6;

    public static int wish_open_course = 0x7f0b01b7;

    public static int wish_outline_heading = 0x7f0b01b8;

    public static int wish_outline_hint = 0x7f0b01b9;

    public static int wish_plus_checking = 0x7f0b01ba;

    public static int wish_queued_copy = 0x7f0b01bb;

    public static int wish_queued_detail = 0x7f0b01bc;

    public static int wish_read_lesson = 0x7f0b01bd;

    public static int wish_read_only = 0x7f0b0210;

    public static int wish_ready_open = 0x7f0b01be;

    public static int wish_review_copy = 0x7f0b01bf;

    public static int wish_send = 0x7f0b01c0;

    public static int wish_send_anyway = 0x7f0b01c1;

    public static int wish_sent = 0x7f0b01c2;

    public static int wish_sign_in = 0x7f0b01c3;

    public static int wish_similar_courses = 0x7f0b01c4;

    public static int wish_something_else = 0x7f0b01c5;

    public static int wish_status_checking = 0x7f0b01c6;

    public static int wish_status_declined = 0x7f0b01c7;

    public static int wish_status_exists = 0x7f0b01c8;

    public static int wish_status_granted = 0x7f0b01c9;

    public static int wish_status_ready = 0x7f0b01ca;

    public static int wish_status_review = 0x7f0b01cb;

    public static int wish_step_four_copy = 0x7f0b01cc;

    public static int wish_step_four_friends = 0x7f0b01cd;

    public static int wish_step_granted = 0x7f0b01ce;

    public static int wish_step_one_copy = 0x7f0b01cf;

    public static int wish_step_ready = 0x7f0b01d0;

    public static int wish_step_three_copy = 0x7f0b01d1;

    public static int wish_step_two_copy = 0x7f0b01d2;

    public static int wish_step_wished = 0x7f0b01d3;

    public static int wish_step_writing = 0x7f0b01d4;

    public static int wish_submit = 0x7f0b01d5;

    public static int wish_suggested = 0x7f0b01d6;

    public static int wish_title = 0x7f0b01d7;

    public static int wish_topic_help = 0x7f0b01d8;

    public static int wish_topic_hint = 0x7f0b01d9;

    public static int wish_track_checking = 0x7f0b01da;

    public static int wish_track_declined = 0x7f0b01db;

    public static int wish_track_exists = 0x7f0b01dc;

    public static int wish_track_queued = 0x7f0b01dd;

    public static int wish_track_ready = 0x7f0b01de;

    public static int wish_track_start = 0x7f0b01df;

    public static int wish_unavailable = 0x7f0b01e0;

    public static int wish_updates_independent = 0x7f0b01e1;

    public static int wish_view_all = 0x7f0b01e2;

    public static int wish_view_course = 0x7f0b01e3;

    public static int wish_wished = 0x7f0b01e4;

    public static int wish_write = 0x7f0b01e5;

    public static int wish_you = 0x7f0b01e6;

    public static int wish_your_wishes = 0x7f0b01e7;

    public static int wished_by = 0x7f0b01e8;

    public static int wished_by_reader = 0x7f0b01e9;

    public static int wished_by_you = 0x7f0b01ea;

    public static int wisher_named = 0x7f0b0211;

    public static int writing = 0x7f0b01eb;

    public static int you = 0x7f0b01ec;

    public static int your_email = 0x7f0b01ed;

    public static int your_name_title = 0x7f0b01ee;
  }

  public static final class style {
    private style() {}

    public static int Theme_Notebook = 0x7f0c0000;
  }

  public static final class xml {
    private xml() {}

    public static int certificates = 0x7f0e0000;

    public static int locales_config = 0x7f0e0001;

    public static int today_widget = 0x7f0e0002;
  }
}
