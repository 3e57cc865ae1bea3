/*
 * Hosts the view stack kept by the ViewInstance singleton. onCreate sets a transparent title bar,
 * inflates the base layout, asks for portrait orientation and registers the activity and its
 * container with the singleton. Key presses go to the top view first. If it declines, Back on the
 * root view needs two presses within two seconds to exit, and Back on any other view pops that
 * view. Pause, resume, clicks and permission results are forwarded to the top view or the
 * singleton, and the head and bottom view classes are stored there.
 */
package com.galnodex.sdk;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.galnodex.sdk.SdkUtils.Tools;

public class BaseActivity extends Activity implements View.OnClickListener{
    long miExitTime;
    /**
     * Text of the toast shown on the first Back press at the root view; SetExitTip replaces it.
     */
    String mExitTip = "再按一次退出程序";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
         Tools.TransparentTitleBar(this);

		 setContentView(R.layout.activity_base);

        // A failed orientation request is ignored, so creation continues.
        try{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        catch (Exception e){

        }
		ViewInstance.GetInstance().SetMainActivity(this);

		// This lookup must follow setContentView, because the container is part of the inflated
		// layout.
		ViewContainer viewContainer = (ViewContainer) this.findViewById(R.id.view_main);
		ViewInstance.GetInstance().SetMainContainer(viewContainer);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		BaseView view = ViewInstance.GetInstance().GetTopView();
		
		 if( true == view.OnKeyDown(keyCode, event)){
			 return true;
		 }
		 else if(ViewInstance.GetInstance().GetTopView().IsRoot()){
	    	  if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) { 
  	    		  // Example: a press at time t stores t. A second press before t+2000 ms finishes
  	    		  // the activity and exits the process; a later press shows the toast again and
  	    		  // restarts the two-second window.
  	    		  if ((System.currentTimeMillis() - miExitTime) > 2000) {
  	    			  Toast.makeText(getApplicationContext(), mExitTip, Toast.LENGTH_SHORT).show();
  	    			  miExitTime = System.currentTimeMillis();  
    			  } else {
    				  finish();
    				  System.exit(0);
    			  }  
  	    		  return true; 
	    		} 

	    	  // Keys other than Back at the root get the default handling.
	    	  return super.onKeyDown(keyCode, event);
	      }
	      else{
	    	  if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) { 
	    		  ViewInstance.GetInstance().RemoveTopView();
	    		  return true; 
	    	  }
	    	  else{
	    		  return super.onKeyDown(keyCode, event);
	    	  }
	      }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permission, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permission, grantResults);

        ViewInstance.GetInstance().OnRequestPermissionsResult(requestCode, permission, grantResults);
    }
    
    protected void onPause() {       
    	super.onPause();
    	// Dereferences the top view, so a view must be on the stack whenever the activity pauses
    	// or resumes.
    	GetTopView().ViewDidDisAppear();
    }
    
    protected void onResume() {       
    	super.onResume();
    	GetTopView().ViewDidAppear();
    } 
    
    public BaseView GetTopView(){
    	return ViewInstance.GetInstance().GetTopView();
    }
    
    public void AddView(BaseView view){
		ViewInstance.GetInstance().AddView(view);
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

    @Override
    public void onClick(View view) {
        // Any view that uses the activity as its click listener has the click routed to whichever
        // view is on top at that moment.
        GetTopView().onClick(view);
    }

    public void SetExitTip(String strTip){
        mExitTip = strTip;
    }
}
