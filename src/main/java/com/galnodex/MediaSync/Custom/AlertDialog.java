/*
 * Shows a two-button confirmation dialog. Callers set title, content and listener through chained
 * setters before show(), because onCreate copies those fields into the views when the dialog is
 * first created. The dialog sizes its background to three quarters of the screen width, ignores
 * outside touches and labels its buttons with translated text. A button click forwards to the
 * listener, if one is set, and then closes the dialog.
 */
package com.galnodex.MediaSync.Custom;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnodex.MediaSync.R;
import com.galnodex.MediaSync.Util.Language;

public class AlertDialog extends Dialog implements View.OnClickListener {

    Context mContext;
    String mstrTitle;
    String mstrContent;
    /**
     * Read only in onCreate. SetContentLeft returns void and cannot be chained, so it must be
     * called before the first show.
     */
    boolean mbSetContentLeft = false;
    AlertDialogListener mAlertDialogListener;
    /**
     * The constructors keep the context, which onCreate uses to read the screen size.
     */
    public AlertDialog(Context context) {
        super(context);
        mContext = context;
    }

    public AlertDialog(Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
    }

    protected AlertDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_alert);
        // On a 1080-pixel-wide screen the background layout becomes 810 pixels wide, and its
        // height wraps the content.
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);;

        LinearLayout llayout = findViewById(R.id.lLayout_bg);
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.width = (int) (size.x * 0.75);    //宽度设置为屏幕的0.75
        llayout.setLayoutParams(p);

        // Outside touches no longer close it; the back key can still cancel it, since
        // setCancelable keeps its default.
        setCanceledOnTouchOutside(false);

        findViewById(R.id.btn_left).setOnClickListener(this);
        findViewById(R.id.btn_right).setOnClickListener(this);

        ((TextView)findViewById(R.id.tv_alerttitle)).setText(mstrTitle);
        ((TextView)findViewById(R.id.tv_alertcontent)).setText(mstrContent);
        ((TextView)findViewById(R.id.tv_alertcontent)).setMovementMethod(ScrollingMovementMethod.getInstance());

        if(true == mbSetContentLeft)
        {
            ((TextView)findViewById(R.id.tv_alertcontent)).setGravity(Gravity.LEFT);
        }

        ((TextView)findViewById(R.id.btn_left)).setText(Language.Text("按钮取消"));
        ((TextView)findViewById(R.id.btn_right)).setText(Language.Text("按钮确定"));
    }

    public AlertDialog SetListener(AlertDialogListener listener) {
        mAlertDialogListener = listener;
        return this;
    }

    public AlertDialog SetTitle(String strTitle) {
        mstrTitle = strTitle;
        return this;
    }

    public AlertDialog SetContent(String strContent) {
        mstrContent = strContent;
        return this;
    }

    public void SetContentLeft()
    {
        mbSetContentLeft = true;
    }

    /**
     * With no listener the method returns before dismiss, so the buttons leave the dialog open.
     * Otherwise the matching callback runs first and the dialog closes after it.
     */
    @Override
    public void onClick(View v) {
        if (mAlertDialogListener == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.btn_left: {
                mAlertDialogListener.OnLeftBtnClick();
                break;
            }
            case R.id.btn_right: {
                mAlertDialogListener.OnRightBtnClick();
                break;
            }
            default: {
                break;
            }
        }
        dismiss();
    }

    public interface AlertDialogListener {
        void OnLeftBtnClick();
        void OnRightBtnClick();
    }

}
