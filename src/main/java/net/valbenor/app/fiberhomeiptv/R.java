package net.valbenor.app.fiberhomeiptv;

public final class R {
    private R() {}

    public static final class drawable {
        public static int app_icon = 0x7f050002;
        public static int app_icon_tvbox = 0x7f050003;
        public static int splash_transparent = 0x7f050061;
        public static int app_banner_tvbox = 0x7f050001;
        public static int app_banner = 0x7f050000;
        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f0c0000;
        private string() {}
    }

    public static final class layout {
        public static int native_player_view = 0x7f09000b;
        private layout() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0d0000;
        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f0f0000;
        private xml() {}
    }
}
