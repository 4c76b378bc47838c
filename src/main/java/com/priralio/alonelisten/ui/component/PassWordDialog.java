/*
 * Shows a password prompt for one Wi-Fi network and reports the user's answer through
 * CustomDialogListener. A caller stores the network name, type and first-attempt flag with show,
 * which then opens the dialog. onCreateView later reads those fields to set the title and to
 * decide whether the wrong-password notice is visible. Typing drives the Connect button's state,
 * and a checkbox row toggles whether the password is masked. The Connect and Close buttons hand
 * the result to the listener without dismissing the dialog themselves.
 */
package com.priralio.alonelisten.ui.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.priralio.alonelisten.R;
import com.priralio.alonelisten.utils.LogUtil;
import com.priralio.alonelisten.utils.SystemUtil;

public class PassWordDialog extends RemoconDialog {
    private Button mButtonClose, mButtonClear, mButtonConnect, mSwitchPsType;
    private EditText mInputText;
    private TextView mWrongPw, mGotoOEM;
    private NanumBoldTextView mtitle;
    private ImageView mUnderline;
    private RelativeLayout pwTypeLayout;
    /**
     * Shared by the checkbox and its surrounding row, so either one flips the same masked or
     * visible state.
     */
    private Boolean show_type = false;
    private Boolean auto_reconnect = true;
    private Switch mAutoReconnect;
    private RelativeLayout autoreconnLayout;
    WifiManager wifi;
    private Context context;
    /**
     * When false, the wrong-password notice starts out visible; only the five-argument show sets
     * it.
     */
    private boolean mIsFirst;
    private String nameOfWifi;
    private String typeOfwifi;
    private CustomDialogListener customDialogListener;
    public PassWordDialog() { }
    /**
     * onCreateView calls getSystemService on this context before anything else, so it must be
     * non-null by the time the view is built.
     */
    public PassWordDialog(Context context, boolean isfullScreen, onBackPressListener onBackPressListener) {
        super(isfullScreen, onBackPressListener);
        this.context = context;
    }
    /**
     * Must be called before the user taps Connect or Close, because both handlers call this
     * listener without a null check.
     */
    public void setDialogListener(CustomDialogListener customDialogListener) {
        this.customDialogListener = customDialogListener;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When SystemUtil.isEnableWiFi reports true for the context, Wi-Fi is switched on through
        // WifiManager before the layout is inflated.
        if(SystemUtil.isEnableWiFi(context)){
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            wm.setWifiEnabled(true);
        }
        wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        View v = inflater.inflate(R.layout.popup_password, container, false);
        mtitle = v.findViewById(R.id.popup_title_text);
        mInputText = v.findViewById(R.id.wifi_pw_text_box);
        mButtonClear = v.findViewById(R.id.clear_pw_button);
        mWrongPw = v.findViewById(R.id.is_pw_correct);
        mSwitchPsType = v.findViewById(R.id.switch_show_pw);
        mGotoOEM = v.findViewById(R.id.goto_OEM);
        mUnderline = v.findViewById(R.id.goto_OEM_underline);
        mButtonConnect = v.findViewById(R.id.pwConnect);
        mButtonClose = v.findViewById(R.id.pwClose);
        pwTypeLayout = v.findViewById(R.id.wifi_showPassword_layout);
        // Measuring with both specs at 0 (UNSPECIFIED) gives the link text its natural width, and
        // the underline image copies that width so the two line up.
        mGotoOEM.measure(0,0);
        mUnderline.getLayoutParams().width = mGotoOEM.getMeasuredWidth();
        mtitle.setText(nameOfWifi);
        // With mIsFirst false the notice shows from the start; the text watcher hides it again on
        // the first edit.
        if (!mIsFirst) {
            mWrongPw.setVisibility(View.VISIBLE);
        } else {
            mWrongPw.setVisibility(View.INVISIBLE);
        }
        mInputText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String getpw = mInputText.getText().toString();
                int int_strlen = getpw.length();
                // Any edit, including clearing the field, hides the wrong-password notice.
                mWrongPw.setVisibility(View.INVISIBLE);
                // Empty input gets grey 14sp text and a disabled button, while non-empty input
                // switches to dark 16.7dp text.
                if (int_strlen == 0) {
                    mButtonConnect.setEnabled(false);
                    mButtonConnect.setBackgroundColor(Color.parseColor("#a5a5a5"));
                    mInputText.setTextColor(Color.parseColor("#a5a5a5"));
                    mInputText.setTextSize(14);
                    mInputText.setTypeface(mInputText.getTypeface(), Typeface.BOLD);
                } else {
                    mInputText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.7f);
                    mInputText.setTextColor(Color.parseColor("#333333"));
                    mInputText.setTypeface(mInputText.getTypeface(), Typeface.BOLD);
                    // Eight characters is the threshold for enabling Connect: "abc1234" (7) keeps
                    // it disabled and grey, and "abc12345" (8) enables it with white text on the
                    // button drawable.
                    if ( int_strlen >= 8) {
                        mButtonConnect.setEnabled(true);
                        mButtonConnect.setBackgroundResource(R.drawable.popup_left_btn);
                        mButtonConnect.setTextColor(Color.parseColor("#ffffff"));
                    } else if (int_strlen < 8){
                        mButtonConnect.setEnabled(false);
                        mButtonConnect.setBackgroundColor(Color.parseColor("#a5a5a5"));
                        mButtonConnect.setTextColor(Color.parseColor("#d1d1d1"));
                    }
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Plain TYPE_CLASS_TEXT reveals the characters and adding TYPE_TEXT_VARIATION_PASSWORD
        // masks them again; show_type records which of the two is active.
        mSwitchPsType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (show_type == false) {
                    mInputText.setInputType(InputType.TYPE_CLASS_TEXT);
                    mInputText.setTypeface(null, Typeface.NORMAL);
                    mSwitchPsType.setBackgroundResource(R.mipmap.btn_checkbox_select);
                    show_type = true;
                } else {
                    mInputText.setInputType(InputType.TYPE_CLASS_TEXT |
                                            InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    mSwitchPsType.setBackgroundResource(R.mipmap.btn_checkbox_nor);
                    show_type = false;
                }
            }
        });
        // The whole row does the same toggle as the checkbox, so tapping either one keeps
        // show_type and the checkbox image in step.
        pwTypeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (show_type == false) {
                    mInputText.setInputType(InputType.TYPE_CLASS_TEXT);
                    mInputText.setTypeface(null, Typeface.NORMAL);
                    mSwitchPsType.setBackgroundResource(R.mipmap.btn_checkbox_select);
                    show_type = true;
                } else {
                    mInputText.setInputType(InputType.TYPE_CLASS_TEXT |
                                            InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    mSwitchPsType.setBackgroundResource(R.mipmap.btn_checkbox_nor);
                    show_type = false;
                }
            }
        });

        mButtonClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting empty text fires the watcher, which disables Connect and restores the
                // empty-field styling.
                mInputText.setText("");
            }
        });
        mGotoOEM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogUtil.d("Checking Wrong PW : ", "btn_OEM");
                // FLAG_ACTIVITY_NEW_TASK lets the system Wi-Fi settings screen open as its own
                // task, and the dialog is dismissed right after starting it.
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                dismiss();
            }
        });
        mButtonConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogUtil.d("Checking Wrong PW : ", "btn_Conn" + "\t\twifi name : " + nameOfWifi + "\tisfir : " + mIsFirst);
                // The typed password goes to the listener together with the network name and type
                // saved by show; the dialog stays open, so closing it is up to the listener.
                String wifiPw = mInputText.getText().toString();
                customDialogListener.onPositiveClicked(nameOfWifi, wifiPw, typeOfwifi);
            }
        });
        mButtonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogUtil.d("Checking Wrong PW : ", "btn_Clos" + "\t\twifi name : " + nameOfWifi + "\tisfir : " + mIsFirst);
                customDialogListener.onNegativeClicked();
            }
        });
        // The inflated view is handed to the base class, and the view returned is whatever the
        // base onCreateView produces.
        setOnCreateView(v);
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    /**
     * The fields are stored before super.show because onCreateView reads them when the dialog
     * builds its view.
     */
    public void show(Activity activity, String wifiName, String wifi_type, boolean isFirst, View.OnClickListener listener) {
        nameOfWifi = wifiName;
        typeOfwifi = wifi_type;
        mIsFirst = isFirst;
        super.show(activity, "popup");
    }
    /**
     * Leaves mIsFirst as it was, so on a fresh instance it stays false and the wrong-password
     * notice is shown.
     */
    public void show(Activity activity, String wifiName, String type, View.OnClickListener listener) {
        nameOfWifi = wifiName;
        typeOfwifi = type;
        super.show(activity, "popup");
    }
    /**
     * The positive call receives the network name, the entered password and the type, in that
     * order.
     */
    public interface CustomDialogListener {
        void onPositiveClicked(String Rname, String RPw, String Rtype);
        void onNegativeClicked();
    }
}
