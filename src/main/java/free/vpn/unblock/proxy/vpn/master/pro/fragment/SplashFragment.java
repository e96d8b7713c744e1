/*
 * Shows a launch splash as a dialog fragment. A logo is revealed by clipping, then a native ad
 * from the "splash" slot is polled for and shown under a three-second progress countdown. One
 * Handler drives these steps as messages, so the logo, ad polling, countdown and update check run
 * in the order their messages are posted. When the countdown ends or the user taps, the view
 * either shrinks toward a point MainActivity supplies, and can later be restored by animateIn, or
 * fades out and asks MainActivity to hide and remove it; splashDone decides which. Each animateOut
 * call also schedules an update prompt, driven by remote config and limited per day and by an hour
 * interval.
 */
package free.vpn.unblock.proxy.vpn.master.pro.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.mellevel.lib.VpnConnectManager;
import co.mellevel.lib.ad.AdLoader;
import co.mellevel.lib.ad.nativead.AdMobNativeAd;
import co.mellevel.lib.ad.nativead.FacebookNativeAd;
import co.mellevel.lib.ad.nativead.HomeNativeAd;
import co.mellevel.lib.ad.nativead.MoPubNativeAd;
import co.mellevel.lib.ad.nativead.NativeAdBase;
import co.mellevel.lib.ad.unit.AdCallbackAdapter;
import co.mellevel.lib.ad.unit.AdUnit;
import co.mellevel.lib.rate.animation.RateUtils;
import co.mellevel.lib.cache.FirebaseConfigManager;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;

