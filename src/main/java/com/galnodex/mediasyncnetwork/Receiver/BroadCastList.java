/*
 * Polls the native layer for text messages on a background thread and routes each one by its
 * action name: to the listener registered for that name, or else as a broadcast Intent sent
 * through the context given to Start. The listener map is guarded by the instance lock, and the
 * polling thread also holds that lock while dispatching, so listeners run under it. Start begins
 * polling, and Stop clears the flag that the loop checks before each message.
 */
package com.galnodex.mediasyncnetwork.Receiver;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galnodex.mediasyncnetwork.Native.MediaSyncNetworkFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BroadCastList {
    volatile boolean mbStart = false;
    Context mContext;

    /**
     * Holds one listener per action name; adding the same name again replaces the earlier
     * listener.
     */
    Map<String, OnBroadCastListener> mOnBroadCastListenerMap = new HashMap<>();

    static BroadCastList mInstance;

    public static BroadCastList GetInstance() {
        if (mInstance == null) mInstance = new BroadCastList();
        return mInstance;
    }

    public void AddBroadCastListener(String strBroadCastName, OnBroadCastListener listener) {
        synchronized (this) {
            if (mOnBroadCastListenerMap.containsKey(strBroadCastName)) {
                mOnBroadCastListenerMap.remove(strBroadCastName);
            }
            mOnBroadCastListenerMap.put(strBroadCastName, listener);
        }
    }

    public void RemoveBroadCastListener(String strBroadCastName) {
        synchronized (this) {
            mOnBroadCastListenerMap.remove(strBroadCastName);
        }
    }

    public void Start(Context context) {
        // Only the first Start after construction or after Stop creates a thread and stores its
        // context; calls made while polling is running return here.
        if (true == mbStart) return;
        mContext = context;
        mbStart = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                while (mbStart) {
                    try {
                        // Message format: "action=<name>[&<key>=<value>]"
                        String strBroadCast = MediaSyncNetworkFactory.GetBroadCast();
                        // An empty message returns from run() and ends the polling thread.
                        if (strBroadCast.length() == 0) return;

                        Log.i(MediaSyncNetworkFactory.TAG, "BroadCastList: " + strBroadCast);
                        String[] szBroadCast = strBroadCast.split("&", 2);
                        // For "action=sync&id=7" the split gives "action=sync" and "id=7", so the
                        // action is "sync"; a first part with no "=" throws here, and the catch
                        // below logs it.
                        String strAction = szBroadCast[0].split("=")[1];
                        Intent intent = new Intent();
                        intent.setAction(strAction);
                        String strData = "";

                        // One key=value pair is read; the value keeps any further "&" or "=".
                        if (szBroadCast.length == 2) {
                            String[] szParam = szBroadCast[1].split("=", 2);
                            String strKey = szParam[0];
                            if (szParam.length == 2) {
                                strData = szParam[1];
                            }
                            intent.putExtra(strKey, strData);
                        }

                        synchronized (BroadCastList.this) {
                            if (mOnBroadCastListenerMap.containsKey(strAction)) {
                                // An empty or non-object value, such as "7" from the example
                                // above, makes this constructor throw, so the listener is not
                                // called for that message.
                                JSONObject json = new JSONObject(strData);
                                mOnBroadCastListenerMap.get(strAction).OnBroadCastMsg(json);
                            } else {
                                BroadCastList.this.mContext.sendBroadcast(intent);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    public void Stop() {
        mbStart = false;
    }
}
