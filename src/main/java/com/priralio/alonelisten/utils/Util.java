/*
 * Static helpers shared across the app: emptiness checks for strings, arrays and lists, and small
 * UI helpers for toasts, dialogs, drawables, dp conversion and window brightness. It also reads
 * the approval flag from a Wi-Fi configuration and stores and reads back encrypted preference
 * values. setEncryptData and getDecryptData form a round trip through UserDataManager. The first
 * encrypts through Aes with the key from SafetyUtil and stores the cipher bytes as an
 * ampersand-joined decimal string. The second splits, parses and decrypts that string with the
 * same key. No method keeps state beyond the brightness floor constant.
 */
package com.priralio.alonelisten.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.priralio.alonelisten.R;
import com.priralio.alonelisten.manager.UserDataManager;
import com.priralio.alonelisten.ui.component.PopupDialog;
import com.priralio.onetouch.framework.util.Aes;

import java.util.ArrayList;

import org.json.JSONObject;

public class Util {
    /**
     * Floor for window brightness on the 0–255 system scale; SetWindowBrightness divides by 255,
     * so the window never goes below 0.7.
     */
    public static final float BRIGHT_MINIMUM = 178.5f;
    //** ====================================================================
    //  * DESC : null check
    //  * PARAM :
    //  * RET : boolean (true : null, false : not null)
    //  * ===================================================================


    //**============================================================
    //** ★ [체크] STRING
    //**	★ EMPTY ★ 와 equals("") 는 동일한 문자 입니다
    //**============================================================

    //** ------------------------------------------------------------
    //DESC : (Object Type) 해당 개체가 Null 인지 체크
    //PARAM : ★ Object 형식의 모든 개체 (String, Integer, Map, JSON, JSONObject.... etc)
    //RET : boolean [true : NULL, false : Not NULL]
    //** ------------------------------------------------------------
    //#1. Object
    public static boolean isNull(Object object) {
        // Overloads are chosen by the static type at the call site: a String held in an Object
        // variable lands here and is checked only against null, not for blank or "null" text.
        boolean is_null = false;
        if (object == null) {
            is_null = true;
        }
        return is_null;
    }

    //** ------------------------------------------------------------
    //DESC : (JSONObject Type) 해당 개체가 Null 인지 체크
    //RET : boolean [true : NULL, false : Not NULL]
    //** ------------------------------------------------------------
    public static boolean isNull(JSONObject object) {
        // Only a null reference counts; a JSONObject with no keys returns false.
        boolean is_null = false;
        if (object == null) {
            is_null = true;
        }
        return is_null;
    }

    //** ------------------------------------------------------------
    //#1. StringBuilder
    public static boolean isNull(StringBuilder mString) {
        boolean is_null = false;

        // True for null, zero-length, whitespace-only content, or the word null in any letter
        // case. The null-word test is not trimmed, so " null " gives false while "   " gives true.
        if (mString == null
                || mString.toString().trim().length() < 1
                || mString.toString().length() < 1
                || "".equals(mString.toString())
                || mString.toString().equals("")
                || mString.toString().equals("null")
                || "null".equals(mString.toString())
                || "NULL".equalsIgnoreCase(mString.toString())
                || mString.toString().equalsIgnoreCase("NULL")
        ) {
            is_null = true;
        }

        return is_null;
    }

    //** ------------------------------------------------------------
    //DESC : (String Type) 해당 개체가 Null 인지 체크
    //PARAM : ★ String 형식의 모든 개체 (String)
    //RET : boolean [true : NULL, false : Not NULL]
    //** ------------------------------------------------------------
    //#0. String
    public static boolean isNull(String mString) {
        boolean is_null = false;

        // Same rules as the StringBuilder overload, e.g. "Null" and "" give true, "0" gives false.
        if (mString == null
                || mString.trim().length() < 1	//공백 문자열 체크
                || mString.length() < 1
                || "".equals(mString)
                || mString.equals("")
                || mString.equals("null")
                || "null".equals(mString)
                || "NULL".equalsIgnoreCase(mString)
                || mString.equalsIgnoreCase("NULL")
        ) {
            is_null = true;
        }

        return is_null;
    }
    //** ============================================================
    //  * 문자열 비교
    //  * == ===================================================================
    public static boolean isEqual(String _str1, String _str2) {
        // Case-insensitive; _str1 must not be null, and a null _str2 gives false.
        if (_str1.equalsIgnoreCase(_str2)) {
            return true;
        }
        return false;
    }

