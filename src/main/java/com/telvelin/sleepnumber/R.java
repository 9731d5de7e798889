package com.telvelin.sleepnumber;

/**
 * Resource ids of the app.
 */
public final class R {

    /** Drawable resources. */
    public static final class drawable {
        /** Quick-settings tile glyph. */
        public static int ic_qs = 0x7f040008;
        /** Adaptive launcher icon foreground. */
        public static int ic_launcher_fg = 0x7f040006;
        /** Monochrome launcher icon. */
        public static int ic_launcher_mono = 0x7f040007;

        private drawable() { /* utility */ }
    }

    /** Mipmap launcher icons. */
    public static final class mipmap {
        /** Launcher icon. */
        public static int ic_launcher = 0x7f080000;
        /** Round variant for circular launchers. */
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() { /* utility */ }
    }

    /** String resources. */
    public static final class string {
        /** App name shown on the launcher. */
        public static int app_name = 0x7f090001;

        private string() { /* utility */ }
    }

    /** Theme and style resources. */
    public static final class style {
        public static int Theme_SleepNumber = 0x7f0a000a;

        private style() { /* utility */ }
    }

    /** Color resources. */
    public static final class color {
        /** Amber accent. */
        public static int amber = 0x7f020000;
        /** Adaptive icon background. */
        public static int ic_launcher_bg = 0x7f020005;
        /** Splash screen background. */
        public static int  splash_bg = 0x7f020008;

        private color() { /* utility */ }
    }

    private R() {
        // Utility-only container; never instantiated.
    }
}
