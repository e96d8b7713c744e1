/*
 * Shows a non-cancelable confirmation dialog with a native ad slot and two buttons. Confirming
 * disconnects the VPN through VpnConnectManager and then dismisses the dialog, while cancelling
 * only dismisses it. On each resume, non-VIP sessions fetch the ad unit and bind it into the
 * NativeAdView, whose layout was inflated in onViewCreated. On stop, the ad is detached and
 * reloaded while the VPN is still running.
 */
package free.vpn.unblock.proxy.vpn.master.pro.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import co.mellevel.lib.VpnConnectManager;
import co.mellevel.lib.ad.AdLoader;
import co.mellevel.lib.ad.unit.AdUnitListener;
import co.mellevel.lib.ad.unit.AdUnit;
import co.mellevel.lib.ad.nativead.NativeAdBase;

import free.vpn.unblock.proxy.vpn.master.pro.core.AppSession;
import free.vpn.unblock.proxy.vpn.master.pro.view.NativeAdView;
import free.vpn.unblock.proxy.vpn.master.usavpn.R;

public class DisconnectDialogFragment extends BaseDialogFragment {

    private AdUnit nativeAd;
    private NativeAdView adView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_MinWidth);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        adView = view.findViewById(R.id.native_ad_view);
        adView.inflateLayout(R.layout.layout_native_ad_view);

        view.findViewById(R.id.disconnect_done_tv).setOnClickListener(clickListener);
        view.findViewById(R.id.disconnect_cancel_tv).setOnClickListener(clickListener);
    }


    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            // The width is the display width in pixels from the activity's default display
            // metrics, for example 1080 on a 1080x1920 screen. The height fills the parent, and
            // the transparent background leaves only the inflated layout visible.
            dialog.getWindow().setLayout(dm.widthPixels, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCancelable(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // This runs only while the VPN is still connected and an ad was obtained. Clearing the
        // listener first means the reload reports to no listener while the fragment is stopped.
        if (VpnConnectManager.getExistingInstance().isVpnRunning() && nativeAd != null) {
            nativeAd.setListener((AdUnitListener) null);
            nativeAd.reload();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // VIP sessions skip the fetch, so the field keeps its previous value, which stays null
        // unless an earlier resume loaded an ad. A null ad hides the slot with INVISIBLE, which
        // keeps its space in the layout.
        if (!AppSession.isVip) nativeAd = AdLoader.getAd(context, "vpn_disconnected");
        if (nativeAd == null) {
            adView.setVisibility(View.INVISIBLE);
        } else {
            adView.bindAd("disconnect", (NativeAdBase)nativeAd);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_disconnect;
    }

    private View.OnClickListener clickListener = view -> onButtonClick(view);

    private void onButtonClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.disconnect_done_tv:
                VpnConnectManager.getExistingInstance().disconnect();
                // falls through: the dialog is dismissed after disconnecting as well
            case R.id.disconnect_cancel_tv:
                // Allowing state loss means a click that arrives after the state has been saved
                // does not throw.
                dismissAllowingStateLoss();
                break;
        }
    }
}
