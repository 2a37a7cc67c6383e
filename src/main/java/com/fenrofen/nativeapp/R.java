package com.fenrofen.nativeapp;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int gcm_defaultSenderId = 0x7f090015;
        public static int google_app_id = 0x7f090017;
        public static int google_api_key = 0x7f090016;
        public static int google_crash_reporting_api_key = 0x7f090018;
        public static int google_storage_bucket = 0x7f090019;
        public static int project_id = 0x7f09001e;
        public static int notification_channel_id = 0x7f09001b;
        public static int notification_channel_name = 0x7f09001c;
        public static int notification_click_action = 0x7f09001d;

        public static int app_name = 0x7f090000;
        public static int retry = 0x7f09001f;
        public static int company_name = 0x7f090013;
        public static int slogan = 0x7f090020;
        public static int load_error = 0x7f09001a;
    }

    public static final class color {
        private color() {}

        public static int brand_background = 0x7f020003;
        public static int brand_accent = 0x7f020002;
    }

    public static final class style {
        private style() {}

        public static int BaseTheme = 0x7f0a0001;
        public static int AppTheme = 0x7f0a0000;
    }

    public static final class drawable {
        private drawable() {}

        public static int app_icon = 0x7f040000;
        public static int brand_logo = 0x7f040001;
        public static int notification_icon = 0x7f04001e;
        public static int splash_background = 0x7f040024;
        public static int splash_fill = 0x7f040025;
        public static int splash_frame = 0x7f040026;
        public static int splash_logo = 0x7f040027;
        public static int splash_logo_art = 0x7f040028;
        public static int splash_progress_fill = 0x7f040029;
        public static int splash_progress_frame = 0x7f04002a;
        public static int splash_wallpaper = 0x7f04002b;
    }
}
