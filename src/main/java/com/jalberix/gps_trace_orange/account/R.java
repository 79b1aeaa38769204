package com.jalberix.gps_trace_orange.account;

public final class R {
    public static final class drawable {
        public static final int logo = 0x7f020042;
        public static final int small_logo = 0x7f02007a;
    }

    public static final class xml {
        public static final int authenticator = 0x7f050000;
    }

    public static final class string {
        public static final int app_name = 0x7f060024;
        public static final int label = 0x7f060071;
        public static final int orange_account_type = 0x7f060072;
    }
}
