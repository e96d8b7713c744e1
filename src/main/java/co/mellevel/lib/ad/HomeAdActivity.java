/*
 * Shows a ready "full_home" ad for the placement named in the "ad_placement" intent extra. Layout
 * type 3 is shown as a full poster; other types get a native-style page with icon, title,
 * description, action and image. onCreate finishes at once when the placement, ad or required
 * bitmaps are missing, or when the layout type is 2, 4, 5 or 6. Once shown, it calls the
 * listener's onShow and marks the ad paused. Closing through the close view or back undoes this in
 * onBackPressed.
 */
package co.mellevel.lib.ad;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.ad.fullscreen.HomeFullAd;
import co.mellevel.lib.ad.unit.AdUnit;

public class HomeAdActivity extends Activity implements View.OnClickListener {
    private HomeFullAd adData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lockOrientation();

        String placement = getIntent().getStringExtra("ad_placement");

        try {
            if (TextUtils.isEmpty(placement)) {
                finish();
                return;
            }

            AdUnit readyAd = AdLoader.getReadyAd(placement, "full_home");
            if (!(readyAd instanceof HomeFullAd)) {
                finish();
                return;
            }

            adData = (HomeFullAd) readyAd;
            // These layout types are not rendered here, so the activity ends without showing or
            // notifying.
            if (adData.layoutType == 4 || adData.layoutType == 5 || adData.layoutType == 6 || adData.layoutType == 2) {
                finish();
                return;
            }

            if (adData.layoutType == 3) {
                setContentView(R.layout.activity_home_ad3);
                bindFullHomeView();
            } else {
                // Layouts other than 3 need both the icon and the main image; missing either ends
                // the activity.
                if (adData.iconBitmap == null || adData.imageBitmap == null) {
                    finish();
                    return;
                }

                setContentView(R.layout.activity_home_ad1);

                // The background drawable is looked up by name in the host app. 0 means no such
                // drawable exists, and the layout's own background stays.
                int bgRes = getResources().getIdentifier("native_ad_page_bg1", "drawable", getPackageName());
                if (bgRes != 0) {
                    findViewById(R.id.homeAdContainer).setBackgroundResource(bgRes);
                }
                bindNativeViews();
            }

            if (adData.listener != null) {
                adData.listener.onShow(adData);
            }
            // Paused is set only after the views are bound and onShow is sent; onBackPressed
            // clears it again.
            adData.setPaused(true);
        } catch (Exception ignored) {
            // Any failure while binding ends the activity instead of crashing it.
            finish();
        }
    }

    /**
     * On API 26 and 27 with a target SDK of 27 or higher, the orientation is left unlocked; all
     * other cases force portrait.
     */
    private void lockOrientation() {
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt == Build.VERSION_CODES.O || sdkInt == Build.VERSION_CODES.O_MR1) {
            if (getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O_MR1) {
                return;
            }
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private void bindNativeViews() {
        ImageView adIconView = findViewById(R.id.imageViewAdIcon);
        TextView tvTitle = findViewById(R.id.textViewAppName);
        TextView tvDesc = findViewById(R.id.textViewAppDesc);
        TextView tvAction = findViewById(R.id.textViewAction);
        View close = findViewById(R.id.closeAdImageView);
        close.setOnClickListener(this);

        tvTitle.setText(adData.title);
        tvDesc.setText(adData.shortDesc);
        tvAction.setText(adData.callToAction);
        adIconView.setImageBitmap(adData.iconBitmap);
        // On this layout only the action text view is registered as the ad's click target.
        adData.registerView(tvAction);

        int btnBg = getResources().getIdentifier("native_ad_btn", "drawable", getPackageName());
        if (btnBg != 0) {
            tvAction.setBackgroundResource(btnBg);
        }
        ImageView ivAdPicShadow = findViewById(R.id.imageViewAdPicShadow);
        ivAdPicShadow.setImageBitmap(adData.imageBitmap);
        ImageView ivAdPic = findViewById(R.id.imageViewAdPic);
        ivAdPic.setImageBitmap(adData.imageBitmap);
    }

    private void bindFullHomeView() {
        View close = findViewById(R.id.closeAdImageView);
        close.setOnClickListener(this);
        ImageView adPoster = findViewById(R.id.adImageView);
        adPoster.setImageBitmap(adData.imageBitmap);
        // On the poster layout the whole image is registered as the click target.
        adData.registerView(adPoster);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.closeAdImageView) {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // adData is null when onCreate finished early, so back simply closes. Otherwise the
        // listener is cleared after onClose so it fires only once.
        if (adData != null) {
            adData.unregisterView();
            if (adData.listener != null) {
                adData.listener.onClose();
                adData.listener = null;
            }
            adData.setPaused(false);
            adData.reset();
            adData = null;
        }

        try {
            // Exceptions from the default back handling are swallowed.
            super.onBackPressed();
        } catch (Exception ignored) {

        }
    }
}
