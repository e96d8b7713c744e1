/*
 * An image view whose measured height is its measured width divided by a width-to-height ratio.
 * Every constructor reads that ratio from the width_height_ratio attribute, with 1.43 as the
 * default.
 */
package co.mellevel.lib.ad;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FixedRatioImageView extends ImageView {

    private float ratio = 1.43f;

    public FixedRatioImageView(Context context) {
        super(context);
        // init
        readRatioAttr(null);
    }

    public FixedRatioImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // init
        readRatioAttr(attrs);
    }

    public FixedRatioImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // init
        readRatioAttr(attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        // For example, width 1000 with ratio 1.43 gives 699.3, truncated to 699. The parent's
        // height spec does not affect the final height.
        setMeasuredDimension(width, (int) (width / ratio));
    }

    private void readRatioAttr(@Nullable AttributeSet attrs) {
        // The default ratio is kept when the attribute is absent, and the TypedArray is recycled
        // after reading.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.FixedRatioImageView);
        if (typedArray.hasValue(R.styleable.FixedRatioImageView_width_height_ratio)) {
            ratio = typedArray.getFloat(R.styleable.FixedRatioImageView_width_height_ratio, 1.43f);
        }
        typedArray.recycle();
    }
}
