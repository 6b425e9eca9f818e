package com.commonsware.cwac.richedit;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int ic_action_format_dark = 2131230923;

        private drawable() {}
    }

    public static final class id {
        public static final int cwac_richedittext_background = 2131296418;
        public static final int cwac_richedittext_bold = 2131296419;
        public static final int cwac_richedittext_center = 2131296420;
        public static final int cwac_richedittext_color = 2131296421;
        public static final int cwac_richedittext_effects = 2131296422;
        public static final int cwac_richedittext_fonts = 2131296423;
        public static final int cwac_richedittext_foreground = 2131296424;
        public static final int cwac_richedittext_format = 2131296425;
        public static final int cwac_richedittext_grow = 2131296426;
        public static final int cwac_richedittext_italic = 2131296427;
        public static final int cwac_richedittext_mono = 2131296428;
        public static final int cwac_richedittext_normal = 2131296429;
        public static final int cwac_richedittext_opposite = 2131296430;
        public static final int cwac_richedittext_sans = 2131296431;
        public static final int cwac_richedittext_serif = 2131296432;
        public static final int cwac_richedittext_shrink = 2131296433;
        public static final int cwac_richedittext_size = 2131296434;
        public static final int cwac_richedittext_strike = 2131296435;
        public static final int cwac_richedittext_subscript = 2131296436;
        public static final int cwac_richedittext_superscript = 2131296437;
        public static final int cwac_richedittext_underline = 2131296438;

        private id() {}
    }

    public static final class menu {
        public static final int cwac_richedittext_colors = 2131558406;
        public static final int cwac_richedittext_effects = 2131558407;
        public static final int cwac_richedittext_entry = 2131558408;
        public static final int cwac_richedittext_fonts = 2131558409;
        public static final int cwac_richedittext_lines = 2131558410;
        public static final int cwac_richedittext_main = 2131558411;
        public static final int cwac_richedittext_size = 2131558412;

        private menu() {}
    }

    public static final class string {
        public static final int cwac_richedittext_background = 2131755141;
        public static final int cwac_richedittext_bold = 2131755142;
        public static final int cwac_richedittext_center = 2131755143;
        public static final int cwac_richedittext_color = 2131755144;
        public static final int cwac_richedittext_effects = 2131755145;
        public static final int cwac_richedittext_fonts = 2131755146;
        public static final int cwac_richedittext_foreground = 2131755147;
        public static final int cwac_richedittext_format = 2131755148;
        public static final int cwac_richedittext_grow = 2131755149;
        public static final int cwac_richedittext_italic = 2131755150;
        public static final int cwac_richedittext_lines = 2131755151;
        public static final int cwac_richedittext_mono = 2131755152;
        public static final int cwac_richedittext_normal = 2131755153;
        public static final int cwac_richedittext_opposite = 2131755154;
        public static final int cwac_richedittext_sans = 2131755155;
        public static final int cwac_richedittext_serif = 2131755156;
        public static final int cwac_richedittext_shrink = 2131755157;
        public static final int cwac_richedittext_size = 2131755158;
        public static final int cwac_richedittext_strikethrough = 2131755159;
        public static final int cwac_richedittext_subscript = 2131755160;
        public static final int cwac_richedittext_superscript = 2131755161;
        public static final int cwac_richedittext_underline = 2131755162;

        private string() {}
    }
}
