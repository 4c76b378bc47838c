/*
 * Text view that, when constructed, applies a bold font read from a system font file and turns off
 * extra font padding. The font is loaded once into a static field shared by every instance; a
 * failed load leaves it null, so the next construction tries again.
 */
package com.priralio.alonelisten.ui.component;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.priralio.alonelisten.utils.LogUtil;

public class NanumBoldTextView extends TextView {

    /**
     * Shared by instances of this class only; NanumTextView keeps its own field.
     */
    public static Typeface typeface = null;

    public NanumBoldTextView(Context context) {
        this(context, null);
    }

    public NanumBoldTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NanumBoldTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTypeface();
        setIncludeFontPadding(false);
    }

    private void applyTypeface() {
        try {
            if(typeface == null) {
                typeface = getCustomFont();
            }
            setTypeface(typeface);
        } catch (Exception e) {
            LogUtil.e("say", e.getMessage());
        }
    }



    /**
     * Returns null when the file cannot be read.
     */
    private Typeface getCustomFont() {
        Typeface tf = null;
        try{
          tf = Typeface.createFromFile("/system/fonts/DroidSans-Bold.ttf");
        }
        catch(Exception e){
            //nothing
        }

        return tf;
    }
}
