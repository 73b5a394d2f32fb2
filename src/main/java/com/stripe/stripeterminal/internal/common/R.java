package com.stripe.stripeterminal.internal.common;

public final class R {

    private R() {}

    public static final class drawable {
        public static int sentry_edit_text_border = 0x7f040029;
        public static int sentry_logo_dark = 0x7f04002a;
        public static int sentry_oval_button_ripple_background = 0x7f04002b;
        public static int sentry_user_feedback_button_logo_24 = 0x7f04002c;

        private drawable() {}
    }

    public static final class id {
        public static int sentry_dialog_user_feedback_btn_cancel = 0x7f050040;
        public static int sentry_dialog_user_feedback_btn_send = 0x7f050041;
        public static int sentry_dialog_user_feedback_edt_description = 0x7f050042;
        public static int sentry_dialog_user_feedback_edt_email = 0x7f050043;
        public static int sentry_dialog_user_feedback_edt_name = 0x7f050044;
        public static int sentry_dialog_user_feedback_layout = 0x7f050045;
        public static int sentry_dialog_user_feedback_logo = 0x7f050046;
        public static int sentry_dialog_user_feedback_title = 0x7f050047;
        public static int sentry_dialog_user_feedback_txt_description = 0x7f050048;
        public static int sentry_dialog_user_feedback_txt_email = 0x7f050049;
        public static int sentry_dialog_user_feedback_txt_name = 0x7f05004a;

        private id() {}
    }

    public static final class layout {
        public static int sentry_dialog_user_feedback = 0x7f070009;

        private layout() {}
    }

    public static final class styleable {
        public static int SentryUserFeedbackButton_android_background = 1;
        public static int SentryUserFeedbackButton_android_drawablePadding = 4;
        public static int SentryUserFeedbackButton_android_drawableStart = 6;
        public static int SentryUserFeedbackButton_android_padding = 2;
        public static int SentryUserFeedbackButton_android_text = 3;
        public static int SentryUserFeedbackButton_android_textAllCaps = 5;
        public static int SentryUserFeedbackButton_android_textColor = 0;
        public static int[] SentryUserFeedbackButton = {
            android.R.attr.textColor,
            android.R.attr.background,
            android.R.attr.padding,
            android.R.attr.text,
            android.R.attr.drawablePadding,
            android.R.attr.textAllCaps,
            android.R.attr.drawableStart
        };

        private styleable() {}
    }
}
