package coop.winwin.aplikace;

public final class R {
    private R() {}

    public static final class color {
        public static int svetla = 2131099730;
        public static int tmava = 2131099737;
        public static int zlata = 2131099740;

        private color() {}
    }

    public static final class drawable {
        public static int ic_notification_icon = 2131230815;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        private mipmap() {}
    }

    public static final class style {
        public static int Vzhled = 2131755283;

        private style() {}
    }
}
