package ru.talriria.serialproxy;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class layout {
        public static final int only_once=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f050003;
        public static final int background=0x7f050001;
        public static final int check_notification=0x7f050002;
        public static final int devices=0x7f050006;
        public static final int hide=0x7f050000;
        public static final int no_devices=0x7f050005;
        public static final int usbattached=0x7f050004;
    }
    public static final class style {
        public static final int AppTheme=0x7f060000;
        public static final int ProgressBarTheme=0x7f060001;
        public static final int Theme_Transparent=0x7f060002;
    }
    public static final class xml {
        public static final int device_filter=0x7f040000;
        public static final int device_options=0x7f040001;
        public static final int ttys_layout=0x7f040002;
    }
}
