/*
 * Builds a 500 ms alpha animator from transparent to opaque for a view; the caller must start it.
 */
package co.mellevel.lib.rate.animation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * 这是淡入的动画
 */
public class FadeInAnimator {

  public static Animator fadeIn(View target) {
    Animator anim = ObjectAnimator.ofFloat(target, View.ALPHA, 0F, 1F);
    anim.setDuration(500);

    return anim;
  }

}
