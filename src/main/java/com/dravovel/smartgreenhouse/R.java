package com.dravovel.smartgreenhouse;

public final class R {

    private R() {
    }

    public static final class string {
        public static final int app_name = 2131689500;
        public static final int cmdTopic = 2131689519;
        public static final int hum = 2131689526;
        public static final int humThresholdValue = 2131689527;
        public static final int iotTopic = 2131689529;
        public static final int light = 2131689531;
        public static final int lightThresholdValue = 2131689532;
        public static final int serverUri = 2131689654;
        public static final int setting = 2131689642;
        public static final int temp = 2131689646;
        public static final int tempThresholdValue = 2131689647;
        public static final int todo = 2131689648;
        public static final int warning = 2131689649;
        public static final int zero = 2131689650;
        public static final int zeroPercent = 2131689651;
        public static final int zeroc = 2131689652;
        public static final int zeros = 2131689653;

        private string() {
        }
    }

    public static final class drawable {
        public static final int ic_launcher_background = 2131165329;
        public static final int ic_launcher_foreground = 2131165330;

        private drawable() {
        }
    }

    public static final class color {
        public static final int black = 2131034145;
        public static final int purple_200 = 2131034870;
        public static final int purple_500 = 2131034871;
        public static final int purple_700 = 2131034872;
        public static final int red = 2131034873;
        public static final int teal_200 = 2131034886;
        public static final int teal_700 = 2131034887;
        public static final int transparency = 2131034890;
        public static final int white = 2131034891;

        private color() {
        }
    }

    public static final class id {
        public static final int TextViewWarning = 2131230734;
        public static final int aLayout = 2131230735;
        public static final int all = 2131230796;
        public static final int bLayout = 2131230810;
        public static final int bg = 2131230816;
        public static final int displayText = 2131230883;
        public static final int editLayout = 2131230898;
        public static final int headLayout = 2131230936;
        public static final int humButton = 2131230944;
        public static final int humThresholdValueEditTextNumber = 2131230945;
        public static final int humValueTextView = 2131230946;
        public static final int infoLayout = 2131230957;
        public static final int led = 2131230966;
        public static final int lightButton = 2131230970;
        public static final int lightThresholdValueEditTextNumber = 2131230971;
        public static final int lightValueTextView = 2131230972;
        public static final int mode = 2131231008;
        public static final int mode1info = 2131231009;
        public static final int relay = 2131231099;
        public static final int tempButton = 2131231184;
        public static final int tempThresholdValueEditTextNumber = 2131231185;
        public static final int tempValueTextView = 2131231186;

        private id() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131558400;
        public static final int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class xml {
        public static final int backup_rules = 2131886080;
        public static final int data_extraction_rules = 2131886081;

        private xml() {
        }
    }

    public static final class layout {
        public static final int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class style {
        public static final int Theme_主题 = 2131755640;

        private style() {
        }
    }
}
