/*
 * Shows the items held by the shared PhotoManager singleton in a horizontal list under a
 * translated title. It hides itself when the manager is empty, both at creation and in
 * NotifyChange. Callers use NotifyChange after changing the manager's contents, to resync
 * visibility and rebind the adapter. The close icon asks for confirmation. Confirming clears the
 * main activity's intent, hides the panel and empties the manager.
 */
package com.galnodex.MediaSync.Custom;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galnodex.MediaSync.Adapter.SharedViewAdapter;
import com.galnodex.MediaSync.R;
import com.galnodex.MediaSync.Util.Language;
import com.galnodex.MediaSync.Util.PhotoManager;
import com.galnodex.sdk.ViewInstance;

public class SharedView extends RelativeLayout {

    RecyclerView mRecyclerView;
    SharedViewAdapter mSharedViewAdapter;
    Context mContext;
    public SharedView(Context context) {
        super(context);
        Init(context);
    }

    public SharedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init(context);
    }

    public SharedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Init(context);
    }

    public SharedView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        Init(context);
    }

    /**
     * All four constructors route here. The layout is inflated with attachToRoot false and then
     * added explicitly, so it becomes the single child of this RelativeLayout.
     */
    void Init(Context context) {
        mContext = context;
        View parent = LayoutInflater.from(context).inflate(R.layout.view_shared, this, false);
        addView(parent);
        mRecyclerView = parent.findViewById(R.id.rcv_main);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(layoutManager);
        mSharedViewAdapter = new SharedViewAdapter(context);
        mRecyclerView.setAdapter(mSharedViewAdapter);

        ((TextView)parent.findViewById(R.id.tv_title)).setText(Language.Text("以下将被同步"));

        parent.findViewById(R.id.img_closeshare).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cancelling does nothing. Confirming replaces the main activity's intent with an
                // empty one, so later getIntent calls on it return that empty intent; the panel
                // then hides and the manager is emptied.
                AlertDialog dialog = new AlertDialog(context, R.style.alertdialog);
                dialog.SetTitle(Language.Text("取消同步确认"))
                        .SetContent(Language.Text("是否取消本次同步?"))
                        .SetListener(new AlertDialog.AlertDialogListener() {
                            @Override
                            public void OnLeftBtnClick() {
                            }

                            @Override
                            public void OnRightBtnClick() {
                                ViewInstance.GetInstance().GetMainActivity().setIntent(new Intent());
                                setVisibility(GONE);
                                PhotoManager.GetInstance(context).Empty();
                            }
                        })
                        .show();
            }
        });

        if (PhotoManager.GetInstance(context).GetItemCount() == 0) {
            setVisibility(GONE);
        }
    }

    /**
     * A zero item count hides the panel and any other count shows it; the adapter is then told to
     * rebind everything.
     */
    public void NotifyChange() {
        if (PhotoManager.GetInstance(mContext).GetItemCount() == 0) {
            setVisibility(GONE);
        }
        else {
            setVisibility(VISIBLE);
        }
        mSharedViewAdapter.notifyDataSetChanged();
    }

}
