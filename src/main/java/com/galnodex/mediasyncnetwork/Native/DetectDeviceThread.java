/*
 * Background thread that keeps the native broadcast running for about miTimeOut+1 seconds, probing
 * for devices at the start and then every ten seconds; a timeout of 25 probes at 0, 10 and 20
 * seconds. An interrupt ends the loop early, but the broadcast is still stopped.
 */
package com.galnodex.mediasyncnetwork.Native;

import android.content.Context;

public class DetectDeviceThread extends Thread {
    Context mContext ;
    int miTimeOut;
    public DetectDeviceThread(Context context, int iTimeOut)
    {
         mContext =context;
         miTimeOut=iTimeOut;
    }

    @Override
    public synchronized void start() {
        super.start();
    }

    @Override
    public void run() {
        super.run();
        MediaSyncNetworkFactory.StartBroadCast();
        try
        {
            for(int i=0;i<=miTimeOut;i++)
            {
                if(i%10==0)
                {
                    MediaSyncNetworkFactory.DetectDevice();
                }
                sleep(1000);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        MediaSyncNetworkFactory.StopBroadCast();
    }
}