    //** ------------------------------------------------------------
    //DESC : (Object Type) 해당 개체가 Null 인지 체크
    //PARAM : ★ ArrayList<?> 형식의 모든 개체 <문자열, 정수, 키/벨류, 다양한 형태의 개체 자료>
    //RET : boolean [true : NULL, false : Not NULL]
    //** ------------------------------------------------------------
    //#7. ArrayList<?> (List 기능의 ArrayList)
    public static boolean isNull(ArrayList<?> mArrayList) {
        boolean is_null = false;

        // An empty list counts the same as null, so callers can skip both a null check and a size
        // check.
        if (mArrayList == null || mArrayList.size() < 1) {
            is_null = true;
        }

        return is_null;
    }

    //** ------------------------------------------------------------
    //DESC : (Object Type) 해당 개체가 Null 인지 체크
    //PARAM : ★ String[] 형식의 모든 개체 <문자열, 정수, 키/벨류, 다양한 형태의 개체 자료>
    //RET : boolean [true : NULL, false : Not NULL]
    //** ------------------------------------------------------------
    //#3. String[] (문자열 형태의 필드 배열)
    public static boolean isNull(String[] mArray) {
        boolean is_null = false;

        // Null or zero-length arrays count as empty; elements are not inspected, so an array
        // holding only nulls returns false.
        if (mArray == null || mArray.length < 1) {
            is_null = true;
        }

        return is_null;
    }

    //** ------------------------------------------------------------
    //DESC : (int[] Type) 해당 개체가 Null 인지 체크
    //RET : boolean [true : NULL, false : Not NULL]
    //** ------------------------------------------------------------
    public static boolean isNull(int[] mArray) {
        boolean is_null = false;

        if (mArray == null || mArray.length < 1) {
            is_null = true;
        }

        return is_null;
    }

    //** ------------------------------------------------------------
    //DESC : (Object[] Type) 해당 개체가 Null 인지 체크
    //RET : boolean [true : NULL, false : Not NULL]
    //** ------------------------------------------------------------
    public static boolean isNull(Object[] mArray) {
        boolean is_null = false;

        if (mArray == null || mArray.length < 1) {
            is_null = true;
        }

        return is_null;
    }

    public static void ShowToast(Context c, String text) {
        // Uses the short duration; as with any Toast, it must be called from a thread with a
        // Looper, normally the main thread.
        Toast.makeText(c, text, Toast.LENGTH_SHORT).show();
    }

