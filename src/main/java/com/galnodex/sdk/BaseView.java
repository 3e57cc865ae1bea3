/*
 * Base screen for the view stack held by ViewInstance. Each instance inflates a layout with head,
 * body and bottom containers, puts a default header in the head and subscribes to NOTIFY_NOTICE.
 * Subclasses call SetBodyView to fill the body and choose a header, either the registered head
 * class or the default. Navigation, permission and head or bottom class methods delegate to the
 * singleton. Swipe, root and top flags and the horizontal swipe range are kept per view, and the
 * range is pushed to the singleton on creation and on each ViewDidAppear. OnDestroy removes the
 * notification observer.
 */
package com.galnodex.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.lang.reflect.Constructor;

public abstract class BaseView extends RelativeLayout {
	public static final int NOTIFY_NOTICE = 0;
	
	public interface RequestPermissionsCallBack {
		 void OnResultPermissions(String[] permissions, int[] grantResults);
	}

	protected Context mContext;	
	protected View mMainView;
	protected boolean mbEnableSwipe = true; 
	protected boolean mbRoot = false;
	protected boolean mbTopView = false;
	protected RelativeLayout mBodyContainer;
	protected BaseHeadView mHeadView;
	protected RelativeLayout mHeadContainer, mBottomContainer;
	/**
	 * Per-view range that ViewDidAppear restores into the singleton, so each screen brings back
	 * its own setting when it returns to the top.
	 */
	private int miMaxRangeX = 0;
	public Application mApp;
	
	public void InitView(Context context){
		mContext = context;
		// The cast requires an Activity context; SetScreenKeep relies on the same cast.
		mApp = ((Activity)context).getApplication();
		//Default to disable left swipe
		ViewInstance.GetInstance().SetMaxRangeX(miMaxRangeX);
		
		// Inflating with this as root places the base layout's containers inside this view.
		mMainView = ((LayoutInflater)context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_base, this);	
		mBodyContainer = (RelativeLayout) findViewById(R.id.rl_body);
		mHeadContainer = (RelativeLayout) findViewById(R.id.rl_head);	
		mBottomContainer = (RelativeLayout) findViewById(R.id.rl_bottom);
		((RelativeLayout)mMainView.findViewById(R.id.rl_head)).addView(new DefaultHeadView(context));
		
		// Added on construction and removed only by OnDestroy.
		NotificationInstance.GetInstance().AddObserver(this, NOTIFY_NOTICE);
	}
	
	public BaseView(Context context) {
		super(context); 
		InitView(context);
	}
	
	public BaseView(Context context, AttributeSet attrs) {
		super(context, attrs); 
		InitView(context);
	}
	
