package com.galnodex.MediaSync.Util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the rewarded-video advert service, which cannot be had here. It shows no real
 * advert: a placeholder in a dialog over the activity. Closed after it has run ADVERT_LENGTH_MS it
 * reports AdvertOK then AdvertClose; closed sooner, AdvertClose alone. Before InitAdvert, or over an
 * activity that is finishing, no advert can be shown: AdvertPlayError.
 */
public class AdvertPangolin {
    public static final long ADVERT_LENGTH_MS = 15000;

    public interface AdvertCallBack {
        void AdvertPlayError();

        void AdvertClose();

        void AdvertOK();
    }

    static AdvertPangolin mAdvertPangolin;
    boolean mbInit = false;

    public static AdvertPangolin GetInstance(Context context) {
        if (mAdvertPangolin == null) {
            mAdvertPangolin = new AdvertPangolin();
        }
        return mAdvertPangolin;
    }

    public void InitAdvert() {
        mbInit = true;
    }

    public void LoadAdvertMotivation(Activity activity, AdvertCallBack callBack) {
        if (!mbInit || activity.isFinishing()) {
            callBack.AdvertPlayError();
            return;
        }
        final long lStart = SystemClock.elapsedRealtime();
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        TextView advert = new TextView(activity);
        advert.setText("Advert");
        advert.setTextColor(Color.WHITE);
        advert.setTextSize(32);
        panel.addView(advert);
        TextView close = new TextView(activity);
        close.setText("Close");
        close.setTextColor(Color.WHITE);
        close.setPadding(48, 48, 48, 48);
        close.setOnClickListener(v -> dialog.cancel());
        panel.addView(close);
        dialog.setContentView(panel);
        dialog.setOnCancelListener(d -> {
            if (SystemClock.elapsedRealtime() - lStart >= ADVERT_LENGTH_MS) {
                callBack.AdvertOK();
            }
            callBack.AdvertClose();
        });
        dialog.show();
    }
}
