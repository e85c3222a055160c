package com.melviza.nativeapp;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_account = 0x7f040000;
        public static int ic_back = 0x7f040001;
        public static int ic_cart = 0x7f040002;
        public static int ic_check = 0x7f040003;
        public static int ic_copy = 0x7f040004;
        public static int ic_down = 0x7f040005;
        public static int ic_heart = 0x7f040006;
        public static int ic_herb = 0x7f040007;
        public static int ic_home = 0x7f040008;
        public static int ic_leaf = 0x7f040009;
        public static int ic_logo = 0x7f04000a;
        public static int ic_mail = 0x7f04000b;
        public static int ic_menu = 0x7f04000c;
        public static int ic_next = 0x7f04000d;
        public static int ic_phone = 0x7f04000e;
        public static int ic_pin = 0x7f04000f;
        public static int ic_refresh = 0x7f040010;
        public static int ic_search = 0x7f040011;
        public static int ic_share = 0x7f040012;
        public static int ic_whatsapp = 0x7f040013;
        public static int icon = 0x7f040014;

        private drawable() {}
    }
}
