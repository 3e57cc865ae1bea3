/*
 * Receives share intents and forwards them to MainActivity, copying the MIME type and action along
 * with either the single stream Uri or the list of Uris. It then closes itself whatever the action
 * was, so it never stays on the back stack.
 */
package com.galnodex.MediaSync.UI;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;

public class SharedActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The type is passed on unchanged and may be null if the sender gave none.
        String type = intent.getType();
        System.out.println("~~~~" + type);
        String action = intent.getAction();
        // Only ACTION_SEND and ACTION_SEND_MULTIPLE are forwarded; any other action starts
        // nothing.
        if (action.equals(Intent.ACTION_SEND)) {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            Intent it = new Intent(this, MainActivity.class);
            it.setType(type);
            it.setAction(action);
            it.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(it);
        } else if (action.equals(Intent.ACTION_SEND_MULTIPLE)) {
            // Multiple shares carry their Uris as a parcelable ArrayList under the same
            // EXTRA_STREAM key as a single share.
            ArrayList<Uri> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            Intent it = new Intent(this, MainActivity.class);
            it.setType(type);
            it.setAction(action);
            it.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
            startActivity(it);
        }
        // Finishing right after startActivity leaves MainActivity as the only screen the share
        // opened.
        finish();
    }
}
