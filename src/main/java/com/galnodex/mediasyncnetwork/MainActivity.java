/*
 * Demo activity that uploads one video file to a device at SERVERIP_ADDR. A click on either button
 * resets the progress counters and starts a worker thread, which sends a JSON request with the
 * file size to port 9080, reads the remote file name and data port from the reply, then hands the
 * file to the native sender. Progress messages arrive through the listener and are folded into the
 * counters by OnUploadProgress.
 */
package com.galnodex.mediasyncnetwork;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.galnodex.mediasyncnetwork.Native.MediaSyncNetworkFactory;
import com.galnodex.mediasyncnetwork.Receiver.OnBroadCastListener;

import java.io.File;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    // the device's address; the system property mediasync.server.addr points it elsewhere
    public static final String SERVERIP_ADDR = System.getProperty("mediasync.server.addr", "192.168.0.107");
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.tv_addbroadcast).setOnClickListener(this);
        findViewById(R.id.tv_getbroadcast).setOnClickListener(this);
        // Starts the shared broadcast list that the listener passed to SendFile is registered
        // with.
        MediaSyncNetworkFactory.Init(this);

    }

    @Override
    public void onClick(View view) {
        // Reset on the UI thread before the worker starts, so a repeated click begins from zero.
        miTotalSendLen = 0;
        miFileLen = 0;
        miProgress = 0;




        // the transfer waits on the device, so it runs off the UI thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                String strFilePath = "/storage/emulated/0/DCIM/Camera/VID_20200325_221127.mp4";

                File f = new File(strFilePath);
                miFileLen = f.length();

                // otype 1002 requests the transfer, and filesize goes as a quoted string, e.g.
                // {"otype":1002,"filesize":"5242880"}.
                String strLen = String.format("{\"otype\":%d,\"filesize\":\"%d\"}", 1002, miFileLen);
                JSONObject jsRes=SendCmdMessage(strLen);
                if(jsRes==null)
                {
                    System.out.println("server unreachable");
                    return;
                }
                int iRet=jsRes.optInt("status");
                // Only status 1 proceeds; for any other value the reply's info text is printed.
                if(iRet!=1)
                {
                    String errsum=String.format("request file transport failed:%s",jsRes.optString("info"));
                    System.out.println(errsum);
                    return;
                }
                String strRemoteFilePath = jsRes.optString("filename");
                int  port=jsRes.optInt("conport");
                System.out.println("发送大图:" + strFilePath);
                // SendFile blocks this worker until the transfer ends; the listener's messages
                // carry status and sendlen, and a false result prints a failure message.
                if (!MediaSyncNetworkFactory.GetInstance().SendFile(strFilePath, strRemoteFilePath, SERVERIP_ADDR, port, new OnBroadCastListener() {
                    @Override
                    public void OnBroadCastMsg(JSONObject jsMessage) {
                       System.out.println(jsMessage.toString());
                       OnUploadProgress(jsMessage);
                    }
                }))
                {
                    System.out.println("send file failed");

                }
            }
        }).start();
    }

    /**
     * Returns null both when the native call gives no reply and when the reply does not parse as
     * JSON.
     */
    JSONObject SendCmdMessage(String message) {
        try {
            String strRes = MediaSyncNetworkFactory.SendMessage(message, SERVERIP_ADDR, 9080);
            System.out.println(strRes);
            if (strRes == null) {
                return null;
            }
            return new JSONObject(strRes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Shared between the click handler, the worker thread and the progress callback.
     */
    long miTotalSendLen = 0;
    long miFileLen = 0;
    int miProgress = 0;

    void OnUploadProgress(JSONObject jsMessage) {
        int iStatus = jsMessage.optInt("status");
        long iSendLen = jsMessage.optLong("sendlen");
        long iTotalSendLen = miTotalSendLen + iSendLen;
        // Scales to 98 rather than 100: with 400 bytes already counted, a sendlen of 100 and a
        // 1000-byte file, 500 times 98.0 is 49000, and divided by 1000 that gives 49.
        int iProgress = (int) ((long) (iTotalSendLen * 98.0) / miFileLen);
        String strPro = String.format("iTotalSendLen:%d  miFileLen:%d iProgress:%d", iTotalSendLen, miFileLen, iProgress);
        System.out.println(strPro);
        switch (iStatus) {
            case -1: {
                System.out.println("send file failed");
            }
            break;
            case 0: {
                // a finished chunk is added to the running total
                miTotalSendLen += iSendLen;
            }
            break;
            case 1: {
                // Status 1 reports progress within a chunk without adding to the total, and prints
                // only when the integer percentage changes.
                if (miProgress != iProgress) {
                    miProgress = iProgress;
                    System.out.println("send file process:"+miProgress);
                }
            }
            break;
            default:
                break;
        }

    }
}