    public static String GetApplicationVersion(Context c) {
        // Starts as the bare label so that, if the package lookup throws, the label is still
        // returned without a number.
        String verName = c.getString(R.string.setting_version_text);
        try {
            PackageInfo i = c.getPackageManager().getPackageInfo(c.getPackageName(), PackageManager.GET_META_DATA);
            // Label and versionName joined by one space, e.g. a label "Version" and versionName
            // "1.2.0" give "Version 1.2.0".
            verName = String.format("%s %s", c.getString(R.string.setting_version_text), i.versionName);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return verName;
    }

    /**
     * dp값을 픽셀로 변환한다.
     *
     * @param context Context
     * @param dp      dp값
     * @return 픽셀값
     */
    public static float GetPixelFromDp(Context context, float dp) {
        // Multiplies dp by the display density; at density 2.0, 16 dp gives 32.0 px, returned as
        // an unrounded float.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static void ShowAPPopup(final Context c, Activity a, final View.OnClickListener listener) {
        // Button labels in display order, close first and Wi-Fi connect second; PopupDialog
        // decides how they map to clicks.
        ArrayList<String> buttons = new ArrayList<String>();
        buttons.add(c.getString(R.string.close));
        buttons.add(c.getString(R.string.wifi_connect));

        final PopupDialog popup = new PopupDialog();
        popup.show(a, c.getString(R.string.popup_title_wifi), c.getString(R.string.popup_message_find_stb_fail), R.mipmap.img_popup_wifion, buttons, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first removes the dialog whatever the listener then does; the
                // listener gets the clicked view unchanged and must not be null.
                popup.dismiss();
                listener.onClick(v);
            }
        });
    }

    public static boolean isAPUserApproved(WifiConfiguration conf) {
        if (conf != null) {
            // Reads the flag from the configuration's text form: "... userApproved=USER_APPROVED
            // ..." is cut to the token ending at the next space, then split on '=', and its
            // right-hand side is compared case-insensitively.
            String data = conf.toString();
            if (data != null && data.indexOf("userApproved") > -1) {
                data = data.substring(data.indexOf("userApproved"));
                data = data.substring(0, data.indexOf(' '));
                String[] datas = data.split("=");
                if (datas != null && datas.length > 1) {
                    if (datas[1].equalsIgnoreCase("USER_APPROVED")) {
                        return true;
                    }
                }
            }
        }
        // A null configuration, no userApproved token, or any other value after '=' gives false.
        return false;
    }

    public static void setEncryptData(String key, String value) {
        try {
            // getBytes uses the platform default charset, the same one getDecryptData uses to
            // rebuild the String, so the two must stay paired.
            byte[] encryptedData = Aes.encrypt(value.getBytes(), SafetyUtil.getKey());
            if (encryptedData != null && encryptedData.length > 0) {
                StringBuilder sb = new StringBuilder("");
                for (int i = 0; i < encryptedData.length; i++) {
                    // Each byte is written as a signed decimal separated by '&', e.g. bytes {-12,
                    // 5, 100} become "-12&5&100"; getDecryptData parses exactly this form.
                    sb.append(encryptedData[i]);
                    if (i < encryptedData.length - 1){
                        sb.append("&");
                    }
                }
                if (sb.length() > 0) {
                    // Nothing is stored when encryption returns null or empty or throws, so any
                    // earlier value under the key stays.
                    UserDataManager.instance().putString(key, sb.toString());
                }
            }
        } catch (Exception e) {
        }
    }

    public static String getDecryptData(String key) {
        String value = UserDataManager.instance().getString(key);
        // Returns null when nothing is stored under the key, when any token fails to parse, or
        // when decryption throws.
        if (value != null && value.length() > 0) {
            String[] datas = value.split("&");
            if (datas != null && datas.length > 0) {
                byte[] encryptedData = new byte[datas.length];
                boolean isError = false;
                for (int i = 0; i < encryptedData.length; i++) {
                    try {
                        // Byte.parseByte accepts only -128..127, so a token such as "200" or "x"
                        // ends the loop and the method returns null.
                        encryptedData[i] = Byte.parseByte(datas[i]);
                    } catch (NumberFormatException e) {
                        isError = true;
                        break;
                    }
                }
                if (isError) {
                    return null;
                }
                try {
                    byte[] decrypteData = Aes.decrypt(encryptedData, SafetyUtil.getKey());
                    // Decoded with the platform default charset, matching the getBytes call in
                    // setEncryptData.
                    return new String(decrypteData);
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }

    public static Drawable getDrawable(Context context, int id){
        // From API 21 the ContextCompat route is used; older devices fall back to
        // Resources.getDrawable without a theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return ContextCompat.getDrawable(context, id);
        } else {
            return context.getResources().getDrawable(id);
        }
    }

    public static void SetWindowBrightness(ContentResolver contentResolver, Window window) {
        // System brightness is on a 0–255 scale, defaulting to 255 if the setting cannot be read;
        // e.g. a setting of 100 is raised to 178.5 and gives 0.7, while 255 gives 1.0.
        float brightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 255);
        WindowManager.LayoutParams params = window.getAttributes();
        params.screenBrightness = Math.max(brightness, BRIGHT_MINIMUM) / 255f;
        // Editing params alone does not apply it; setAttributes pushes the new brightness to this
        // window only, leaving the system setting as it is.
        window.setAttributes(params);
    }
}