	public BaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        InitView(context);
    }
	
	public BaseView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);        
		InitView(context);
    }
	
	public void OnDestroy(){
		NotificationInstance.GetInstance().RemoveObserver(this, NOTIFY_NOTICE);
	}
	
	/**
	 * Empty by default; subclasses override it to react to notifications.
	 */
	public void OnNotification(int iNotifyEvent, String strJsonParam){
		
	}
	
	protected void SetBodyView(int iResource, String strTitle, boolean hideTitle, boolean hideBottom){
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
		// Old children are removed first, so a second call replaces the body instead of stacking
		// layouts.
		mBodyContainer.removeAllViews(); 
		inflater.inflate(iResource, mBodyContainer);   
		mBodyContainer.setVisibility(View.VISIBLE); 

		// With no registered head class the default header is used; otherwise the class needs a
		// public constructor that takes only a Context.
		if(ViewInstance.GetInstance().GetHeadViewClass() == null){
			mHeadView = new DefaultHeadView(mContext);
		}
		else{
			try{
				Constructor con = ViewInstance.GetInstance().GetHeadViewClass().getConstructor(Context.class);
				mHeadView = (BaseHeadView)con.newInstance(mContext);
			}
			catch (Exception e){
				e.printStackTrace();
			}
		}
		
		// Showing the title replaces the default header added in InitView; hiding it hides the
		// whole head container.
		if(!hideTitle){
			mHeadView.SetTitle(strTitle);
			SetHeadView(mHeadView);
			mHeadView.setClickable(true);
		}
		else{
			mHeadContainer.setVisibility(GONE);
		}
		
		// True hides the bottom container; false leaves its visibility unchanged.
		if(true == hideBottom){
			mBottomContainer.setVisibility(GONE);
		}
	}

	public void SetHeadView(BaseHeadView headView){
		mHeadContainer.removeAllViews();
		mHeadContainer.addView(headView);
		mHeadContainer.setVisibility(View.VISIBLE);
		mHeadView = headView;
		headView.setClickable(true);
	}

	/**
	 * Returns this unchanged.
	 */
	public BaseView Init(Context context){
		return this;
	}
	
	public void ViewDidAppear(){
		ViewInstance.GetInstance().SetMaxRangeX(miMaxRangeX);
	}
	
	public void ViewDidDisAppear(){		
	}

	public void onNewIntent(Intent intent){
	}

	public void onClick(View v){
	}

	public void AddView(BaseView view){	
		ViewInstance.GetInstance().AddView(view);
	}

	public void AddTopView(BaseView view){
		ViewInstance.GetInstance().AddTopView(view);
	}
	
	public void RemoveView(String aniType){
		ViewInstance.GetInstance().RemoveView(aniType);
	}
	
	public void RemoveViewWithNoAnimation(BaseView view){
		ViewInstance.GetInstance().RemoveViewWithNoAnimation(view);
	}
	
	public void RemoveView(BaseView view){
		ViewInstance.GetInstance().RemoveView(view);
	}
	
	public BaseView GetView(String viewClassName){
		return ViewInstance.GetInstance().GetView(viewClassName);
	}
	
	public View GetHeadView(){
		return mHeadView;
	}
		
	public void EnableSwipe(boolean bEnable){
		mbEnableSwipe = bEnable;
	}
	
	public boolean IsEnableSwipe(){
		return mbEnableSwipe;
	}
	
	/**
	 * Making a view root also turns off swipe; SetAsRoot(false) does not turn it back on.
	 */
	public void SetAsRoot(boolean bRoot){
		mbRoot = bRoot;
		mbEnableSwipe = false;
	}
	
	public boolean IsRoot(){
		return mbRoot;
	}
	
	public void SetAsTopView(boolean bTop){
		mbTopView = bTop;
	}
	
	public boolean IsTopView(){
		return mbTopView;
	}
	 
	/**
	 * Updates the stored range and the singleton together, so the change applies now and again on
	 * later ViewDidAppear calls.
	 */
	public void SetMaxRangeX(int iMaxRange){
		miMaxRangeX = iMaxRange;	
		ViewInstance.GetInstance().SetMaxRangeX(iMaxRange);
	}
	
	public int GetMaxRangeX(){
		return miMaxRangeX;
	}
	
	public void SendBroadCast(int iNotifyEvent, String strJsonParam){
		NotificationInstance.GetInstance().SendNotification(iNotifyEvent, strJsonParam);
	}
	
	/**
	 * Consuming every touch keeps touches from reaching views stacked beneath this one.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}
	
	/**
	 * Returning false lets BaseActivity apply its Back handling; an override returns true to
	 * consume the key.
	 */
	public boolean OnKeyDown(int keyCode, KeyEvent event){
		return false;
	}

	public BaseActivity GetActivity(){
		return ViewInstance.GetInstance().GetMainActivity();
	}

	public void RequestPermission(int requestCode, String[] permission, RequestPermissionsCallBack back) {
		ViewInstance.GetInstance().RequestPermission(requestCode, permission, back);
	}

	public void RemoveOtherView(BaseView view){
		ViewInstance.GetInstance().RemoveOtherView(view);
	}

	protected Class GetHeadViewClass(){
		return ViewInstance.GetInstance().GetHeadViewClass();
	}

	public void SetHeadViewClass(Class type){
		ViewInstance.GetInstance().SetHeadViewClass(type);
	}

	protected Class GetBottomViewClass(){
		return ViewInstance.GetInstance().GetBottomViewClass();
	}

	public void SetBottomViewClass(Class type){
		ViewInstance.GetInstance().SetBottomViewClass(type);
	}

	/**
	 * Needs an Activity context; the flag applies to the whole window, not only to this view.
	 */
	public void SetScreenKeep(boolean bKeep){
		if(bKeep){
			((Activity) mContext).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		else{
			((Activity) mContext).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
}
