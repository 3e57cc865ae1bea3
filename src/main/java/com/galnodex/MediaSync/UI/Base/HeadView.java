/*
 * Builds a title bar with a title, a left back control and a right text or image button, inflating
 * its layout into itself and padding its top by the status bar height on API 19 and up. Clicks on
 * the left views first reach onClick here, which calls the listener given to
 * SetLeftOnClickListener or, if none was given, removes the top view through ViewInstance.
 * ShowBack, SetLeftImg and the right-side setters instead hand click handling to mContext cast to
 * View.OnClickListener, so that context must be an Activity implementing the interface. Whichever
 * setter ran last decides whether text or image shows in each slot.
 */
package com.galnodex.MediaSync.UI.Base;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.galnodex.MediaSync.R;
import com.galnodex.MediaSync.Util.Language;
import com.galnodex.sdk.BaseHeadView;
import com.galnodex.sdk.ViewInstance;

public class HeadView extends BaseHeadView implements View.OnClickListener {

    /**
     * Custom handler for left clicks, consulted only by onClick; while null, a left click pops the
     * top view instead.
     */
    View.OnClickListener mOnLeftClickListener;
    /**
     * Kept so later setters can cast it to View.OnClickListener and route button clicks to the
     * hosting activity.
     */
    Context mContext;
    /**
     * The context is cast to Activity for inflation, so any other Context type throws
     * ClassCastException here; this constructor also sets the back label text.
     */
    public HeadView(Context context) {
        super(context);
        mContext = context;
        mOnLeftClickListener = null;
        ((Activity)context).getLayoutInflater().inflate(R.layout.view_headview, this);
        // Padding the root by the status bar height keeps the bar's content below the system
        // status bar; older platforms get no extra padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            RelativeLayout rl= (RelativeLayout) findViewById(R.id.HeadMain);
            rl.setPadding(0, GetStatusBarHeight(context), 0, 0 );
        }
        ((TextView)findViewById(R.id.tv_left)).setText(Language.Text("返回"));
        // Both left views point at this class, so onClick can choose between the custom listener
        // and the default pop.
        findViewById(R.id.ll_left).setOnClickListener(this);
        findViewById(R.id.iv_reback).setOnClickListener(this);
    }

    /**
     * Used when the bar is declared in XML; it inflates a different layout from the one-argument
     * constructor and leaves the back label unset.
     */
    public HeadView (Context context, AttributeSet attrs){
        super(context,attrs);
        mContext = context;
        mOnLeftClickListener = null;
        ((Activity)context).getLayoutInflater().inflate(R.layout.base_headview, this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //获取系统状态栏的高度，设置为相对布局的顶部内边距，只有4.4版本以上才可以
            RelativeLayout rl= (RelativeLayout) findViewById(R.id.HeadMain);
            rl.setPadding(0, GetStatusBarHeight(context), 0, 0 );
        }
        findViewById(R.id.ll_left).setOnClickListener(this);
        findViewById(R.id.iv_reback).setOnClickListener(this);

    }

    //标题
    @Override
    public void SetTitle(String strTitle){
        ((TextView)findViewById(R.id.tv_title)).setText(strTitle);
    }
    /**
     * Reads the title back from the TextView, so it reflects whatever SetTitle last wrote.
     */
    public String GetTitle(){
        return ((TextView)findViewById(R.id.tv_title)).getText().toString();
    }

    //返回按钮
    public void SetBackTitle(String strTitle){
        ((TextView)findViewById(R.id.tv_left)).setText(strTitle);
    }

    //背景色
    public void SetBackGroundColor(String strColor){
        // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
        // IllegalArgumentException for text it cannot parse.
        findViewById(R.id.HeadMain).setBackgroundColor(Color.parseColor(strColor));
    }

    //显示返回按钮
    public void ShowBack(boolean bShow, String back){
        // Showing a text back hides the back image and replaces ll_left's listener with the
        // activity, so onClick here and mOnLeftClickListener stop receiving clicks from that view;
        // hiding clears the listener entirely.
        if(bShow){
            findViewById(R.id.ll_left).setVisibility(VISIBLE);
            findViewById(R.id.iv_reback).setVisibility(GONE);
            ((TextView)findViewById(R.id.tv_left)).setText(back);
            findViewById(R.id.ll_left).setOnClickListener((View.OnClickListener)mContext);
        }
        else{
            findViewById(R.id.ll_left).setVisibility(GONE);
            findViewById(R.id.ll_left).setOnClickListener(null);
        }
    }
    /**
     * Same as the two-argument form but with an empty label, and it leaves the back image's
     * visibility as it was.
     */
    public void ShowBack(boolean bShow){
        if(bShow){
            findViewById(R.id.ll_left).setVisibility(VISIBLE);
            ((TextView) findViewById(R.id.tv_left)).setText("");
            findViewById(R.id.ll_left).setOnClickListener((View.OnClickListener)mContext);
        }
        else{
            findViewById(R.id.ll_left).setVisibility(GONE);
            findViewById(R.id.ll_left).setOnClickListener(null);
        }
    }

    //右边的按钮
    public String GetRightText(){
        // Returns the current right label; an empty string means SetRightText("") last hid it.
        return ((TextView) findViewById(R.id.tv_right)).getText().toString();
    }
    /**
     * A non-empty label shows the text, hides the right image and routes clicks to the activity;
     * an empty one hides both and removes the click listener, then stores the text either way. A
     * null argument throws on length().
     */
    public void SetRightText(String strRight){
        //先隐藏旧的
        if(strRight.length() > 0){
            findViewById(R.id.tv_right).setVisibility(VISIBLE);
            findViewById(R.id.rl_headright).setOnClickListener((View.OnClickListener)mContext);
            findViewById(R.id.img_right).setVisibility(GONE);
        }
        else{
            findViewById(R.id.tv_right).setVisibility(GONE);
            findViewById(R.id.rl_headright).setOnClickListener(null);
            findViewById(R.id.img_right).setVisibility(GONE);
        }
        ((TextView)findViewById(R.id.tv_right)).setText(strRight);
    }

    //右边的图片
    public void SetRightImg(Context context, int iResID){
        // Switches the right slot from text to image mode; clicks on the right container then go
        // to the activity.
        findViewById(R.id.tv_right).setVisibility(GONE);
        ImageView iv = (ImageView)findViewById(R.id.img_right);
        iv.setVisibility(VISIBLE);
        iv.setImageDrawable(getResources().getDrawable(iResID));
        findViewById(R.id.rl_headright).setOnClickListener((View.OnClickListener)mContext);
    }

    //二级按钮
    public void SetRightImg2(Context context, int iResID){
        findViewById(R.id.tv_right).setVisibility(GONE);
        // Shrinks the right container to two thirds of its current width to make room for the
        // second button, dividing first: a width of 150 becomes 150/3*2 = 100, and a second call
        // applies the factor again, giving 66.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)findViewById(R.id.rl_headright).getLayoutParams();
        layoutParams.width = layoutParams.width / 3 * 2;
        findViewById(R.id.rl_headright).setLayoutParams(layoutParams);
        ImageView iv = (ImageView)findViewById(R.id.img_right2);
        iv.setVisibility(VISIBLE);
        iv.setImageDrawable(getResources().getDrawable(iResID));
        // The second button has its own container, so the activity tells the two apart by view id.
        findViewById(R.id.rl_headright2).setOnClickListener((View.OnClickListener)mContext);
    }
    //右边的图片Gif
    public void SetRightImgGif(Context context, int iResID){
        findViewById(R.id.tv_right).setVisibility(GONE);
        ImageView iv = (ImageView)findViewById(R.id.img_right);
        iv.setVisibility(VISIBLE);
        // Glide decodes the resource as an animated GIF and loads it into the view asynchronously,
        // using the passed context rather than mContext.
        Glide.with(context).asGif().load(iResID).into(iv);
        findViewById(R.id.rl_headright).setOnClickListener((View.OnClickListener)mContext);
    }

    //左边的图片
    public void SetLeftImg(int iResID){
        ((TextView) findViewById(R.id.tv_left)).setText("");
        ImageView iv = (ImageView)findViewById(R.id.iv_reback);
        // The icon is set as the background rather than the image content; clicks on it go
        // straight to the activity and ll_left loses its listener, so neither left view reaches
        // onClick here afterwards.
        iv.setBackground(getResources().getDrawable(iResID));
        iv.setOnClickListener((View.OnClickListener)mContext);
        findViewById(R.id.ll_left).setOnClickListener(null);
    }

    //自定义左HeadViewLeftButtonDidClicked
    public void SetLeftOnClickListener(View.OnClickListener listener){
        // Passing null restores the default pop behaviour, but only for views whose listener is
        // still this object.
        mOnLeftClickListener = listener;
    }
    @Override
    public void onClick(View v) {
        // Both left views share one branch, so the image and the text container behave
        // identically.
        switch (v.getId()){
            case R.id.iv_reback:
            case R.id.ll_left:
            {
                if (null == mOnLeftClickListener) {
                    //返回按钮的默认事件
                    ViewInstance.GetInstance().RemoveTopView();
                } else {
                    //执行传入的点击事件
                    mOnLeftClickListener.onClick(v);
                }

                break;
            }
        }
    }

    //透明度
    public void SetAlpha(float fAlpha){
        // A negative value leaves everything unchanged; values above 1 are clamped, and for
        // example 0.5 gives a background alpha of (int)(255*0.5) = 127.
        if(0 > fAlpha){
            //最小为0
            return;
        }
        else if(fAlpha > 1){
            fAlpha = 1;
        }
        System.out.println("1" + fAlpha);
        // mutate() gives this view its own drawable state, so the alpha change does not spread to
        // other views sharing the same background resource.
        findViewById(R.id.HeadMain).getBackground().mutate().setAlpha((int)(255*fAlpha));
        findViewById(R.id.tv_title).setAlpha(fAlpha);
        findViewById(R.id.tv_right).setAlpha(fAlpha);
    }

    //状态栏高度
    int GetStatusBarHeight(Context context){
        Resources resources = context.getResources();
        // Looks up the platform's status_bar_height dimension by name and returns it converted to
        // whole pixels.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }

    /**
     * Both right containers are always shown or hidden together.
     */
    public void HideRight(boolean bHide){
        if(bHide){
            findViewById(R.id.rl_headright).setVisibility(GONE);
            findViewById(R.id.rl_headright2).setVisibility(GONE);
        }
        else{
            findViewById(R.id.rl_headright).setVisibility(VISIBLE);
            findViewById(R.id.rl_headright2).setVisibility(VISIBLE);
        }
    }
}
