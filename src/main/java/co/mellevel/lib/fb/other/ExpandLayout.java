/*
 * A container that opens and closes its content with a height animation. It starts closed (the
 * layout gives it a height of 0) and needs a width to measure its content when it opens.
 */
package co.mellevel.lib.fb.other;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class ExpandLayout extends FrameLayout {
    private boolean expanded;
    private ValueAnimator animator;

    public ExpandLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void toggleExpand() {
        expanded = !expanded;
        int target = 0;
        if (expanded) {
            measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            target = getMeasuredHeight();
        }
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofInt(getHeight(), target);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams params = getLayoutParams();
                params.height = (Integer) animation.getAnimatedValue();
                if (expanded && animation.getAnimatedFraction() == 1f) {
                    // Open: follow the content from now on, so a longer detail can grow.
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                setLayoutParams(params);
            }
        });
        animator.start();
    }
}
