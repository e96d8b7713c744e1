/*
 * Shows the navigation menu dialog and forwards menu taps to a NavigationListener as integer
 * action codes. The header is one of three views, each inflated at most once from a ViewStub: a
 * sign-in prompt with Facebook and Google buttons, the signed-in account card, or a sign-in
 * failure banner. Sign-in, sign-out and purchase restore go through SignHelper. Its SignCallback
 * logs analytics events and posts codes to messageHandler, which toasts, rebuilds the header, sets
 * AppSession.isVip and notifies the listener. updateAccountUi chooses the header by whether
 * SignHelper holds a platform account, and styles it by SdkState.isConnected.
 */
package free.vpn.unblock.proxy.vpn.master.pro.fragment;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.VpnConnectManager;
import co.mellevel.lib.callback.SignCallback;
import co.mellevel.lib.signin.SignAccount;
import co.mellevel.lib.signin.SignHelper;
import co.mellevel.lib.ad.image.ImageLoader;
import co.mellevel.lib.model.Membership;
import co.mellevel.lib.rate.AnimationEndListener;
import co.mellevel.lib.utils.SdkState;

import free.vpn.unblock.proxy.vpn.master.pro.activity.MainActivity;
import free.vpn.unblock.proxy.vpn.master.pro.core.AppSession;
import free.vpn.unblock.proxy.vpn.master.pro.utils.AppUtils;
import free.vpn.unblock.proxy.vpn.master.pro.utils.PrefsUtils;
import free.vpn.unblock.proxy.vpn.master.pro.utils.ToastHelper;
import free.vpn.unblock.proxy.vpn.master.usavpn.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 导航菜单
 */

public class NavigationFragment extends BaseDialogFragment {
    private NavigationListener listener;
    /**
     * A ViewStub can be inflated only once, because it removes itself from the hierarchy. The show
     * methods therefore inflate only while the matching layout field is still null.
     */
    private ViewStub signHeaderStub, signedHeaderStub, failureGuideStub; // 未登录引导、已登录信息、登录失败提示
    private ConstraintLayout signHeaderLayout, signedHeaderLayout;
    private TextView signFailureHeaderTv, vipMenuTv, restorePurchaseTv;
    private ImageView accountAvatarIv;
    private TextView accountNameTv, accountIdTv;
    /**
     * viewCreated is true between onCreateView and onDestroyView; the handler checks it before
     * touching views after a restore or sign-out. showingSignFailure stays true from
     * showSignFailureHeader until resetSignFailure, and while true the VIP button sends action 205
     * instead of 201.
     */
    private boolean viewCreated, showingSignFailure;
    private SignHelper signHelper;
    /**
     * 1 for Facebook and 2 for Google, set by the sign-in buttons. The callbacks use it to pick
     * event names. Restore and sign-out leave it unchanged, so a restore with no earlier sign-in
     * (value 0) logs no success or failure event.
     */
    private int signInType;

    public interface NavigationListener {
        void onMenuAction(int action);

        void onVipChanged(boolean isVip);
    }

    public void setListener(NavigationListener listener) {
        this.listener = listener;
    }

    /**
     * Inflates the signed-out header on first use. Views and click listeners are looked up again
     * on every call, and the VIP button gets its upgrade background back.
     */
    private void showSignedOutHeader() {
        if (signHeaderLayout == null) {
            signHeaderStub.inflate();
        }
        signHeaderLayout = contentView.findViewById(R.id.signHeaderLayout);

        View fbSignLayout = contentView.findViewById(R.id.fbSignTv);
        fbSignLayout.setOnClickListener(menuClickListener);

        View googleSignLayout = contentView.findViewById(R.id.googleSignTv);
        googleSignLayout.setOnClickListener(menuClickListener);

        vipMenuTv.setBackgroundResource(R.drawable.bg_menu_vip);
    }

