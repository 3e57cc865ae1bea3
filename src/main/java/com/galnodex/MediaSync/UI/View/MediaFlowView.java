/*
 * Shows a media list in a web page served by the current device, filtered by date, address,
 * favorites, recent uploads or a group, and keeps the page in step with app-wide notifications.
 * Init reads the filter from intent extras, clears them, sets the title and header buttons, and
 * loads mediaflow.html. Page script calls back through jsMethod to open item details, change
 * select mode, regroup items or broadcast removals. While a detail view is on top, notifications
 * only set removal flags, and ViewDidAppear acts on them once this list shows again.
 */
package com.galnodex.MediaSync.UI.View;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.galnodex.MediaSync.Application.GlobalApplication;
import com.galnodex.MediaSync.R;
import com.galnodex.MediaSync.UI.Base.HeadView;
import com.galnodex.MediaSync.Util.CommonUtil;
import com.galnodex.MediaSync.Util.Language;
import com.galnodex.mediasyncnetwork.Native.MediaSyncNetworkFactory;
import com.galnodex.sdk.BaseView;
import com.galnodex.sdk.GalnodexWebView;

import org.json.JSONArray;
import org.json.JSONObject;

public class MediaFlowView extends BaseView implements GalnodexWebView.JsCallbackListener{
	GalnodexWebView mGalnodexWebView = null;
	String mstrYear;
	String mstrMonth;
	String mstrDay;
	JSONObject mItemInfoJson;
	/**
	 * Records the select-mode state last sent to the page by onLayout; Init sets it true, so the
	 * first layout at left offset 0 sends nothing.
	 */
	boolean mbEnableSelectMode;
	boolean mbEnterSelectMode;
	/**
	 * Id of the item whose detail is being fetched or shown; 0 means none. It gates GetMediaDetail
	 * and names the item that ViewDidAppear removes.
	 */
	long miCurSelItemID;
	/**
	 * These three flags are set by notifications about the item shown in detail and are consumed
	 * and cleared together in ViewDidAppear.
	 */
	boolean mbNeedRemove;
	boolean mbRemoveFavorite;
	boolean mbRemoveFenZu;
	/**
	 * Group id when the list shows a group; 0 means it does not, and the group notifications are
	 * then ignored.
	 */
	long miGid;
	public MediaFlowView(Context context) {
		super(context);
	}

	public MediaFlowView(Context context,AttributeSet attrs){
		super(context,attrs);
	}

	public MediaFlowView(Context context,AttributeSet attrs,int defStyle){
		super(context,attrs,defStyle);
	}

	public MediaFlowView(Context context,AttributeSet attrs,int defStyleAttr,int defStyleRes){
		super(context,attrs,defStyleAttr,defStyleRes);
	}

