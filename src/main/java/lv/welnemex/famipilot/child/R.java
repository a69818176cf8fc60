package lv.welnemex.famipilot.child;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int famipilot_launcher = 0x7f030000;
        public static int famipilot_logo = 0x7f030001;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f080000;
        public static int LockTheme = 0x7f080001;
    }

    public static final class string {
        private string() {}
        public static int accessibility_desc = 0x7f070000;
        public static int app_name = 0x7f070001;
    }

    public static final class xml {
        private xml() {}
        public static int accessibility_service = 0x7f0a0000;
        public static int device_admin_receiver = 0x7f0a0001;
    }
}
