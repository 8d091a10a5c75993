package io.elvania.android;

public final class R {

    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f040000;
        public static int import_body = 0x7f040001;
        public static int import_button = 0x7f040002;
        public static int import_checking = 0x7f040003;
        public static int import_copying = 0x7f040004;
        public static int import_done = 0x7f040005;
        public static int import_err_copy = 0x7f040006;
        public static int import_err_not_found = 0x7f040007;
        public static int import_err_picked_data = 0x7f040008;
        public static int import_err_space = 0x7f040009;
        public static int import_hint = 0x7f04000a;
        public static int import_title = 0x7f04000b;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 0x7f050000;
        public static int LauncherTheme = 0x7f050001;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_launcher = 0x7f020000;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f030000;
    }

    public static final class id {
        private id() {
        }

        public static int import_body = 0x7f060000;
        public static int import_button = 0x7f060001;
        public static int import_hint = 0x7f060002;
        public static int import_progress = 0x7f060003;
        public static int import_status = 0x7f060004;
    }
}
