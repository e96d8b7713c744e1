/*
 * Factory methods that build view animations without starting them: a centred scale, a fade out,
 * and vertical slides that hide or show a view. The caller attaches each one to a view. The slide
 * methods also change the view's visibility, one when the slide ends and the other at once.
 */
package co.mellevel.lib.rate.animation;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import co.mellevel.lib.rate.AnimationEndListener;

/**
 * 这里是设置view的动画效果：缩放、淡出以及平移效果
 */

public class ViewAnimations {

  public static Animation scaleIn(long duration) {
    return scale(0, 1, duration);
  }

  public static Animation scale(float start, float end, long duration) {
    // Pivot at the view's centre, so scaleIn(300) grows the view from a point in its middle over
    // 300 ms.
    ScaleAnimation scaleAnimation = new ScaleAnimation(start, end, start, end,
        ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
    scaleAnimation.setDuration(duration);

    return scaleAnimation;
  }
  public static Animation fadeOut(long duration) {
    AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
    alphaAnimation.setDuration(duration);

    return alphaAnimation;
  }

  /**
   * 让parentLayout向下平移，结束后隐藏
   * @param parentLayout 要平移的parentlayout
   */
  public static Animation slideOutAndHide(final View parentLayout) {
    // Moves the view down by its own full height from where it is.
    TranslateAnimation translate = new TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
            TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f
    );
    translate.setDuration(600);
    translate.setAnimationListener(new AnimationEndListener() {
      @Override
      public void onAnimationEnd(Animation animation) {
        // Hidden only after the slide ends, so the view stays visible while it moves.
        parentLayout.setVisibility(View.GONE);
      }
    });
    return translate;
  }

  /**
   * 让parentlayout显示并从上方平移进入
   * @param parentLayout 要平移的parentlayout
   */
  public static  Animation slideInAndShow(View parentLayout) {
    TranslateAnimation translate = new TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
            TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f
    );
    translate.setDuration(600);
    translate.setInterpolator(new AccelerateDecelerateInterpolator());
    // Made visible when this method runs, not when the animation starts, so the returned slide
    // should be started on the view without delay.
    parentLayout.setVisibility(View.VISIBLE);
    return translate;
  }
}
