/*
 * Draws a ring-shaped countdown. A background thread started from Init polls the clock. While the
 * end time given to Set is more than a second away, it posts to the UI thread about every 300 ms;
 * otherwise it hides the view. Each post carries the remaining time as text and as a share of the
 * span from start to end. SetPercent turns that percentage into a sweep angle and redraws. onDraw
 * paints a shadowed white disc, a grey full ring, a gradient arc for the remaining share and the
 * centred time. The context must be an Activity, because all UI work is posted through
 * runOnUiThread. The one-argument constructor skips Init, so it neither styles the paints nor
 * starts the thread.
 */
package com.galnodex.MediaSync.Custom;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SweepGradient;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 文件名:CircularProgressView
 * 内容:环形进度条
 */

public class CircularProgressView extends View {

    /**
     * Sweep angle of the progress arc in degrees, 0 to 360 for 0 to 100 percent remaining; it also
     * picks the text colour.
     */
    private float mdProgress = 0;
    private Paint mCircularPaint = new Paint();
    private Paint mCircularBgPaint = new Paint();
    private TextPaint mTextPaint = new TextPaint();
    private SweepGradient mSweepGradient = null;
    private String mstrText = "";
    /**
     * Blur radius of the disc's shadow, and the inset in pixels subtracted from every radius
     * drawn.
     */
    private int miShadowRadius = 20;
    /**
     * Set by Set; zero until then, so the worker keeps the view hidden.
     */
    private long miStartTimeMilSec = 0;
    private long miEndTimeMilSec = 0;

