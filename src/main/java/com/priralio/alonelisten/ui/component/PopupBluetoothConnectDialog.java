/*
 * Shows a Bluetooth connection popup whose buttons are built from a list of labels passed to show.
 * show stores the labels and listener before opening the dialog. onCreateView inflates the layout,
 * adds one equally sized button per label, and routes each click to that listener, with the
 * label's index in the button's tag.
 */
package com.priralio.alonelisten.ui.component;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.priralio.alonelisten.R;
import com.priralio.alonelisten.utils.Util;

import java.util.ArrayList;

public class PopupBluetoothConnectDialog extends RemoconDialog {
    private LinearLayout mButtonArea;
    private ArrayList<String> mPopupButtonList;
    private View.OnClickListener mPopupListener;
    private EditText mInputText;
    public PopupBluetoothConnectDialog() { }
    public PopupBluetoothConnectDialog(boolean isfullScreen) {
        super(isfullScreen);
    }
    public PopupBluetoothConnectDialog(boolean isfullScreen, onBackPressListener onBackPressListener) {
        super(isfullScreen, onBackPressListener);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.popup_bluetooth_connect_dialog, container, false);
        mButtonArea = v.findViewById(R.id.popup_button_area);
        // A null list hides the button area, while an empty list leaves it visible with no
        // buttons.
        if(mPopupButtonList != null) {
            // 버튼 생성
            // 뒤에서부터 추가해야 하므로  반복문을 역순으로 수행한다.
            for (int i = mPopupButtonList.size() - 1; i >= 0; --i) {
                Button btn = new Button(inflater.getContext());
                // Index 0 and a lone button get the left-side background and all others get the
                // right-side one; with ["No", "Yes"], "Yes" (index 1) is added first, then "No".
                if (mPopupButtonList.size() == 1) {
                    btn.setBackgroundResource(R.drawable.popup_left_btn);
                    btn.setTextColor(Color.parseColor("#ffffff"));
                } else if (i == 0) {
                    btn.setBackgroundResource(R.drawable.popup_left_btn);
                    btn.setTextColor(Color.parseColor("#ffffff"));
                } else {
                    btn.setBackgroundResource(R.drawable.popup_right_btn);
                    btn.setTextColor(Color.parseColor("#ffffff"));
                }
                btn.setGravity(Gravity.CENTER);
                btn.setTextSize(18);
                btn.setText(mPopupButtonList.get(i));
                btn.setTypeface(Typeface.DEFAULT_BOLD);
                btn.setTag(i);
                btn.setOnClickListener(btnClickListener);

                // Weight 1 on zero width shares the row evenly, and the height is fixed at 53.3dp
                // in pixels, which needs the base class's mActivity to be set.
                LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                layoutParam.height = (int)Util.GetPixelFromDp(mActivity.getApplicationContext(), 53.3f);

                mButtonArea.addView(btn, layoutParam);
            }
        }else{
            mButtonArea.setVisibility(View.GONE);
        }
        setOnCreateView(v);
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    /**
     * Both values are stored before super.show, since onCreateView reads them when the view is
     * built.
     */
    public void show(Activity activity, ArrayList<String> buttonList, View.OnClickListener listener) {
        mPopupButtonList = buttonList;
        mPopupListener = listener;
        super.show(activity, "popup");
    }
    /**
     * Passes each click straight to the listener from show and ignores clicks when none was given.
     */
    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mPopupListener != null)
                mPopupListener.onClick(v);
        }
    };
}
