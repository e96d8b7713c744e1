/*
 * Stand-in for Google Sign-In's account picker (Google Sign-In can't be had here): a plain screen
 * where a person types an account name and signs in with it, or cancels.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class AccountNameActivity extends Activity {
    static final String EXTRA_CLIENT_ID = "server_client_id";
    static final String EXTRA_NAME = "account_name";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final EditText nameInput = new EditText(this);
        nameInput.setId(android.R.id.edit);
        nameInput.setHint("Account name");
        Button signIn = new Button(this);
        signIn.setId(android.R.id.button1);
        signIn.setText("Sign in");
        Button cancel = new Button(this);
        cancel.setId(android.R.id.button2);
        cancel.setText(android.R.string.cancel);

        signIn.setOnClickListener(v -> {
            String name = nameInput.getText().toString().trim();
            if (name.isEmpty()) {
                nameInput.setError("Type an account name");
                return;
            }
            String clientId = getIntent().getStringExtra(EXTRA_CLIENT_ID);
            // The typed name is stored as the signed-in account with no check at all, unlike
            // Google Sign-In, which lets a person pick and authenticate a real Google account.
            GoogleSignIn.remember(this, name, clientId);
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_NAME, name).putExtra(EXTRA_CLIENT_ID, clientId));
            finish();
        });
        cancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(nameInput);
        layout.addView(signIn);
        layout.addView(cancel);
        setContentView(layout);
    }
}
