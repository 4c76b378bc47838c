/*
 * Shows a modal popup built from options chosen by the last show or showRetry call: a title, a
 * sized image, a message, a frame animation, a retry count and a row of generated buttons. Each of
 * those calls stores every option in fields and then asks RemoconDialog to show the fragment.
 * onCreateView later reads the fields to build the view, so the fields must be set before the view
 * is created. Every generated button reports through one internal listener to the caller's
 * listener, which tells the buttons apart by their Integer tag, the index in the button list.
 */
package com.priralio.alonelisten.ui.component;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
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

public class PopupDialog extends RemoconDialog {

    private String mPopupTitle;
    private String mPopupMessage;
    /**
     * Drawable resource ID for the image row; -1 hides the row, and any value of 0 or more shows
     * it.
     */
    private int mPopupImageID;
    private int mPopupAnimationID;
    /**
     * Retry count for the retry row; -1 hides the row, so a count of 0 is still shown.
     */
    private int mRetryCnt;
    /**
     * Labels for the generated buttons; null hides the whole button area, while an empty list
     * leaves the area visible with no buttons in it.
     */
    private ArrayList<String> mPopupButtonList;
    private View.OnClickListener mPopupListener;
    /**
     * When true, onCreateView reveals the input row; every show and showRetry overload sets it to
     * false.
     */
    private boolean mIsInputMode;
    /**
     * Looked up again on each onCreateView, so it always refers to the field in the current view.
     */
    private EditText mInputText;
    private LinearLayout mButtonArea;

    public PopupDialog() {
        super();
    }

    /**
     * With isBackUsed false the back key is consumed and the popup stays open.
     */
    public PopupDialog(boolean isBackUsed) {
        super(isBackUsed);
    }

    /**
     * The listener hears the back key, and RemoconDialog.show also calls it in place of showing
     * when the activity is not resumed.
     */
    public PopupDialog(boolean isBackUsed, onBackPressListener listener) {
        super(isBackUsed, listener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching, because the view is handed to the base class and returned
        // from there to the dialog.
        View view = inflater.inflate(R.layout.popup_dialog, container, false);

        if (mPopupTitle != null) {
            LinearLayout titleArea = view.findViewById(R.id.popup_title_area);
            titleArea.setVisibility(View.VISIBLE);
            NanumBoldTextView textView = view.findViewById(R.id.popup_title_text);
            textView.setText(mPopupTitle);
        }

        // img_popup_serch, img_popup_serch_fail, img_popup_connected and img_popup_wifion get
        // fixed dp sizes converted to pixels; any other image keeps the size from the layout. For
        // example img_popup_wifion becomes 86 by 63 dp, and each pixel value is truncated by the
        // int cast.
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
        // setLetterSpacing exists only from API 21, so older devices keep the default spacing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            messageText.setLetterSpacing(-0.05f);
        }

        messageText.setText(mPopupMessage);

        // The resource is set as the background and cast to AnimationDrawable, so it must be an
        // animation-list drawable or the cast throws ClassCastException; start then runs its
        // frames.
        if (-1 < mPopupAnimationID) {
            RelativeLayout animationArea = view.findViewById(R.id.popup_animation_area);
            animationArea.setVisibility(View.VISIBLE);
            ImageView animationImage = view.findViewById(R.id.popup_animation_image);
            animationImage.setBackgroundResource(mPopupAnimationID);

            AnimationDrawable aniDrawable = (AnimationDrawable) animationImage.getBackground();
            if (aniDrawable != null) { aniDrawable.start(); }
        }

        // Formats the count as a decimal; for example mRetryCnt 3 puts 3 into the retry label.
        if (-1 < mRetryCnt) {
            RelativeLayout animationArea = view.findViewById(R.id.popup_retry_area);
            animationArea.setVisibility(View.VISIBLE);
            NanumTextView nanumTextView = view.findViewById(R.id.popup_retry_text);
            nanumTextView.setText(String.format("재 시도 : %d 회", mRetryCnt));
        }

        RelativeLayout inputArea = view.findViewById(R.id.popup_input_area);
        mInputText = view.findViewById(R.id.popup_input_text);
        // Focus is cleared on the field before its row is made visible.
        if (mIsInputMode) {
            mInputText.clearFocus();
            inputArea.setVisibility(View.VISIBLE);
        }

        mButtonArea = view.findViewById(R.id.popup_button_area);
        if (mPopupButtonList != null) {
            // Walks the list from last to first, so each button is appended after the previous one
            // and the last label becomes the first child. For ["A","B"], "B" is added first with
            // popup_right_btn, then "A" with popup_left_btn. Index 0, or a lone button, gets the
            // left drawable; every other index gets the right one.
            for (int i = mPopupButtonList.size() - 1; 0 <= i; --i) {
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
                // Labels of ten or more characters are tightened on API 21 and above so they fit
                // an equal-width button.
                if (10 <= mPopupButtonList.get(i).length() &&  Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    button.setLetterSpacing(-0.09f);
                }
                button.setText(mPopupButtonList.get(i));
                button.setTypeface(Typeface.DEFAULT_BOLD);
                // The tag is the Integer list index, which is how the caller's listener learns
                // which label was pressed.
                button.setTag(i);
                button.setOnClickListener(btnClickListener);
                // Zero width with weight 1 splits the row equally among the buttons; the height is
                // then replaced by 53.3 dp in pixels, so MATCH_PARENT does not apply.
                LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.f);
                imgParams.height  = (int) Util.GetPixelFromDp(mActivity.getApplicationContext(), 53.3f);
                mButtonArea.addView(button, imgParams);
            }
        } else {
            mButtonArea.setVisibility(View.GONE);
        }

        // Must run before super.onCreateView, which returns the stored view and installs the
        // back-key handling; skipping it would leave the base returning a stale or null view.
        setOnCreateView(view);

        return super.onCreateView(inflater, container, savedInstanceState);
    }


    /**
     * The single string is passed as the message, with no title, image or buttons.
     */
    public void show(Activity activity, String title, View.OnClickListener listener) {
        show(activity, null, title, -1, null, listener);
    }

    /**
     * The string again becomes the message, here shown with buttons and no title or image.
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
     * Clears the button list, so this animation variant never has a button row.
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

        // Every field is reset before showing, so options from an earlier call, such as a retry
        // count, do not carry over.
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
     * Same as the button variant, except that a retryCnt of 0 or more also shows the retry row.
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
        // Forwards every generated button's click to the listener from the last show; with a null
        // listener the click does nothing, and this class does not dismiss the popup itself.
        public void onClick(View view) {
            if (mPopupListener != null) {
                mPopupListener.onClick(view);
            }
        }
    };

}
