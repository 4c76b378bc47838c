/*
 * Builds a settings panel by inflating a layout into this RelativeLayout, showing the app version
 * and routing taps through one internal click listener. Only the back button's click is passed on
 * to the listener given to the constructor. Taps on the top layout are caught and dropped, so they
 * do not reach views underneath. dismiss detaches the panel from whatever parent holds it.
 */
package com.priralio.alonelisten.ui.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.priralio.alonelisten.R;
import com.priralio.alonelisten.ui.component.NanumTextView;
import com.priralio.alonelisten.utils.Util;

public class SettingUsingGuide extends RelativeLayout {

    private Context mContext = null;
    private View.OnClickListener mListener = null;

    public SettingUsingGuide(Context context, View.OnClickListener onClickListener) {
        super(context);
        this.mContext = context;
        this.mListener = onClickListener;
        InitUI();
    }

    private void InitUI() {
        // Inflating with this as the root attaches the layout's views to this panel, so v is this
        // view itself and findViewById on either one finds the same children.
        View v = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.setting_using_guide, this);
        NanumTextView textview = (NanumTextView)findViewById(R.id.setting_version_text);
        textview.setText(Util.GetApplicationVersion(mContext));

        LinearLayout ll = (LinearLayout)v.findViewById(R.id.setting_guide_top_layout);
        ll.setOnClickListener(mBtnClickListener);

        Button b = (Button)v.findViewById(R.id.setting_guide_back_btn);
        b.setOnClickListener(mBtnClickListener);
    }

    private View.OnClickListener mBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch(view.getId()) {
                case R.id.setting_guide_back_btn:
                    // With a null listener the back button does nothing and the panel stays shown.
                    if(mListener != null)
                        mListener.onClick(view);
                    break;
                default:
                    break;

            }
        }
    };

    public void dismiss() {
        // Does nothing when the panel has no parent, so a second call after removal is a no-op.
        if(getParent() != null)
            ((ViewManager)getParent()).removeView(this);
    }
}
