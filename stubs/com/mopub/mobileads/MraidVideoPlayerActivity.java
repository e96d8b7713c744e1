/*
 * Stand-in for the MoPub SDK, an ad service that can't be had here. The SDK's video player page (the stand-in plays no
 * video; nothing opens it).
 */
package com.mopub.mobileads;

import android.app.Activity;

public class MraidVideoPlayerActivity extends Activity {
}
