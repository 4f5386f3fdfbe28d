package com.quavimex.mimind;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int cryptobeeslogo = 2131230868;
        public static int ic_launcher_background = 2131230890;
        public static int mindmap_round = 2131230925;
        public static int mindmapicon = 2131230926;
        public static int splash_background = 2131230978;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {
        }
    }

    public static final class string {
        public static int gcm_defaultSenderId = 2131820627;
        public static int google_api_key = 2131820631;
        public static int google_app_id = 2131820632;
        public static int google_crash_reporting_api_key = 2131820633;
        public static int google_storage_bucket = 2131820634;
        public static int mimind_activity = 2131820677;
        public static int project_id = 2131820751;

        private string() {
        }
    }

    public static final class style {
        public static int SplashTheme = 2131886521;

        private style() {
        }
    }

    public static final class xml {
        public static int provider_paths = 2132017158;

        private xml() {
        }
    }
}
