/*
 * Displays an image with individually rounded corners by replacing whatever image is set with a
 * drawable that fills a rounded-rect path through a bitmap shader. The constructor reads the scale
 * type and corner radii from XML attributes. Each image setter wraps the new image, converting
 * non-bitmap drawables or each layer of a layer list to bitmaps, and then applyToDrawable pushes
 * the view's scale type and radii into it. On its first draw, the drawable fixes its target
 * rectangle and scales its radii from the canvas clip and matrix. Measuring also enforces a 16:9
 * shape when only one side is exact.
 */
package free.vpn.unblock.proxy.vpn.master.pro.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import free.vpn.unblock.proxy.vpn.master.usavpn.R;

public class CornerImageView extends AppCompatImageView {
    /**
     * Ordered to match the integer values of the android:scaleType attribute, so the value read in
     * the constructor indexes it directly; for example, centerCrop reads as 6 and maps to
     * CENTER_CROP.
     */
    private static final ScaleType[] SCALE_TYPES = {
            ScaleType.MATRIX,
            ScaleType.FIT_XY,
            ScaleType.FIT_START,
            ScaleType.FIT_CENTER,
            ScaleType.FIT_END,
            ScaleType.CENTER,
            ScaleType.CENTER_CROP,
            ScaleType.CENTER_INSIDE
    };
    /**
     * The wrapped drawable last handed to the superclass; applyToDrawable only acts when it is a
     * RoundedCornerDrawable.
     */
    private Drawable drawable;
    /**
     * Eight values, an x and a y radius for each corner in the order top-left, top-right,
     * bottom-right, bottom-left, as Path.addRoundRect expects.
     */
    private float[] radii = new float[]{0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Last resource id loaded; 0 means the image came from another setter, so the next
     * setImageResource always reloads.
     */
    private int resId = 0;
    private ScaleType scaleType = ScaleType.FIT_CENTER;

    public CornerImageView(Context context) {
        this(context, null);
    }

    public CornerImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CornerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attributes come from the CornerImageView styleable, which includes android:scaleType; tr
        // is recycled once every value has been read.
        TypedArray tr = context.obtainStyledAttributes(attrs, R.styleable.CornerImageView, defStyleAttr, 0);
        // -1 means the attribute is absent, and the FIT_CENTER default stays.
        int index = tr.getInt(R.styleable.CornerImageView_android_scaleType, -1);
        if (index >= 0) {
            setScaleType(SCALE_TYPES[index]);
        }

        // getDimensionPixelSize rounds each dimension to whole pixels; an absent attribute gives
        // 0, a square corner.
        float leftTopCorner = tr.getDimensionPixelSize(R.styleable.CornerImageView_leftTopRadius, 0);
        float rightTopCorner = tr.getDimensionPixelSize(R.styleable.CornerImageView_rightTopRadius, 0);
        float rightBottomCorner = tr.getDimensionPixelSize(R.styleable.CornerImageView_rightBottomRadius, 0);
        float leftBottomCorner = tr.getDimensionPixelSize(R.styleable.CornerImageView_leftBottomRadius, 0);
        float corner = tr.getDimensionPixelSize(R.styleable.CornerImageView_radius, 0);

        // Each radius must be zero or more, so a negative attribute value fails construction.
        if (leftTopCorner < 0 || rightTopCorner < 0 || rightBottomCorner < 0 || leftBottomCorner < 0 || corner < 0) {
            throw new IllegalArgumentException("radius values cannot be negative.");
        }

        // A uniform corner radius overrides the per-corner values
        if (corner > 0) {
            radii = new float[]{corner, corner, corner, corner, corner, corner, corner, corner};
        } else {
            // Example: leftTopRadius 12px and rightTopRadius 4px with no radius give
            // {12,12,4,4,0,0,0,0}.
            radii = new float[]{leftTopCorner, leftTopCorner, rightTopCorner, rightTopCorner, rightBottomCorner, rightBottomCorner, leftBottomCorner, leftBottomCorner};
        }

        tr.recycle();
        // Pushes the final radii into any drawable already wrapped; with no drawable this returns
        // at once.
        applyToDrawable();
    }

    // Keeps a 16:9 aspect ratio when only one dimension is exact
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Sizes exclude padding so the ratio applies to the content area; padding is added back
        // into the forced spec.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int heightSize = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        float ratio = 16 / 9f;
        if (widthMode == MeasureSpec.EXACTLY && (heightMode != MeasureSpec.EXACTLY)) {
            // Example: an exact width of 320 with no padding gives a height of (int)(320 / 1.777…
            // + 0.5) = 180.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (widthSize / ratio + 0.5f) + getPaddingTop() + getPaddingBottom(), MeasureSpec.EXACTLY);
        } else if ((widthMode != MeasureSpec.EXACTLY) && heightMode == MeasureSpec.EXACTLY) {
            // Example: an exact height of 90 gives a width of (int)(90 × 16/9 + 0.5) = 160; when
            // both sides or neither side are exact, the specs pass through unchanged.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (heightSize * ratio + 0.5f) + getPaddingLeft() + getPaddingRight(), MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    public ScaleType getScaleType() {
        // Returns this field, which is set together with the superclass value and forwarded to the
        // drawable.
        return scaleType;
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        super.setScaleType(scaleType);
        this.scaleType = scaleType;
        applyToDrawable();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Clearing resId makes a later setImageResource with the previous id reload instead of
        // being skipped.
        resId = 0;
        this.drawable = RoundedCornerDrawable.wrapDrawable(drawable, getResources());
        super.setImageDrawable(this.drawable);
        applyToDrawable();
    }

