package com.iflytek.mobilex.utils;

public final class R {
    private R() {
    }

    public static final class xml {
        private xml() {
        }

        public static final int file_path = 2131689472;
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 2131492904;
    }
}
