/*
 * Callback that receives a message's value parsed as a JSON object.
 */
package com.galnodex.mediasyncnetwork.Receiver;

import org.json.JSONObject;

public interface OnBroadCastListener {
    void OnBroadCastMsg(JSONObject json);
}
