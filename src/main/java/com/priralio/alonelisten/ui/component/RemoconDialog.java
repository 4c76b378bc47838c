/*
 * Base dialog fragment for the popups. A subclass builds its view in onCreateView, hands it over
 * with setOnCreateView and then calls super.onCreateView, which installs back-key handling and
 * returns that view. It gives the window a transparent background, a heavy dim and no cancel on
 * outside touch. Showing needs the hosting RemoconFragmentActivity to be resumed unless the tag is
 * "permission", and dismiss acts only while the activity is resumed and a view exists.
 */
package com.priralio.alonelisten.ui.component;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

public class RemoconDialog extends DialogFragment {

    /**
     * When false, a back key release is consumed, so the dialog stays open.
     */
    protected boolean mIsBackUsed = true;
    /**
     * Notified on back key release, and by show when the activity is not resumed.
     */
    protected onBackPressListener mListener = null;
    /**
     * Null until a subclass calls setOnCreateView; dismiss does nothing while it is null.
     */
    protected View mView = null;
    /**
     * Set by show; subclasses read it in onCreateView to convert dp sizes.
     */
    protected Activity mActivity;
    protected boolean mFullScreenMode = false;

    public RemoconDialog() {
        super();
        mIsBackUsed = true;
        mListener = null;
    }

    public RemoconDialog(boolean isBackUsed) {
        super();
        mIsBackUsed = isBackUsed;
        mListener = null;
    }

    public RemoconDialog(boolean isBackUsed, onBackPressListener listener) {
        super();
        mIsBackUsed = isBackUsed;
        mListener = listener;
    }

    public interface onBackPressListener {
        void onBackPressEvent();
    }


    /**
     * Only read in onCreate, so it must be set before show to take effect.
     */
    public void setFullScreenMode(boolean mode) {
        mFullScreenMode = mode;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (mFullScreenMode)
            setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The transparent background lets the popup layout draw its own shape, the 0.9 dim darkens
        // the screen behind it, and outside taps do not cancel it.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().setDimAmount(0.9f);
        getDialog().setCanceledOnTouchOutside(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {

                // Returning false after notifying the listener lets the dialog's normal back
                // handling run; returning true swallows the key. Other keys and actions pass
                // through untouched.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (mIsBackUsed) {
                        if (mListener != null) {
                            mListener.onBackPressEvent();
                        }

                        return false;
                    } else
                        return true;
                } else {
                    return false;
                }
            }
        });

        return mView;
    }


    protected void setOnCreateView(View view) {
        mView = view;
    }

    /**
     * For any tag but "permission", activity must be a RemoconFragmentActivity or the cast throws.
     * If it is not resumed, the popup is skipped and the listener is told as if back had been
     * pressed.
     */
    protected void show(Activity activity, String TAG) {
        mActivity = activity;
        if (TAG.equals("permission")) {
            super.show(activity.getFragmentManager().beginTransaction(), TAG);
        } else {
            if (((RemoconFragmentActivity) activity).getActivityState() == RemoconFragmentActivity.ACTIVITY_STATE.ACTIVITY_RESUME) {
                super.show(activity.getFragmentManager().beginTransaction(), TAG);
            } else if (mListener != null) {
                mListener.onBackPressEvent();
            }
        }
    }

    @Override
    public void dismiss() {
        if (mView != null) {
            // Outside the resumed state the dismissal is skipped and the popup stays.
            if (((RemoconFragmentActivity) mActivity).getActivityState() == RemoconFragmentActivity.ACTIVITY_STATE.ACTIVITY_RESUME) {
                super.dismiss();
            }
        }
    }
}
