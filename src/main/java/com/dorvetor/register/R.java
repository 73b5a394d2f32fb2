package com.dorvetor.register;

public final class R {

    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f090001;
        public static int settings_title = 0x7f09001b;

        private string() {}
    }

    public static final class style {
        public static int Theme_Register = 0x7f0a0005;

        private style() {}
    }

    public static final class xml {
        public static int usb_printers = 0x7f0c0001;

        private xml() {}
    }
}
