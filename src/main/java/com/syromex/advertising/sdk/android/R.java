package com.syromex.advertising.sdk.android;

/**
 * Auto-generated class
 */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int motility_statusbar_icon=0x7f020000;
    }
    public static final class id {
        public static final int motility_notfication_text=0x7f050003;
        public static final int motility_notification_banner=0x7f050000;
        public static final int motility_notification_icon=0x7f050001;
        public static final int motility_notification_title=0x7f050002;
    }
    public static final class layout {
        public static final int motility_banner_notification=0x7f030000;
        public static final int motility_text_notification=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f040002;
        public static final int decline=0x7f040004;
        public static final int error_media_player=0x7f040001;
        public static final int ok=0x7f040003;
        public static final int synchronize_file=0x7f040000;
    }
}
