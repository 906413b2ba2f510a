package com.belrenor.solstice.server;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon_app=0x7f020000;
    }
    public static final class id {
        public static final int content=0x7f070000;
        public static final int webview=0x7f070001;
    }
    public static final class layout {
        public static final int configbrowser=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int config=0x7f050001;
    }
    public static final class style {
        public static final int Theme_ThemeSelector=0x7f060000;
    }
    public static final class xml {
        public static final int timezones=0x7f040000;
    }
}
