/*
 * An animation listener for callers that only care about the end of an animation: start and
 * repeat do nothing. The app's views use the same class.
 */
package co.mellevel.lib.rate;

import android.view.animation.Animation;

public abstract class AnimationEndListener implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public abstract void onAnimationEnd(Animation animation);

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
