/*
 * Plays a rewarded advert through AdvertPangolin and records in preferences a time until which
 * ad-free credit lasts. A finished advert or a tap on tv_main adds thirty minutes, and a load
 * failure adds thirty seconds and closes the view. Credit always extends from the later of now and
 * the stored time.
 */
package com.galnodex.MediaSync.UI.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.galnodex.MediaSync.R;
import com.galnodex.MediaSync.Util.AdvertPangolin;
import com.galnodex.MediaSync.Util.Language;
import com.galnodex.MediaSync.Util.SharedPreferencesUtil;
import com.galnodex.sdk.BaseView;

//广告页面
public class AdvertView extends BaseView implements AdvertPangolin.AdvertCallBack {

    public AdvertView(Context context) {
        super(context);
    }

    public AdvertView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdvertView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AdvertView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public BaseView Init(Context context) {
        super.Init(context);
        SetBodyView(R.layout.view_advert, Language.Text("广告页面"), true, true);
        //隐藏
        findViewById(R.id.tv_main).setVisibility(View.GONE);
        // The link starts hidden, and its clicks are sent to the hosting activity.
        findViewById(R.id.tv_main).setOnClickListener(GetActivity());
        // This view is the callback, so the ad SDK's results arrive in AdvertPlayError,
        // AdvertClose and AdvertOK.
        AdvertPangolin.GetInstance(mContext).LoadAdvertMotivation(GetActivity(), this);
        return this;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()){
            case R.id.tv_main:
            {
                // A tap on the link grants the full thirty minutes before closing the view.
                AddTime(DEFAULT_TIMEMILSEC);
                //关闭页面
                RemoveView(this);
                break;
            }
        }
    }

    //保存30分钟时间
    private static final long DEFAULT_TIMEMILSEC = 1000 * 60 * 30;
    /**
     * 1000 * 60 * 30 = 1,800,000 ms, or thirty minutes, and 1000 * 30 = 30,000 ms, the shorter
     * credit given on failure.
     */
    private static final long DEFAULT_MINTIMEMILSEC = 1000 * 30;
    /**
     * Credit stacks: if the stored time is ten minutes ahead, adding thirty minutes leaves it
     * forty minutes ahead, while a stored time already in the past restarts the count from now.
     */
    void AddTime(long iTime){
        long lTime = System.currentTimeMillis();
        long lLeftTime = SharedPreferencesUtil.GetShareLong(mContext, SharedPreferencesUtil.ADVERTLEFTTIME);
        if(lTime < lLeftTime){
            lTime = lLeftTime;
        }

        //追加时间
        lTime += iTime;

        // Stored as an absolute epoch time in milliseconds, not as a duration.
        SharedPreferencesUtil.SetShareLong(mContext, SharedPreferencesUtil.ADVERTLEFTTIME, lTime);
    }

    //加载失败
    @Override
    public void AdvertPlayError() {
        // A failed load still gives a short credit and then closes the view.
        AddTime(DEFAULT_MINTIMEMILSEC);
        AdvertClose();
    }

    @Override
    public void AdvertClose() {
        //关闭页面
        RemoveView(this);
    }

    @Override
    public void AdvertOK() {
        // Success only adds time; the view is removed later when the SDK calls AdvertClose.
        AddTime(DEFAULT_TIMEMILSEC);
    }
}
