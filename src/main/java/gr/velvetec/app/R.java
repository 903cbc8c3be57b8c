package gr.velvetec.app;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131623964;
        public static int call_channel_name = 2131623965;
        public static int call_notification_title = 2131623974;
        public static int call_notification_text = 2131623973;
        public static int message_channel_name = 2131624009;
        public static int message_channel_desc = 2131624008;
        public static int incoming_call_channel_name = 2131624002;
        public static int custom_url_scheme = 2131623993;
        public static int gcm_defaultSenderId = 2131623995;
        public static int google_api_key = 2131623996;
        public static int google_app_id = 2131623997;
        public static int google_crash_reporting_api_key = 2131623998;
        public static int google_storage_bucket = 2131623999;
        public static int incoming_call_answer = 2131624000;
        public static int incoming_call_channel_desc = 2131624001;
        public static int incoming_call_decline = 2131624003;
        public static int incoming_call_person = 2131624004;
        public static int incoming_call_subtitle = 2131624005;
        public static int incoming_call_text = 2131624006;
        public static int incoming_call_title = 2131624007;
        public static int package_name = 2131624011;
        public static int project_id = 2131624012;
        public static int title_activity_main = 2131624015;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_call_decline = 2131165265;
        public static int bg_call_answer = 2131165264;
        public static int ic_launcher_background = 2131165303;
        public static int ic_launcher_foreground = 2131165304;
        public static int splash = 2131165319;
    }

    public static final class layout {
        private layout() {}
        public static int activity_incoming_call = 2131427356;
        public static int activity_main = 2131427357;
    }

    public static final class id {
        private id() {}
        public static int incoming_app_icon = 2131230829;
        public static int incoming_title = 2131230831;
        public static int incoming_subtitle = 2131230830;
        public static int btn_decline = 2131230790;
        public static int btn_answer = 2131230789;
    }

    public static final class color {
        private color() {}
        public static int call_decline_red = 2131034154;
        public static int call_answer_green = 2131034153;
        public static int incoming_call_bg = 2131034182;
        public static int incoming_call_text = 2131034184;
        public static int incoming_call_subtext = 2131034183;
        public static int ic_launcher_background = 2131034181;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131689477;
        public static int AppTheme_IncomingCall = 2131689478;
        public static int AppTheme_NoActionBar = 2131689479;
        public static int AppTheme_NoActionBarLaunch = 2131689480;
    }

    public static final class xml {
        private xml() {}
        public static int config = 2131820544;
        public static int data_extraction_rules = 2131820545;
        public static int file_paths = 2131820546;
    }
}
