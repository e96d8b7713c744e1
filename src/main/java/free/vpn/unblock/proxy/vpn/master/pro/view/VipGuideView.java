/*
 * Inflates the guide layout into itself when constructed and lets a caller fill its icon and two
 * text lines from resource ids.
 */
package free.vpn.unblock.proxy.vpn.master.pro.view;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import free.vpn.unblock.proxy.vpn.master.usavpn.R;

public class VipGuideView extends LinearLayout {

    public VipGuideView(Context context) {
        this(context, null);
    }

    public VipGuideView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VipGuideView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_vip_guide, this, true);
    }

    /**
     * An id of 0 leaves that part as the layout defines it; for example setGuideContent(icon,
     * text, 0) changes the icon and main line but keeps the sub line. Views are looked up again on
     * each call.
     */
    public void setGuideContent(@DrawableRes int iconResId, @StringRes int mainDesc, @StringRes int subDesc) {
        if (iconResId != 0)
            ((ImageView) findViewById(R.id.vipGuideIv)).setImageResource(iconResId);
        if (mainDesc != 0)
            ((TextView) findViewById(R.id.mainVipGuideDescTv)).setText(getResources().getString(mainDesc));
        if (subDesc != 0)
            ((TextView) findViewById(R.id.subVipGuideDescTv)).setText(getResources().getString(subDesc));
    }
}
