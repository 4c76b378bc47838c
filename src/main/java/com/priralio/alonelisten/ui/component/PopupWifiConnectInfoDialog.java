/*
 * Builds a popup from the same options as PopupDialog but inflates popup_wifi_connect_info_dialog:
 * a title, a sized image, a message, a frame animation, a retry count and generated buttons. A
 * show or showRetry call stores every option in fields and has RemoconDialog show the fragment.
 * onCreateView reads those fields later, so they must be set first. Unlike PopupDialog, it applies
 * no letter spacing to the message or to long button labels. All generated buttons report through
 * one listener and are tagged with their list index.
 */
package com.priralio.alonelisten.ui.component;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priralio.alonelisten.R;
import com.priralio.alonelisten.utils.Util;

import java.util.ArrayList;

public class PopupWifiConnectInfoDialog extends RemoconDialog {

    private String mPopupTitle;
    private String mPopupMessage;
    /**
     * -1 hides the image row; any resource ID of 0 or more shows it.
     */
    private int mPopupImageID;
    private int mPopupAnimationID;
    /**
     * -1 hides the retry row; 0 and up are shown as the count.
     */
    private int mRetryCnt;
    /**
     * Null hides the button area; an empty list keeps the area visible but with no buttons.
     */
    private ArrayList<String> mPopupButtonList;
    private View.OnClickListener mPopupListener;
    /**
     * Read by onCreateView to reveal the input row; every show and showRetry path sets it to
     * false.
     */
    private boolean mIsInputMode;
    private EditText mInputText;
    private LinearLayout mButtonArea;

    public PopupWifiConnectInfoDialog() {
        super();
    }

    /**
     * Passing false makes the back key be consumed, so the popup stays open.
     */
    public PopupWifiConnectInfoDialog(boolean isBackUsed) {
        super(isBackUsed);
    }

    /**
     * The listener is told of back presses, and also when show is skipped because the activity is
     * not resumed.
     */
    public PopupWifiConnectInfoDialog(boolean isBackUsed, onBackPressListener listener) {
        super(isBackUsed, listener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.popup_wifi_connect_info_dialog, container, false);

        if (mPopupTitle != null) {
            LinearLayout titleArea = view.findViewById(R.id.popup_title_area);
            titleArea.setVisibility(View.VISIBLE);
            NanumBoldTextView textView = view.findViewById(R.id.popup_title_text);
            textView.setText(mPopupTitle);
        }

        // Four known images get fixed dp sizes; for example img_popup_connected becomes 124.7 by
        // 79.7 dp, and each value is truncated to whole pixels. Other images keep the layout size.
        if (-1 < mPopupImageID) {
            RelativeLayout imageArea = view.findViewById(R.id.popup_image_area);
            imageArea.setVisibility(View.VISIBLE);
            ImageView imgView = view.findViewById(R.id.popup_image);

            ViewGroup.LayoutParams lp = imgView.getLayoutParams();
            if (mPopupImageID == R.mipmap.img_popup_serch) {
                lp.width = (int) Util.GetPixelFromDp(mActivity.getApplicationContext(), 123.3f);
                lp.height = (int) Util.GetPixelFromDp(mActivity.getApplicationContext(), 72);
            } else if (mPopupImageID == R.mipmap.img_popup_serch_fail) {
                lp.width = (int) Util.GetPixelFromDp(mActivity.getApplicationContext(), 126.7f);
                lp.height = (int) Util.GetPixelFromDp(mActivity.getApplicationContext(), 80.7f);
            } else if (mPopupImageID == R.mipmap.img_popup_connected) {
                lp.width = (int) Util.GetPixelFromDp(mActivity.getApplicationContext(), 124.7f);
                lp.height = (int) Util.GetPixelFromDp(mActivity.getApplicationContext(), 79.7f);
            } else if (mPopupImageID == R.mipmap.img_popup_wifion) {
                lp.width = (int) Util.GetPixelFromDp(mActivity.getApplicationContext(), 86f);
                lp.height = (int) Util.GetPixelFromDp(mActivity.getApplicationContext(), 63f);
            }

            imgView.setLayoutParams(lp);
            imgView.setImageResource(mPopupImageID);
        }

        TextView messageText = view.findViewById(R.id.popup_message_text);
        messageText.setText(mPopupMessage);

        // The background resource is cast to AnimationDrawable, so it must be an animation-list
        // drawable; its frames start as soon as the view is built.
        if (-1 < mPopupAnimationID) {
            RelativeLayout animationArea = view.findViewById(R.id.popup_animation_area);
            animationArea.setVisibility(View.VISIBLE);
            ImageView animationImage = view.findViewById(R.id.popup_animation_image);
            animationImage.setBackgroundResource(mPopupAnimationID);

            AnimationDrawable aniDrawable = (AnimationDrawable) animationImage.getBackground();
            aniDrawable.start();
        }

        // The count is inserted as a decimal, so retryCnt 2 puts 2 in the retry label.
        if (-1 < mRetryCnt) {
            RelativeLayout animationArea = view.findViewById(R.id.popup_retry_area);
            animationArea.setVisibility(View.VISIBLE);
            NanumTextView nanumTextView = view.findViewById(R.id.popup_retry_text);
            nanumTextView.setText(String.format("재 시도 : %d 회", mRetryCnt));
        }

        // The input row stays hidden unless mIsInputMode is true; its field is cleared of focus
        // first.
        RelativeLayout inputArea = view.findViewById(R.id.popup_input_area);
        mInputText = view.findViewById(R.id.popup_input_text);
        if (mIsInputMode) {
            mInputText.clearFocus();
            inputArea.setVisibility(View.VISIBLE);
        }

        mButtonArea = view.findViewById(R.id.popup_button_area);
        if (mPopupButtonList != null) {
            // Iterates in reverse, so ["A","B","C"] appends C and B with popup_right_btn, then A
            // with popup_left_btn. A single label always gets the left drawable.
            for (int i =mPopupButtonList.size()-1 ; 0 <= i;  --i) {
                Button button = new Button(inflater.getContext());

                if (mPopupButtonList.size() == 1) {
                    button.setBackgroundResource(R.drawable.popup_left_btn);
                    button.setTextColor(Color.parseColor("#ffffff"));
                } else if (0 == i) {
                    button.setBackgroundResource(R.drawable.popup_left_btn);
                    button.setTextColor(Color.parseColor("#ffffff"));
                } else {
                    button.setBackgroundResource(R.drawable.popup_right_btn);
                    button.setTextColor(Color.parseColor("#ffffff"));
                }

                button.setGravity(Gravity.CENTER);
                button.setTextSize(18);
                button.setText(mPopupButtonList.get(i));
                button.setTypeface(Typeface.DEFAULT_BOLD);
                // The Integer index lets the caller's listener tell which label was pressed.
                button.setTag(i);
                button.setOnClickListener(btnClickListener);
                // Weight 1 with zero width gives each button an equal share; the height is
                // overwritten with 53.3 dp in pixels.
                LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.f);
                imgParams.height  = (int) Util.GetPixelFromDp(mActivity.getApplicationContext(), 53.3f);
                mButtonArea.addView(button, imgParams);
            }
        } else {
            mButtonArea.setVisibility(View.GONE);
        }