    public CircularProgressView(Context context) {
        super(context);
    }

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init();
    }

    public CircularProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Init();
    }

    public CircularProgressView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        Init();
    }

    /**
     * For a 270 by 270 view the disc has centre 135,135 and radius 115, leaving 20 pixels for the
     * blurred shadow.
     */
    void DrawShadow(Canvas canvas) {
        float width = getWidth() / 2f;
        float height = getHeight() / 2f;
        float radius = Math.min(width, height)-miShadowRadius;
        Paint circleShadow = new Paint();
        circleShadow.setColor(Color.parseColor("#FFFFFF"));//根据需要设置纯色圆的颜色
        circleShadow.setShadowLayer(miShadowRadius, 0, 0, Color.parseColor("#CCCCCC"));
        canvas.drawCircle(width, height, radius, circleShadow);
    }

    /**
     * For a 270-pixel square view: stroke width 10 and radius 250, so both arcs sit on the oval
     * from 25 to 245 with the stroke centred on it. The grey ring sweeps the full 360 degrees and
     * the gradient arc sweeps mdProgress degrees.
     */
    void DrawProgress(Canvas canvas) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        int radius = width <= height ? width : height;
        int circularWidth = (int)(width / 27f);
        radius -= miShadowRadius;
        mCircularBgPaint.setStrokeWidth(circularWidth);
        canvas.drawArc(miShadowRadius + circularWidth / 2f,   //左上角x
                        miShadowRadius + circularWidth / 2f,  //左上角y
                        radius - circularWidth / 2f,
                        radius - circularWidth / 2f,
                        0,
                        360,
                        false,
                        mCircularBgPaint);

        mCircularPaint.setStrokeWidth(circularWidth);
        // The gradient is built once, on the first draw, from the size at that time, and is reused
        // after that.
        if (mSweepGradient == null) {
            int[] gradientColors = new int[]{Color.parseColor("#F56C6C"), Color.parseColor("#ff6f87a8")
            };// 设置渐变颜色
            mSweepGradient = new SweepGradient(width / 2f, width / 2f, gradientColors, null);// 设置渲染
            mCircularPaint.setShader(mSweepGradient);
        }
        // Rotating by -90 degrees moves the arc's 0-degree start, and the gradient's seam, from
        // the right to the top. Rotating back afterwards keeps the text drawn next upright.
        canvas.rotate(-90, width / 2f, width / 2f); // 逆时针旋转控件90度，去掉梯度影响
        canvas.drawArc(miShadowRadius + circularWidth / 2f,   //左上角x
                        miShadowRadius + circularWidth / 2f,  //左上角y
                        radius - circularWidth / 2f,
                        radius - circularWidth / 2f,
                        0,
                        mdProgress,
                        false,
                        mCircularPaint);
        canvas.rotate(90, width / 2f, width / 2f); // 控件顺时针旋转90度，去掉梯度影响
    }

    /**
     * Draws nothing when the text is empty. The text size is a sixth of the inset radius. With
     * centre alignment, x is the view centre and y is lowered by half the text height to centre it
     * vertically.
     */
    void DrawText(Canvas canvas) {
        if (mstrText.length() == 0) {
            return;
        }

        int width = canvas.getWidth();
        int height = canvas.getHeight();
        int radius = width <= height ? width : height;
        radius -= miShadowRadius;
        mTextPaint.setTextSize(radius / 6f);
        int color = GetCurrentColor(mdProgress / 360, Color.parseColor("#F56C6C"), Color.parseColor("#ff6f87a8"));
        mTextPaint.setColor(color);
        Rect textBounds = new Rect();

        mTextPaint.getTextBounds(mstrText, 0, mstrText.length(), textBounds);
        canvas.drawText(mstrText,width / 2, height / 2 + (textBounds.height() / 2), mTextPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        DrawShadow(canvas);
        DrawProgress(canvas);
        DrawText(canvas);
    }

    void Init() {
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextAlign(Paint.Align.CENTER);

        mCircularPaint.setAntiAlias(true);
        mCircularPaint.setStyle(Paint.Style.STROKE);

        mCircularBgPaint.setAntiAlias(true);
        mCircularBgPaint.setStyle(Paint.Style.STROKE);
        mCircularBgPaint.setColor(Color.parseColor("#CCCCCC"));

        // The worker loop has no exit condition; it ends only if an exception reaches its outer
        // catch.
        Thread t = new Thread(mRunnable);
        t.start();
    }

    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                while(true) {
                    long iCurrent = System.currentTimeMillis();
                    // The last second counts as finished. With the end at 60000, the view
                    // refreshes until 59000, then hides and checks again once a second.
                    if(iCurrent < miEndTimeMilSec - 1000) {
                        Update();
                    }
                    else {
                        SetViewVisible(false);
                        Thread.sleep(1000);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Interpolates each channel linearly and truncates to int; fraction 0.5 between red 200 and
     * red 100 gives 150. Fraction 0 returns the start colour and 1 the end colour.
     */
    int GetCurrentColor(float fraction, int startValue, int endValue) {

        int startR = Color.red(startValue);
        int startB = Color.blue(startValue);
        int startG = Color.green(startValue);
        int startA = Color.alpha(startValue);

        int endR = Color.red(endValue);
        int endB = Color.blue(endValue);
        int endG = Color.green(endValue);
        int endA = Color.alpha(endValue);

        int currentA = (int) (startA + fraction * (endA - startA));
        int currentR = (int) (startR + fraction * (endR - startR));
        int currentB = (int) (startB + fraction * (endB - startB));
        int currentG = (int) (startG + fraction * (endG - startG));

        return Color.argb(currentA, currentR, currentG, currentB);
    }

    /**
     * Percent 0 to 100 maps to 0 to 360 degrees, so 25 gives 90. The call ends in invalidate, so
     * it must run on the UI thread.
     */
    void SetPercent(float fPercent, String strText) {

        mdProgress = fPercent * 3.6f;
        mstrText = strText;
        invalidate();
    }

    /**
     * Both values are compared with System.currentTimeMillis, so they are epoch milliseconds; the
     * arc shows the time left before the end as a share of end minus start.
     */
    public void Set(long iStartSec, long iEndSec) {
        miStartTimeMilSec = iStartSec;
        miEndTimeMilSec = iEndSec;
    }

    /**
     * Takes milliseconds. For 3,725,000: 3725 seconds, 5 seconds past the minute, 62 minutes, 2
     * past the hour; 62 is more than 60, so it returns 01:02:05. For 125,000 it returns 02:05.
     */
    String GetTimeString(long iSec) {
        long secondCount = iSec / 1000;
        long second = secondCount % 60;
        long minuteCount = secondCount / 60;
        long minute = minuteCount % 60;
        if (minuteCount > 60) {
            long hour = minuteCount / 60;
            return String.format("%02d:%02d:%02d", hour, minute, second);
        }
        else {
            return String.format("%02d:%02d", minuteCount, second);
        }
    }

    /**
     * Runs on the worker thread; the 300 ms sleep paces the loop. For example, with start 0, end
     * 60000 and now 45000, 15000 ms remain, giving 00:15 and 25 percent, a 90-degree arc.
     */
    void Update() {
        try {
            Thread.sleep(300);
            SetViewVisible(true);
            ((Activity)getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    long iCurrent = System.currentTimeMillis();
                    long iLastMilSec = miEndTimeMilSec - iCurrent;
                    String strTime = GetTimeString(iLastMilSec);
                    float fTotalTime = miEndTimeMilSec - miStartTimeMilSec;
                    float fPercent = ((float)iLastMilSec * 1.0f / (float)fTotalTime) * 100;
                    SetPercent(fPercent, strTime);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the change to the UI thread and skips it when the view already has the requested
     * visibility, so the loop's repeated calls change nothing.
     */
    void SetViewVisible(boolean bVisible) {
        ((Activity)getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(true == bVisible) {
                    if(getVisibility() == VISIBLE) {
                        return;
                    }
                    setVisibility(VISIBLE);
                }
                else {
                    if(getVisibility() == GONE) {
                        return;
                    }
                    setVisibility(GONE);
                }
            }
        });
    }
}
