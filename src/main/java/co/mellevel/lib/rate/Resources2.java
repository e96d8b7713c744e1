/*
 * The resources of the rate dialog and the store hint, grouped by kind. The values are the
 * build's own resource ids.
 */
package co.mellevel.lib.rate;

public final class Resources2 {

    public static final class Drawables2 {
        public static final int ic_star_checked = R.drawable.ic_star_checked;
        public static final int ic_star_best = R.drawable.ic_star_best;
        public static final int ic_star_normal = R.drawable.ic_star_normal;
    }

    public static final class Ids {
        public static final int rate_star1_iv = R.id.rate_star1_iv;
        public static final int rate_star2_iv = R.id.rate_star2_iv;
        public static final int rate_star3_iv = R.id.rate_star3_iv;
        public static final int rate_star4_iv = R.id.rate_star4_iv;
        public static final int rate_star5_iv = R.id.rate_star5_iv;
        public static final int rate_star1_copy_iv = R.id.rate_star1_copy_iv;
        public static final int rate_star2_copy_iv = R.id.rate_star2_copy_iv;
        public static final int rate_star3_copy_iv = R.id.rate_star3_copy_iv;
        public static final int rate_star4_copy_iv = R.id.rate_star4_copy_iv;
        public static final int rate_star5_copy_iv = R.id.rate_star5_copy_iv;
        public static final int rate_panel_layout = R.id.rate_panel_layout;
        public static final int rate_feedback_panel_layout = R.id.rate_feedback_panel_layout;
        public static final int feedback_tv = R.id.feedback_tv;
        public static final int close_rate_iv = R.id.close_rate_iv;
        public static final int imageViewHint = R.id.imageViewHint;
    }

    public static final class Layouts {
        public static final int fragment_rate = R.layout.fragment_rate;
        public static final int activity_rate_hint = R.layout.activity_rate_hint;
    }

    public static final class Strings {
        public static final int rate_star_hint = R.string.rate_star_hint;
    }
}
