/*
 * Presents a home-grown native ad full screen, reusing HomeNativeAd for everything except show(),
 * which opens HomeAdActivity for this unit's placement and reports whether the launch succeeded.
 */
package co.mellevel.lib.ad.fullscreen;

import android.content.Context;
import android.content.Intent;

import co.mellevel.lib.ad.HomeAdActivity;
import co.mellevel.lib.ad.nativead.HomeNativeAd;

public class HomeFullAd extends HomeNativeAd {

    public HomeFullAd(Context context, String placement) {
        super(context, placement);
    }

    @Override
    public boolean show() {
        Intent intent = new Intent(context, HomeAdActivity.class);
        // NEW_TASK lets the launch work when context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("ad_placement", getPlacement());
        try {
            context.startActivity(intent);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Override
    public String getSlotId() {
        return "full_home";
    }
}
