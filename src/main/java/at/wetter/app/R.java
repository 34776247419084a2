package at.wetter.app;

/**
 * Ressourcen-IDs.
 */
public final class R {
    private R() { }

    public static final class style {
        private style() { }

        public static int AppTheme = 0x7f0b0000;
    }

    public static final class drawable {
        private drawable() { }

        /** Symbol für Benachrichtigungen */
        public static int ic_notify = 0x7f050001;
        public static int ic_fg = 0x7f050000;
    }

    public static final class color {
        private color() { }

        public static int bg = 0x7f030002;
        public static int icon_bg = 0x7f030003;
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090001;
        public static int ic_fg       = 0x7f090000;

        private mipmap() { }
    }
}
