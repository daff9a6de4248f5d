package com.zentanex.pos;

public final class R {

    private R() {
    }

    public static final class color {

        private color() {
        }

        public static int zentanex_navy = 2131034159;
        public static int zentanex_white = 2131034160;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int ic_launcher_background = 2131165328;
        public static int ic_launcher_foreground = 2131165329;

    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

    }

    public static final class string {

        private string() {
        }

        public static int app_name = 2131689500;

    }

    public static final class style {

        private style() {
        }

        public static int Theme_ZentanexPOS = 2131755553;

    }
}
