package com.pelnevio.power;

public final class R {

    public static final class mipmap {
        public static int ic_launcher = 2131230720;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131296257;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_APS = 2131361797;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131492864;

        private xml() {
        }
    }

    private R() {
    }
}
