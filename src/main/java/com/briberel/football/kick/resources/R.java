package com.briberel.football.kick.resources;

public final class R {

    public static final class drawable {
        public static int ic_launcher = 2131165413;
        public static int ic_launcher_background = 2131165414;
        public static int ic_launcher_foreground = 2131165415;
        public static int ic_launcher_round = 2131165416;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 2131689506;

        private string() {
        }
    }

    private R() {
    }
}
