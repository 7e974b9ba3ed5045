package com.zalvitro.cn;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f05006d;
        public static int projection_overlay_surface = 0x7f0503b3;
        public static int projection_overlay_text = 0x7f0503b4;
        public static int projection_overlay_muted = 0x7f0503b2;
        public static int projection_overlay_action = 0x7f0503b1;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f0700aa;
        public static int ic_launcher_foreground = 0x7f0700ab;
        public static int ic_push_notification = 0x7f0700ba;
        public static int ic_smart_board_notification = 0x7f0700bc;
        public static int ic_projection_notification = 0x7f0700b6;
        public static int ic_projection_pending = 0x7f0700b7;
        public static int ic_projection_complete = 0x7f0700b4;
        public static int ic_projection_previous = 0x7f0700b8;
        public static int ic_projection_next = 0x7f0700b5;
        public static int ic_projection_retry = 0x7f0700b9;
        public static int splash = 0x7f070107;
        public static int splash_icon = 0x7f070108;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0001;
        public static int ic_launcher_foreground = 0x7f0d0002;
        public static int ic_launcher_round = 0x7f0d0003;

        private mipmap() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001e;

        private layout() {}
    }

    public static final class xml {
        public static int config = 0x7f130000;
        public static int file_paths = 0x7f130001;

        private xml() {}
    }

    public static final class string {
        public static int app_name = 0x7f10001c;
        public static int title_activity_main = 0x7f1000ca;
        public static int package_name = 0x7f1000bb;
        public static int custom_url_scheme = 0x7f100040;
        public static int gcm_defaultSenderId = 0x7f10004f;
        public static int google_api_key = 0x7f100050;
        public static int google_app_id = 0x7f100051;
        public static int google_crash_reporting_api_key = 0x7f100052;
        public static int google_storage_bucket = 0x7f100053;
        public static int project_id = 0x7f1000c1;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f11000b;
        public static int AppTheme_NoActionBar = 0x7f11000c;
        public static int AppTheme_NoActionBarLaunch = 0x7f11000e;
        public static int AppTheme_NoActionBar_Base = 0x7f11000d;

        private style() {}
    }
}