    @Override
    public void setImageResource(int resId) {
        // Setting the same id again does nothing, so the drawable is not reloaded or rewrapped.
        if (this.resId != resId) {
            this.resId = resId;
            drawable = createResourceDrawable();
            super.setImageDrawable(drawable);
            applyToDrawable();
        }
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        // The superclass loads the URI, and its resulting drawable is run back through
        // setImageDrawable to be wrapped.
        setImageDrawable(getDrawable());
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        resId = 0;
        // A null bitmap wraps to null, which clears the image.
        drawable = RoundedCornerDrawable.wrap(bitmap, getResources());
        super.setImageDrawable(drawable);
        applyToDrawable();
    }

    private void applyToDrawable() {
        // Null drawables and those not wrapped as RoundedCornerDrawable, including a LayerDrawable
        // whose layers were wrapped, are skipped.
        if (!(drawable instanceof RoundedCornerDrawable)) {
            return;
        }

        ((RoundedCornerDrawable) drawable).setScaleType(scaleType);
        ((RoundedCornerDrawable) drawable).setRadii(radii);
    }

    private Drawable createResourceDrawable() {
        Resources rs = getResources();
        if (rs == null) {
            return null;
        }

        Drawable d = null;
        // resId 0 leaves d null, which wrapDrawable turns into a cleared image.
        if (resId != 0) {
            d = rs.getDrawable(resId);
        }

        return RoundedCornerDrawable.wrapDrawable(d, getResources());
    }

    /**
     * Draws a bitmap clipped to a rounded rectangle: the paint's shader supplies the pixels, and a
     * path built from destRect and radii supplies the shape.
     */
    private static class RoundedCornerDrawable extends Drawable {
        private final int intrinsicWidth;
        private final int intrinsicHeight;
        private final Paint paint;
        private final RectF bitmapBounds = new RectF();
        private RectF destRect = new RectF();
        private Bitmap bitmap;
        private BitmapShader shader;
        private float[] radii = new float[]{0, 0, 0, 0, 0, 0, 0, 0};
        private ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
        private Path path = new Path();
        /**
         * Set after the first draw, so destRect and the radii scaling are computed only once;
         * without the flag, scaleRadii would shrink the radii again on every frame.
         */
        private boolean rectComputed = false;

        RoundedCornerDrawable(Bitmap bitmap, Resources resources) {
            this.bitmap = bitmap;
            // CLAMP repeats the edge pixels wherever the path extends past the bitmap.
            shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // Intrinsic size is the bitmap scaled from its own density to the display's; for
            // example, a 100-pixel-wide bitmap of density 160 on a 320-dpi display reports 200.
            intrinsicWidth = bitmap.getScaledWidth(resources.getDisplayMetrics());
            intrinsicHeight = bitmap.getScaledHeight(resources.getDisplayMetrics());
            bitmapBounds.set(0, 0, intrinsicWidth, intrinsicHeight);
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(shader);
        }

        static RoundedCornerDrawable wrap(Bitmap bitmap, Resources resources) {
            if (bitmap != null) {
                return new RoundedCornerDrawable(bitmap, resources);
            } else {
                return null;
            }
        }

        /**
         * Returns the same instance when it is already wrapped, the same LayerDrawable with each
         * layer replaced in place, a new wrapper for anything that converts to a bitmap, or the
         * original drawable when conversion fails.
         */
        static Drawable wrapDrawable(Drawable drawable, Resources resources) {
            if (drawable == null) {
                return null;
            } else if (drawable instanceof RoundedCornerDrawable) {
                return drawable;
            } else if (drawable instanceof LayerDrawable) {
                LayerDrawable layers = (LayerDrawable) drawable;
                int n = layers.getNumberOfLayers();
                for (int i = 0; i < n; i++) {
                    Drawable layer = layers.getDrawable(i);
                    // Layers may share an id (e.g. none): this one holds a unique id while replaced
                    int id = layers.getId(i);
                    // setDrawableByLayerId replaces the first layer carrying the given id, so the
                    // temporary id targets exactly layer i before the original id is put back.
                    layers.setId(i, Integer.MIN_VALUE);
                    layers.setDrawableByLayerId(Integer.MIN_VALUE, wrapDrawable(layer, resources));
                    layers.setId(i, id);
                }
                return layers;
            } else {
                Bitmap b = toBitmap(drawable);
                if (b != null) {
                    return new RoundedCornerDrawable(b, resources);
                } else {
                    // The unwrapped original is returned below, so this image is shown without
                    // rounded corners.
                    Log.w("RoundedCornerDrawable", "Failed to create bitmap from drawable!");
                }
            }

            return drawable;
        }

