package com.jalberix.gps_trace_orange.themes;

public final class R {

    public static final class color {
        public static final int orange_color = 0x7f0a0019;
    }

    public static final class drawable {
        public static final int orange_colored_btn_default = 0x7f020058;
        public static final int orange_btn_default_disabled_focused_holo_light = 0x7f020051;
        public static final int orange_btn_default_disabled_holo_light = 0x7f020052;
        public static final int orange_btn_default_focused_holo_light = 0x7f020053;
        public static final int orange_btn_default_holo_light = 0x7f020054;
        public static final int orange_btn_default_normal_holo_light = 0x7f020055;
        public static final int orange_btn_default_pressed_holo_light = 0x7f020056;
        public static final int orange_edit_text_holo_light = 0x7f020059;
        public static final int orange_textfield_activated_holo_light = 0x7f02005a;
        public static final int orange_textfield_default_holo_light = 0x7f02005b;
        public static final int orange_textfield_disabled_focused_holo_light = 0x7f02005c;
        public static final int orange_textfield_disabled_holo_light = 0x7f02005d;
        public static final int orange_textfield_focused_holo_light = 0x7f02005e;
    }

    public static final class style {
        public static final int orange = 0x7f0d0006;
        public static final int _orange = 0x7f0d0005;
    }

    public static final class string {
        public static final int app_name = 0x7f060024;
    }
}
