package com.m800.phoneverification;

public final class R {
    public R() {
    }

    public static final class drawable {
        public static final int ic_launcher = 2130837760;

        public drawable() {
        }
    }

    public static final class string {
        public static final int m800_sdk_ivs_server_scheme = 2131361873;
        public static final int m800_sdk_service_ip = 2131361874;
        public static final int sdk_build_time = 2131361891;
        public static final int sdk_version = 2131361892;

        public string() {
        }
    }
}
