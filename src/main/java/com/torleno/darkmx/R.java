package com.torleno.darkmx;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int ic_launcher_background = 2130771968;

        public static final int ic_launcher_background_round = 2130771969;

        public static final int ic_launcher_foreground = 2130771970;

        public static final int ic_launcher_foreground_round = 2130771971;

        private drawable() {}
    }

    public static final class id {
        public static final int main_relative_layout = 2130837504;

        private id() {}
    }

    public static final class layout {
        public static final int activity_main = 2130903040;

        private layout() {}
    }

    public static final class mipmap {
        public static final int ic_launcher = 2130968576;

        public static final int ic_launcher_round = 2130968577;

        private mipmap() {}
    }

    public static final class string {
        public static final int app_desc = 2131034112;

        public static final int app_name = 2131034113;

        private string() {}
    }
}