	@Override
	public BaseView Init(Context context) {
		super.Init(context);
        mbEnableSelectMode = true;
        mbEnterSelectMode = false;
        miCurSelItemID = 0;
        mbNeedRemove = false;
        mbRemoveFavorite = false;
		mbRemoveFenZu = false;
        miGid = 0;
		// Each extra is removed after reading so later views on the same activity intent do not
		// pick it up; views that push another view put the extras back first.
		Intent intent = GetActivity().getIntent();
		mstrYear = intent.getStringExtra("year");
		intent.removeExtra("year");
		mstrMonth = intent.getStringExtra("month");
		intent.removeExtra("month");
		mstrDay = intent.getStringExtra("day");
		intent.removeExtra("day");
		String strAddr = intent.getStringExtra("location");
		intent.removeExtra("location");
        String strGid = intent.getStringExtra("gid");
        intent.removeExtra("gid");
		if(strGid != null && strGid.length()>0){
            miGid = Long.parseLong(strGid);
		}
		String strGName = intent.getStringExtra("gname");
		intent.removeExtra("gname");
		// strParam always ends with "&", so the time parameter can be appended straight after it
		// when the URL is built.
		String strParam = String.format("year=%s&",mstrYear);
		String title="";
		strParam += "";
		// The year extra also carries the list kinds "recentupload", "favorite" and "groupitem";
		// any other value is taken as a year, with optional month, day and address filters.
		if(mstrYear.equals("recentupload")){
			SetBodyView(R.layout.view_webview, Language.Text("最近同步"),false,true);
		}
		else if(mstrYear.equals("favorite")){
			SetBodyView(R.layout.view_webview, Language.Text("媒体收藏"),false,true);
		}else if(mstrYear.equals("groupitem")){
			SetBodyView(R.layout.view_webview, strGName,false,true);
			strParam += String.format("gid=%s&",strGid);
		}
		else{
			if(mstrYear!=null){
				title = mstrYear;
			}
			if(mstrMonth!=null){
				strParam += String.format("month=%s&",mstrMonth);
				// %02d pads the title, so a month extra of "3" is shown as "03"; the query keeps
				// the raw text.
				title = String.format("%s-%02d",mstrYear,Integer.parseInt(mstrMonth));
			}
			if(mstrDay!=null){
				strParam += String.format("day=%s&",mstrDay);
				// The day title also parses mstrMonth, so a day filter needs the month extra too.
				title = String.format("%s-%02d-%02d",mstrYear,Integer.parseInt(mstrMonth),Integer.parseInt(mstrDay));
			}
			if(strAddr!=null){
				// Uri.encode escapes the address so spaces or "&" in it cannot split the query.
				strParam += String.format("addr=%s&",Uri.encode(strAddr));
			}
			SetBodyView(R.layout.view_webview, title,false,true);
			// Header buttons appear only on date lists without an address: the first on all of
			// them, the second only when no month is set; onClick handles both.
			if(strAddr==null){
				((HeadView)GetHeadView()).SetRightImg(mContext,R.drawable.zuji);
				if(mstrMonth==null)
					((HeadView)GetHeadView()).SetRightImg2(mContext,R.drawable.rili);
			}
		}
		EnableSwipe(true);
		mGalnodexWebView = (GalnodexWebView)findViewById(R.id.webview_main);
		mGalnodexWebView.InitWebView(mContext);
		mGalnodexWebView.SetJsCallbackListener(this);
		// With year and month extras the URL becomes mediaflow.html?year=Y&month=M&time=T, where T
		// comes from CommonUtil.GetUrlTime.
		String strUrl = String.format("mediaflow.html?%stime=%d",strParam,  CommonUtil.GetUrlTime());
		mGalnodexWebView.LoadUrl(((GlobalApplication)mApp).GetDeviceItem().strIpAddr, ((GlobalApplication)mApp).GetDeviceItem().iWebPort, strUrl);
		return this;
	}

	@Override
	public void LoadFinished(WebView webview) {

	}
	public void ViewDidAppear(){
		super.ViewDidAppear();
		// Removal waits until this list is visible again, then drops the item that was opened in
		// detail. miCurSelItemID is reset even when no flag is set, so the next tap can open a
		// detail.
		if(true==mbNeedRemove || true == mbRemoveFavorite || true==mbRemoveFenZu){
			mbNeedRemove = false;
			mbRemoveFenZu = false;
			mbRemoveFavorite = false;
			String strJsCmd = String.format("RemoveItem(%d)",miCurSelItemID);
			mGalnodexWebView.RunJsFunction(strJsCmd);
		}
		miCurSelItemID = 0;
	}

