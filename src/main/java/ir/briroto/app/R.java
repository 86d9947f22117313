package ir.briroto.app;

public final class R {
    private R() {}

    public static final class anim {
        private anim() {}

        public static int home_widget_eye_in = 2130771993;
        public static int home_widget_snow_in_far = 2130771994;
        public static int home_widget_snow_in_near = 2130771995;
        public static int home_widget_snow_out_far = 2130771996;
        public static int home_widget_snow_out_near = 2130771997;
    }

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2131034183;
        public static int notification_accent = 2131034196;
        public static int notification_break = 2131034198;
        public static int notification_track = 2131034201;
        public static int splashBackground = 2131034216;
        public static int widget_brand = 2131034225;
        public static int widget_info = 2131034226;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131165301;
        public static int ic_launcher_foreground = 2131165302;
        public static int ic_stat_timer = 2131165303;
        public static int splash = 2131165394;
        public static int splash_icon = 2131165395;
        public static int widget_dot_brand = 2131165399;
        public static int widget_dot_info = 2131165400;
        public static int widget_home_fallback = 2131165401;
    }

    public static final class font {
        private font() {}

        public static int peyda_clock = 2131230720;
        public static int peyda_fanum_black = 2131230721;
        public static int peyda_fanum_bold = 2131230722;
        public static int peyda_fanum_extrabold = 2131230723;
    }

    public static final class id {
        private id() {}

        public static int home_widget_clock = 2131296366;
        public static int home_widget_clock_box = 2131296367;
        public static int home_widget_eye = 2131296368;
        public static int home_widget_eyes = 2131296369;
        public static int home_widget_picture = 2131296370;
        public static int home_widget_root = 2131296371;
        public static int home_widget_snow_far = 2131296372;
        public static int home_widget_snow_far_a = 2131296373;
        public static int home_widget_snow_far_b = 2131296374;
        public static int home_widget_snow_near = 2131296375;
        public static int home_widget_snow_near_a = 2131296376;
        public static int home_widget_snow_near_b = 2131296377;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131492892;
        public static int home_widget = 2131492897;
        public static int home_widget_eye = 2131492898;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_adaptive_back = 2131558401;
        public static int ic_launcher_adaptive_fore = 2131558402;
        public static int ic_launcher_monochrome = 2131558403;
        public static int ic_launcher_round = 2131558404;
    }

    public static final class raw {
        private raw() {}

        public static int alert_bell = 2131623936;
        public static int alert_chime = 2131623937;
        public static int alert_digital = 2131623938;
        public static int alert_soft = 2131623939;
        public static int cue_pause = 2131623940;
        public static int cue_start = 2131623941;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131689500;
        public static int asset_statements = 2131689501;
        public static int custom_url_scheme = 2131689528;
        public static int focus_music_channel = 2131689560;
        public static int gcm_defaultSenderId = 2131689561;
        public static int google_api_key = 2131689562;
        public static int google_app_id = 2131689563;
        public static int google_crash_reporting_api_key = 2131689564;
        public static int google_storage_bucket = 2131689565;
        public static int notice_notification_channel = 2131689573;
        public static int notice_notification_channel_description = 2131689574;
        public static int package_name = 2131689575;
        public static int play_notification_channel = 2131689576;
        public static int play_notification_channel_description = 2131689577;
        public static int project_id = 2131689578;
        public static int reminder_notification_channel = 2131689579;
        public static int reminder_notification_channel_description = 2131689580;
        public static int timer_break_finished = 2131689583;
        public static int timer_break_title = 2131689584;
        public static int timer_checkin_body = 2131689585;
        public static int timer_checkin_confirm = 2131689586;
        public static int timer_checkin_missed_body = 2131689587;
        public static int timer_checkin_missed_title = 2131689588;
        public static int timer_checkin_title = 2131689589;
        public static int timer_countdown_body = 2131689590;
        public static int timer_countdown_title = 2131689591;
        public static int timer_focus_finished = 2131689592;
        public static int timer_focus_title = 2131689593;
        public static int timer_notification_channel = 2131689594;
        public static int timer_notification_channel_description = 2131689595;
        public static int timer_ongoing_channel = 2131689596;
        public static int timer_ongoing_channel_description = 2131689597;
        public static int timer_ongoing_countdown = 2131689598;
        public static int timer_ongoing_focus = 2131689599;
        public static int timer_ongoing_free = 2131689600;
        public static int timer_ongoing_left = 2131689601;
        public static int timer_ongoing_long = 2131689602;
        public static int timer_ongoing_pause = 2131689603;
        public static int timer_ongoing_paused_title = 2131689604;
        public static int timer_ongoing_rest = 2131689605;
        public static int timer_ongoing_resume = 2131689606;
        public static int timer_ongoing_short = 2131689607;
        public static int timer_ongoing_skip_break = 2131689608;
        public static int timer_ongoing_spent = 2131689609;
        public static int timer_ongoing_stopwatch = 2131689610;
        public static int timer_start_break = 2131689611;
        public static int timer_start_focus = 2131689612;
        public static int timer_stopwatch_cap_body = 2131689613;
        public static int timer_stopwatch_cap_title = 2131689614;
        public static int title_activity_main = 2131689615;
        public static int widget_description = 2131689616;
        public static int widget_running = 2131689617;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131755013;
        public static int AppTheme_NoActionBar = 2131755014;
        public static int AppTheme_NoActionBarLaunch = 2131755015;
    }

    public static final class xml {
        private xml() {}

        public static int config = 2131886080;
        public static int file_paths = 2131886081;
        public static int home_widget_info = 2131886082;
    }
}
