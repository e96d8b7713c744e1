/*
 * Shows the privacy policy. The layout comes through getLayoutId, and onCreate loads a fixed web
 * address into its WebView.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import android.os.Bundle;
import android.webkit.WebView;

import free.vpn.unblock.proxy.vpn.master.usavpn.R;

public class PrivacyPolicyActivity extends BaseActivity {

    @Override
    public int getLayoutId() {
        return R.layout.activity_privacy_policy;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = findViewById(R.id.policy_web_view);
        webView.loadUrl("http://privacy.example/policy");
    }
}
