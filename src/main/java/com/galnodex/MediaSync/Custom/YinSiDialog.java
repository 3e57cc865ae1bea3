/*
 * Consent dialog that shows an HTML text from the app assets, with reject and agree buttons whose
 * taps go to a listener. Init builds the content, localises the title and button labels through
 * Language.Text, and picks the asset by the current language name; it must run before the dialog
 * is shown. The dialog itself only forwards the choice.
 */
package com.galnodex.MediaSync.Custom;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galnodex.MediaSync.R;
import com.galnodex.MediaSync.Util.Language;
import com.galnodex.MediaSync.Util.Tools;

public class YinSiDialog extends Dialog implements View.OnClickListener {

    Context mContext;

    int m_iWidth;

    YinSiDialogListener mYinSiDialogListener;

    public YinSiDialog(@NonNull Context context) {
        super(context);
        mContext=context;
    }

    public YinSiDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        mContext=context;
    }

    protected YinSiDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        mContext=context;
    }

    public YinSiDialog Init(YinSiDialogListener yinSiDialogListener){

        try {
            // If the title divider is absent, the resulting exception is caught and Init goes on.
            int dividerId = getContext().getResources().getIdentifier("android:id/titleDivider", null,null );
            View divider = findViewById(dividerId);
            divider.setBackgroundColor(Color.TRANSPARENT);
        }catch (Exception e){
            e.printStackTrace();
        }

        View viewAbout = LayoutInflater.from(mContext).inflate(R.layout.dialog_yinsi, null);
        this.addContentView(viewAbout, new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT));
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        ViewGroup.LayoutParams param =  viewAbout.getLayoutParams();
        Point point = Tools.GetScreenInfo(viewAbout);
        // The content is sized to four fifths of the screen width and made a third taller than it
        // is wide. Example: a 1080 px wide screen gives 1080 − 216 = 864 px wide and 864 + 288 =
        // 1152 px high.
        param.width=point.x-point.x/5;
        param.height=param.width+param.width/3;

        TextView tvContent = viewAbout.findViewById(R.id.tv_content);

        ((TextView)findViewById(R.id.tv_yisititle)).setText(Language.Text("温馨提示"));
        ((TextView)findViewById(R.id.btn_reject)).setText(Language.Text("拒绝"));
        ((TextView)findViewById(R.id.btn_agree)).setText(Language.Text("同意"));

        String strHtml;

        String strCurLanguage=Language.GetInstance().GetLanguageName();
        // A language name other than zh or empty selects privacy-<name>.html, so en loads
        // www/privacy-en.html. zh and the empty name use the default file.
        if(!(strCurLanguage.equals("zh")) && !(strCurLanguage.equals(""))){
            String asset=String.format("www/privacy-%s.html",strCurLanguage);
            strHtml= Tools.GetFromAssets(mContext,asset);
        }else{
            strHtml= Tools.GetFromAssets(mContext,"www/privacy.html");
        }

        tvContent.setClickable(true);
        // LinkMovementMethod makes the links in the HTML respond to taps; without it they would
        // show but do nothing.
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());
        tvContent.setText(Html.fromHtml(strHtml));

        ((TextView)findViewById(R.id.tv_date)).setText("2023-11-07");

        viewAbout.findViewById(R.id.btn_reject).setOnClickListener(this);
        viewAbout.findViewById(R.id.btn_agree).setOnClickListener(this);

        mYinSiDialogListener=yinSiDialogListener;


        return this;

    }


    @Override
    public void onClick(View view) {
        // The dialog does not dismiss itself here; the listener decides what each choice leads to.
        int id = view.getId();
        if (id == R.id.btn_reject) {
            mYinSiDialogListener.OnYinSiRefuse();
        } else if (id == R.id.btn_agree) {
            mYinSiDialogListener.OnYinSiOk();
        }
    }


    public interface YinSiDialogListener{
        public void OnYinSiRefuse();
        public void OnYinSiOk();
    }


}
