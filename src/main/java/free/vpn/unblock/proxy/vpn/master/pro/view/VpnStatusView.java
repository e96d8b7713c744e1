/*
 * Drives the VPN connect screen through its idle, connecting, connected and failed looks. The
 * screen is a stack of images (earth, pendant, helmets, eye, shadow), a progress bar and an ad
 * slot. Callers report state changes through handleAction and updateConnectState. A connecting run
 * starts a two-stage progress animation, and if the VPN is still not running when it ends, that
 * counts as a failure and opens the retry dialog. After a successful connect, a private Handler
 * sequences the timed follow-ups: hiding the tip, offering a rating dialog and polling for native
 * and full-screen ads until one is available.
 */
package free.vpn.unblock.proxy.vpn.master.pro.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.mellevel.lib.VpnConnectManager;
import co.mellevel.lib.ad.AdLoader;
import co.mellevel.lib.ad.fullscreen.AdmobFullAd;
import co.mellevel.lib.ad.nativead.NativeAdBase;
import co.mellevel.lib.ad.unit.AdUnit;
import co.mellevel.lib.fb.activity.ACFeedbackActivity;
import co.mellevel.lib.rate.AnimationEndListener;
import co.mellevel.lib.rate.FeedbackListenerAdapter;
import co.mellevel.lib.rate.RateDialogFragment;
import co.mellevel.lib.rate.RateManager;
import co.mellevel.lib.stats.StatsTracker;
import co.mellevel.lib.utils.SdkState;
import co.mellevel.lib.vip.billing.BillingAgent;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import free.vpn.unblock.proxy.vpn.master.pro.activity.FullNativeAdActivity;
import free.vpn.unblock.proxy.vpn.master.pro.activity.MainActivity;
import free.vpn.unblock.proxy.vpn.master.pro.activity.ServerListActivity;
import free.vpn.unblock.proxy.vpn.master.pro.core.AppContext;
import free.vpn.unblock.proxy.vpn.master.pro.core.AppSession;
import free.vpn.unblock.proxy.vpn.master.pro.helper.AdHelper;
import free.vpn.unblock.proxy.vpn.master.pro.helper.DialogHelper;
import free.vpn.unblock.proxy.vpn.master.pro.helper.DialogHelper.FailDialogListener;
import free.vpn.unblock.proxy.vpn.master.pro.helper.MasterPrefs;
import free.vpn.unblock.proxy.vpn.master.pro.utils.AnimationHelper;
import free.vpn.unblock.proxy.vpn.master.pro.utils.AppUtils;
import free.vpn.unblock.proxy.vpn.master.pro.utils.PrefsUtils;
import free.vpn.unblock.proxy.vpn.master.pro.utils.ToastHelper;
import free.vpn.unblock.proxy.vpn.master.usavpn.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Status view with Animations
 */
public class VpnStatusView extends ConstraintLayout {
    private TextView serverLocationText;
    private RotatingImageView earthView;
    private ImageView earthPendantView;
    private ImageView shadowView;
    private ImageView topHelmetView;
    private ImageView leftHelmetView;
    private ImageView rightHelmetView;
    private ImageView connectView;
    private ImageView eyeView;
    private ProgressBar connectingProgress;
    private ImageView statusTipsView;
    private ImageView connectedTipsView;
    private FrameLayout connectedAdLayout;
    /**
     * Created on the first showNativeAd call and reused afterwards; updateConnectState checks
     * whether it is shown to decide whether the helmet and eye images stay hidden.
     */
    private NativeAdView adView;
    private TextView vipEntranceView;
    /**
     * Stays null until showMaintainTips inflates its ViewStub; later calls only toggle its
     * visibility.
     */
    private LinearLayout maintainLayout;

    private VpnConnectManager connectManager;
    private Context context;
    private ViewChangeListener viewChangeListener;
    private DisconnectAdListener disconnectAdListener;

    /**
     * Holds whichever progress animator is current, and is replaced at each stage, so resetState
     * and updateConnectState always reach the live one to strip its listeners or cancel it.
     */
    private Animator animator;
    private FailDialogListener failCallback;

