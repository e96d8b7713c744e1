/*
 * Plays a fade-in, slide-up, fade-out hint on one image twice and shows a long Toast naming the
 * app, then closes itself. onStart starts the first run, and the shared listener restarts it once
 * and finishes the activity after the second end. The activity also finishes as soon as it stops,
 * so it never returns from the background.
 */
package co.mellevel.lib.rate.activity;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import co.mellevel.lib.rate.R;

/**提示用户评星的Activity：播放两次提示动画并弹出提示Toast
 */
public class ACRateHintActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate_hint);

    }

    @Override
    protected void onStart() {
        super.onStart();
        findViewById(R.id.imageViewHint).startAnimation(buildHintAnimation());
        Toast.makeText(this, getString(R.string.rate_star_hint, getAppName()), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        finish();

    }

    /**
     * Reads the label from the package's own ApplicationInfo; if the lookup throws, the initial
     * value is returned.
     */
    public String getAppName() {
        PackageManager pm = getPackageManager();
        String sName = "";
        try {
            sName = pm.getApplicationLabel(pm.getPackageInfo(getPackageName(), 0).applicationInfo).toString();

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return sName;
    }

    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        // Counts ends across both runs, because every set built below shares this one listener.
        private int endCount = 0;

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Post-increment: the first end sees 0 and restarts the hint, and any later end closes
            // the activity.
            if (endCount++ == 0) {
                findViewById(R.id.imageViewHint).startAnimation(buildHintAnimation());
            } else {
                finish();

            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    /**
     * 构建提示动画：淡入、向上平移、淡出
     */
    private Animation buildHintAnimation() {
        AlphaAnimation alphaIn = new AlphaAnimation(0, 1);
        alphaIn.setDuration(600);

        TranslateAnimation slideAnim = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_PARENT, -.5f
        );
        slideAnim.setDuration(600);
        // Starts 300 ms after the fade-in and moves up by half the parent's height.
        slideAnim.setStartOffset(300);
        slideAnim.setInterpolator(new AccelerateDecelerateInterpolator());

        AlphaAnimation alphaOut = new AlphaAnimation(1, 0);
        alphaOut.setDuration(600);
        // Fades out only after 600 ms, once the fade-in is done.
        alphaOut.setStartOffset(600);


        // False lets each child keep its own interpolator, so only the slide eases in and out.
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(alphaIn);
        animationSet.addAnimation(slideAnim);
        animationSet.addAnimation(alphaOut);
        // Keeps the hint's end state, faded and shifted, until the next run or finish.
        animationSet.setFillAfter(true);
        animationSet.setDuration(1500);
        animationSet.setAnimationListener(animationListener);

        return animationSet;
    }
}
