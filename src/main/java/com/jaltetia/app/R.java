package com.jaltetia.app;

public final class R {
    private R() {}
    public static final class drawable { private drawable() {} public static int ic_launcher = 0x7f070090; }
    public static final class id {
        private id() {}
        public static int btnCamera = 0x7f080062;
        public static int btnGallery = 0x7f080063;
        public static int ivResult = 0x7f0800e7;
        public static int layoutButtons = 0x7f0800ec;
        public static int tvCount = 0x7f0801e1;
        public static int tvStatus = 0x7f0801e2;
    }
    public static final class layout { private layout() {} public static int activity_main = 0x7f0b001c; }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f0e001c;
        public static int btn_camera = 0x7f0e0024;
        public static int btn_gallery = 0x7f0e0025;
        public static int status_idle = 0x7f0e00a9;
        public static int status_loading = 0x7f0e00aa;
        public static int status_running = 0x7f0e00ab;
    }
    public static final class style { private style() {} public static int Theme_JalteTia = 0x7f0f0274; }
    public static final class xml { private xml() {} public static int file_paths = 0x7f110000; }
}