import free.vpn.unblock.proxy.vpn.master.pro.activity.MainActivity;
import free.vpn.unblock.proxy.vpn.master.pro.helper.AdHelper;
import free.vpn.unblock.proxy.vpn.master.pro.utils.AppUtils;
import free.vpn.unblock.proxy.vpn.master.pro.utils.PrefsUtils;
import free.vpn.unblock.proxy.vpn.master.usavpn.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Message codes dispatched by the handler below; each step posts the next one, so the flow
     * stays on one queue.
     */
    private static final int LOAD_SPLASH_LOGO = 0x65;
    private static final int START_AD_COUNTDOWN = 0x66;
    private static final int LOAD_SPLASH_AD = 0x67;
    private static final int CHECK_UPDATE = 0x68;

    private View splashView;
    /**
     * Logo background whose level runs from 0 to 10000, the ClipDrawable maximum, so the logo is
     * revealed as the level rises.
     */
    private ClipDrawable logoClip;
    /**
     * Level step added on each logo tick, read from a dimension resource in onViewCreated; it must
     * be positive for the reveal loop to finish.
     */
    private int logoDelta;
    private ImageView adCover;
    private ImageView adIcon;
    private TextView actionButton;
    private TextView adLabel;
    private ImageView closeButton;
    private ContentLoadingProgressBar loadingBar;
    private ProgressBar countdownBar;
    private ObjectAnimator countdownAnimator;
    /**
     * Set by the ad click listener; it makes onStop close the splash and stops the countdown end
     * from closing it.
     */
    private boolean adClicked = false;
    /**
     * Chooses the exit path in animateOut: true fades the splash out and removes it, false only
     * shrinks it so animateIn can restore it.
     */
    private boolean splashDone = false;
    /**
     * Taken in onViewCreated; LOAD_SPLASH_AD measures the five-second wait for a home native ad
     * from this time.
     */
    long startTimeMillis;
    private Context context;
    private FrameLayout adContainer;
    private LinearLayout adLayout;
    private NativeAdBase currentAd;
    private AlertDialog updateDialog;
    /**
     * Time of the last exit animation. It throttles animateOut to one fade per 500 ms, or one
     * shrink per 1000 ms.
     */
    private long lastAnimTime;

    public boolean isSplashDone() {
        return splashDone;
    }

    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case LOAD_SPLASH_LOGO:
                    // Once the clip is full, ad polling and the countdown start together, and no
                    // further logo tick is posted.
                    if (logoClip.getLevel() >= 10000) {
                        handler.sendEmptyMessage(LOAD_SPLASH_AD);
                        handler.sendEmptyMessage(START_AD_COUNTDOWN);
                        return false;
                    } else {
                        logoClip.setLevel(logoClip.getLevel() + logoDelta);
                        // Re-posts itself every 4 ms. With a step of 250, for example, 40 ticks
                        // reach 10000, which takes at least 160 ms.
                        handler.sendEmptyMessageDelayed(LOAD_SPLASH_LOGO, 4);
                    }

                    break;
                case START_AD_COUNTDOWN:
                    startCountdown();
                    break;
                case LOAD_SPLASH_AD:
                    try {
                        // Polls the ad cache; fetchAd may throw, so the catch keeps polling alive
                        // after a failure.
                        AdUnit ad = AdLoader.fetchAd(context, "splash", false);
                        // A home native ad is only taken after 5 seconds; until then keep polling
                        if (ad != null && (!(ad instanceof HomeNativeAd) || System.currentTimeMillis() - startTimeMillis > 5000)) {
                            // An AdUnit that is not a NativeAdBase still stops polling but is
                            // never displayed here.
                            if (ad instanceof NativeAdBase) {
                                showAd((NativeAdBase) ad);
                                startCountdown();
                            }
                            return false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Polling repeats every 300 ms only while the fragment is visible, and
                    // animateOut also removes pending polls when it shrinks the view.
                    if (isVisible()) {
                        handler.sendEmptyMessageDelayed(LOAD_SPLASH_AD, 300);
                    }
                    break;
                case CHECK_UPDATE:
                    checkUpdate();
                    break;
            }
            return false;
        }
    });

    /**
     * Binds a native ad into the splash. It inflates the small layout when the ad has neither a
     * cover bitmap nor a cover URL, and the large layout otherwise. AdMob ads are rendered by
     * their own class into a separate layout. Other networks get title, description, call to
     * action, icon and cover set by hand, and their views registered for clicks. animateIn calls
     * this again for the same ad, so each step must tolerate being repeated.
     */
    private void showAd(@NonNull NativeAdBase nativeAd) {
        // Releases the earlier ad's view registration so two ads are not bound to one layout.
        if (currentAd != null) {
            currentAd.unregisterView();
        }
        int adRes = nativeAd.imageBitmap == null && TextUtils.isEmpty(nativeAd.imageUrl) ?
                R.id.layout_splash_ad_small : R.id.layout_splash_ad_large;
        ViewStub adStub = splashView.findViewById(adRes);
        // A ViewStub leaves the hierarchy once inflated, so later calls find null here and the
        // layout is inflated only once.
        if (adStub != null) {
            adStub.inflate();
        }

        adCover = splashView.findViewById(R.id.iv_splash_ad_cover);
        adIcon = splashView.findViewById(R.id.iv_splash_ad_icon);
        FrameLayout fbChoice = splashView.findViewById(R.id.choice_splash_fb);
        TextView title = splashView.findViewById(R.id.tv_splash_ad_title);
        TextView desc = splashView.findViewById(R.id.tv_splash_ad_desc);
        actionButton = splashView.findViewById(R.id.tv_splash_ad_action);
        loadingBar = splashView.findViewById(R.id.loading_redirect_splash);
        // Puts adLayout back when the container holds something else, such as an earlier AdMob
        // rendering that cleared it.
        if (adContainer.indexOfChild(adLayout) == -1) {
            adContainer.removeAllViews();
            adContainer.addView(adLayout);
        }

        // The tag marks that the fade-in has already played. animateOut clears it after an ad
        // click, so the next display fades in again.
        if (adLayout.getTag() == null) {
            adLayout.setTag(0);
            ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(adLayout, View.ALPHA, 0f, 1f);
            alphaAnim.setDuration(200);
            alphaAnim.start();
        }
        adContainer.setVisibility(View.VISIBLE);

        adClicked = false;
        // The first click shows the loading bar in place of the button and cancels any pending
        // countdown start. The listener then removes itself so later clicks do nothing here.
        nativeAd.setListener(new AdCallbackAdapter() {
            @Override
            public void onClick() {
                super.onClick();
                adClicked = true;
                nativeAd.unregisterView();
                actionButton.setVisibility(View.INVISIBLE);
                loadingBar.setVisibility(View.VISIBLE);
                handler.removeMessages(START_AD_COUNTDOWN);
                nativeAd.setListener(null);
            }
        });

        adLabel.setVisibility(View.VISIBLE);
        if (nativeAd instanceof AdMobNativeAd) {
            // AdMob ads replace the whole container with their own layout, so the action button
            // and loading bar are looked up again by that layout's ids. The early return skips the
            // manual binding below.
            adContainer.removeAllViews();
            ((AdMobNativeAd) nativeAd).renderInto(adContainer, R.layout.layout_splash_admob_ad);
            actionButton = splashView.findViewById(R.id.ad_call_to_action);
            loadingBar = splashView.findViewById(R.id.progressForwarding);
            adContainer.setPadding(0, AppUtils.dpToPx(context, 24), 0, 0);
            currentAd = nativeAd;
            return;
        }

        adLayout.setVisibility(View.VISIBLE);
        adIcon.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.INVISIBLE);
        actionButton.setVisibility(View.VISIBLE);
        title.setText(nativeAd.title);
        desc.setText(nativeAd.shortDesc);
        actionButton.setText(nativeAd.callToAction);
        // With no cover URL (the small layout) the icon is drawn as a circle; otherwise it is
        // drawn square on a transparent background. A recycled bitmap counts as missing.
        if (nativeAd.iconBitmap != null && !nativeAd.iconBitmap.isRecycled()) {
            if (TextUtils.isEmpty(nativeAd.imageUrl)) {
                adIcon.setImageDrawable(createCircularDrawable(nativeAd.iconBitmap));
            } else {
                adIcon.setImageBitmap(nativeAd.iconBitmap);
                adIcon.setBackgroundColor(Color.TRANSPARENT);
            }
        } else if (TextUtils.isEmpty(nativeAd.iconUrl)) {
            adIcon.setImageResource(R.drawable.ic_ad_icon_default);
            adIcon.setBackgroundColor(Color.TRANSPARENT);
        } else {
            // The icon is still loading; the callback applies it only if this ad is still current
            // when it arrives.
            nativeAd.setIconListener((unified, bitmap) -> setIconIfCurrent(nativeAd, unified, bitmap));
        }

        if (adCover != null) {
            adCover.setVisibility(View.VISIBLE);
            if (nativeAd.imageBitmap != null && !nativeAd.imageBitmap.isRecycled()) {
                adCover.setImageBitmap(nativeAd.imageBitmap);
            } else if (TextUtils.isEmpty(nativeAd.imageUrl)) {
                adCover.setImageResource(R.drawable.native_ad_default_image);
            } else {
                // Shows a loading placeholder until the cover bitmap arrives through the listener.
                adCover.setImageResource(R.drawable.native_ad_load_image);
                nativeAd.setImageListener((unified, bitmap) -> setCoverIfCurrent(unified, bitmap));
            }
        }

        // Facebook ads register only the call-to-action button as clickable; other networks
        // register the whole ad layout.
        boolean isFaceBook = nativeAd instanceof FacebookNativeAd;
        if (isFaceBook) {
            nativeAd.registerView(actionButton);
        } else {
            nativeAd.registerView(adLayout);
        }

        // Clears earlier privacy badges before adding a Facebook AdChoices view or a MoPub privacy
        // icon.
        if (fbChoice != null) {
            fbChoice.removeAllViews();
        }
        if (fbChoice != null && isFaceBook) {
            NativeAd fbAd = ((FacebookNativeAd) nativeAd).getNativeAd();
            if (fbAd != null) {
                fbChoice.addView(new AdChoicesView(context, fbAd, true));
            }
        } else if (fbChoice != null && nativeAd instanceof MoPubNativeAd) {
            ((MoPubNativeAd) nativeAd).addPrivacyIcon(fbChoice);
        }
        currentAd = nativeAd;
        // Records the slot id of the shown ad in preferences, except for the "native_fb" and
        // "native_advanced_admob" slots.
        if (!"native_fb".equals(currentAd.getSlotId()) && !"native_advanced_admob".equals(currentAd.getSlotId())) {
            PrefsUtils.putString(context, "native_platform_shown", currentAd.getSlotId());
        }
    }

    /**
     * Drawn from nativeAd.iconBitmap, circular or square by the same cover-URL rule as showAd. A
     * callback for an ad that has since been replaced changes nothing.
     */
    private void setIconIfCurrent(@NonNull NativeAdBase nativeAd, NativeAdBase unified, Bitmap bitmap) {
        if (currentAd != null && currentAd == unified) {
            if (TextUtils.isEmpty(nativeAd.imageUrl)) {
                adIcon.setImageDrawable(createCircularDrawable(nativeAd.iconBitmap));
            } else {
                adIcon.setImageBitmap(nativeAd.iconBitmap);
                adIcon.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * Sets the loaded cover only while the ad that asked for it is still the current one.
     */
    private void setCoverIfCurrent(NativeAdBase unified, Bitmap bitmap) {
        if (currentAd != null && currentAd == unified) {
            adCover.setImageBitmap(bitmap);
        }
    }

    private Drawable createCircularDrawable(Bitmap bitmap) {
        RoundedBitmapDrawable rb = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
        rb.setCircular(true);
        return rb;
    }

    /**
     * Closes the splash. When splashDone is set it fades the view out over 240 ms and then has
     * MainActivity hide and remove it. Otherwise it stops ad polling and shrinks the view toward
     * (centerX, centerY), leaving it in place, invisible, for animateIn. Both paths skip calls
     * that come too soon after the previous exit animation.
     */
    public void animateOut(float centerX, float centerY) {
        // Posted on every call, even a throttled one, so the update check runs 480 ms after any
        // close attempt.
        handler.sendEmptyMessageDelayed(CHECK_UPDATE, 480);
        if (splashDone && splashView != null && System.currentTimeMillis() - lastAnimTime > 500) {
            lastAnimTime = System.currentTimeMillis();
            ((MainActivity) context).supportInvalidateOptionsMenu();
            // Fade out
            splashView.animate().alpha(0f).setDuration(240);
            ObjectAnimator animator = ObjectAnimator.ofFloat(splashView, View.ALPHA, 1f, 0f);
            animator.setDuration(240);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // The fragment may have lost its context by the time the fade ends, so
                    // MainActivity is only called while it is still present.
                    if (context != null) {
                        ((MainActivity) context).hideSplash();
                        ((MainActivity) context).removeSplash();
                    }
                }
            });
            animator.start();
            return;
        }

        // A shrunk splash no longer polls, so a late ad cannot appear while it is hidden.
        handler.removeMessages(LOAD_SPLASH_AD);
        if (splashView != null && System.currentTimeMillis() - lastAnimTime > 1000) {
            lastAnimTime = System.currentTimeMillis();
            ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(splashView, View.SCALE_X, 1.0f, 0.0f);
            ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(splashView, View.SCALE_Y, 1.0f, 0.0f);
            scaleXAnim.setDuration(320);
            scaleYAnim.setDuration(320);

            // Offsets move the view's centre onto the target point. For example, a 1080-wide view
            // aimed at x=900 moves by 900-540=360 px while it scales to zero.
            float dx = centerX - splashView.getWidth() / 2;
            ObjectAnimator translationXAnim = ObjectAnimator.ofFloat(splashView, View.TRANSLATION_X, 0, dx);
            float dy = centerY - splashView.getHeight() / 2;
            ObjectAnimator translationYAnim = ObjectAnimator.ofFloat(splashView, View.TRANSLATION_Y, 0, dy);
            translationXAnim.setDuration(220);
            translationYAnim.setDuration(220);
            translationXAnim.setStartDelay(100);
            translationYAnim.setStartDelay(100);

            ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(splashView, View.ALPHA, 1f, 0.7f);
            alphaAnim.setDuration(320);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // The close button is made visible before hiding so it is there when animateIn
                    // restores the view.
                    closeButton.setVisibility(View.VISIBLE);
                    splashView.setVisibility(View.INVISIBLE);
                    // After an ad click the ad is hidden and its fade-in flag cleared, so
                    // returning shows it afresh.
                    if (adClicked) {
                        adLayout.setTag(null);
                        adLayout.setVisibility(View.INVISIBLE);
                    }
                    if (context != null) {
                        ((MainActivity) context).hideSplash();
                    }
                }
            });
            animatorSet.playTogether(scaleXAnim, scaleYAnim, alphaAnim, translationXAnim, translationYAnim);
            animatorSet.start();
            ((MainActivity) context).supportInvalidateOptionsMenu();
        }
    }

    /**
     * Reverses the shrink from the view's current translation back to zero and marks the splash
     * done, so the next animateOut fades it out and removes it. It then re-binds the current ad,
     * if there is one.
     */
    public void animateIn() {
        if (splashView != null) {
            splashDone = true;
            splashView.setVisibility(View.VISIBLE);
            ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(splashView, View.SCALE_X, 0.0f, 1.0f);
            ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(splashView, View.SCALE_Y, 0.0f, 1.0f);
            scaleXAnim.setDuration(320);
            scaleYAnim.setDuration(320);

            ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(splashView, View.ALPHA, 0.7f, 1f);
            alphaAnim.setDuration(320);

            // Starts from wherever the shrink left the view rather than a stored target, so
            // restoring works for any earlier centre point.
            float dx = splashView.getTranslationX();
            ObjectAnimator translationXAnim = ObjectAnimator.ofFloat(splashView, View.TRANSLATION_X, dx, 0);
            float dy = splashView.getTranslationY();
            ObjectAnimator translationYAnim = ObjectAnimator.ofFloat(splashView, View.TRANSLATION_Y, dy, 0);
            translationXAnim.setDuration(220);
            translationYAnim.setDuration(220);
            translationXAnim.setStartDelay(100);
            translationYAnim.setStartDelay(100);

            AnimatorSet set = new AnimatorSet();
            set.playTogether(scaleXAnim, scaleYAnim, alphaAnim, translationXAnim, translationYAnim);
            set.start();

            if (currentAd != null) {
                showAd(currentAd);
            }
        }
    }

    /**
     * Any click first stops the countdown. Listeners are removed before cancel because cancel also
     * fires onAnimationEnd, which would otherwise run animateOut a second time.
     */
    @Override
    public void onClick(View v) {
        handler.removeMessages(START_AD_COUNTDOWN);
        if (countdownAnimator != null) {
            countdownAnimator.removeAllListeners();
            countdownAnimator.cancel();
        }

        // Taps on the countdown bar or the close button mark the splash done, so animateOut takes
        // the fade-and-remove path.
        if (v.getId() == R.id.countdown_progressbar || v.getId() == R.id.iv_close_splash) {
            splashDone = true;
        }

        animateOut(((MainActivity) context).getCenterX(), ((MainActivity) context).getCenterY());
        countdownBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logs a network-unavailable event once at creation when the device is offline.
        if (AppUtils.isNetworkDisconnected(context)) {
            VpnConnectManager.getExistingInstance().logEvent("vpn_0_network_not_available");
        }

        AdHelper.showAd(context, "splash");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        splashView = inflater.inflate(R.layout.fragment_splash, container, false);
        if (AppUtils.isPromoPeriod()) {
            splashView.setBackgroundResource(R.drawable.bg_splash);
        } else {
            splashView.setBackgroundResource(R.drawable.bg_splash);
        }
        return splashView;
    }

    /**
     * Animates the bar's progress to its maximum over 3000 ms. When it ends without an ad click,
     * the splash closes: it is removed outright if no ad was shown, and only shrunk if one was. A
     * running countdown is left alone, so the two start requests posted for one ad do not restart
     * it.
     */
    private void startCountdown() {
        if (countdownAnimator != null && countdownAnimator.isRunning()) {
            return;
        }
        countdownBar.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);

        // Animates from the bar's current progress, so a second countdown starts full and ends at
        // once.
        countdownAnimator = ObjectAnimator.ofInt(countdownBar, "progress", countdownBar.getMax()).setDuration(3000);
        countdownAnimator.start();
        countdownAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (!adClicked) {
                    // With no ad shown there is nothing to return to, so the splash is marked done
                    // and removed instead of shrunk.
                    if (currentAd == null) {
                        splashDone = true;
                    }
                    animateOut(((MainActivity) context).getCenterX(), ((MainActivity) context).getCenterY());
                    countdownBar.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starting the clock here, before the logo loop, means the logo reveal counts toward the
        // five-second home-ad wait.
        startTimeMillis = System.currentTimeMillis();
        bindViews();
        logoDelta = (int) getResources().getDimension(R.dimen.splash_logo_delta);
        handler.sendEmptyMessage(LOAD_SPLASH_LOGO);
    }

    /**
     * Looks up the fixed splash views and wires the close button and countdown bar to onClick. The
     * logo's clip drawable is reset to level 0 so the reveal starts hidden.
     */
    private void bindViews() {
        closeButton = splashView.findViewById(R.id.iv_close_splash);
        closeButton.setOnClickListener(this);
        countdownBar = splashView.findViewById(R.id.countdown_progressbar);
        countdownBar.setOnClickListener(this);
        adContainer = splashView.findViewById(R.id.layout_splash_ad_container);
        adLayout = splashView.findViewById(R.id.layout_splash_ad);
        adLabel = splashView.findViewById(R.id.tv_ad_label);

        View logo = splashView.findViewById(R.id.clip_logo);
        logo.setBackgroundResource(R.drawable.clip_splash_logo);
        logoClip = (ClipDrawable) logo.getBackground();
        logoClip.setLevel(0);
    }

    /**
     * Leaving the app after an ad click closes the splash for good; passing 0,0 is harmless
     * because the done flag selects the fade path, which ignores the point.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (adClicked) {
            splashDone = true;
            animateOut(0, 0);
        }
    }

    /**
     * Shows the update prompt when all of these hold: the device is online, "app_config" has an
     * "update" object, "enable" is true, the installed version is below "latest_version", at least
     * "interval_hour" whole hours have passed since the last prompt, and fewer than "max_times"
     * prompts have been shown today. On showing it, it stores the time and raises the count.
     */
    private void checkUpdate() {
        if (AppUtils.isNetworkDisconnected(context)) {
            return;
        }
        JSONObject config = FirebaseConfigManager.getJson("app_config");
        if (config == null) {
            return;
        }

        // The stored time of the last prompt both resets the daily counter and gates the hour
        // interval below.
        long lastShowMillis = PrefsUtils.getLong(context, "key_last_show_update_millis");
        // 跨天了
        if (!DateUtils.isToday(lastShowMillis)) {
            PrefsUtils.putInt(context, "show_update_times", 0);
        }
        JSONObject updateConfig = config.optJSONObject("update");
        if (updateConfig == null) {
            return;
        }

        boolean enable = updateConfig.optBoolean("enable");
        int maxTimes = updateConfig.optInt("max_times");
        int hour = updateConfig.optInt("interval_hour");
        int version = updateConfig.optInt("latest_version");
        JSONArray array = updateConfig.optJSONArray("desc");
        StringBuilder builder = new StringBuilder();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // Numbers each description line from 1; for example ["Faster","Fixes"] becomes "1.
                // Faster\n2. Fixes\n".
                builder.append(i + 1).append(". ").append(array.optString(i)).append("\n");
            }
        }
        int showTimes = PrefsUtils.getInt(context, "show_update_times");
        if (!enable) {
            return;
        }
        if (AppUtils.isVersionAtLeast(context, version)) {
            return;
        }
        // Elapsed time is truncated to whole hours, so with an interval of 6, a gap of 5 h 59 min
        // gives 5-6=-1 and no prompt.
        if ((System.currentTimeMillis() - lastShowMillis) / 1000 / 60 / 60 - hour < 0) {
            return;
        }
        // A missing "max_times" reads as 0, which blocks every prompt.
        if (showTimes >= maxTimes) {
            return;
        }
        showUpdateDialog(builder.toString());
        // Saved only after the dialog is shown, so a run that returns early does not use up the
        // interval or the daily count.
        PrefsUtils.putLong(context, "key_last_show_update_millis", System.currentTimeMillis());
        PrefsUtils.putInt(context, "show_update_times", showTimes + 1);
    }

    private void showUpdateDialog(String desc) {
        View popupView = LayoutInflater.from(context).inflate(R.layout.layout_update_dialog, null);
        TextView messageTV = popupView.findViewById(R.id.tv_update_desc);
        messageTV.setText(desc);

        // The dialog is kept in a field so the close button, the confirm button and onDestroy can
        // dismiss it.
        updateDialog = new AlertDialog.Builder(context).setView(popupView).create();
        popupView.findViewById(R.id.iv_close_update).setOnClickListener(v -> dismissUpdateDialog(v));
        popupView.findViewById(R.id.tv_update_sure).setOnClickListener(v -> onUpdateConfirmed(v));
        if (updateDialog != null && !updateDialog.isShowing()) {
            updateDialog.show();
        }
    }

    private void dismissUpdateDialog(View v) {
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
        }
    }

    /**
     * Opens the store listing for this package, then closes the dialog.
     */
    private void onUpdateConfirmed(View v) {
        RateUtils.openStore(context, context.getPackageName());
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
        }
    }

    /**
     * Dismisses any open update dialog, detaches the ad's click listener, and destroys AdMob and
     * MoPub ads; ads from other networks are only detached.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissUpdateDialog(null);
        if (currentAd != null) {
            currentAd.setListener(null);
            if (currentAd instanceof AdMobNativeAd) {
                ((AdMobNativeAd) currentAd).destroyAd(true);
            } else if (currentAd instanceof MoPubNativeAd) {
                ((MoPubNativeAd) currentAd).destroyAd();
            }
        }
    }
}