        static Bitmap toBitmap(Drawable drawable) {
            if (drawable == null) {
                return null;
            } else if (drawable instanceof BitmapDrawable) {
                // The BitmapDrawable's own bitmap is used, not a rendered copy.
                return ((BitmapDrawable) drawable).getBitmap();
            } else {
                // Drawables without an intrinsic size report -1, as a plain color does, so each
                // side is at least 2 pixels.
                int width = Math.max(drawable.getIntrinsicWidth(), 2);
                int height = Math.max(drawable.getIntrinsicHeight(), 2);
                try {
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    drawable.draw(canvas);
                    return bitmap;
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }

        @Override
        public boolean isStateful() {
            return super.isStateful();
        }

        @Override
        protected boolean onStateChange(int[] state) {
            return super.onStateChange(state);
        }

        private void computeDrawRect(Canvas canvas) {
            Rect canvasClip = canvas.getClipBounds();
            Matrix matrix = canvas.getMatrix();

            // With CENTER, the clip is filled through an unscaled shader, so the bitmap sits at
            // the drawable's origin and any area past it shows clamped edge pixels.
            if (ScaleType.CENTER == scaleType) {
                destRect.set(canvasClip);
            } else if (ScaleType.CENTER_CROP == scaleType) {
                // Radii are shrunk by the canvas scale so that corners keep their configured pixel
                // size once the canvas scales them back.
                scaleRadii(matrix);
                destRect.set(canvasClip);
            } else if (ScaleType.FIT_XY == scaleType) {
                Matrix m = new Matrix();
                // FIT_XY stretches the bitmap over the whole clip through the shader's local
                // matrix, so the radii stay unscaled.
                m.setRectToRect(bitmapBounds, new RectF(canvasClip), Matrix.ScaleToFit.FILL);
                shader.setLocalMatrix(m);
                destRect.set(canvasClip);
            } else if ((ScaleType.FIT_START == scaleType) ||
                    (ScaleType.FIT_END == scaleType) ||
                    (ScaleType.FIT_CENTER == scaleType) ||
                    (ScaleType.CENTER_INSIDE == scaleType)) {
                scaleRadii(matrix);
                // These types draw over the bitmap's own bounds and leave placement to the canvas
                // matrix.
                destRect.set(bitmapBounds);
            } else if (ScaleType.MATRIX == scaleType) {
                scaleRadii(matrix);
                destRect.set(bitmapBounds);
            }
        }

        /**
         * Divides every radius in place by the matrix's x scale only, y radii included; for
         * example, a radius of 16 under a 2x scale becomes 8, which draws as 16 on screen.
         */
        private void scaleRadii(Matrix m) {
            float[] values = new float[9];
            m.getValues(values);
            for (int i = 0; i < radii.length; i++) {
                radii[i] = radii[i] / values[Matrix.MSCALE_X];
            }
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            canvas.save();

            if (!rectComputed) {
                computeDrawRect(canvas);
                rectComputed = true;
            }

            // The path is rebuilt on each draw from the current destRect and radii, then filled
            // with the shader-backed paint.
            path.reset();
            path.addRoundRect(destRect, radii, Path.Direction.CW);
            canvas.drawPath(path, paint);
            canvas.restore();
        }

        void setRadii(float[] radii) {
            // A null array is ignored, and any length other than eight throws.
            if (radii == null) {
                return;
            }

            if (radii.length != 8) {
                throw new ArrayIndexOutOfBoundsException("radii[] needs 8 values");
            }

            // Values are copied into this drawable's own array, so later changes to the caller's
            // array do not affect it.
            System.arraycopy(radii, 0, this.radii, 0, radii.length);
        }

        @Override
        public int getOpacity() {
            // Opaque only with a bitmap that has no alpha channel and a fully opaque paint.
            return (bitmap == null || bitmap.hasAlpha()) || paint.getAlpha() < 255 ? PixelFormat.TRANSLUCENT : PixelFormat.OPAQUE;
        }

        @Override
        public void setAlpha(int alpha) {
            // Paint settings take effect on the next draw, so each setter invalidates.
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            paint.setColorFilter(cf);
            invalidateSelf();
        }

        @Override
        public void setDither(boolean dither) {
            paint.setDither(dither);
            invalidateSelf();
        }

        @Override
        public void setFilterBitmap(boolean filter) {
            paint.setFilterBitmap(filter);
            invalidateSelf();
        }

        @Override
        public int getIntrinsicWidth() {
            return intrinsicWidth;
        }

        @Override
        public int getIntrinsicHeight() {
            return intrinsicHeight;
        }

        public void setScaleType(ScaleType scaleType) {
            // A null argument keeps the previous scale type.
            if (scaleType == null) {
                return;
            }

            this.scaleType = scaleType;
        }
    }
}
