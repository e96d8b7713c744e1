/*
 * Welcome animation page with the bottom bar hidden; tapping the background image closes it.
 * onCreate only looks up the views and creates a Handler. Each onResume posts five animation
 * tasks, all 100 ms out, and onStop cancels any that have not run yet, so the sequence replays
 * whenever the page becomes visible again.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import free.vpn.unblock.proxy.vpn.master.pro.utils.AnimationHelper;
import free.vpn.unblock.proxy.vpn.master.usavpn.R;

public class VipWelcomeActivity extends BaseActivity {

    private ImageView bgImage;
    private ImageView headerImage;
    private ImageView rightDotImage;
    private ImageView leftDotImage;
    private ImageView enjoyImage;
    /**
     * Created in onCreate on the main thread; it holds every pending animation task until onStop
     * clears them.
     */
    Handler handler;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bgImage = findViewById(R.id.vip_welcome_bg_iv);
        headerImage = findViewById(R.id.vip_welcome_header_iv);
        leftDotImage = findViewById(R.id.vip_welcome_dot_left_iv);
        rightDotImage = findViewById(R.id.vip_welcome_dot_right_iv);
        enjoyImage = findViewById(R.id.vip_welcome_enjoy_iv);
        bgImage.setOnClickListener(v -> onBackClicked(v));
        handler = new Handler();
        bottomBar.setVisibility(View.GONE);
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }

    private Runnable bgAnimTask = new Runnable() {
        @Override
        public void run() {
            Animation rotateAni = AnimationHelper.spinAnimation(16000);
            // The helper's animation, built with 16000, is set to repeat without end.
            rotateAni.setRepeatCount(Animation.INFINITE);
            bgImage.startAnimation(rotateAni);
        }
    };

    private Runnable headerScaleTask = new Runnable() {
        @Override
        public void run() {
            // Both axes grow from 0 to 1, overshoot to 1.1 and settle at 1 over 400 ms, so the
            // header pops in. It is made visible only after both animators have started.
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(headerImage, View.SCALE_X, 0f, 1f, 1.1f, 1f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(headerImage, View.SCALE_Y, 0f, 1f, 1.1f, 1f);
            scaleX.setDuration(400);
            scaleY.setDuration(400);
            scaleX.start();
            scaleY.start();
            headerImage.setVisibility(View.VISIBLE);
        }
    };

    private Runnable enjoyFadeTask = new Runnable() {
        @Override
        public void run() {
            ObjectAnimator alpha = ObjectAnimator.ofFloat(enjoyImage, View.ALPHA, 0f, 1f);
            alpha.setDuration(800);
            // The 800 ms start delay on top of the 100 ms post means the fade starts about 900 ms
            // after resume and ends about 1700 ms after it.
            alpha.setStartDelay(800);
            alpha.start();
        }
    };

    private Runnable rightDotSlideTask = new Runnable() {
        @Override
        public void run() {
            // Starts offset left by 80% of its own width and down by 80% of its own height, then
            // slides diagonally into place over 600 ms.
            TranslateAnimation slideAnimation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, -0.8f,
                    Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 0.8f,
                    Animation.RELATIVE_TO_SELF, 0f
            );
            slideAnimation.setDuration(600); // ms
            rightDotImage.startAnimation(slideAnimation);
        }
    };

    private Runnable leftDotSlideTask = new Runnable() {
        @Override
        public void run() {
            // Mirror of the right dot: it starts 80% of its width to the right and 80% of its
            // height up.
            TranslateAnimation slideAnimation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.8f,
                    Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, -0.8f,
                    Animation.RELATIVE_TO_SELF, 0f
            );
            slideAnimation.setDuration(600); // ms
            leftDotImage.startAnimation(slideAnimation);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // All five tasks share the same 100 ms delay, so they begin together. The only staggering
        // comes from the fade's own start delay.
        handler.postDelayed(bgAnimTask, 100);
        handler.postDelayed(headerScaleTask, 100);
        handler.postDelayed(enjoyFadeTask, 100);
        handler.postDelayed(leftDotSlideTask, 100);
        handler.postDelayed(rightDotSlideTask, 100);
    }

    @Override
    public void onStop() {
        super.onStop();
        // A null token removes every pending callback and message, so tasks posted in onResume
        // cannot run after the page has stopped.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_vip_welcome_pro;
    }
}
