/*
 * Plain holder for one device's identity, network address, ports, counters and flags, with public
 * fields and no behaviour; GlobalApplication keeps one instance and reads its licence URL.
 */
package com.galnodex.MediaSync.Adapter.Module;

public class DeviceItem {
   public String strDeviceID;
   public String strDeviceName;
   public String strIpAddr;
   public String strPic;
   public String strPic2;
   public boolean bEnableAdvert;
   public String strLicence;
   public String strLicenceUrl;
   public int    iBlueNum;
   public long   iMediaCount;
   public boolean  bLogin;
   public boolean  bWifiEnable;
   public boolean  bEthEnable;
   public int    iWebPort;
   public int    iFilePort;
   public String strMac;
   public String strDeviceVersion;
   public long   iLastUpdateTime;
}
