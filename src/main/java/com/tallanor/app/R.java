package com.tallanor.app;

public final class R {

    private R() {
    }

    public static final class mipmap {
        public static final int icon = 2131558409;

        private mipmap() {
        }
    }

    public static final class drawable {
        public static final int tallanor_launch_splash_icon = 2131165266;
        public static final int push = 2131165397;
        public static final int splash = 2131165413;

        private drawable() {
        }
    }

    public static final class color {
        public static final int tallanor_launch_background = 2131034141;

        private color() {
        }
    }

    public static final class style {
        public static final int TallanorRuntimeLaunchTheme = 2131689479;
        public static final int DCloudActivityTheme = 2131689644;
        public static final int DCloudTheme = 2131689645;
        public static final int TranslucentTheme = 2131689776;

        private style() {
        }
    }

    public static final class string {
        public static final int app_name = 2131623964;

        private string() {
        }
    }
}