    /**
     * Built with Handler(Callback), so it uses the Looper of the thread that constructs the view.
     * Message codes: 101 hides the connected tip, 102 polls for a native ad, 103 offers the rating
     * dialog, 104 shows a full-screen ad and 105 polls for one.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 101:
                    connectedTipsView.setVisibility(View.GONE);
                    break;

                case 102:
                    // If no native ad is cached and ads are still allowed, the same message is
                    // posted again 300 ms later, so the loop only ends when an ad appears or ads
                    // stop being allowed; resetState removes pending 102 messages to break it.
                    NativeAdBase nativeAd = (NativeAdBase) AdLoader.getAvailableAd(context, "vpn_connected_native", false, false);
                    if (nativeAd != null) {
                        showNativeAd(nativeAd);
                    } else if (AppContext.getInstance().isAdAllowed()) {
                        handler.sendEmptyMessageDelayed(102, 300);
                    }
                    break;

                case 103:
                    RateDialogFragment rateDialog = RateManager.createDialog(context, "conn_succ");
                    if (rateDialog != null) {
                        rateDialog.setFeedbackListener(new FeedbackListenerAdapter() {
                            @Override
                            public void onFeedback() {
                                context.startActivity(new Intent(context, ACFeedbackActivity.class));
                            }
                        });
                        // The dialog is added only while the host MainActivity is not paused and
                        // the dialog is not already attached; commitAllowingStateLoss lets the add
                        // go through even after the activity state was saved.
                        if (!((MainActivity) context).isPaused && !rateDialog.isAdded()) {
                            ((MainActivity) context).getSupportFragmentManager().beginTransaction().add(rateDialog, "rate_conn_succ").commitAllowingStateLoss();
                        }
                    }
                    break;

                case 104:
                    if (!AppSession.isVip) {
                        showConnectedAd();
                    }
                    break;

                case 105:
                    AdUnit fullAd = null;
                    String placement = "vpn_connected_full2";
                    // The second placement is tried first and the first is the fallback; placement
                    // tracks whichever one produced the ad, so the full-screen native activity
                    // opens with the matching key.
                    fullAd = AdLoader.getAvailableAd(context, "vpn_connected_full2", false, false);
                    if (fullAd == null) {
                        placement = "vpn_connected_full";
                        fullAd = AdLoader.getAvailableAd(context, "vpn_connected_full", false, false);
                    }
                    if (fullAd != null) {
                        // The VIP check comes after an ad is found, so for a VIP user with an ad
                        // ready nothing is shown and no retry is posted.
                        if (!AppSession.isVip) {
                            if (fullAd instanceof NativeAdBase) {
                                FullNativeAdActivity.start(context, placement);
                            } else {
                                fullAd.show();
                            }
                        }
                    } else if (AppContext.getInstance().isAdAllowed()) {
                        // No ad yet: the request is posted again every 320 ms while ads remain
                        // allowed.
                        handler.sendEmptyMessageDelayed(105, 320);
                    }
                    break;
                default:
                    break;
            }
            // Returning false also lets the Handler's own handleMessage run, which does nothing
            // for a plain Handler.
            return false;
        }
    });

    /**
     * Consecutive failed attempts; it is shown in the fail dialog, stored in preferences, and
     * reset to zero by updateConnectState.
     */
    private int failCount = 0;

