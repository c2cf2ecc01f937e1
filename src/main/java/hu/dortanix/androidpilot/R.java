package hu.dortanix.androidpilot;

/**
 * Resource IDs for the application.
 */
public final class R
{
    private R() { }

    public static final class drawable
    {
        private drawable() { }

        public static int dortanix_logo = 0x7F040000;
        public static int ic_launcher_background = 0x7F040007;
        public static int ic_launcher_foreground = 0x7F040008;
    }

    public static final class string
    {
        private string() { }

        public static int app_name = 0x7F090001;
    }

    public static final class xml
    {
        private xml() { }

        public static int device_filter = 0x7F0C0000;
    }

    public static final class mipmap
    {
        private mipmap() { }

        public static int ic_launcher = 0x7F080000;
        public static int ic_launcher_round = 0x7F080001;
    }

    public static final class style
    {
        private style() { }

        public static int Theme_AndroidPilot = 0x7F0A0008;
    }
}
