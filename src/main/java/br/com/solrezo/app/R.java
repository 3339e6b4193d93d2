package br.com.solrezo.app;

public final class R {
private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f05006d;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f0700aa;
        public static int ic_launcher_foreground = 0x7f0700ab;
        public static int splash = 0x7f07013c;
        private drawable() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001e;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0001;
        public static int ic_launcher_background = 0x7f0d0002;
        public static int ic_launcher_foreground = 0x7f0d0003;
        public static int ic_launcher_round = 0x7f0d0004;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f10001e;
        public static int package_name = 0x7f100121;
        public static int capacitor_background_geolocation_notification_channel_name = 0x7f100032;
        public static int capacitor_background_geolocation_notification_color = 0x7f100033;
        public static int custom_url_scheme = 0x7f10004c;
        public static int title_activity_main = 0x7f100138;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f11000b;
        public static int AppTheme_NoActionBar = 0x7f11000c;
        public static int AppTheme_NoActionBarLaunch = 0x7f11000d;
        private style() {}
    }

    public static final class xml {
        public static int config = 0x7f130000;
        public static int file_paths = 0x7f130001;
        private xml() {}
    }
}
