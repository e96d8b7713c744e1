/*
 * Shows the about screen. The layout comes through getLayoutId, the version label is filled from
 * AppUtils.getVersionName, and tapping the policy label opens PrivacyPolicyActivity.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import free.vpn.unblock.proxy.vpn.master.pro.utils.AppUtils;
import free.vpn.unblock.proxy.vpn.master.usavpn.R;

public class AboutActivity extends BaseActivity {

    @Override
    public int getLayoutId() {
        return R.layout.activity_about;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The method reference passes the clicked view, which openPrivacyPolicy ignores; context
        // is not declared here, so it comes from BaseActivity.
        findViewById(R.id.policy_tv).setOnClickListener(this::openPrivacyPolicy);

        TextView versionTv = findViewById(R.id.version_tv);
        versionTv.setText(AppUtils.getVersionName(context));
    }

    private void openPrivacyPolicy(View v) {
        Intent privacy = new Intent(context, PrivacyPolicyActivity.class);
        startActivity(privacy);
    }

}
