/*
 * Static helpers that build view animations: timed fades, a wobble that fades a view in, tilts it
 * upright and starts an endless alpha pulse, a directional slide keyed by numeric codes, and an
 * endless spinner. The fade and slide helpers set the final visibility at once and leave the
 * running animation to control drawing.
 */
package free.vpn.unblock.proxy.vpn.master.pro.utils;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

public class AnimationHelper {
    public static void fadeIn(View view) {
        fadeIn(view, 800L);
    }

    public static void fadeOut(View view) {
        fadeOut(view, 800L);
    }

    /**
     * Starts from the view's current alpha rather than 1, so a half-transparent view fades from
     * where it is.
     */
    public static void fadeOut(View view, long duration) {
        AlphaAnimation alphaAnimation = new AlphaAnimation(view.getAlpha(), 0f);
        alphaAnimation.setDuration(duration);
        view.startAnimation(alphaAnimation);
        view.setVisibility(View.INVISIBLE);
    }

    public static void fadeIn(View view, long duration) {
        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
        alphaAnimation.setDuration(duration);
        view.startAnimation(alphaAnimation);
        view.setVisibility(View.VISIBLE);
    }

    private static void startPulse(View view) {
        // One cycle goes from 0 to 1 and back over 1800 ms, and cancel leaves alpha at whatever
        // value it had reached.
        ObjectAnimator pulse = ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f);
        pulse.setRepeatCount(ObjectAnimator.INFINITE);
        pulse.setRepeatMode(ObjectAnimator.REVERSE);
        pulse.setDuration(900L);
        // Ends once the view is hidden or its screen is gone; the next wobble starts a new one.
        pulse.addUpdateListener(animation -> {
            if (view.getVisibility() != View.VISIBLE || view.getWindowToken() == null) {
                animation.cancel();
            }
        });
        pulse.start();
    }

    public static void playWobbleAnimation(View v) {
        AnimationHelper.fadeIn(v);
        // Integer division happens before the float conversion, so a width of 101 gives a pivot of
        // 50.
        float pivotX = v.getWidth() / 2;
        float pivotY = v.getHeight() / 2;
        // Tilts from -15 degrees back to 0 around the view's centre, waiting 200 ms and then
        // taking 200 ms; fillAfter keeps the final upright angle.
        RotateAnimation rotateAnimation = new RotateAnimation(-15, 0, pivotX, pivotY);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setDuration(200L);
        rotateAnimation.setStartOffset(200L);
        v.setAnimation(rotateAnimation);
        v.animate();
        AnimationHelper.startPulse(v);
    }

    /**
     * 物件移动的动画
     * 动画可以拆分为两部分: 透明度动画（从无到有，从有到无）；平移动画，每次滑动距离 toXDelta 或者 toYDelta，即自身宽度或者高度的一半
     *
     * @param type  进入|退出
     * @param state 停靠方向
     */
    public static AnimationSet slideAnimation(int state, int type, View view) {
        // Offsets are fractions of the view's own size. 11 and 12 move horizontally and 13 and 14
        // vertically; any other state leaves both at 0, so only the fade plays.
        float mToXDelta = 0;
        float mToYDelta = 0;
        if (state == 12) {
            mToXDelta = -0.5f;
        } else if (state == 11) {
            mToXDelta = 0.5f;
        } else if (state == 13) {
            mToYDelta = 0.5f;
        } else if (state == 14) {
            mToYDelta = -0.5f;
        }
        AlphaAnimation alphaAnimation;
        TranslateAnimation translateAnimation;
        // Type 21 enters from the offset to the resting place. Any other type exits from rest to
        // the negated offset, so the exit keeps the entry's direction of travel. Example: state 12
        // enters from -0.5 width and exits toward +0.5 width.
        if (type == 21) {
            alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
            translateAnimation = new TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_SELF,
                    mToXDelta,
                    TranslateAnimation.RELATIVE_TO_SELF,
                    0,
                    TranslateAnimation.RELATIVE_TO_SELF,
                    mToYDelta,
                    TranslateAnimation.RELATIVE_TO_SELF,
                    0);
        } else {
            alphaAnimation = new AlphaAnimation(1f, 0);
            translateAnimation = new TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_SELF,
                    0,
                    TranslateAnimation.RELATIVE_TO_SELF,
                    -mToXDelta,
                    TranslateAnimation.RELATIVE_TO_SELF,
                    0,
                    TranslateAnimation.RELATIVE_TO_SELF,
                    -mToYDelta);
        }
        alphaAnimation.setDuration(800);
        translateAnimation.setDuration(2000);
        translateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        AnimationSet mAnimationSet = new AnimationSet(true);
        mAnimationSet.addAnimation(alphaAnimation);
        mAnimationSet.addAnimation(translateAnimation);
        // Attached to the view and also returned to the caller.
        view.setAnimation(mAnimationSet);
        if (type == 21) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.INVISIBLE);
        }
        return mAnimationSet;
    }

    public static Animation spinAnimation(long time) {
        // One full turn about the centre every time milliseconds at constant speed, repeating
        // forever; it is returned, not attached.
        RotateAnimation anim = new RotateAnimation(
                0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        LinearInterpolator lin = new LinearInterpolator();
        anim.setInterpolator(lin);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setDuration(time);
        return anim;
    }

}
