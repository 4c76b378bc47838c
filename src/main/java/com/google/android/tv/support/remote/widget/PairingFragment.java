/*
 * Collects a pairing code typed by the user and hands it, or a cancellation, to the hosting
 * activity, which must implement Listener. The soft keyboard is shown on attach and hidden when
 * either button is pressed. OK disables itself and the code field before reporting, so the same
 * code cannot be sent twice by repeated taps. Every pause reports a cancellation, and every resume
 * clears the field.
 */
package com.google.android.tv.support.remote.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.android.tv.support.remote.R;

/**
 * A pairing screen to handle pairing code entry for discoverable hub.
 */
public class PairingFragment extends Fragment {
    private static final String TAG = "ATVRemote.PairingFragment";
    private static final boolean DEBUG = false;

    /**
     * The callback interface for pairing fragment communication.
     */
    public interface Listener {
        /**
         * The user has entered the pairing code and want to continue.
         */
        void onPairingCompleted(String code);

        /**
         * The user has manually cancelled the pairing screen.
         */
        void onPairingCancelled();
    }

    private Listener mListener;
    private View mPairingView;
    private EditText mPin;
    private Button mCancel;
    private Button mOk;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Check whether the activity implements the callback interface in order to
        // send events to the activity.
        if (activity instanceof Listener) {
            // The activity is kept as the listener; both buttons and onPause call it without a
            // null check.
            mListener = (Listener) activity;
        } else {
            throw new ClassCastException(activity.toString()
                    + " must implement OnPairingListener");
        }

        // Runs during attach, before any view exists, and asks for the keyboard with SHOW_FORCED.
        showKeyboard();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mPairingView = inflater.inflate(R.layout.fragment_pairing, container, false);
        mPin = (EditText) mPairingView.findViewById(R.id.pairing_pin);
        mCancel = (Button) mPairingView.findViewById(R.id.pairing_cancel);
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                mListener.onPairingCancelled();
            }
        });
        mOk = (Button) mPairingView.findViewById(R.id.pairing_ok);
        mOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // Both are disabled before the callback so a second tap cannot report the code
                // again; nothing here enables them again.
                mOk.setEnabled(false);
                mPin.setEnabled(false);
                // The text is passed exactly as typed, including an empty string when nothing was
                // entered.
                mListener.onPairingCompleted(mPin.getText().toString());
            }
        });
        return mPairingView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause, so the listener gets onPairingCancelled even after
        // onPairingCompleted once the screen goes away.
        mListener.onPairingCancelled();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears any code left from an earlier visit each time the screen returns.
        mPin.setText("");
    }

    /**
     * Called before either button reports to the listener, so the keyboard is dismissed first.
     */
    private void hideKeyboard() {
        InputMethodManager imm =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
    }

    private void showKeyboard() {
        InputMethodManager imm =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
    }

}
