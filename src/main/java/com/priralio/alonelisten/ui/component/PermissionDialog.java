/*
 * Shows a permission notice in one of two layouts, chosen by a PermissionType, with a row of
 * buttons built from a list of labels. show stores the type, labels and listener before opening
 * the dialog. onCreate uses the type to pick full-screen mode, and onCreateView reveals the
 * matching layout and fills its button area. Each click reaches the caller's listener with the
 * label index in the button's tag.
 */
package com.priralio.alonelisten.ui.component;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.priralio.alonelisten.R;
import com.priralio.alonelisten.utils.Util;

import java.util.ArrayList;

public class PermissionDialog extends RemoconDialog {
    public enum PermissionType {
        PERMISSION_MUST,
        PERMISSION_MUST_AGAIN
    }
    private LinearLayout mButtonArea;
    private PermissionType mType;
    private ArrayList<String> mPopupButtonList;
    private View.OnClickListener mPopupListener;
    public PermissionDialog() { }
    public PermissionDialog(boolean isfullScreen) {
        super(isfullScreen);
    }
    public PermissionDialog(boolean isfullScreen, onBackPressListener onBackPressListener) {
        super(isfullScreen, onBackPressListener);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only PERMISSION_MUST runs full screen; any other value, including a type that was never
        // set, uses normal mode, and the mode is set before super.onCreate runs.
        if (mType == PermissionType.PERMISSION_MUST) {
            setFullScreenMode(true);
        } else {
            setFullScreenMode(false);
        }
        super.onCreate(savedInstanceState);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.permission_dialog, container, false);
        // The button area is taken from whichever layout is made visible, so with no type neither
        // layout shows and mButtonArea stays unset.
        if(mType == PermissionType.PERMISSION_MUST){
            RelativeLayout layout = v.findViewById(R.id.permission_must_layout);
            layout.setVisibility(View.VISIBLE);
            mButtonArea = v.findViewById(R.id.permission_must_btn_area);
        }else if(mType == PermissionType.PERMISSION_MUST_AGAIN){
            RelativeLayout layout = v.findViewById(R.id.permission_must_again_layout);
            layout.setVisibility(View.VISIBLE);
            mButtonArea = v.findViewById(R.id.permission_must_again_btn_area);

        }

        // Android 12 (API 31, S) and later show the Bluetooth permission title and description;
        // older versions remove them with GONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            v.findViewById(R.id.permission_bluetooth_title).setVisibility(View.VISIBLE);
            v.findViewById(R.id.permission_bluetooth_descript).setVisibility(View.VISIBLE);
        }else{
            v.findViewById(R.id.permission_bluetooth_title).setVisibility(View.GONE);
            v.findViewById(R.id.permission_bluetooth_descript).setVisibility(View.GONE);
        }

        if(mPopupButtonList != null) {
            // 버튼 생성
            // 뒤에서부터 추가해야 하므로  반복문을 역순으로 수행한다.
            for (int i = mPopupButtonList.size() - 1; i >= 0; --i) {
                Button btn = new Button(inflater.getContext());
                // With ["Cancel", "OK"], index 1 "OK" is added first with the right-side
                // background, then index 0 "Cancel" with the left-side one; a single label gets
                // the left-side style.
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
                // The tag holds the label's index in the list so the caller's listener can tell
                // the buttons apart.
                btn.setTag(i);
                btn.setOnClickListener(btnClickListener);

                // Zero width with weight 1 splits the row equally, and the height is fixed at
                // 53.3dp converted to pixels through the base class's mActivity.
                LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                layoutParam.height = (int)Util.GetPixelFromDp(mActivity.getApplicationContext(), 53.3f);

                mButtonArea.addView(btn, layoutParam);
            }
        }else{
                // A null list hides the area; an empty list leaves it visible with no buttons.
                mButtonArea.setVisibility(View.GONE);
        }
        setOnCreateView(v);
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    public void show(Activity activity, PermissionType type, ArrayList<String> buttonList, View.OnClickListener listener) {
        mType = type;
        mPopupButtonList = buttonList;
        mPopupListener = listener;
        super.show(activity, "permission");
    }
    /**
     * Forwards each click to the listener given to show and does nothing when none was provided.
     */
    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mPopupListener != null)
                mPopupListener.onClick(v);
        }
    };
}
