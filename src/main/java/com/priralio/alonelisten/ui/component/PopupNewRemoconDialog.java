/*
 * Shows a two-button popup with a checkbox the user can toggle. Whichever button is pressed, the
 * checkbox state is first written to UserDataManager under PREF_NEW_REMOCON_VISIBLE, and then the
 * matching listener passed to show is called.
 */
package com.priralio.alonelisten.ui.component;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.priralio.alonelisten.R;
import com.priralio.alonelisten.manager.UserDataManager;

public class PopupNewRemoconDialog extends RemoconDialog {
    private View.OnClickListener mLeftPopupListener;
    private View.OnClickListener mRightPopupListener;

    /**
     * Starts false for each new instance and is flipped only by taps on popup_view_checkbox.
     */
    private Boolean isChecked = false;

    private ImageView checkBox;

    public PopupNewRemoconDialog() {
        super();
    }

    public PopupNewRemoconDialog(boolean isBackUsed) {
        super(isBackUsed);
    }

    public PopupNewRemoconDialog(boolean isBackUsed, onBackPressListener listener) {
        super(isBackUsed, listener);

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.popup_new_remocon_dialog, container, false);

        checkBox = view.findViewById(R.id.popup_image_checkbox);

        // Each tap inverts the flag and swaps the image in popup_image_checkbox to match.
        view.findViewById(R.id.popup_view_checkbox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isChecked = !isChecked;
                setCheckBoxImage();
            }
        });

        view.findViewById(R.id.popup_button_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The preference is saved before the listener runs, so the stored value matches
                // the checkbox even if the listener closes the popup. The right button does the
                // same.
                UserDataManager.instance().putBoolean(UserDataManager.PREF_NEW_REMOCON_VISIBLE, isChecked);
                if (mLeftPopupListener != null) {
                    mLeftPopupListener.onClick(view);
                }
            }
        });

        view.findViewById(R.id.popup_button_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserDataManager.instance().putBoolean(UserDataManager.PREF_NEW_REMOCON_VISIBLE, isChecked);
                if (mRightPopupListener != null) {
                    mRightPopupListener.onClick(view);
                }
            }
        });

        // Stores the view before the base call, which returns it to the dialog.
        setOnCreateView(view);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * cancle is bound to the left button and select to the right; both are read only at click
     * time, and a null one is skipped.
     */
    public void show(Activity activity, View.OnClickListener cancle, View.OnClickListener select) {
        mLeftPopupListener = cancle;
        mRightPopupListener = select;

      super.show(activity, "popup");
    }

    /**
     * Chooses the selected or normal checkbox image from isChecked.
     */
    private void setCheckBoxImage() {
        if (isChecked)
            checkBox.setImageResource(R.mipmap.btn_checkbox_select);
        else
            checkBox.setImageResource(R.mipmap.btn_checkbox_nor);
    }

}
