package com.evritia.ocr;

/**
 * Wrapper class for constant values.
 */
public final class R {
    private R() {
    }

    public static final class id {
        private id() {
        }

        public static final int btn_layout = 0x7f080067;
        public static final int buttonDetect = 0x7f08006c;
        public static final int buttonImage = 0x7f08006d;
        public static final int imageView = 0x7f0800e7;
        public static final int txt_v = 0x7f0801ef;
    }

    public static final class layout {
        private layout() {
        }

        public static final int main = 0x7f0b0032;
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 0x7f10001c;
    }

    public static final class xml {
        private xml() {
        }

        public static final int file_paths = 0x7f130002;
    }
}
