package com.fh.jumpfiretool.ocr;

/**
 * Wrapper class for constant values.
 */
public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static final int black = 0x7f050021;
        public static final int purple_200 = 0x7f050271;
        public static final int purple_500 = 0x7f050272;
        public static final int purple_700 = 0x7f050273;
        public static final int teal_200 = 0x7f050280;
        public static final int teal_700 = 0x7f050281;
        public static final int white = 0x7f050284;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int ic_launcher_background = 0x7f07008b;
        public static final int ic_launcher_foreground = 0x7f07008c;
    }

    public static final class id {
        private id() {
        }

        public static final int boxScoreThreshSeekBar = 0x7f080063;
        public static final int boxScoreThreshTv = 0x7f080064;
        public static final int boxThreshSeekBar = 0x7f080065;
        public static final int boxThreshTv = 0x7f080066;
        public static final int btn_layout = 0x7f080067;
        public static final int buton1 = 0x7f080068;
        public static final int buton2 = 0x7f080069;
        public static final int buton3 = 0x7f08006a;
        public static final int buton_load = 0x7f08006b;
        public static final int image_1 = 0x7f0800e8;
        public static final int maxSideLenSeekBar = 0x7f08011b;
        public static final int maxSideLenTv = 0x7f08011c;
        public static final int paddingSeekBar = 0x7f080159;
        public static final int paddingTv = 0x7f08015a;
        public static final int txt_v = 0x7f0801ef;
    }

    public static final class layout {
        private layout() {
        }

        public static final int activity_main = 0x7f0b001c;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static final int ic_launcher = 0x7f0e0000;
        public static final int ic_launcher_round = 0x7f0e0001;
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 0x7f10001c;
    }

    public static final class style {
        private style() {
        }

        public static final int Theme_Chineseocr = 0x7f110217;
    }

    public static final class xml {
        private xml() {
        }

        public static final int backup_rules = 0x7f130000;
        public static final int data_extraction_rules = 0x7f130001;
    }
}
