/*
 * Shows one native ad inside a constraint layout whose child views come from a layout that the
 * caller inflates with inflateLayout, which must run before any bind. bindAd either lets an
 * AdMobNativeAd render itself into the container, or fills the headline, body, call-to-action,
 * icon and cover itself and registers views so the ad tracks clicks. currentAd, previousAd,
 * placement and adClicked are shared between binding, the late image callbacks and adListener. A
 * click swaps the call-to-action for a progress bar, unregisters the ad, tells the host and
 * reloads non-AdMob ads, after which rebindAd can bind the same ad again.
 */
package free.vpn.unblock.proxy.vpn.master.pro.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.mellevel.lib.ad.nativead.AdMobNativeAd;
import co.mellevel.lib.ad.nativead.FacebookNativeAd;
import co.mellevel.lib.ad.nativead.NativeAdBase;
import co.mellevel.lib.ad.unit.AdCallbackAdapter;
import co.mellevel.lib.ad.unit.AdUnitListener;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;

import free.vpn.unblock.proxy.vpn.master.usavpn.R;

import java.util.ArrayList;
import java.util.List;

public class NativeAdView extends ConstraintLayout {
    private Context context;
    private ImageView iconImage, coverImage;
    private TextView headlineText, bodyText, ctaText;
    private FrameLayout adChoicesContainer;
    private ProgressBar progressBar;
    private String placement;
    /**
     * previousAd is the last ad bound on the non-AdMob path, kept so its views can be unregistered
     * before another ad registers.
     */
    private NativeAdBase previousAd, currentAd;
    /**
     * Set by adListener.onClick and cleared only at the end of a non-AdMob bind, so it gates
     * rebindAd.
     */
    private boolean adClicked;
    private ConstraintLayout adContainer;
    private AdViewClickListener clickListener;

    public void setOnAdViewClick(AdViewClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public NativeAdView(Context context) {
        this(context, null);
    }

    public NativeAdView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NativeAdView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    /**
     * The ids looked up here must exist in the given layout; the cover image is null-checked
     * later, while the other views are used directly when binding.
     */
    public void inflateLayout(@LayoutRes int layoutId) {
        LayoutInflater.from(context).inflate(layoutId, this, true);
        adContainer = findViewById(R.id.layout_native_ad);
        iconImage = findViewById(R.id.ad_icon);
        headlineText = findViewById(R.id.ad_headline);
        bodyText = findViewById(R.id.ad_body);
        ctaText = findViewById(R.id.ad_call_to_action);
        coverImage = findViewById(R.id.ad_image);
        adChoicesContainer = findViewById(R.id.layout_native_ad_choice);
        progressBar = findViewById(R.id.progressForwarding);
    }

    // Binds the current ad again once it has been clicked
    public void rebindAd() {
        // A hidden view is not rebound, and without a prior click there is nothing to refresh.
        if (getVisibility() != VISIBLE)
            return;
        if (!adClicked)
            return;
        bindAd(placement, currentAd);
    }

    public void bindAd(String placement, NativeAdBase nativeAd) {
        // A null ad leaves the shown content, currentAd and the click state as they were.
        if (nativeAd == null)
            return;
        if (adChoicesContainer != null) {
            // Cleared on every bind so repeated binds do not stack several choice views.
            adChoicesContainer.removeAllViews();
        }
        if (nativeAd instanceof FacebookNativeAd) {
            NativeAd ad = ((FacebookNativeAd) nativeAd).getNativeAd();
            if (ad != null)
                adChoicesContainer.addView(new AdChoicesView(context, ad, true));
        }

        // Stored before any image listener is set, so late icon or cover callbacks compare against
        // this ad and drop results for older ones.
        this.placement = placement;
        currentAd = nativeAd;
        // On the AdMob path only the listener is attached; adClicked and previousAd keep their old
        // values.
        if (nativeAd instanceof AdMobNativeAd) {
            ((AdMobNativeAd) nativeAd).renderInto(adContainer, R.layout.layout_native_ad_view);
            nativeAd.setListener(adListener);
        } else {
            ctaText.setText(nativeAd.callToAction);
            headlineText.setText(nativeAd.title);
            bodyText.setText(nativeAd.shortDesc);

            ctaText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            // Three cases: a ready bitmap is shown at once, no URL falls back to a placeholder,
            // otherwise the icon waits for the loader's callback.
            if (nativeAd.iconBitmap != null) {
                iconImage.setImageBitmap(nativeAd.iconBitmap);
                iconImage.setBackgroundResource(android.R.color.transparent);
            } else if (TextUtils.isEmpty(nativeAd.iconUrl)) {
                iconImage.setImageResource(R.drawable.ad_load_icon);
            } else {
                nativeAd.setIconListener((adBase, bitmap) -> setIconBitmap(adBase, bitmap));
            }

            if (coverImage != null) {
                if (nativeAd.imageBitmap != null) {
                    coverImage.setImageBitmap(nativeAd.imageBitmap);
                } else {
                    nativeAd.setImageListener((adBase, bitmap) -> setCoverBitmap(adBase, bitmap));
                }

            }
            nativeAd.setListener(adListener);
            // Removes any click listener on this layout itself, so clicks are handled through the
            // views registered with the ad.
            setOnClickListener(null);
            if (previousAd != null) {
                previousAd.unregisterView();
            }
            // Facebook ads get an explicit list of clickable child views; other ads register the
            // whole container.
            if (nativeAd instanceof FacebookNativeAd) {
                List<View> viewList = new ArrayList<>();
                viewList.add(coverImage);
                viewList.add(iconImage);
                viewList.add(headlineText);
                viewList.add(bodyText);
                viewList.add(ctaText);
                nativeAd.registerViews(adContainer, viewList);
            } else {
                nativeAd.registerView(adContainer);
            }
            // Reset here so rebindAd stays a no-op until the next click.
            adClicked = false;
            previousAd = nativeAd;
        }
    }

    interface AdViewClickListener {
        void onAdClick();
    }

    /**
     * Drops a bitmap that arrives after another ad was bound, so a slow load cannot overwrite the
     * current icon.
     */
    private void setIconBitmap(NativeAdBase adBase, Bitmap bitmap) {
        if (adBase != currentAd)
            return;
        iconImage.setImageBitmap(bitmap);
        iconImage.setBackgroundResource(android.R.color.transparent);
    }

    private void setCoverBitmap(NativeAdBase adBase, Bitmap bitmap) {
        if (adBase != currentAd)
            return;
        coverImage.setImageBitmap(bitmap);
    }

    /**
     * Attached to each bound ad in bindAd, and detached from currentAd inside both callbacks.
     */
    private AdUnitListener adListener = new AdCallbackAdapter() {
        @Override
        public void onLeftApplication() {
            // The listener is removed before reload, so events from the reloading ad no longer
            // reach this view.
            currentAd.setListener(null);
            currentAd.reload();
        }

        @Override
        public void onClick() {
            // Order on a click: mark it, show progress instead of the call-to-action, stop click
            // tracking, notify the host, detach, then reload every ad type except AdMob.
            adClicked = true;
            ctaText.setVisibility(INVISIBLE);
            progressBar.setVisibility(VISIBLE);
            currentAd.unregisterView();
            if (clickListener != null)
                clickListener.onAdClick();
            currentAd.setListener(null);
            if (!(currentAd instanceof AdMobNativeAd)) {
                currentAd.reload();
            }

        }
    };
}
