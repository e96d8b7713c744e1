/*
 * Base RecyclerView adapter holding one click callback, which subclasses invoke with the chosen
 * VpnProfile.
 */
package free.vpn.unblock.proxy.vpn.master.pro.adapter;

import android.support.v7.widget.RecyclerView;

import co.mellevel.lib.VpnProfile;

public abstract class ClickableAdapter extends RecyclerView.Adapter {
    /**
     * Package-private so subclasses can read it; null until setListener is called.
     */
    OnItemClickListener listener;

    public interface OnItemClickListener {
        void onClick(VpnProfile agent);
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}