    /**
     * Attached only to the long second stage of the progress bar, so reaching its end means the
     * whole timeout has passed.
     */
    private AnimatorListenerAdapter animatorListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            // Listeners are removed first so this end callback cannot run twice for the same
            // animator.
            animation.removeAllListeners();
            // An end reached while the VPN is already running does nothing; only a still-stopped
            // VPN counts as a failure.
            if (!connectManager.isVpnRunning()) {
                connectManager.disconnect();
                failCount++;
                onConnectFailed();
                // The incremented count is used by the dialog first and then written to
                // preferences.
                MasterPrefs.getInstance().setFailedTimes(failCount);
                connectManager.logEvent("vpn_4_connect_fail", "host", connectManager.getCurrentProfile().getIp());
                connectManager.logEvent("vpn_4_connect_start", "host", connectManager.getCurrentProfile().getIp());
            }
        }
    };

    public VpnStatusView(Context context) {
        this(context, null);
    }

    public VpnStatusView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VpnStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    @SuppressLint("SetTextI18n")
    private void initView() {
        // Because attachToRoot is true, the layout's views become children of this view and the
        // returned root is this view itself, which is why the last line of bindViews can call
        // findViewById directly.
        View rootView = LayoutInflater.from(context).inflate(R.layout.view_vpn_status, this, true);
        bindViews(rootView);
        connectManager = VpnConnectManager.getExistingInstance();

        // Retry reconnects to AppSession.selectedServer. Change opens the server list with a
        // timeout flag and waits for a result under MainActivity.REQUEST_SERVER. Promotion logs
        // the package name as a stats event.
        failCallback = new FailDialogListener() {
            @Override
            public void onRetry(int count) {
                connectManager.connect(AppSession.selectedServer);
            }

            @Override
            public void onPromotion(String pkgName) {
                Map<String, String> map = new HashMap<>();
                map.put("packageName", pkgName);
                StatsTracker.logEventWithMap(context, "promotion", map);
            }

            @Override
            public void onChange() {
                Intent intent = new Intent(context, ServerListActivity.class);
                intent.putExtra("timeout", true);
                ((Activity) context).startActivityForResult(intent, MainActivity.REQUEST_SERVER);
            }

            @Override
            public void onFeedback() {
                context.startActivity(new Intent(context, ACFeedbackActivity.class));
            }
        };
        serverLocationText.setText(context.getString(R.string.optimal_location));
        // Chooses the helmet and eye images at construction from SdkState.isConnected(); true
        // selects the vip drawables.
        updateVipStyle(SdkState.isConnected());
    }

    private void bindViews(View rootView) {
        serverLocationText = rootView.findViewById(R.id.server_location_tv);
        earthView = rootView.findViewById(R.id.earth_iv);
        earthPendantView = rootView.findViewById(R.id.earth_pendant_iv);
        shadowView = rootView.findViewById(R.id.shadow_iv);
        topHelmetView = rootView.findViewById(R.id.top_helmet_iv);
        leftHelmetView = rootView.findViewById(R.id.left_helmet_iv);
        rightHelmetView = rootView.findViewById(R.id.right_helmet_iv);
        connectView = rootView.findViewById(R.id.connect_iv);
        eyeView = rootView.findViewById(R.id.eye_iv);
        connectingProgress = rootView.findViewById(R.id.connecting_progress);
        statusTipsView = rootView.findViewById(R.id.status_tips_tv);
        connectedTipsView = rootView.findViewById(R.id.connected_tips_tv);
        connectedAdLayout = rootView.findViewById(R.id.connected_ad_layout);
        vipEntranceView = rootView.findViewById(R.id.tv_vip_buy_entrance);

        serverLocationText.setOnClickListener(clickListener);
        earthView.setOnClickListener(clickListener);
        connectView.setOnClickListener(clickListener);
        vipEntranceView.setOnClickListener(clickListener);
        findViewById(R.id.buy_vip_entrance_layout).setOnClickListener(clickListener);
    }

    public void showMaintainTips() {
        // The notice is suppressed for the rest of the calendar day on which its button was last
        // pressed. Example: a press at 23:59 hides it for one minute, because the year, month and
        // day now differ. A stored zero skips this check entirely.
        long knownMaintainMs = PrefsUtils.getLong(context, "click_known_maintain_ms");
        if (knownMaintainMs != 0L) {
            Calendar now = Calendar.getInstance();
            Calendar target = Calendar.getInstance();
            target.setTimeInMillis(knownMaintainMs);
            if (now.get(Calendar.YEAR) == target.get(Calendar.YEAR)
                    && now.get(Calendar.MONTH) == target.get(Calendar.MONTH)
                    && now.get(Calendar.DAY_OF_MONTH) == target.get(Calendar.DAY_OF_MONTH)) {
                //Knew today
                return;
            }
        }
        // The first call inflates the stub and wires its button; later calls only make an existing
        // hidden layout visible again.
        if (maintainLayout == null) {
            ViewStub stubMaintain = findViewById(R.id.stub_maintain);
            stubMaintain.inflate();
            maintainLayout = findViewById(R.id.layout_maintain);
            maintainLayout.findViewById(R.id.tv_got_it).setOnClickListener(clickListener);
        } else if (!maintainLayout.isShown()) {
            maintainLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dispatches a state code: 101 animated reset, 102 connecting look, 103 animated success
     * finish, 104 failure dialog, 105 and 106 error toasts; other codes are ignored.
     */
    public void handleAction(int what) {
        if (what == 101) {
            resetState(true);

        } else if (what == 102) {
            showConnectingState();

        } else if (what == 103) {
            updateConnectState(false);

        } else if (what == 105) {
            showServerInvalidTip();

        } else if (what == 104) {
            onConnectFailed();

        } else if (what == 106) {
            showServerErrorTip();
        }
    }

    public void setOnViewChangeListener(ViewChangeListener listener) {
        this.viewChangeListener = listener;
    }

    public void setOnDisconnectAd(DisconnectAdListener listener) {
        this.disconnectAdListener = listener;
    }

    /**
     * animate=true slides the helmets away, fades the shadow in and the eye out. animate=false
     * hides them at once, which onConnectFailed uses. Both paths stop the pendant wobble, hide the
     * bar, and cancel pending native-ad polling and the delayed progress start.
     */
    public void resetState(boolean animate) {
        // Detaching listeners keeps a progress animation that is still running from reaching the
        // timeout listener and reporting a failure after the reset.
        if (animator != null) {
            animator.removeAllListeners();
        }
        connectView.setAlpha(1.0f);
        connectView.setImageResource(R.drawable.ic_btn_unconnected);
        if (animate) {
            AnimationHelper.fadeIn(shadowView);
            handler.removeCallbacks(showTipsRunnable);
            AnimationHelper.fadeOut(eyeView);
            playResetAnimation();
        } else {
            topHelmetView.setVisibility(INVISIBLE);
            leftHelmetView.setVisibility(INVISIBLE);
            rightHelmetView.setVisibility(INVISIBLE);
            eyeView.setVisibility(INVISIBLE);
        }
        earthPendantView.clearAnimation();
        earthPendantView.setVisibility(INVISIBLE);
        connectingProgress.setVisibility(INVISIBLE);
        handler.removeMessages(102);
        handler.removeCallbacks(startProgressRunnable);
    }

    private void showConnectingState() {
        // Hides the maintenance notice if it was showing, so it does not sit over the connecting
        // look.
        if (maintainLayout != null && maintainLayout.isShown()) {
            maintainLayout.setVisibility(GONE);
        }
        connectView.setAlpha(0.5f);
        connectView.setImageResource(R.drawable.ic_btn_connected);
        AnimationHelper.playWobbleAnimation(earthPendantView);
        // The bar appears only after one second; resetState removes this runnable if the attempt
        // ends sooner.
        handler.postDelayed(startProgressRunnable, 1000);
    }

    private Runnable startProgressRunnable = () -> startProgressDelayed();

    private void startProgressDelayed() {
        startProgressAnimation();
    }

    /**
     * Two stages: 0 to 40% of max in 600 ms with acceleration, then 40% to 100% in 19.2 s on Wi-Fi
     * or 29.2 s otherwise. With max 100 that is 0→40 and then 40→100, so a failure is declared
     * about 20 s or 30 s after the bar appears.
     */
    private void startProgressAnimation() {
        connectingProgress.setVisibility(VISIBLE);
        animator = ObjectAnimator.ofInt(connectingProgress, "progress", 0, (int) (connectingProgress.getMax() * 0.4));
        animator.setInterpolator(new AccelerateInterpolator());
        animator.setDuration(600L);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animator = ObjectAnimator.ofInt(connectingProgress, "progress", (int) (connectingProgress.getMax() * 0.4), connectingProgress.getMax());
                long duration = AppUtils.isNotWifi(context) ? 29200L : 19200L;
                animator.setDuration(duration);
                animator.removeAllListeners();
                // Only this second animator carries the timeout listener; the first stage's end
                // just chains into it.
                animator.addListener(animatorListener);
                animator.start();
            }
        });
        connectingProgress.setProgress(0);
        animator.start();
    }

    /**
     * connected=true sets the final connected look instantly, for example when the screen is
     * restored. false plays the finish: the tip is hidden after 4 s, the bar fills, and the
     * success animation runs.
     */
    public void updateConnectState(boolean connected) {
        refreshLocationText();
        // Any success clears the failure streak, so the next failure dialog starts counting from
        // one.
        failCount = 0;
        if (connected) {
            if (adView != null && adView.isShown()) {
                leftHelmetView.setVisibility(INVISIBLE);
                rightHelmetView.setVisibility(INVISIBLE);
                topHelmetView.setVisibility(INVISIBLE);
                eyeView.setVisibility(INVISIBLE);
            } else {
                leftHelmetView.setVisibility(VISIBLE);
                rightHelmetView.setVisibility(VISIBLE);
                topHelmetView.setVisibility(VISIBLE);
                eyeView.setVisibility(VISIBLE);
            }
            earthPendantView.setVisibility(INVISIBLE);
            shadowView.setVisibility(INVISIBLE);
            connectView.setAlpha(1.0f);
            connectView.setImageResource(R.drawable.ic_btn_connected);
        } else {
            handler.sendEmptyMessageDelayed(101, 4000L);
            // The current stage is cancelled and stripped, then replaced by a short fill from the
            // current value to max. For example, at 55 of 100 the remaining 45 fill in 480 ms.
            if (animator != null) {
                animator.cancel();
                animator.removeAllListeners();
                animator = ObjectAnimator.ofInt(connectingProgress, "progress", connectingProgress.getProgress(), connectingProgress.getMax());
                animator.setDuration(480L);
                animator.start();
            }
            // The 600 ms delay is longer than the 480 ms fill, so the bar is full before
            // onConnectProgressDone hides it.
            handler.postDelayed(() -> onConnectProgressDone(), 600);
        }
    }

    private void onConnectProgressDone() {
        connectingProgress.setVisibility(INVISIBLE);
        connectView.setAlpha(1.0f);
        connectView.setImageResource(R.drawable.ic_btn_connected);
        AnimationHelper.fadeOut(shadowView);
        // The eye and tip fade in 1.2 s later, when the pendant's 1.2 s fade-out has finished.
        handler.postDelayed(showTipsRunnable, 1200L);
        playSuccessAnimation();
        AnimationHelper.fadeOut(earthPendantView, 1200L);
        AdHelper.showAd(context, "vpn_disconnected");
    }

    private Runnable showTipsRunnable = new Runnable() {
        @Override
        public void run() {
            AnimationHelper.fadeIn(eyeView, 1200L);
            AnimationHelper.fadeIn(connectedTipsView, 1200L);
        }
    };

    private void playSuccessAnimation() {
        AnimationSet animSet = new AnimationSet(true);
        Animation leftAnim = AnimationHelper.slideAnimation(12, 21, leftHelmetView);
        animSet.addAnimation(leftAnim);
        Animation rightAnim = AnimationHelper.slideAnimation(11, 21, rightHelmetView);
        animSet.addAnimation(rightAnim);
        Animation topAnim = AnimationHelper.slideAnimation(14, 21, topHelmetView);
        animSet.addAnimation(topAnim);
        // When the top helmet finishes sliding, the follow-up is chosen. If a rating prompt is
        // due, it comes 400 ms later. Otherwise native-ad polling starts after 1.2 s and a
        // full-screen ad is tried after 480 ms. The app_return ad is requested in both cases.
        topAnim.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (!RateManager.shouldSkipRate(context, "conn_succ") && RateManager.isRateAllowed(context, "conn_succ")) {
                    handler.sendEmptyMessageDelayed(103, 400L);
                } else {
                    NativeAdBase nativeAd = (NativeAdBase) AdLoader.getAd(context, "vpn_connected_native");
                    if (nativeAd != null) {
                        handler.sendEmptyMessageDelayed(102, 1200L);
                    } else {
                        handler.sendEmptyMessageDelayed(102, 1200L);
                    }
                    handler.sendEmptyMessageDelayed(104, 480L);
                }
                AdHelper.showAd(context, "app_return");
            }
        });
        animSet.start();
    }

    private void playResetAnimation() {
        AnimationSet animSet = new AnimationSet(true);
        Animation leftAnim = AnimationHelper.slideAnimation(11, 22, leftHelmetView);
        animSet.addAnimation(leftAnim);
        Animation rightAnim = AnimationHelper.slideAnimation(12, 22, rightHelmetView);
        animSet.addAnimation(rightAnim);
        Animation topAnim = AnimationHelper.slideAnimation(13, 22, topHelmetView);
        animSet.addAnimation(topAnim);
        animSet.start();
    }

    /**
     * Shows the fail dialog with the current count, notifies the listener, then snaps back to idle
     * without animation.
     */
    private void onConnectFailed() {
        DialogHelper.showFailedDialog(context, failCount, failCallback);
        if (viewChangeListener != null) {
            viewChangeListener.onViewFailed();
        }
        resetState(false);
    }

    private void showServerInvalidTip() {
        ToastHelper.getInstance().show(context, R.string.error_tips_server_invalid);
    }

    private void showServerErrorTip() {
        ToastHelper.getInstance().show(context, R.string.error_tips_server_invalid);
    }

    /**
     * Starts the native-ad polling loop right away instead of after the success animation.
     */
    public void requestNativeAd() {
        handler.sendEmptyMessage(102);
    }

    /**
     * Search order: a ready AdmobFullAd from the first connected placement, then one from the
     * second, then any ad getAd returns for the first and then the second. A native result opens
     * the full-screen native activity; with nothing found, message 105 starts polling.
     */
    private void showConnectedAd() {
        AdUnit fullAd = null;
        List<AdUnit> fullAds = AdLoader.getReadyAds("vpn_connected_full");
        if (fullAds != null && !fullAds.isEmpty()) {
            fullAd = fullAds.get(0);
            if (!(fullAd instanceof AdmobFullAd) || !fullAd.isReady()) {
                fullAd = null;
            }
        }
        if (fullAd == null) {
            fullAds = AdLoader.getReadyAds("vpn_connected_full2");
            if (fullAds != null && !fullAds.isEmpty()) {
                fullAd = fullAds.get(0);
                if (!(fullAd instanceof AdmobFullAd) || !fullAd.isReady()) {
                    fullAd = null;
                }
            }
        }
        if (fullAd == null) {
            fullAd = AdLoader.getAd(context, "vpn_connected_full");
        }
        if (fullAd == null) {
            fullAd = AdLoader.getAd(context, "vpn_connected_full2");
        }
        if (fullAd != null) {
            if (fullAd instanceof NativeAdBase) {
                FullNativeAdActivity.start(context, fullAd.getPlacement());
            } else {
                fullAd.show();
            }
        } else {
            handler.sendEmptyMessage(105);
        }
    }

    /**
     * Only restores the earth image; the helmets hidden by showNativeAd return at the next state
     * change.
     */
    public void hideConnectedAd() {
        connectedAdLayout.setVisibility(GONE);
        earthView.setVisibility(VISIBLE);
    }

    private void onDisconnectClicked() {
        // AdHelper.showAd runs only when getAd finds no ad for this placement. The listener is
        // notified in every case, so it must have been set before the first disconnect tap.
        if (AdLoader.getAd(context, "vpn_disconnected") == null) {
            AdHelper.showAd(context, "vpn_disconnected");
        }
        disconnectAdListener.onShow();
    }

    public void refreshLocationText() {
        String nameText = context.getString(R.string.optimal_location);
        // A non-empty optimalPlan shows the generic location icon and text. Otherwise the selected
        // server's flag and country name are shown.
        if (!TextUtils.isEmpty(AppSession.optimalPlan)) {
            serverLocationText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_location, 0, 0, 0);

        } else {
            Drawable drawable = AppUtils.getFlagDrawable(context, AppSession.serverFlag);
            serverLocationText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            nameText = AppSession.serverCountry;
        }
        serverLocationText.setText(nameText);
    }

    public void updateVipStyle(boolean connected) {
        if (connected) {
            leftHelmetView.setImageResource(R.drawable.bg_helmet_left_vip);
            rightHelmetView.setImageResource(R.drawable.bg_helmet_right_vip);
            eyeView.setImageResource(R.drawable.bg_eye_vip);
        } else {
            leftHelmetView.setImageResource(R.drawable.bg_helmet_left_normal);
            rightHelmetView.setImageResource(R.drawable.bg_helmet_right_normal);
            eyeView.setImageResource(R.drawable.bg_eye_normal);
        }
    }

    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.server_location_tv:
                    Intent intent = new Intent(context, ServerListActivity.class);
                    ((Activity)context).startActivityForResult(intent, MainActivity.REQUEST_SERVER);
                    break;

                case R.id.earth_iv:
                case R.id.connect_iv:
                    statusTipsView.setVisibility(INVISIBLE);
                    // A running VPN goes through the disconnect flow. A tap on the button while
                    // connecting cancels the attempt. A tap on the earth while connecting falls
                    // through to connectVpn, like a tap when idle.
                    if (connectManager.isVpnRunning()) {
                        onDisconnectClicked();

                    } else if (connectManager.isConnecting() && v.getId() == R.id.connect_iv) {
                        connectManager.disconnect();

                    } else {
                        ((MainActivity) context).connectVpn();
                    }
                    break;

                case R.id.tv_got_it:
                    maintainLayout.setVisibility(GONE);
                    // Stores the press time for the same-day check in showMaintainTips.
                    PrefsUtils.putLong(context, "click_known_maintain_ms", System.currentTimeMillis());
                    break;

                case R.id.buy_vip_entrance_layout:
                    BillingAgent.getInstance((FragmentActivity) context).startPurchase("vpn_sub_1month_trial", "subs");
                    // The click event gets the same "_b" suffix as the show event logged in
                    // onAttachedToWindow, so the two counts line up per variant.
                    boolean variantB = FirebaseRemoteConfig.getInstance().getBoolean("txt_buy_entrance_b");
                    AppUtils.logEventWithVpnState(context, "vip_home_try_click" + (variantB ? "_b" : ""));
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        String[] stringArray = getResources().getStringArray(R.array.txt_connected_vip_entrance);
        boolean variantB = FirebaseRemoteConfig.getInstance().getBoolean("txt_buy_entrance_b");
        // The remote flag picks index 1 of the text array, otherwise index 0, so the array needs
        // at least two entries.
        vipEntranceView.setText(stringArray[variantB ? 1 : 0]);
        AppUtils.logEventWithVpnState(context, "vip_home_try_show" + (variantB ? "_b" : ""));
    }

    public void showNativeAd(NativeAdBase nativeAd) {
        // Does nothing for a null ad, a VIP user or a stopped VPN, so a late poll result after
        // disconnecting is dropped.
        if (nativeAd == null || AppSession.isVip || !connectManager.isVpnRunning()) {
            return;
        }

        if (adView == null) {
            adView = new NativeAdView(context);
            adView.inflateLayout(R.layout.layout_native_ad_view);
        }
        // The slot is cleared before adding the reused view, so the view never has two parents and
        // the slot holds one ad at a time.
        adView.bindAd("", nativeAd);
        connectedAdLayout.removeAllViews();
        connectedAdLayout.addView(adView);
        AnimationHelper.fadeIn(connectedAdLayout);
        // The ad covers the area of the earth and helmets, so those images are hidden while it
        // shows.
        hideHelmets();
    }

    private void hideHelmets() {
        earthView.setVisibility(INVISIBLE);
        leftHelmetView.setVisibility(INVISIBLE);
        rightHelmetView.setVisibility(INVISIBLE);
        topHelmetView.setVisibility(INVISIBLE);
        eyeView.setVisibility(INVISIBLE);
    }

    public void releaseAd() {
        if (adView != null) {
            adView.rebindAd();
        }
    }

    /**
     * Called by onConnectFailed after the fail dialog has been shown.
     */
    public interface ViewChangeListener {
        void onViewFailed();
    }

    /**
     * Called on every disconnect tap while the VPN is running.
     */
    public interface DisconnectAdListener {
        void onShow();
    }
}
