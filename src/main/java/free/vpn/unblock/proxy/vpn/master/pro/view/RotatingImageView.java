/*
 * Spins an image endlessly around its centre at a steady speed. The animation is created only once
 * the view has a nonzero width and is visible, so attach, size changes and visibility changes each
 * try to set it up. It starts on attach, stops when the view is hidden and restarts when shown,
 * and it is dropped on detach. animating records whether an animation is currently set on the
 * view.
 */
package free.vpn.unblock.proxy.vpn.master.pro.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

public class RotatingImageView extends AppCompatImageView {

    private RotateAnimation rotateAnimation;
    private boolean animating;

    public RotatingImageView(Context context) {
        super(context);
    }

    public RotatingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RotatingImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // applyAnimation may do nothing here when the width is still 0; onSizeChanged tries again
        // once the view is laid out.
        applyAnimation();
        resumeRotation();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        clearRotation();
    }

    private void applyAnimation() {
        // Returning early keeps an animation that is already set from being replaced.
        if (animating) {
            return;
        }

        if (getWidth() > 0 && getVisibility() == VISIBLE) {
            if (rotateAnimation == null) {
                rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                // 64000 ms per full turn, which is 360 / 64 = 5.625 degrees per second.
                rotateAnimation.setDuration(64000);
                rotateAnimation.setInterpolator(new LinearInterpolator());
                rotateAnimation.setRepeatCount(Animation.INFINITE);
                rotateAnimation.setRepeatMode(Animation.RESTART);
            }
            super.setAnimation(rotateAnimation);
            animating = true;
        }
    }

    private void clearRotation() {
        if (animating) {
            super.clearAnimation();
            animating = false;
            // Nulled so that a later attach builds a fresh animation.
            rotateAnimation = null;
        }
    }

    private void resumeRotation() {
        if (!animating) {
            applyAnimation();
        }
        // Still null when setup was skipped for width 0 or hidden state, and then nothing starts;
        // startAnimation begins the turn again from 0 degrees.
        if (rotateAnimation != null) {
            super.startAnimation(rotateAnimation);
        }
    }

    /**
     * Unlike clearRotation, this keeps rotateAnimation so a resume reuses it.
     */
    private void pauseRotation() {
        super.clearAnimation();
        animating = false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (w > 0) {
            applyAnimation();
        }
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Visibility is reported for this view or an ancestor; any hiding pauses, and VISIBLE
        // resumes.
        if (visibility == View.INVISIBLE || visibility == View.GONE) {
            pauseRotation();
        } else {
            resumeRotation();
        }
    }
}