    /**
     * Slides the failure banner in while the current header (signed-out or signed-in, chosen by
     * account presence) slides and fades out. When that fade-out ends, the VIP button becomes a
     * "connect now" button.
     */
    private void showSignFailureHeader() {
        if (signFailureHeaderTv == null) {
            failureGuideStub.inflate();
        }
        signFailureHeaderTv = contentView.findViewById(R.id.signFailureHeaderTv);
        signFailureHeaderTv.setVisibility(View.VISIBLE);
        Animation failureHeaderShadowInAnim = createHeaderAnimation(false);
        signFailureHeaderTv.startAnimation(failureHeaderShadowInAnim);

        AnimationSet headerShadowOut = createHeaderAnimation(true);
        headerShadowOut.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                vipMenuTv.setBackgroundResource(R.drawable.bg_menu_connect);
                vipMenuTv.setText(getString(R.string.connect_now));
            }
        });

        // The fade-out starts only if the matching header was inflated. With no header to animate,
        // the end listener never runs and the VIP button keeps its text.
        if (signHelper.getPlatformAccount() == null) {
            if (signHeaderLayout != null) {
                signHeaderLayout.startAnimation(headerShadowOut);
            }
        } else {
            if (signedHeaderLayout != null) {
                signedHeaderLayout.startAnimation(headerShadowOut);
            }
        }
        showingSignFailure = true;
    }

    /**
     * Inflates the signed-in header once, then binds the avatar, name and ID views that
     * updateAccountUi fills in, plus the sign-out item.
     */
    private void showSignedInHeader() {
        if (signedHeaderLayout == null) {
            signedHeaderStub.inflate();
        }
        signedHeaderLayout = contentView.findViewById(R.id.signedHeaderLayout);

        accountAvatarIv = contentView.findViewById(R.id.accountAvatarIv);
        accountNameTv = contentView.findViewById(R.id.accountNameTv);
        accountIdTv = contentView.findViewById(R.id.accountIdTv);
        contentView.findViewById(R.id.signOutMenuTv).setOnClickListener(menuClickListener);
    }

    /**
     * initViews calls updateAccountUi before signHelper is assigned. That is why updateAccountUi
     * calls SignHelper.getInstance itself instead of using the field.
     */
    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        initViews();
        viewCreated = true;
        signHelper = SignHelper.getInstance(context);
        return view;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_navigation;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewCreated = false;
    }

    /**
     * Rebuilds the header and reports the current AppSession.isVip to the listener without
     * changing it.
     */
    public void refreshNavigation() {
        updateAccountUi();
        if (listener != null) {
            listener.onVipChanged(AppSession.isVip);
        }
    }

    /**
     * With no platform account, shows the signed-out header and hides restore, the signed-in card
     * and the failure banner. With an account, shows the card and restore, and fills in the ID,
     * avatar and name.
     */
    private void updateAccountUi() {
        SignAccount account = SignHelper.getInstance(context).getPlatformAccount();
        if (account == null) {
            showSignedOutHeader();
            signHeaderLayout.setVisibility(View.VISIBLE);
            restorePurchaseTv.setVisibility(View.GONE);
            if (signedHeaderLayout != null) {
                signedHeaderLayout.setVisibility(View.GONE);
            }
            if (signFailureHeaderTv != null) {
                signFailureHeaderTv.setVisibility(View.GONE);
            }
        } else {
            showSignedInHeader();
            signedHeaderLayout.setVisibility(View.VISIBLE);
            restorePurchaseTv.setVisibility(View.VISIBLE);
            if (signHeaderLayout != null) {
                signHeaderLayout.setVisibility(View.GONE);
            }

            // The formatted string must contain "ID": indexOf would return -1 otherwise and the
            // span range would be invalid. Example: "ID: 12345" bolds characters 0 to 2.
            String accountId = getString(R.string.account_id_placeholder, account.getUid());
            SpannableString boldNum = new SpannableString(accountId);
            boldNum.setSpan(new StyleSpan(Typeface.BOLD),
                    accountId.indexOf("ID"),
                    accountId.indexOf("ID") + 2,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            accountIdTv.setText(boldNum);
            ImageLoader.loadImage(context, account.getAvatarUrl(), accountAvatarIv, R.drawable.ic_me_free);
            accountNameTv.setText(account.getName());
            // A connected SDK state gives VIP colours and a crown icon. Otherwise the name is
            // white with no icon.
            if (SdkState.isConnected()) {
                accountNameTv.setTextColor(ContextCompat.getColor(context, R.color.colorVip));
                accountNameTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_vip_crown, 0, 0, 0);
                accountIdTv.setTextColor(ContextCompat.getColor(context, R.color.colorVip));
            } else {
                accountNameTv.setTextColor(Color.WHITE);
                accountNameTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                accountIdTv.setTextColor(ContextCompat.getColor(context, R.color.colorMenuBtnStroke));
            }
        }

        // Runs for both branches, so the VIP button text follows SdkState.isConnected even while
        // signed out.
        vipMenuTv.setText(getString(SdkState.isConnected() ? R.string.menu_vip_info : R.string.menu_upgrade_vip));
    }

    /**
     * Maps menu item ids to listener action codes: close 200, VIP 201 (205 while the failure
     * banner shows), rate 202, feedback 203, settings 204. Sign-in, sign-out and restore go to
     * SignHelper instead.
     */
    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.vipMenuTv:
                    if (listener != null) {
                        if (showingSignFailure) {
                            listener.onMenuAction(205);
                        } else {
                            listener.onMenuAction(201);
                        }
                    }
                    break;
                case R.id.closeIv:
                    if (listener != null) {
                        listener.onMenuAction(200);
                    }
                    break;
                case R.id.rateMenuTv:
                    if (listener != null) {
                        listener.onMenuAction(202);
                    }
                    break;
                case R.id.feedbackMenuTv:
                    if (listener != null) {
                        listener.onMenuAction(203);
                    }
                    break;
                case R.id.settingMenuTv:
                    if (listener != null) {
                        listener.onMenuAction(204);
                    }
                    break;
                case R.id.fbSignTv:
                    // Sign-in needs SdkState.vpnConnection, which getVipType below dereferences.
                    // Without it, only a toast is shown.
                    if (SdkState.vpnConnection == null) {
                        ToastHelper.getInstance().show(context, "Can't sign because you are not activated. >_<");
                    } else {
                        signInType = 1;
                        signHelper.showSignInForFragment(NavigationFragment.this, signInType, signInCallback);

                        // Capacity 2 with load factor 1.0 holds the parameters without a resize.
                        Map<String, String> params = new HashMap<>(2, 1.0f);
                        params.put("vip_type", getVipType());
                        AppUtils.logEventWithVpnStateParams(context, "sign_in_fb_click", params);
                    }
                    break;
                case R.id.googleSignTv:
                    if (SdkState.vpnConnection == null) {
                        ToastHelper.getInstance().show(context, "Can't sign because you are not activated. >_<");
                    } else {
                        signInType = 2;
                        signHelper.showSignInForFragment(NavigationFragment.this, signInType, signInCallback);

                        Map<String, String> params = new HashMap<>(2, 1.0f);
                        params.put("vip_type", getVipType());
                        AppUtils.logEventWithVpnStateParams(context, "sign_in_g_click", params);
                    }
                    break;
                case R.id.signOutMenuTv:
                    // The cast requires the hosting context to be a MainActivity.
                    signHelper.showSignOut(((MainActivity) context), signInCallback);
                    break;
                case R.id.restorePurchaseTv:
                    signHelper.restoreSession(NavigationFragment.this, signInCallback);
                    AppUtils.logEventWithVpnState(context, "sign_in_click_restore");
                    break;
            }
        }
    };

    /**
     * Each callback logs its analytics event, then hands the UI work to messageHandler with a
     * code.
     */
    private SignCallback signInCallback = new SignCallback() {
        @Override
        public void onSignedIn(SignAccount account) {
            messageHandler.sendEmptyMessage(SIGN_IN_SUCCESS);

            Map<String, String> params = new HashMap<>(2, 1.0f);
            params.put("vip_type", getVipType());
            // "first" is true while first_signed_ms is still 0. It must be read before the
            // timestamp is written below, or it would always be false.
            params.put("first", String.valueOf(PrefsUtils.getLong(context, "first_signed_ms") == 0));
            if (signInType == 1) {
                AppUtils.logEventWithVpnStateParams(context, "sign_in_fb_succ", params);
            } else if (signInType == 2) {
                AppUtils.logEventWithVpnStateParams(context, "sign_in_g_succ", params);
            }
            PrefsUtils.putLong(context, "first_signed_ms", System.currentTimeMillis());
        }

        @Override
        public void onError(String error) {
            messageHandler.sendEmptyMessage(SIGN_IN_ERROR);

            Map<String, String> params = new HashMap<>(2, 1.0f);
            params.put("vip_type", getVipType());
            params.put("reason", error);
            if (signInType == 1) {
                AppUtils.logEventWithVpnStateParams(context, "sign_in_fb_fail", params);
            } else if (signInType == 2) {
                AppUtils.logEventWithVpnStateParams(context, "sign_in_g_fail", params);
            }
        }

        @Override
        public void onCancel() {
            // Logs the Facebook cancel event whatever signInType is.
            ToastHelper.getInstance().show(context, "Cancel");

            AppUtils.logEventWithVpnState(context, "sign_in_fb_cancel");
        }

        @Override
        public void onSignInSuccess() {
            messageHandler.sendEmptyMessage(SIGN_IN_TRANS_SUCCESS);

            Map<String, String> params = new HashMap<>(2, 1.0f);
            params.put("vip_type", getVipType());
            if (signInType == 1) {
                AppUtils.logEventWithVpnStateParams(context, "sign_in_fb_restore_succ", params);
            } else if (signInType == 2) {
                AppUtils.logEventWithVpnStateParams(context, "sign_in_g_restore_succ", params);
            }
        }

        @Override
        public void onSignInFailure(String error) {
            messageHandler.sendEmptyMessage(SIGN_IN_TRANS_FAILED);

            Map<String, String> params = new HashMap<>(4, 1.0f);
            params.put("vip_type", getVipType());
            params.put("reason", error);
            if (signInType == 1) {
                AppUtils.logEventWithVpnStateParams(context, "sign_in_fb_restore_fail", params);
            } else if (signInType == 2) {
                AppUtils.logEventWithVpnStateParams(context, "sign_in_g_restore_fail", params);
            }
        }

        @Override
        public void onSignOutSuccess() {
            messageHandler.sendEmptyMessage(SIGN_OUT_SUCCESS);
        }

        @Override
        public void onSignOutFailure(String msg) {
            // Passes the message in obj; the handler's generic toast appears in addition to this
            // one with the detail.
            Message message = new Message();
            message.what = SIGN_OUT_ERROR;
            message.obj = msg;
            messageHandler.sendMessage(message);
            ToastHelper.getInstance().show(context, "onSignOutFailed: " + msg);
        }

        @Override
        public void onFinish() {
            messageHandler.sendEmptyMessage(ON_FINISH);
        }
    };

    /**
     * Message codes 100 to 106, used only between signInCallback and messageHandler.
     */
    private static final int SIGN_IN_SUCCESS = 100; //登录成功
    private static final int SIGN_IN_ERROR = 101;   // 登录错误
    private static final int SIGN_IN_TRANS_SUCCESS = 102;   // 登录恢复交易成功
    private static final int SIGN_IN_TRANS_FAILED = 103;  // 登录恢复交易失败
    private static final int SIGN_OUT_SUCCESS = 104; // 登出成功
    private static final int SIGN_OUT_ERROR = 105;  // 登出错误
    private static final int ON_FINISH = 106;

    /**
     * The Handler uses the Looper of the thread that builds the fragment. Returning false lets
     * Handler.handleMessage run after this callback.
     */
    private Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case SIGN_IN_SUCCESS:
                    String type = "";
                    // Platform 1 reads "Facebook" and 2 reads "Google"; any other value leaves the
                    // toast as "Signed with " with no name.
                    int signType = signHelper.getPlatformType();
                    if (signType == 1) {
                        type = "Facebook";
                    } else if (signType == 2) {
                        type = "Google";
                    }
                    ToastHelper.getInstance().show(context, "Signed with " + type);
                    updateAccountUi();
                    break;
                case SIGN_IN_ERROR:
                    ToastHelper.getInstance().show(context, "Sign in failed >_<");
                    // The failure banner appears only while the VPN is not running; otherwise only
                    // the toast shows.
                    if (!VpnConnectManager.getExistingInstance().isVpnRunning()) {
                        showSignFailureHeader();
                    }
                    break;
                case SIGN_IN_TRANS_SUCCESS:
                    if (viewCreated) {
                        // updateAccountUi styles by SdkState.isConnected, not isVip, so its order
                        // relative to the isVip update, which differs between restore and
                        // sign-out, does not change the header.
                        AppSession.isVip = SdkState.isConnected();
                        updateAccountUi();
                        if (listener != null) {
                            listener.onVipChanged(AppSession.isVip);
                        }
                        ToastHelper.getInstance().show(context, "Restore Premium finish");
                    }
                    break;
                case SIGN_IN_TRANS_FAILED:
                    ToastHelper.getInstance().show(context, "Restore Premium failed >_<");
                    break;
                case SIGN_OUT_SUCCESS:
                    if (viewCreated) {
                        updateAccountUi();
                        AppSession.isVip = SdkState.isConnected();
                        if (listener != null) {
                            listener.onVipChanged(AppSession.isVip);
                        }
                        ToastHelper.getInstance().show(context, "Sign out finish");
                    }
                    break;
                case SIGN_OUT_ERROR:
                    ToastHelper.getInstance().show(context, "Sign Out failed >_<");
                    break;
                case ON_FINISH:
                    // Shown when SignHelper reports finish. Offers a sign-in again through
                    // switchAccount using the hosting activity.
                    new AlertDialog.Builder(context)
                            .setMessage(R.string.msg_expired_to_sign_again)
                            .setPositiveButton(R.string.sign_in_again, (dialog, which) ->
                                    signHelper.switchAccount(NavigationFragment.this.activity, signInCallback))
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                    break;
            }
            return false;
        }
    });

    /**
     * Fade-out (shadowOut true) goes from alpha 1 to 0 while moving up from 0 to -24% of the
     * view's own height. Fade-in goes from 0 to 1 while moving from +24% down to 0. Both last 480
     * ms. fillAfter keeps the end state without changing visibility, so a faded-out header stays
     * invisible until clearAnimation.
     */
    private AnimationSet createHeaderAnimation(boolean shadowOut) {
        float fromYDelta = shadowOut ? 0 : 0.24f;
        float toYDelta = shadowOut ? -0.24f : 0;
        Animation alphaAnimation = shadowOut ? new AlphaAnimation(1, 0) : new AlphaAnimation(0, 1);
        Animation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, fromYDelta,
                Animation.RELATIVE_TO_SELF, toYDelta);
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setDuration(480);
        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(translateAnimation);
        animationSet.setFillAfter(true);
        return animationSet;
    }

    /**
     * Finds the three stubs and binds the fixed menu items to the shared click listener, then
     * builds the first header.
     */
    private void initViews() {
        signHeaderStub = contentView.findViewById(R.id.signHeaderStub);
        failureGuideStub = contentView.findViewById(R.id.failureGuideHeaderStub);
        signedHeaderStub = contentView.findViewById(R.id.signedHeaderStub);

        vipMenuTv = contentView.findViewById(R.id.vipMenuTv);
        vipMenuTv.setOnClickListener(menuClickListener);

        View closeIv = contentView.findViewById(R.id.closeIv);
        closeIv.setOnClickListener(menuClickListener);

        View rateTv = contentView.findViewById(R.id.rateMenuTv);
        rateTv.setOnClickListener(menuClickListener);

        View feedbackTv = contentView.findViewById(R.id.feedbackMenuTv);
        feedbackTv.setOnClickListener(menuClickListener);

        View settingTv = contentView.findViewById(R.id.settingMenuTv);
        settingTv.setOnClickListener(menuClickListener);

        restorePurchaseTv = contentView.findViewById(R.id.restorePurchaseTv);
        restorePurchaseTv.setOnClickListener(menuClickListener);

        updateAccountUi();
    }

    /**
     * Returns the membership product id only while its expiry time is later than now; a null or
     * expired membership gives "non". Requires SdkState.vpnConnection to be non-null.
     */
    private String getVipType() {
        Membership membership = SdkState.vpnConnection.getMembership();
        if (membership == null) {
            return "non";
        } else if (membership.getExpireTime() > System.currentTimeMillis()) {
            return SdkState.vpnConnection.getMembership().getProductId();
        }

        return "non";
    }

    /**
     * Hides the banner. clearAnimation undoes the fillAfter fade-out of the header matching the
     * account, which is made visible again, and the VIP button returns to "upgrade" and action
     * 201.
     */
    public void resetSignFailure() {
        if (showingSignFailure) {
            signFailureHeaderTv.clearAnimation();
            signFailureHeaderTv.setVisibility(View.GONE);

            if (signHeaderLayout != null && signHelper.getPlatformAccount() == null) {
                signHeaderLayout.clearAnimation();
                signHeaderLayout.setVisibility(View.VISIBLE);
            } else if (signedHeaderLayout != null) {
                signedHeaderLayout.clearAnimation();
                signedHeaderLayout.setVisibility(View.VISIBLE);
            }
            vipMenuTv.setText(getString(R.string.menu_upgrade_vip));
            vipMenuTv.setBackgroundResource(R.drawable.bg_menu_vip);
            showingSignFailure = false;
        }
    }
}
