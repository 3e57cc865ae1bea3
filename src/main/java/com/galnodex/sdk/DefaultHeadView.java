/*
 * Builds a header bar by inflating base_headview into itself, with a centre title, a left back
 * area (text plus icon) and a right slot that shows either text or an image. On KitKat and later
 * it pads its top by the system status-bar height. Both back controls first report to onClick
 * here, which pops the top view from ViewInstance. ShowBack, SetLeftImg and the right-slot setters
 * hand those clicks to the hosting context instead, so that context must be an Activity that
 * implements OnClickListener.
 */
package com.galnodex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class DefaultHeadView extends BaseHeadView implements OnClickListener{
	/**
	 * Hosting context, cast to Activity for inflation and to OnClickListener whenever clicks are
	 * handed away from this view.
	 */
	Context mContext;

	/**
	 * Layout-inflation constructor; the context must be an Activity because inflation goes through
	 * its LayoutInflater, and any other Context throws ClassCastException.
	 */
	public DefaultHeadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext=context;
		((Activity)context).getLayoutInflater().inflate(R.layout.base_headview, this);
		// Pads the whole header by the status-bar height so the title row is pushed below the
		// status bar.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			RelativeLayout rl=(RelativeLayout)findViewById(R.id.HeadMain);
			rl.setPadding(0, GetStatusBarHeight(context), 0, 0);
		}
		
		// Until a ShowBack or SetLeftImg call replaces them, both back controls report to onClick
		// below.
		findViewById(R.id.ll_left).setOnClickListener(this);
		findViewById(R.id.iv_reback).setOnClickListener(this);
	}
	
	public DefaultHeadView(Context context) {
		super(context);
		mContext=context;
		((Activity)context).getLayoutInflater().inflate(R.layout.base_headview, this);
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			RelativeLayout rl=(RelativeLayout)findViewById(R.id.HeadMain);
			rl.setPadding(0, GetStatusBarHeight(context), 0, 0);
		}
		findViewById(R.id.ll_left).setOnClickListener(this);
		findViewById(R.id.iv_reback).setOnClickListener(this);
	}

	@Override
	public void SetTitle(String strTitle) {
		((TextView)findViewById(R.id.tv_title)).setText(strTitle);
		
	}
	public String GetTitle(){
		return ((TextView)findViewById(R.id.tv_title)).getText().toString();
		
	}
	public void SetBackTitle(String strTitle) {
		((TextView)findViewById(R.id.tv_left)).setText(strTitle);
	}
	/**
	 * Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
	 * IllegalArgumentException on text it cannot parse; SetAlpha later fades this background.
	 */
	public void SetBackGroundColor(String strColor) {
		RelativeLayout rl=(RelativeLayout)findViewById(R.id.HeadMain);
		rl.setBackgroundColor(Color.parseColor(strColor));
	}
	/**
	 * true shows the text back area, hides the icon and sends its clicks to the hosting Activity;
	 * false hides the area and drops its listener, leaving the icon's visibility as it was.
	 */
	public void ShowBack(boolean bShow, String strTitle) {
		if (bShow) {
			findViewById(R.id.ll_left).setVisibility(View.VISIBLE);
			findViewById(R.id.iv_reback).setVisibility(View.GONE);
			((TextView)findViewById(R.id.tv_left)).setText(strTitle);
			findViewById(R.id.ll_left).setOnClickListener((OnClickListener)mContext);
		} else {
			findViewById(R.id.ll_left).setVisibility(View.GONE);
			findViewById(R.id.ll_left).setOnClickListener(null);
		}
	}

	/**
	 * Same as the two-argument form, but it clears the back text and never touches the back icon's
	 * visibility.
	 */
	public void ShowBack(boolean bShow) {
		if (bShow) {
			findViewById(R.id.ll_left).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.tv_left)).setText("");
			findViewById(R.id.ll_left).setOnClickListener((OnClickListener)mContext);
		} else {
			findViewById(R.id.ll_left).setVisibility(View.GONE);
			findViewById(R.id.ll_left).setOnClickListener(null);
		}
	}

	public String GetRightText() {
		return ((TextView)findViewById(R.id.tv_right)).getText().toString();
	}
	/**
	 * Non-empty text shows the label and sends right-slot clicks to the hosting Activity; empty
	 * text hides the label and removes the click. The image is hidden either way, and a null
	 * argument throws at length().
	 */
	public void SetRightText(String strTitle) {
		((TextView)findViewById(R.id.tv_right)).setText(strTitle);
		if (strTitle.length()>0) {
			findViewById(R.id.tv_right).setVisibility(View.VISIBLE);
			findViewById(R.id.rl_headright).setOnClickListener((OnClickListener)mContext);
			findViewById(R.id.img_right).setVisibility(View.GONE);
		} else {
			findViewById(R.id.tv_right).setVisibility(View.GONE);
			findViewById(R.id.rl_headright).setOnClickListener(null);
			findViewById(R.id.img_right).setVisibility(View.GONE);
		}
	}
	
	public void SetRightImg(Context context,int res) {
		findViewById(R.id.tv_right).setVisibility(View.GONE);
		ImageView imgRight=((ImageView)findViewById(R.id.img_right));
		imgRight.setVisibility(View.VISIBLE);
		Drawable drawBg= getResources().getDrawable(res);
		imgRight.setImageDrawable(drawBg);
		findViewById(R.id.rl_headright).setOnClickListener((OnClickListener)mContext);
	}
	
	public void SetRightImgGif(Context context,int res) {
		findViewById(R.id.tv_right).setVisibility(View.GONE);
		ImageView imgRight=((ImageView)findViewById(R.id.img_right));
		imgRight.setVisibility(View.VISIBLE);
		findViewById(R.id.rl_headright).setOnClickListener((OnClickListener)mContext);
	}
	/**
	 * Sets res as the back icon's background, clears the back text and moves the back click from
	 * ll_left to the icon, which now reports to the hosting Activity; the icon's visibility is
	 * unchanged, so it stays hidden after ShowBack(true, ...).
	 */
	public void SetLeftImg(int res){
		((TextView)findViewById(R.id.tv_left)).setText("");
		ImageView imgBack=(ImageView)findViewById(R.id.iv_reback);
		Drawable drawBg= getResources().getDrawable(res);
		imgBack.setBackground(drawBg);
		imgBack.setOnClickListener((OnClickListener)mContext);
		findViewById(R.id.ll_left).setOnClickListener(null);
	}
	/**
	 * Only reached by controls still wired to this view; both back controls pop the top view.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.ll_left) {
			ViewInstance.GetInstance().RemoveTopView();
		} else if (id == R.id.iv_reback) {
			ViewInstance.GetInstance().RemoveTopView();
		} else if (id == R.id.rl_headright) {
			
		}
	}

	/**
	 * Negative values leave the header unchanged and values above 1 are clamped to 1. The
	 * background alpha is scaled to 0..255, so 0.5 gives (int)127.5 = 127, while the title and
	 * right label take the float directly; the back area is not faded.
	 */
	public void SetAlpha(float alpha) {
		if (alpha<0) {
			return;
		}
		if (alpha>1) {
			alpha=1;
		}
		System.out.println("1"+alpha);
		// mutate() gives this view its own drawable state so the alpha change does not spread to
		// other views sharing the same background; the header must have a background or
		// getBackground() returns null.
		findViewById(R.id.HeadMain).getBackground().mutate().setAlpha((int)(alpha*255));
		findViewById(R.id.tv_title).setAlpha(alpha);
		findViewById(R.id.tv_right).setAlpha(alpha);
	}
	/**
	 * Looks up the platform dimension status_bar_height by name and returns it in pixels.
	 */
	int GetStatusBarHeight(Context context) {  
        Resources resources = context.getResources();  
        return resources.getDimensionPixelSize(resources.getIdentifier("status_bar_height", "dimen", "android"));  
    }  
}
