/*
 * Full-screen page that displays a cached native ad for a placement name passed in the intent.
 * onStart picks the first ready Facebook or AdMob native unit from AdLoader and hands it to
 * showAd. That method either lets the AdMob unit render its own view into the root layout or fills
 * the local image, icon, title, description and action views for a Facebook unit. The adClicked and
 * adFinished flags, set when the ad reports a click, tell onResume whether to show another ready
 * ad or finish, and tell onStop whether to reload the unit. currentAd is the unit on screen and
 * the one onDestroy detaches.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import co.mellevel.lib.ad.AdLoader;
import co.mellevel.lib.ad.nativead.AdMobNativeAd;
import co.mellevel.lib.ad.nativead.FacebookNativeAd;
import co.mellevel.lib.ad.nativead.NativeAdBase;
import co.mellevel.lib.ad.unit.AdCallbackAdapter;
import co.mellevel.lib.ad.unit.AdUnit;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;

import free.vpn.unblock.proxy.vpn.master.usavpn.R;

import java.util.List;

public class FullNativeAdActivity extends Activity {
    private ImageView adImageView;
    private ImageView adIconView;
    private TextView titleView;
    private TextView descView;
    private TextView actionView;
    private ContentLoadingProgressBar progressBar;
    private FrameLayout adChoiceLayout;
    private ConstraintLayout rootView;
    private Space actionSpace;
    private Space adSpace;
    private NativeAdBase currentAd;
    private Context context;
    /**
     * True once the current ad has reported onClick; reset to false each time showAd puts up a new
     * unit.
     */
    private boolean adClicked = false;
    /**
     * Set together with adClicked in the click callbacks; onResume reads it to tell a clicked ad from
     * one still on screen.
     */
    private boolean adFinished = false;
    private String placementName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_full_native_ad);
        bindViews();
    }

    public void bindViews() {
        rootView = findViewById(R.id.rootView);
        adImageView = findViewById(R.id.imageViewAdPic);
        adIconView = findViewById(R.id.imageViewAdIcon);
        titleView = findViewById(R.id.textViewAppName);
        descView = findViewById(R.id.textViewAppDesc);
        actionView = findViewById(R.id.textViewAction);
        progressBar = findViewById(R.id.progressForwardingAd);
        adChoiceLayout = findViewById(R.id.adChoiceLayout);
        actionSpace = findViewById(R.id.actionSpace);
        adSpace = findViewById(R.id.adSpaceView);
    }

    /**
     * The placement name travels as the "placement_name" extra, which onStart reads back.
     */
    public static void start(Context context, String placementName) {
        Intent intent = new Intent(context, FullNativeAdActivity.class);
        intent.putExtra("placement_name", placementName);
        context.startActivity(intent);
    }

    /**
     * Takes a View so it fits a click handler signature; any exception from finish is swallowed.
     */
    public void closePage(View view) {
        try {
            finish();
        } catch (Exception e) {
            // no-op
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = getIntent();
        placementName = intent.getStringExtra("placement_name");
        // With no placement there is nothing to show, so the page closes at once while still
        // reporting RESULT_OK.
        if (TextUtils.isEmpty(placementName)) {
            setResult(RESULT_OK);
            finish();
            return;
        }

        // Scans in list order and shows the first unit that is ready and of one of the two native
        // types. If showAd throws, the next candidate is tried; if none succeeds, currentAd stays
        // null and onResume finishes the page.
        List<AdUnit> ads = AdLoader.getReadyAds(placementName);
        if (ads != null) {
            for (AdUnit ad : ads) {
                if (ad.isReady() && (ad instanceof FacebookNativeAd || ad instanceof AdMobNativeAd)) {
                    try {
                        showAd((NativeAdBase) ad);
                        setResult(RESULT_OK);
                        return;
                    } catch (Exception e) {
                        //no-op
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // adFinished means the shown ad reported a click. A fresh ready ad then replaces it, and
        // the page finishes only when none can be shown.
        if (adFinished) {
            if (adClicked) {
                List<AdUnit> ads = AdLoader.getReadyAds(placementName);
                if (ads != null) {
                    for (AdUnit ad : ads) {
                        if (ad.isReady() && (ad instanceof AdMobNativeAd || ad instanceof FacebookNativeAd)) {
                            try {
                                showAd((NativeAdBase) ad);
                                return;
                            } catch (Exception e) {
                                // no-op
                            }
                        }
                    }
                }
            }

            try {
                finish();
            } catch (Exception e) {
                //no-op
            }
        } else {
            // Nothing was shown in onStart, so the empty page is closed.
            if (currentAd == null) {
                try {
                    finish();
                } catch (Exception e) {
                    //no-op
                }
            }
        }
    }

    /**
     * Used for Facebook units, whose content is drawn into these local views; the spinner stays
     * hidden.
     */
    private void showAdViews() {
        adImageView.setVisibility(View.VISIBLE);
        adIconView.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.VISIBLE);
        descView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        adChoiceLayout.setVisibility(View.VISIBLE);
        actionSpace.setVisibility(View.VISIBLE);
        actionView.setVisibility(View.VISIBLE);
    }

    /**
     * Used for AdMob units, which render their own view; INVISIBLE keeps the hidden views' space
     * in the layout.
     */
    private void hideAdViews() {
        adImageView.setVisibility(View.INVISIBLE);
        adIconView.setVisibility(View.INVISIBLE);
        titleView.setVisibility(View.INVISIBLE);
        descView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        adChoiceLayout.setVisibility(View.INVISIBLE);
        actionSpace.setVisibility(View.INVISIBLE);
        actionView.setVisibility(View.INVISIBLE);
    }

    private void showAd(NativeAdBase ad) {
        // Detaches the previous unit from its views before another one takes the screen.
        if (currentAd != null) {
            currentAd.unregisterView();
        }

        // Removes a view rendered by an earlier AdMob unit so it does not remain under the new ad.
        View adMobView = findViewById(R.id.admobRootView);
        if (adMobView != null) {
            rootView.removeView(adMobView);
        }

        if (ad instanceof AdMobNativeAd) {
            hideAdViews();
            // The rendered view takes adSpace's layout params, so it occupies the placeholder's
            // place in the ConstraintLayout.
            ViewGroup.LayoutParams params = adSpace.getLayoutParams();
            ((AdMobNativeAd) ad).renderIntoWithParams(rootView, R.layout.layout_full_native_ad_view, params);
            ad.setListener(new AdCallbackAdapter() {
                @Override
                public void onClick() {
                    super.onClick();
                    adClicked = true;
                    adFinished = true;
                }

                @Override
                public void onLeftApplication() {
                    super.onLeftApplication();
                    ad.setListener(null);
                    ad.reload();
                }
            });
            // The AdMob path returns here; everything below casts to FacebookNativeAd and applies
            // only to that type.
            currentAd = ad;
            adClicked = false;
            adFinished = false;
            return;
        }

        showAdViews();

        //Ad choice
        adChoiceLayout.removeAllViews();
        // onStart and onResume pass only Facebook or AdMob units, and AdMob returned above, so
        // this cast holds for them.
        NativeAd nativeAd = ((FacebookNativeAd) ad).getNativeAd();
        if (nativeAd != null) {
            AdChoicesView adChoicesView = new AdChoicesView(context, nativeAd, true);
            adChoiceLayout.addView(adChoicesView);
        }

        titleView.setText(ad.title);
        // An empty description hides its view instead of leaving blank text.
        if (!TextUtils.isEmpty(ad.shortDesc)) {
            descView.setText(ad.shortDesc);
        } else {
            descView.setVisibility(View.INVISIBLE);
        }
        actionView.setText(ad.callToAction);

        // show app icon
        if (ad.iconBitmap != null && !ad.iconBitmap.isRecycled()) {
            adIconView.setImageBitmap(ad.iconBitmap);
        } else {
            if (TextUtils.isEmpty(ad.iconUrl)) {
                adIconView.setImageResource(R.drawable.ad_load_icon);
            } else {
                adIconView.setImageResource(R.drawable.native_ad_load_icon);
                ad.setIconListener((adB, icon) -> setIconBitmap(adB, icon));
            }
        }

        // show app image
        if (ad.imageBitmap != null && !ad.imageBitmap.isRecycled()) {
            adImageView.setImageBitmap(ad.imageBitmap);
        } else {
            if (TextUtils.isEmpty(ad.imageUrl)) {
                adImageView.setImageResource(R.drawable.native_ad_default_image);
            } else {
                adImageView.setImageResource(R.drawable.native_ad_load_image);
                ad.setImageListener((adB, image) -> setImageBitmap(adB, image));
            }
        }

        ad.registerView(actionView);
        adClicked = false;
        adFinished = false;
        // On click the unit is detached, the action button gives way to the spinner, and the
        // listener removes itself so later callbacks do not touch this page.
        ad.setListener(new AdCallbackAdapter() {
            @Override
            public void onClick() {
                super.onClick();
                adClicked = true;
                adFinished = true;
                ad.unregisterView();
                actionView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                ad.setListener(null);
            }
        });

        currentAd = ad;
    }

    private void setIconBitmap(NativeAdBase ad, Bitmap icon) {
        // Bitmaps can arrive after another ad has replaced this one; the identity check drops
        // those late results.
        if (currentAd != null && currentAd == ad) {
            adIconView.setImageBitmap(icon);
        }
    }

    private void setImageBitmap(NativeAdBase ad, Bitmap image) {
        if (currentAd != null && currentAd == ad) {
            adImageView.setImageBitmap(image);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (adChoiceLayout.getChildCount() > 0) {
            adChoiceLayout.removeAllViews();
        }

        // adClicked stays false until a click, so a unit that was displayed but never clicked is
        // reloaded when the page stops.
        if (!adClicked && currentAd != null) {
            currentAd.reload();
        }
    }

    @Override
    protected void onDestroy() {
        // Listeners are cleared so callbacks arriving after destruction cannot reach this
        // activity's views.
        if (currentAd != null) {
            currentAd.setIconListener(null);
            currentAd.setImageListener(null);
            currentAd.setListener(null);
        }

        if (currentAd != null && currentAd instanceof AdMobNativeAd) {
            ((AdMobNativeAd) currentAd).clearAdView();
        }

        super.onDestroy();
    }
}
