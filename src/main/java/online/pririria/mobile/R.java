package online.pririria.mobile;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_sale = 0x7f040016;
        public static int cgs_logo = 0x7f040000;
    }

    public static final class raw {
        private raw() {}
        public static int caixa_registradora = 0x7f080000;
    }

    public static final class string {
        private string() {}
        public static int gcm_defaultSenderId = 0x7f090013;
        public static int google_api_key = 0x7f090014;
        public static int google_app_id = 0x7f090015;
        public static int google_crash_reporting_api_key = 0x7f090016;
        public static int google_storage_bucket = 0x7f090017;
        public static int project_id = 0x7f090018;
    }
}
