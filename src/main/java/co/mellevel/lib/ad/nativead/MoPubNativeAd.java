/*
 * Loads one MoPub native ad for a given ad unit id and exposes its title, text, call to action,
 * image URLs and privacy link through the fields inherited from NativeAdBase. load() builds or
 * reuses a MoPubNative loader, and requestNativeAd() either requests at once or first initializes
 * the SDK and requests from initListener. networkListener receives the result and, for a static
 * ad, copies its assets via populateAdFields() and attaches nativeEventListener, which turns
 * impressions and clicks into log events and listener callbacks. The loading flag is set by load()
 * and cleared by either network callback.
 */
package co.mellevel.lib.ad.nativead;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import co.mellevel.lib.ad.R;
import co.mellevel.lib.ad.util.AdUtils;

import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.UrlAction;
import com.mopub.common.UrlHandler;
import com.mopub.common.util.Drawables;
import com.mopub.nativeads.BaseNativeAd;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.StaticNativeAd;
import com.mopub.nativeads.ViewBinder;

import java.util.EnumSet;
import java.util.List;

public class MoPubNativeAd extends NativeAdBase {

    /**
     * Written by load() and by the SDK callbacks, so it is volatile; isLoading() reports it
     * directly.
     */
    private volatile boolean loading = false;
    private MoPubNative nativeLoader;
    private NativeAd nativeAd;
    private RequestParameters requestParams;
    private String adUnitId;
    private String privacyUrl;

    public MoPubNativeAd(Context context, String adUnitId) {
        this.context = context;
        this.adUnitId = adUnitId;
    }

