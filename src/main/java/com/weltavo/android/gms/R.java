package com.weltavo.android.gms;

public final class R {

    public static final class attr {
        public static final int adSize = 2130772050;
        public static final int adSizes = 2130772051;
        public static final int adUnitId = 2130772052;
        public static final int buttonSize = 2130772380;
        public static final int circleCrop = 2130772307;
        public static final int colorScheme = 2130772381;
        public static final int imageAspectRatio = 2130772306;
        public static final int imageAspectRatioAdjust = 2130772305;
        public static final int scopeUris = 2130772382;
    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2131558507;
        public static final int common_google_signin_btn_text_dark_default = 2131558423;
        public static final int common_google_signin_btn_text_dark_disabled = 2131558424;
        public static final int common_google_signin_btn_text_dark_focused = 2131558425;
        public static final int common_google_signin_btn_text_dark_pressed = 2131558426;
        public static final int common_google_signin_btn_text_light = 2131558508;
        public static final int common_google_signin_btn_text_light_default = 2131558427;
        public static final int common_google_signin_btn_text_light_disabled = 2131558428;
        public static final int common_google_signin_btn_text_light_focused = 2131558429;
        public static final int common_google_signin_btn_text_light_pressed = 2131558430;
    }

    public static final class dimen {
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837676;
        public static final int common_google_signin_btn_icon_dark = 2130837677;
        public static final int common_google_signin_btn_icon_dark_disabled = 2130837678;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837679;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837680;
        public static final int common_google_signin_btn_icon_dark_pressed = 2130837681;
        public static final int common_google_signin_btn_icon_light = 2130837682;
        public static final int common_google_signin_btn_icon_light_disabled = 2130837683;
        public static final int common_google_signin_btn_icon_light_focused = 2130837684;
        public static final int common_google_signin_btn_icon_light_normal = 2130837685;
        public static final int common_google_signin_btn_icon_light_pressed = 2130837686;
        public static final int common_google_signin_btn_text_dark = 2130837687;
        public static final int common_google_signin_btn_text_dark_disabled = 2130837688;
        public static final int common_google_signin_btn_text_dark_focused = 2130837689;
        public static final int common_google_signin_btn_text_dark_normal = 2130837690;
        public static final int common_google_signin_btn_text_dark_pressed = 2130837691;
        public static final int common_google_signin_btn_text_light = 2130837692;
        public static final int common_google_signin_btn_text_light_disabled = 2130837693;
        public static final int common_google_signin_btn_text_light_focused = 2130837694;
        public static final int common_google_signin_btn_text_light_normal = 2130837695;
        public static final int common_google_signin_btn_text_light_pressed = 2130837696;
    }

    public static final class id {
        public static final int adjust_height = 2131689647;
        public static final int adjust_width = 2131689648;
        public static final int auto = 2131689621;
        public static final int center = 2131689623;
        public static final int crash_reporting_present = 2131689495;
        public static final int dark = 2131689659;
        public static final int icon_only = 2131689656;
        public static final int light = 2131689660;
        public static final int none = 2131689599;
        public static final int normal = 2131689601;
        public static final int radio = 2131689695;
        public static final int standard = 2131689657;
        public static final int text = 2131689988;
        public static final int text2 = 2131689986;
        public static final int textTitle = 2131689851;
        public static final int toolbar = 2131689740;
        public static final int wide = 2131689658;
        public static final int wrap_content = 2131689620;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131492881;
    }

    public static final class layout {
    }

    public static final class raw {
    }

    public static final class string {
        public static final int accept = 2131230739;
        public static final int common_google_play_services_enable_button = 2131230740;
        public static final int common_google_play_services_enable_text = 2131230741;
        public static final int common_google_play_services_enable_title = 2131230742;
        public static final int common_google_play_services_install_button = 2131230743;
        public static final int common_google_play_services_install_text = 2131230744;
        public static final int common_google_play_services_install_title = 2131230745;
        public static final int common_google_play_services_notification_ticker = 2131230746;
        public static final int common_google_play_services_unknown_issue = 2131230747;
        public static final int common_google_play_services_unsupported_text = 2131230748;
        public static final int common_google_play_services_update_button = 2131230749;
        public static final int common_google_play_services_update_text = 2131230750;
        public static final int common_google_play_services_update_title = 2131230751;
        public static final int common_google_play_services_updating_text = 2131230752;
        public static final int common_google_play_services_wear_update_text = 2131230753;
        public static final int common_open_on_phone = 2131230754;
        public static final int common_signin_button_text = 2131230755;
        public static final int common_signin_button_text_long = 2131230756;
        public static final int create_calendar_message = 2131230757;
        public static final int create_calendar_title = 2131230758;
        public static final int debug_menu_ad_information = 2131230759;
        public static final int debug_menu_creative_preview = 2131230760;
        public static final int debug_menu_title = 2131230761;
        public static final int debug_menu_troubleshooting = 2131230762;
        public static final int decline = 2131230763;
        public static final int store_picture_message = 2131230766;
        public static final int store_picture_title = 2131230767;
    }

    public static final class style {
        public static final int Theme_IAPTheme = 2131362122;
    }

    public static final class styleable {
        public static final int[] AdsAttrs = {R.attr.adSize, R.attr.adSizes, R.attr.adUnitId};
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] LoadingImageView = {R.attr.imageAspectRatioAdjust, R.attr.imageAspectRatio, R.attr.circleCrop};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] SignInButton = {R.attr.buttonSize, R.attr.colorScheme, R.attr.scopeUris};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }

    public static final class array {
    }
}
