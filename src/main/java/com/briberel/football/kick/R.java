package com.briberel.football.kick;

public final class R {

    public static final class id {
        public static int unitySurfaceView = 2131231367;

        private id() {
        }
    }

    public static final class style {
        public static int BaseUnityTheme = 2131755171;
        public static int UnityThemeSelector = 2131755301;
        public static int UnityThemeSelector_Translucent = 2131755302;

        private style() {
        }
    }

    public static final class string {
        public static int FreeformWindowOrientation_landscape = 2131689473;
        public static int FreeformWindowOrientation_portrait = 2131689474;
        public static int FreeformWindowSize_maximize = 2131689475;
        public static int FreeformWindowSize_phone = 2131689476;
        public static int FreeformWindowSize_tablet = 2131689477;
        public static int app_name = 2131689506;
        public static int game_view_content_description = 2131689585;

        private string() {
        }
    }

    public static final class mipmap {
        public static int app_icon = 2131558400;
        public static int app_icon_round = 2131558401;

        private mipmap() {
        }
    }

    private R() {
    }
}
