package com.solbelix.kokopin;

/**
 * Resource IDs of the app.
 */
public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 2130968610;
        public static int ic_launcher_foreground = 2130968611;
        public static int ic_launcher_monochrome = 2130968612;
        public static int ic_pin = 2130968613;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_shortcut = 2131230721;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131296257;
        public static int shortcut_long = 2131296353;
        public static int shortcut_short = 2131296354;

        private string() {}
    }

    public static final class style {
        public static int Theme_Kokopin = 2131361802;
        public static int Theme_Kokopin_Invisible = 2131361803;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131492864;
        public static int shortcuts = 2131492865;

        private xml() {}
    }
}
