package com.calbevex.guardian;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f0f001c;
        private string() {}
    }

    public static final class xml {
        public static int device_admin = 0x7f120000;
        private xml() {}
    }

    public static final class style {
        public static int Theme_LBR8 = 0x7f100227;
        private style() {}
    }

    public static final class color {
        public static int lbr8_icon_bg = 0x7f05005f;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_fg = 0x7f070090;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        private mipmap() {}
    }
}
