/*
 * Paints a bitmap as the layout's background with rounded corners. setBGBitmap stores the bitmap
 * and asks for a redraw. Each onDraw then builds a clamped shader whose matrix scales and centres
 * the bitmap to cover the current size, and fills a rounded rectangle over the whole view before
 * the base drawing.
 */
package com.galnodex.MediaSync.Custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout whose background is a bitmap, scaled to cover the view and drawn with rounded
 * corners.
 */
public class RoundBGRelativeLayout extends RelativeLayout {

    /**
     * Null until setBGBitmap is called; while it is null, or while the view has no size, no
     * background is painted.
     */
    private Bitmap mBGBitmap;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private float mfRadius;

    public RoundBGRelativeLayout(Context context) {
        super(context);
        Init();
    }

    public RoundBGRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init();
    }

    public RoundBGRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Init();
    }

    void Init() {
        // ViewGroups skip onDraw by default; without this the background would never be painted.
        setWillNotDraw(false);
        // 12 dp in pixels, e.g. density 2.0 gives a 24 px corner radius.
        mfRadius = 12 * getResources().getDisplayMetrics().density;
    }

    public void setBGBitmap(Bitmap bitmap) {
        mBGBitmap = bitmap;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBGBitmap != null && getWidth() > 0 && getHeight() > 0) {
            BitmapShader shader = new BitmapShader(mBGBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // centre crop
            float fScale = Math.max((float) getWidth() / mBGBitmap.getWidth(), (float) getHeight() / mBGBitmap.getHeight());
            Matrix matrix = new Matrix();
            matrix.setScale(fScale, fScale);
            // Worked case: a 200x100 view and a 100x100 bitmap give scale max(2, 1) = 2, a 200x200
            // image shifted by (0, -50), so its middle lands in the view and the overflow is cut
            // evenly top and bottom.
            matrix.postTranslate((getWidth() - mBGBitmap.getWidth() * fScale) / 2, (getHeight() - mBGBitmap.getHeight() * fScale) / 2);
            shader.setLocalMatrix(matrix);
            mPaint.setShader(shader);
            mRect.set(0, 0, getWidth(), getHeight());
            canvas.drawRoundRect(mRect, mfRadius, mfRadius, mPaint);
        }
        super.onDraw(canvas);
    }
}
