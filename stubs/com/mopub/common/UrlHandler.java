/*
 * Stand-in for the MoPub SDK, an ad service that can't be had here. Opens a URL: about: URLs are ignored when that
 * action is supported, other URLs open in a browser when the native browser is supported.
 */
package com.mopub.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;
import java.util.EnumSet;

public class UrlHandler {
    private final EnumSet<UrlAction> actions;

    private UrlHandler(EnumSet<UrlAction> actions) {
        this.actions = actions;
    }

    public void handleUrl(Context context, String url) {
        Uri uri = Uri.parse(url);
        if ("about".equals(uri.getScheme()) && actions.contains(UrlAction.IGNORE_ABOUT_SCHEME)) {
            return;
        }
        if (actions.contains(UrlAction.OPEN_NATIVE_BROWSER)) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }

    public static class Builder {
        private final EnumSet<UrlAction> actions = EnumSet.noneOf(UrlAction.class);

        public Builder withSupportedUrlActions(UrlAction first, UrlAction... others) {
            actions.add(first);
            actions.addAll(Arrays.asList(others));
            return this;
        }

        public UrlHandler build() {
            return new UrlHandler(actions);
        }
    }
}
