package app.fenbevo.useless;

public final class R {
    private R() {}

    public static final class color {
        public static int notebook_ink = 0x7f02000f;
        public static int notebook_paper = 0x7f020010;
        public static int notebook_secondary = 0x7f020011;

        private color() {}
    }

    public static final class drawable {
        public static int ic_notification = 0x7f04001b;
        public static int notebook_icon = 0x7f04001c;

        private drawable() {}
    }

    public static final class id {
        public static int widget_course = 0x7f050076;
        public static int widget_root = 0x7f050077;
        public static int widget_title = 0x7f050078;

        private id() {}
    }

    public static final class layout {
        public static int today_widget = 0x7f070009;

        private layout() {}
    }

    public static final class string {
        public static int app_name = 0x7f090003;
        public static int notebook_a_reminder_for_your_lesson = 0x7f090069;
        public static int notebook_about = 0x7f09006a;
        public static int notebook_account = 0x7f09006b;
        public static int notebook_all_categories = 0x7f09006c;
        public static int notebook_back = 0x7f09006d;
        public static int notebook_beta_preview = 0x7f09006e;
        public static int notebook_bring_your_progress_with_you = 0x7f09006f;
        public static int notebook_browse_courses = 0x7f090070;
        public static int notebook_can_t_find_your_course = 0x7f090071;
        public static int notebook_cancel = 0x7f090072;
        public static int notebook_categories = 0x7f090073;
        public static int notebook_change_email = 0x7f090074;
        public static int notebook_check_your_email = 0x7f090075;
        public static int notebook_choose_a_course_to_keep = 0x7f090076;
        public static int notebook_close = 0x7f090077;
        public static int notebook_commit_to_more_courses_at_once_your_wishes_get_reviewed_first = 0x7f090078;
        public static int notebook_commitment = 0x7f090079;
        public static int notebook_courses = 0x7f09007a;
        public static int notebook_courses_and_what_they_cover = 0x7f09007b;
        public static int notebook_courses_you_save_or_commit_to_will_appear_here = 0x7f09007c;
        public static int notebook_current_plan = 0x7f09007d;
        public static int notebook_delete_account = 0x7f09007e;
        public static int notebook_done_for_today = 0x7f09007f;
        public static int notebook_email_address = 0x7f090080;
        public static int notebook_i_ll_read_one_lesson_a_day_until_it_s_done_i_accept_that_none_of_it_will_be_useful = 0x7f090081;
        public static int notebook_in_a_row = 0x7f090082;
        public static int notebook_keep_browsing = 0x7f090083;
        public static int notebook_keep_reading_as_a_guest = 0x7f090084;
        public static int notebook_lesson_outline = 0x7f090085;
        public static int notebook_maybe_later = 0x7f090086;
        public static int notebook_name_on_certificates = 0x7f090087;
        public static int notebook_no_courses_in_this_language_yet = 0x7f090088;
        public static int notebook_no_matching_courses = 0x7f090089;
        public static int notebook_ok = 0x7f09008a;
        public static int notebook_or_something_new = 0x7f09008b;
        public static int notebook_pick_up_where_you_left_off = 0x7f09008c;
        public static int notebook_plus_is_active_on_this_account = 0x7f09008d;
        public static int notebook_purchases_aren_t_available_in_this_android_build = 0x7f09008e;
        public static int notebook_read_lesson_1_first = 0x7f09008f;
        public static int notebook_read_the_next_lesson = 0x7f090090;
        public static int notebook_read_today = 0x7f090091;
        public static int notebook_reading = 0x7f090092;
        public static int notebook_reading_language = 0x7f090093;
        public static int notebook_reading_on_this_device_as_a_guest = 0x7f090094;
        public static int notebook_related_courses = 0x7f090095;
        public static int notebook_request_another_course_on_this_topic = 0x7f090096;
        public static int notebook_retry_lesson_outline = 0x7f090097;
        public static int notebook_save_name = 0x7f090098;
        public static int notebook_search = 0x7f090099;
        public static int notebook_see_your_certificate = 0x7f09009a;
        public static int notebook_send_another_code = 0x7f09009b;
        public static int notebook_settings = 0x7f09009c;
        public static int notebook_share_certificate = 0x7f09009d;
        public static int notebook_sign_in_with_email = 0x7f09009e;
        public static int notebook_sign_in_with_your_email_to_keep_your_courses_across_devices = 0x7f09009f;
        public static int notebook_sign_out = 0x7f0900a0;
        public static int notebook_start_learning = 0x7f0900a1;
        public static int notebook_stop_this_commitment = 0x7f0900a2;
        public static int notebook_suggest_a_change_to_the_outline = 0x7f0900a3;
        public static int notebook_system_notification_settings = 0x7f0900a4;
        public static int notebook_the_outline_and_first_lesson_are_still_to_come = 0x7f0900a5;
        public static int notebook_tomorrow = 0x7f0900a6;
        public static int notebook_try_plus_during_the_preview_there_s_no_charge = 0x7f0900a7;
        public static int notebook_try_preview_plus = 0x7f0900a8;
        public static int notebook_useless_plus = 0x7f0900a9;
        public static int notebook_verification_code = 0x7f0900aa;
        public static int notebook_verify = 0x7f0900ab;
        public static int notebook_version = 0x7f0900ac;
        public static int notebook_view_plus = 0x7f0900ad;
        public static int notebook_we_ll_tell_you_when_it_s_here = 0x7f0900ae;
        public static int notebook_wish_for_this_course = 0x7f0900af;
        public static int notebook_you_can_stop_whenever_you_like = 0x7f0900b0;
        public static int notebook_your_certificate = 0x7f0900b1;
        public static int notebook_your_courses = 0x7f0900b2;
        public static int widget_dismiss = 0x7f0900c0;
        public static int widget_hint_title = 0x7f0900c1;
        public static int widget_instructions = 0x7f0900c2;
        public static int widget_open = 0x7f0900c3;
        public static int widget_today = 0x7f0900c4;
        public static int wish_about_another = 0x7f0900c5;
        public static int wish_about_outline = 0x7f0900c6;
        public static int wish_already_written = 0x7f0900c7;
        public static int wish_another_heading = 0x7f0900c8;
        public static int wish_another_hint = 0x7f0900c9;
        public static int wish_asked_courses = 0x7f0900ca;
        public static int wish_asked_pending = 0x7f0900cb;
        public static int wish_checking_copy = 0x7f0900cc;
        public static int wish_compose_heading = 0x7f0900cd;
        public static int wish_declined_copy = 0x7f0900ce;
        public static int wish_detail_title = 0x7f0900cf;
        public static int wish_edit = 0x7f0900d0;
        public static int wish_exists_copy = 0x7f0900d1;
        public static int wish_exists_detail = 0x7f0900d2;
        public static int wish_explore = 0x7f0900d3;
        public static int wish_field_feedback = 0x7f0900d4;
        public static int wish_field_wish = 0x7f0900d5;
        public static int wish_follow = 0x7f0900d6;
        public static int wish_free = 0x7f0900d7;
        public static int wish_free_courses = 0x7f0900d8;
        public static int wish_free_plus = 0x7f0900d9;
        public static int wish_granted_on = 0x7f0900da;
        public static int wish_guide = 0x7f0900db;
        public static int wish_guide_link = 0x7f0900dc;
        public static int wish_human_review = 0x7f0900dd;
        public static int wish_ideas = 0x7f0900de;
        public static int wish_in_line_since = 0x7f0900df;
        public static int wish_intro = 0x7f0900e0;
        public static int wish_made = 0x7f0900e1;
        public static int wish_made_copy = 0x7f0900e2;
        public static int wish_made_friends = 0x7f0900e3;
        public static int wish_new_action = 0x7f0900e4;
        public static int wish_next = 0x7f0900e5;
        public static int wish_open_course = 0x7f0900e6;
        public static int wish_outline_heading = 0x7f0900e7;
        public static int wish_outline_hint = 0x7f0900e8;
        public static int wish_plus_checking = 0x7f0900e9;
        public static int wish_queued_copy = 0x7f0900ea;
        public static int wish_queued_detail = 0x7f0900eb;
        public static int wish_read_lesson = 0x7f0900ec;
        public static int wish_read_only = 0x7f0900ed;
        public static int wish_ready_open = 0x7f0900ee;
        public static int wish_review_copy = 0x7f0900ef;
        public static int wish_send = 0x7f0900f0;
        public static int wish_send_anyway = 0x7f0900f1;
        public static int wish_sent = 0x7f0900f2;
        public static int wish_sign_in = 0x7f0900f3;
        public static int wish_similar_courses = 0x7f0900f4;
        public static int wish_status_checking = 0x7f0900f5;
        public static int wish_status_declined = 0x7f0900f6;
        public static int wish_status_exists = 0x7f0900f7;
        public static int wish_status_granted = 0x7f0900f8;
        public static int wish_status_ready = 0x7f0900f9;
        public static int wish_status_review = 0x7f0900fa;
        public static int wish_step_four_copy = 0x7f0900fb;
        public static int wish_step_four_friends = 0x7f0900fc;
        public static int wish_step_granted = 0x7f0900fd;
        public static int wish_step_one_copy = 0x7f0900fe;
        public static int wish_step_ready = 0x7f0900ff;
        public static int wish_step_three_copy = 0x7f090100;
        public static int wish_step_two_copy = 0x7f090101;
        public static int wish_step_wished = 0x7f090102;
        public static int wish_step_writing = 0x7f090103;
        public static int wish_submit = 0x7f090104;
        public static int wish_suggested = 0x7f090105;
        public static int wish_title = 0x7f090106;
        public static int wish_topic_help = 0x7f090107;
        public static int wish_topic_hint = 0x7f090108;
        public static int wish_track_checking = 0x7f090109;
        public static int wish_track_declined = 0x7f09010a;
        public static int wish_track_exists = 0x7f09010b;
        public static int wish_track_queued = 0x7f09010c;
        public static int wish_track_ready = 0x7f09010d;
        public static int wish_track_start = 0x7f09010e;
        public static int wish_unavailable = 0x7f09010f;
        public static int wish_view_all = 0x7f090110;
        public static int wish_view_course = 0x7f090111;
        public static int wish_wished = 0x7f090112;
        public static int wish_write = 0x7f090113;
        public static int wish_you = 0x7f090114;
        public static int wish_your_wishes = 0x7f090115;

        private string() {}
    }

    public static final class xml {
        public static int certificates = 0x7f0c0000;
        public static int today_widget = 0x7f0c0001;

        private xml() {}
    }
}
