package com.m800.sdk;

/**
 * Place holder for R class
 */
public final class R {

    public static final class string {
        public static final int app_name = 0x7f0a003b;
    }

    public static final class id {
        public static final int none = 0x7f10002b;
        public static final int normal = 0x7f10002f;
        public static final int wrap_content = 0x7f100060;
    }

    public static final class color {}
    public static final class raw {}
    public static final class drawable {}
    public static final class integer {}
    public static final class attr {}
    public static final class styleable {}
    public static final class style {}
}
