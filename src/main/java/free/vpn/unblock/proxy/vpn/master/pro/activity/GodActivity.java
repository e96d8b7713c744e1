/*
 * Launch router with no layout. It sends the user to MainActivity if the "agree_privacy"
 * preference is set and to AgreePrivacyActivity otherwise, then finishes so it does not stay in
 * the back stack.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import free.vpn.unblock.proxy.vpn.master.pro.utils.PrefsUtils;

public class GodActivity extends Activity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (PrefsUtils.getBoolean(this, "agree_privacy")) {
            startActivity(new Intent(this, MainActivity.class));
        } else {
            startActivity(new Intent(this, AgreePrivacyActivity.class));
        }
        finish();
    }
}
