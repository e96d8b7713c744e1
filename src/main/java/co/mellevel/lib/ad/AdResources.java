package co.mellevel.lib.ad;

/**
 * The app's resource ids that the ad units use for the views they build and fill.
 */
public final class AdResources {

    public static final class Drawables {
        public static final int ad_load_icon = R.drawable.ad_load_icon;
        public static final int native_ad_default_image = R.drawable.native_ad_default_image;
        public static final int native_ad_load_image = R.drawable.native_ad_load_image;
        public static final int ic_ad_badge = R.drawable.ic_ad_badge;
        public static final int ic_ad_badge_rtl = R.drawable.ic_ad_badge_rtl;
    }

    public static final class Ids {
        public static final int progressForwarding = R.id.progressForwarding;
        public static final int ad_call_to_action = R.id.ad_call_to_action;
        public static final int admobRootView = R.id.admobRootView;
        public static final int ad_headline = R.id.ad_headline;
        public static final int ad_icon = R.id.ad_icon;
        public static final int ad_stars = R.id.ad_stars;
        public static final int ad_image = R.id.ad_image;
        public static final int mediaView = R.id.mediaView;
        public static final int ad_body = R.id.ad_body;
        public static final int adBadgeImgView = R.id.adBadgeImgView;
        public static final int mopubPrivacyIcon = R.id.mopubPrivacyIcon;
    }

    public static final class Layouts {
        public static final int admob_ad_child_layout = R.layout.admob_ad_child_layout;
    }

    public static final class Flags {
        public static final int ad_is_right_to_left = R.bool.ad_is_right_to_left;
    }
}
