package xyz.allevel.sms;

public final class R {

    private R() {}

    public static final class color {
        public static int bg = 2131034145;
        public static int cyan = 2131034156;
        public static int danger = 2131034157;
        public static int lime = 2131034168;
        public static int muted = 2131034181;
        public static int panel = 2131034184;
        public static int panel2 = 2131034185;
        public static int text = 2131034206;

        private color() {}
    }

    public static final class drawable {
        public static int ic_stat_sms = 2131165277;
        public static int logo = 2131165278;
        public static int splash_bg = 2131165292;

        private drawable() {}
    }

    public static final class id {
        public static int loginButton = 2131230820;
        public static int loginEmail = 2131230821;
        public static int loginError = 2131230822;
        public static int loginLogo = 2131230823;
        public static int loginPassword = 2131230824;
        public static int loginProgress = 2131230825;
        public static int mainProgress = 2131230826;
        public static int swipe = 2131230871;
        public static int web = 2131230905;

        private id() {}
    }

    public static final class layout {
        public static int activity_login = 2131427356;
        public static int activity_main = 2131427357;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131558428;
        public static int app_url = 2131558429;
        public static int login_button = 2131558437;
        public static int login_email = 2131558438;
        public static int login_password = 2131558439;
        public static int login_title = 2131558440;
        public static int tagline = 2131558443;

        private string() {}
    }

    public static final class style {
        public static int AllevelButton = 2131624107;
        public static int AllevelInput = 2131624108;
        public static int Theme_AllevelSMS = 2131624204;
        public static int Theme_AllevelSMS_Splash = 2131624205;

        private style() {}
    }
}
