/*
 * Consent gate shown before the app is used. The policy phrase inside a longer sentence is
 * coloured and made clickable so it opens PrivacyPolicyActivity. Accepting stores the
 * "agree_privacy" flag, shows a progress dialog and then goes through onBackPressed, which
 * initializes the application's services and opens MainActivity. The close button leaves without
 * consent, and the back key does nothing until accept has been tapped.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import free.vpn.unblock.proxy.vpn.master.pro.core.AppContext;
import free.vpn.unblock.proxy.vpn.master.pro.utils.PrefsUtils;
import free.vpn.unblock.proxy.vpn.master.usavpn.R;

public class AgreePrivacyActivity extends Activity implements View.OnClickListener {
    private boolean accepted = false;
    private AlertDialog progressDialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agree_privacy);
        setupPrivacyText();

        findViewById(R.id.tv_accept).setOnClickListener(this);
        findViewById(R.id.iv_close).setOnClickListener(this);
    }

    private void setupPrivacyText() {
        String privacyLine = getString(R.string.privacy_policy_line);
        String privacyPolicy = getString(R.string.privacy_policy);
        // The policy string must occur inside the line; if indexOf returns -1, start becomes -1
        // and setSpan rejects the range. Example: line "Read our Privacy Policy" with policy
        // "Privacy Policy" gives start 9 and end 23.
        int start = privacyLine.indexOf(privacyPolicy);
        int end = start + privacyPolicy.length();

        SpannableString spannableString = new SpannableString(privacyLine);
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorAction)),
                start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(AgreePrivacyActivity.this, PrivacyPolicyActivity.class));
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView policyTv = findViewById(R.id.tv_privacy_policy);
        // LinkMovementMethod is what delivers taps to the ClickableSpan; without it the span is
        // only coloured.
        policyTv.setMovementMethod(LinkMovementMethod.getInstance());
        policyTv.setText(spannableString);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_accept) {
            // Must be set before onBackPressed below, because that override only proceeds when
            // accepted is true.
            accepted = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Initialize...");
            progressDialog = builder.create();
            progressDialog.show();

            PrefsUtils.putBoolean(this, "agree_privacy", true);
            onBackPressed();
        } else if (v.getId() == R.id.iv_close) {
            // Calls the superclass directly so the page closes without consent, bypassing this
            // class's override that blocks back.
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses the dialog shown on accept so it does not outlive the activity window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored until accept is tapped, so the user has to choose accept or the close
        // button.
        if (accepted) {
            ((AppContext) getApplication()).initServices();
            startActivity(new Intent(this, MainActivity.class));
            super.onBackPressed();
        }
    }
}