	void RemoveItems(String param){
		try {

			// The page supplies the JSON; the added btype lets receivers route it in their
			// OnNotification switch. Invalid JSON is only printed.
			JSONObject rootinfo = new JSONObject(param);
			rootinfo.put("btype", MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTMEDIAREMOVEITEMS);
			this.SendBroadCast(NOTIFY_NOTICE, rootinfo.toString());
			System.out.println(rootinfo.toString());
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	@Override
	public String jsMethod(String method, String jsonStr) {
		if(method.equals("/itemdetail")){
			// The body is the item id as decimal text.
			GetMediaDetail(Long.parseLong(jsonStr));
		}
		else if(method.equals("/removeitems")){
			RemoveItems(jsonStr);
		}else if(method.equals("/enterselectmode")){
			// A body of "0" leaves select mode and any other integer enters it; swiping is off and
			// the header buttons are hidden while selecting.
			mbEnterSelectMode = ((Integer.parseInt(jsonStr) == 0)?false:true);
			EnableSwipe(!mbEnterSelectMode);
			((HeadView)GetHeadView()).HideRight(mbEnterSelectMode);
		}
		else if(method.equals("/dataempty")){
			((HeadView)GetHeadView()).HideRight(true);
		}else if(method.equals("/setitemsgroup")){
			// An empty selection is ignored; otherwise the selection is handed to the group picker
			// before its Init.
			if(jsonStr.length()==0){
				return "";
			}
			MediaGroupSelectView mediaGroupSelectView = new MediaGroupSelectView(mContext);
			mediaGroupSelectView.SetSelectItems(jsonStr);
			mediaGroupSelectView.Init(mContext);
			AddView(mediaGroupSelectView);
			System.out.println("========="+jsonStr);
		}
		return "";
	}
	void GetMediaDetail(final long iID){
        // A non-zero id means a fetch or an opened detail is pending, so repeat taps are ignored
        // until ViewDidAppear or a failure clears it.
        if(miCurSelItemID!=0){
            return;
        }
        miCurSelItemID = iID;
        mbNeedRemove = false;
        final String strIpAddr = ((GlobalApplication)mApp).GetDeviceItem().strIpAddr;
        final int iWebPort = ((GlobalApplication)mApp).GetDeviceItem().iWebPort;
        // The network call runs on a worker thread, and its result is posted back to the UI thread
        // before any view is touched.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject jsonRoot = MediaSyncNetworkFactory.MediaItemInfo(strIpAddr,iWebPort,iID);
                GetActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On a failure the id is cleared so the user can tap again.
                        if(jsonRoot==null){
                            CommonUtil.Toast(GetActivity(), Language.Text("加载数据异常!"));
                            miCurSelItemID = 0;
                            return;
                        }
                        // Status 1 is success: the first "items" entry goes to MediaPlayerWebView
                        // through the "iteminfo" extra, which must be set before its Init.
                        if(jsonRoot.optInt("status")==1){
                            JSONArray jsonArrItems = jsonRoot.optJSONArray("items");
                            mItemInfoJson = jsonArrItems.optJSONObject(0);
                            GetActivity().getIntent().putExtra("iteminfo", mItemInfoJson.toString());
                            MediaPlayerWebView mMediaPlayerWebView = new MediaPlayerWebView(mContext);
                            BaseView bv = mMediaPlayerWebView.Init(mContext);
                            AddView(bv);
                        }
                        else{
                            CommonUtil.Toast(mContext,Language.Text("加载数据异常!"));
                            miCurSelItemID = 0;
                        }
                    }
                });

            }
        }).start();

	}
	void OnBroadCastServerMediaPaiSheTimeUpdate(JSONObject rootinfo){
		long itime = rootinfo.optLong("newtime");
		String strTime = CommonUtil.SecToTime(itime);
		// The date part before the first space of the SecToTime text is split on "-" into year,
		// month and day.
		String strDay = strTime.split(" ")[0];
		String []arrStrItems = strDay.split("-");
		int iYear = Integer.parseInt(arrStrItems[0]);
		int iMonth = Integer.parseInt(arrStrItems[1]);
		int iDay = Integer.parseInt(arrStrItems[2]);
		// Only the most specific filter is compared; for example, a day list for day "5" gets a
		// new time on day 6, so mbNeedRemove becomes true.
		if(mstrDay!=null){
			if(iDay!=Integer.parseInt(mstrDay)){
				mbNeedRemove =  true;
			}else{
				mbNeedRemove =  false;
			}
			return;
		}
		if(mstrMonth!=null){
			if(iMonth!=Integer.parseInt(mstrMonth)){
				mbNeedRemove = true;
			}else{
				mbNeedRemove =  false;
			}
			return;
		}
		// For kinds such as "favorite", parseInt throws here, and the catch in OnNotification
		// leaves the flag unchanged.
		if(mstrYear!=null){
			if(iYear!=Integer.parseInt(mstrYear)){
				mbNeedRemove = true;
			}else{
				mbNeedRemove =  false;
			}
			return;
		}
	}
	@Override
	public void OnNotification(int iFrom, String notification) {
		super.OnNotification(iFrom, notification);
		System.out.println("~~~~"+notification);
		try {
			JSONObject rootinfo = new JSONObject(notification);
			int iBroadCastType = rootinfo.optInt("btype");
			switch (iBroadCastType){
				// media shooting time changed
				case MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTSERVERMEDIAPAISHETIMEUPDATE:{
					OnBroadCastServerMediaPaiSheTimeUpdate(rootinfo);
				}break;
				// favorite state changed
				case MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTFAVORITECHANGE:{
					// Only the favorites list drops items, and a favorite value of 1 keeps the
					// item.
					if(mstrYear.equals("favorite")){
						int iFavorite = rootinfo.optInt("favorite");
						mbRemoveFavorite = (iFavorite==1)?false:true;
					}
				}break;
				// item removed
				case MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTSERVERMEDIAREMOVE:{
					long iItemID = rootinfo.optLong("id");
					String strJsCmd = String.format("RemoveItem(%d)",iItemID);
					// Server-side removals are applied to the page at once, not deferred.
					mGalnodexWebView.RunJsFunction(strJsCmd);
				}break;
				// group renamed
				case MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTGROUPUPDATE:{
                    if(miGid==0)
                        break;
                    // The id arrives as text and is parsed before it is compared with miGid.
                    String oldid = rootinfo.optString("id");
                    long iOldId = Long.parseLong(oldid);
                    if(iOldId != miGid){
                        break;
                    }
                    String strTitle = rootinfo.optString("name");
                    ((HeadView)GetHeadView()).SetTitle(strTitle);
				}break;
				// group deleted
				case MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTGROUPDEL:{
					if(miGid==0)
						break;
					String oldid = rootinfo.optString("id");
					long iOldId = Long.parseLong(oldid);
					if(iOldId != miGid){
						break;
					}
					// When the group this list shows is deleted, the view removes itself without
					// animation.
					RemoveViewWithNoAnimation(this);
				}break;
				// groups of the selected media changed
				case MediaSyncNetworkFactory.NOTIFYNOTICETYPE_BROADCASTMEDIAITEMGROUPCHANGE:{
					if(miGid==0)
						break;
					// newids lists the item's groups joined by "&"; for example, "4&7" with miGid
					// 7 keeps the item, while an empty value marks it for removal.
					String newids = rootinfo.optString("newids");
					if(newids.length()==0){
						mbRemoveFenZu = true;
						break;
					}
					String []arrNewIds = newids.split("&");
					boolean bFind = false;
					for(int i=0;i<arrNewIds.length;++i){
						int iTmpId = Integer.parseInt(arrNewIds[i]);
						if(iTmpId == miGid){
							bFind = true;
							break;
						}
					}
					mbRemoveFenZu = (bFind==false)?true:false;
				}break;
				default:
					break;
			}
		}catch (Exception e){
			e.printStackTrace();
		}

	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
			case R.id.rl_headright:
				// The filters were removed from the intent in Init, so they are put back for the
				// view being pushed.
				GetActivity().getIntent().putExtra("year", mstrYear);
				if(mstrMonth!=null){
					GetActivity().getIntent().putExtra("month", mstrMonth);
				}
				if(mstrDay!=null){
					GetActivity().getIntent().putExtra("day", mstrDay);
				}
				BaseView bv = new ZuJiView(mContext).Init(mContext);
				AddView(bv);
				break;
			case R.id.rl_headright2:
				GetActivity().getIntent().putExtra("year", mstrYear);
				BaseView bvMonthList = new MediaMonthListView(mContext).Init(mContext);
				AddView(bvMonthList);
				break;
			default:
				break;
		}
	}
	@Override
	public boolean OnKeyDown(int keyCode, KeyEvent event) {
		super.OnKeyDown(keyCode,event);
		// In select mode, Back cancels the selection in the page and consumes the key; otherwise
		// the method returns false whatever super returned.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if(mbEnterSelectMode){
				mGalnodexWebView.RunJsFunction("CancelSelectMode()");
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// A non-zero left edge disables select mode in the page, and a return to 0 re-enables it;
		// the flag stops the command being resent on every layout pass.
		if(l==0&& mbEnableSelectMode==false){
			mGalnodexWebView.RunJsFunction("EnableSelectMode()");
			mbEnableSelectMode = true;
		}else if(l!=0 && true==mbEnableSelectMode){
			mGalnodexWebView.RunJsFunction("DisableSelectMode()");
			mbEnableSelectMode = false;
		}
		super.onLayout(changed, l, t, r, b);
	}
}
