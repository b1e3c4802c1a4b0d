package com.galnolix.devicetrace;

public final class R {

    private R() {
    }

    public static final class color {
        public static int black = 2131034145;
        public static int colorPrimary = 2131034164;
        public static int textColorPrimary = 2131034869;
        public static int textColorSecondary = 2131034870;
        public static int white = 2131034873;

        private color() {
        }
    }

    public static final class drawable {
        public static int dialog_background = 2131165341;
        public static int ic_launcher_background = 2131165354;
        public static int ic_launcher_foreground = 2131165355;

        private drawable() {
        }
    }

    public static final class id {
        public static int btn_collect = 2131230825;
        public static int btn_collect_and_extra = 2131230826;
        public static int btn_extra = 2131230827;
        public static int ll_has_login = 2131230973;
        public static int main = 2131230975;
        public static int progress_bar = 2131231077;
        public static int tv_loading_detail = 2131231212;
        public static int tv_loading_message = 2131231213;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int dialog_loading = 2131427376;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int collect = 2131689519;
        public static int collect_device_info = 2131689520;
        public static int exit_login = 2131689542;
        public static int extra = 2131689544;
        public static int login = 2131689553;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_DeviceTrace = 2131755096;
        public static int Theme_DeviceTrace = 2131755552;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;

        private xml() {
        }
    }
}
