/*
 * Stand-in for Google Sign-In's account (Google Sign-In can't be had here): made from the name a
 * person typed into AccountNameActivity. Its id is derived from that name, and its ID token (only
 * when one was asked for) names the server client id and the account id.
 */
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

public class GoogleSignInAccount {
    private final String displayName;
    private final String id;
    private final String idToken;

    GoogleSignInAccount(String displayName, String serverClientId) {
        this.displayName = displayName;
        UUID uuid = UUID.nameUUIDFromBytes(displayName.toLowerCase(Locale.US).getBytes(StandardCharsets.UTF_8));
        this.id = String.valueOf(uuid.getMostSignificantBits() & Long.MAX_VALUE);
        this.idToken = serverClientId == null ? null : "stand-in." + serverClientId + "." + id;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The stand-in has no photos. */
    public Uri getPhotoUrl() {
        return null;
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }

    /** The stand-in's sessions last until sign-out. */
    public boolean isExpired() {
        return false;
    }
}