    /**
     * Clears every cached asset and timestamp from the previous ad before building a fresh loader
     * bound to networkListener, so a new request never shows stale fields; a constructor failure
     * is only printed and leaves nativeLoader as it was.
     */
    private void createNativeLoader() {
        try {
            loadStartTime = 0;
            loadedTime = 0;
            iconBitmap = null;
            imageBitmap = null;
            title = null;
            shortDesc = null;
            callToAction = null;
            iconListener = null;
            imageListener = null;
            nativeLoader = new MoPubNative(context, adUnitId, networkListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getPid() {
        return adUnitId;
    }

    @Override
    public void load() {
        // A loader is rebuilt only when none exists yet or the current ad has expired; otherwise
        // the existing loader is reused for the next request.
        if (nativeLoader == null || isExpired()) {
            createNativeLoader();
        }

        try {
            if (nativeLoader != null) {
                requestNativeAd();
                // Set after requestNativeAd() returns even when the request is deferred until SDK
                // initialization, so isLoading() is already true while initialization is pending.
                loading = true;
                AdUtils.logAdEvent(context, "sdk100_load_", getPlacement(), getSlotId());
                loadStartTime = System.currentTimeMillis();
                loadedTime = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            loading = false;
        }
    }

    /**
     * The renderer is built from a ViewBinder with layout id 0 and is only used so MoPub can
     * produce a StaticNativeAd; the requested asset set covers every field populateAdFields()
     * reads.
     */
    private void requestNativeAd() {
        ViewBinder viewBinder = new ViewBinder.Builder(0).build();
        MoPubStaticNativeAdRenderer renderer = new MoPubStaticNativeAdRenderer(viewBinder);
        nativeLoader.registerAdRenderer(renderer);

        final EnumSet<RequestParameters.NativeAdAsset> desiredAssets = EnumSet.of(
                RequestParameters.NativeAdAsset.TITLE,
                RequestParameters.NativeAdAsset.TEXT,
                RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT,
                RequestParameters.NativeAdAsset.MAIN_IMAGE,
                RequestParameters.NativeAdAsset.ICON_IMAGE
        );
        requestParams = new RequestParameters.Builder()
                .desiredAssets(desiredAssets)
                .build();

        // The status preference is set to 1 just before makeRequest and back to 0 after it
        // returns, so if makeRequest throws, the value 1 stays stored.
        if (MoPub.isSdkInitialized()) {
            AdUtils.getSharedPrefs(context).edit().putInt("mopub_native_ad_status", 1).apply();
            nativeLoader.makeRequest(requestParams);
            AdUtils.getSharedPrefs(context).edit().putInt("mopub_native_ad_status", 0).apply();
        } else {
            // When the SDK is not yet initialized, this ad unit id is used to configure it, and
            // the actual request is deferred to initListener.
            SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(adUnitId).build();
            MoPub.initializeSdk(context, sdkConfiguration, initListener);
        }
    }

    /**
     * Repeats the guarded request from requestNativeAd() once initialization finishes, reusing the
     * requestParams built there; nothing is requested if the loader was never created.
     */
    private SdkInitializationListener initListener = new SdkInitializationListener() {
        @Override
        public void onInitializationFinished() {
            if (nativeLoader != null) {
                AdUtils.getSharedPrefs(context).edit().putInt("mopub_native_ad_status", 1).apply();
                nativeLoader.makeRequest(requestParams);
                AdUtils.getSharedPrefs(context).edit().putInt("mopub_native_ad_status", 0).apply();
            }
        }
    };

    @Override
    public boolean isReady() {
        // False both before any load succeeds and after destroyAd() has destroyed the held ad.
        return nativeAd != null && !nativeAd.isDestroyed();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public String getSlotId() {
        // Fixed slot id; load() passes it to AdUtils.logAdEvent in the adPlatform position.
        return "native_mp";
    }

    @Override
    public boolean show() {
        return false;
    }

    @Override
    public void registerView(View adView) {
        // Hands the caller's view to MoPub so it can track impressions and clicks, which then
        // arrive at nativeEventListener.
        nativeAd.prepare(adView);
    }

    @Override
    public void registerViews(View rootView, List<View> clickViews) {

    }

    /**
     * Does nothing unless the loaded ad supplied a privacy URL. An icon already present with id
     * mopubPrivacyIcon is reused. Otherwise, if the container has both children and a tag, those
     * children are removed first, then a new centered icon is added. In either case a click opens
     * privacyUrl through a MoPub UrlHandler limited to the listed URL actions.
     */
    public void addPrivacyIcon(ViewGroup rootView) {
        if (!TextUtils.isEmpty(privacyUrl)) {
            ImageView imageView = rootView.findViewById(R.id.mopubPrivacyIcon);
            if (imageView == null) {
                if (rootView.getChildCount() > 0 && rootView.getTag() != null) {
                    rootView.removeAllViews();
                }

                imageView = new ImageView(rootView.getContext());
                imageView.setId(R.id.mopubPrivacyIcon);
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imageView.setImageBitmap(Drawables.NATIVE_PRIVACY_INFORMATION_ICON.getBitmap());
                rootView.addView(imageView);
            }

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new UrlHandler.Builder().
                            withSupportedUrlActions(UrlAction.IGNORE_ABOUT_SCHEME,
                                    UrlAction.OPEN_NATIVE_BROWSER,
                                    UrlAction.OPEN_IN_APP_BROWSER,
                                    UrlAction.HANDLE_SHARE_TWEET,
                                    UrlAction.FOLLOW_DEEP_LINK_WITH_FALLBACK,
                                    UrlAction.FOLLOW_DEEP_LINK).
                            build().handleUrl(v.getContext(), privacyUrl);
                }
            });
        }
    }

    @Override
    public void unregisterView() {

    }

    /**
     * Destroys the current ad and always builds a new loader, so the following load() finds a
     * non-null loader and requests immediately instead of rebuilding again.
     */
    @Override
    public void reload() {
        destroyAd();
        createNativeLoader();
        load();
    }

    private NativeAd.MoPubNativeEventListener nativeEventListener = new NativeAd.MoPubNativeEventListener() {
        @Override
        public void onImpression(View view) {
            logShowDefault(MoPubNativeAd.this);
            if (listener != null) {
                listener.onShow(MoPubNativeAd.this);
            }
        }

        @Override
        public void onClick(View view) {
            logClick(MoPubNativeAd.this);
            if (listener != null) {
                listener.onClick();
            }
        }
    };

    /**
     * onNativeLoad stores the ad and logs the load time; for example, a start at 1000 ms and a
     * callback at 1800 ms logs 800. Only a StaticNativeAd clears loading, reads its fields and
     * notifies onLoaded. onNativeFail logs the SDK's integer error code, clears loading, notifies
     * the listener and then calls loadNextSerial().
     */
    private MoPubNative.MoPubNativeNetworkListener networkListener = new MoPubNative.MoPubNativeNetworkListener() {
        @Override
        public void onNativeLoad(NativeAd mopubNativeAd) {
            MoPubNativeAd.this.nativeAd = mopubNativeAd;
            loadedTime = System.currentTimeMillis();
            logLoaded(MoPubNativeAd.this, loadedTime - loadStartTime);
            nativeAd.setMoPubNativeEventListener(nativeEventListener);

            BaseNativeAd baseNativeAd = nativeAd.getBaseNativeAd();
            if (baseNativeAd instanceof StaticNativeAd) {
                loading = false;

                iconBitmap = null;
                imageBitmap = null;

                populateAdFields();
                if (listener != null) {
                    listener.onLoaded();
                }
            }
        }

        @Override
        public void onNativeFail(NativeErrorCode errorCode) {
            logLoadFail(MoPubNativeAd.this, errorCode.getIntCode());
            loading = false;
            if (listener != null) {
                listener.onLoadFail();
            }

            loadNextSerial();
        }
    };

    /**
     * Assumes nativeAd holds a StaticNativeAd, which onNativeLoad checks before calling; the
     * rating is fixed at 5, and icon and image bitmaps are fetched after the URLs are set.
     */
    private void populateAdFields() {
        StaticNativeAd mopubNativeAd = (StaticNativeAd) nativeAd.getBaseNativeAd();
        title = mopubNativeAd.getTitle();
        shortDesc = mopubNativeAd.getText();
        callToAction = mopubNativeAd.getCallToAction();
        iconUrl = mopubNativeAd.getIconImageUrl();
        imageUrl = mopubNativeAd.getMainImageUrl();
        privacyUrl = mopubNativeAd.getPrivacyInformationIconClickThroughUrl();
        rating = 5;
        loadIconBitmap();
        loadImageBitmap();
    }

    /**
     * Does not clear nativeAd, so isReady() relies on the ad reporting itself destroyed.
     */
    public void destroyAd() {
        if (nativeAd != null) {
            nativeAd.destroy();
        }
    }
}