        // Has to precede super.onCreateView, which returns whatever view was stored here.
        setOnCreateView(view);

        return super.onCreateView(inflater, container, savedInstanceState);
    }


    /**
     * The string is used as the message, with a null title and no image or buttons.
     */
    public void show(Activity activity, String title, View.OnClickListener listener) {
        show(activity, null, title, -1, null, listener);
    }

    /**
     * The string becomes the message, here shown with buttons.
     */
    public void show(Activity activity, String title, ArrayList<String> buttonList,
                     View.OnClickListener listener) {
        show(activity, null, title, -1, buttonList, listener);
    }

    public void show(Activity activity, String title, String message, View.OnClickListener listener) {
        show(activity, title, message, -1, null, listener);
    }

    public void show(Activity activity, String title, String message,
                     ArrayList<String> buttonList, View.OnClickListener listener) {
        show(activity, title, message, -1, buttonList, listener);
    }

    public void show(Activity activity, String title, String message,
                     int imageID, View.OnClickListener listener) {
        show(activity, title, message, imageID, null, listener);
    }

    /**
     * Clears the button list, so this variant shows no buttons.
     */
    public void show(Activity activity, String title, String message, int imageID, int animationID,
                     View.OnClickListener listener) {
        mPopupTitle = title;
        mPopupMessage = message;
        mPopupImageID = imageID;
        mPopupAnimationID = animationID;
        mRetryCnt = -1;
        mPopupButtonList = null;
        mPopupListener = listener;
        mIsInputMode = false;

        // All options are reset before showing, so nothing from a previous call leaks into this
        // popup.
        super.show(activity, "popup");

    }

    public void show(Activity activity, String title, String message, int imageID,
                     ArrayList<String> buttonList, View.OnClickListener listener) {
        mPopupTitle = title;
        mPopupMessage = message;
        mPopupImageID = imageID;
        mPopupAnimationID = -1;
        mRetryCnt = -1;
        mPopupButtonList = buttonList;
        mPopupListener = listener;
        mIsInputMode = false;

        super.show(activity, "popup");

    }

    /**
     * Like the button variant, but a retryCnt of 0 or more reveals the retry row.
     */
    public void showRetry(Activity activity, String title, String message, int imageID, int retryCnt,
                          ArrayList<String> buttonList, View.OnClickListener listener) {

        mPopupTitle = title;
        mPopupMessage = message;
        mPopupImageID = imageID;
        mPopupAnimationID = -1;
        mRetryCnt = retryCnt;
        mPopupButtonList = buttonList;
        mPopupListener = listener;
        mIsInputMode = false;

        super.show(activity, "popup");

    }


    // 버튼 클릭 이벤트
    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        // Passes any button click to the listener from the last show; a null listener makes clicks
        // do nothing.
        public void onClick(View view) {
            if (mPopupListener != null) {
                mPopupListener.onClick(view);
            }
        }
    };

}
