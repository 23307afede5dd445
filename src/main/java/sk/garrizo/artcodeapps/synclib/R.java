package sk.garrizo.artcodeapps.synclib;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static final int btn_cancel = 2130968618;
        public static final int btn_continue = 2130968619;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int bg_body_coupon_purchase = 2131099732;
        public static final int bg_top_coupon_purchase = 2131099733;
        public static final int btn_cancel = 2131099742;
        public static final int btn_continue = 2131099744;
        public static final int ic_garrizo = 2131099804;
        public static final int ic_coupon_badge = 2131099806;
    }

    public static final class id {
        private id() {
        }

        public static final int btn_cancel = 2131230780;
        public static final int btn_continue = 2131230781;
        public static final int edit_code = 2131230828;
        public static final int ic_coupon_badge = 2131230844;
        public static final int progress = 2131230894;
        public static final int text_error = 2131230950;
    }

    public static final class layout {
        private layout() {
        }

        public static final int activity_coupon_purchase = 2131361820;
    }

    public static final class string {
        private string() {
        }

        public static final int btn_cancel = 2131492910;
        public static final int btn_continue = 2131492911;
        public static final int msg_invalid_code = 2131492958;
        public static final int msg_network_error = 2131492966;
        public static final int text_edit_code = 2131492979;
    }

    public static final class style {
        private style() {
        }

        public static final int Theme_CouponPurchaseDialog = 2131558682;
    }
}
