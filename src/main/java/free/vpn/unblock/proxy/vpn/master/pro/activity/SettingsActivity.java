/*
 * Settings screen that ties a switch to the stored notification preference and opens the About
 * screen. On creation the switch shows the saved value. Each toggle writes the new state back, and
 * switching it off also hides the VPN service notification.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;

import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.utils.PreferenceStore;

import free.vpn.unblock.proxy.vpn.master.usavpn.R;

public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SwitchCompat notificationSwitch = findViewById(R.id.notification_switch);
        // With no stored value the preference reads as true, so the switch starts on.
        notificationSwitch.setChecked(PreferenceStore.getInstance().getNotificationStatus(true));
        notificationSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onNotificationToggled(buttonView, isChecked));
        findViewById(R.id.about_tv).setOnClickListener(v -> openAbout(v));
    }

    private void onNotificationToggled(CompoundButton buttonView, boolean isChecked) {
        PreferenceStore.getInstance().setNotificationStatus(buttonView.isChecked());
        // Turning the switch on only saves the flag. This code does not make the notification
        // visible again.
        if (!buttonView.isChecked()) {
            OpenVpnService.setNotificationVisible(context, false);
        }
    }

    private void openAbout(View v) {
        Intent intent = new Intent(context, AboutActivity.class);
        startActivity(intent);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_settings;
    }

}
