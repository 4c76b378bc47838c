/*
 * Shows a popup for set-top boxes in one of two modes, chosen by which show method runs: a list of
 * found boxes whose row taps report the row index, or a rename form whose confirm button reports
 * the box and its new name. Each show method stores its arguments in fields and then calls show on
 * the parent dialog. onCreateView later reads those fields to decide which layout areas to make
 * visible, so they must be set before the view is built. The inner adapter fills the list, and a
 * text watcher keeps a live EUC-KR byte count of the typed name.
 */
package com.priralio.alonelisten.ui.component;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.priralio.alonelisten.R;
import com.priralio.alonelisten.manager.UserDataManager;
import com.priralio.alonelisten.manager.remote.STBInfo;
import com.priralio.alonelisten.utils.Util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class MultiStbDIalog extends RemoconDialog {

    /**
     * Application context taken from the activity passed to a show method; used to build the
     * adapter and to get the input method service.
     */
    private Context mContext = null;
    private STBInfo mCurStb = null;
    private String mDIalogTitle = null;
    private int mPopupImageID = -1;
    private ArrayList<STBInfo> mStbList = null;
    /**
     * Set to true only by the rename show method; it decides whether the confirm button is shown
     * and wired to mBtnClickListener.
     */
    private boolean mBtnVisible = false;
    private MultiStbAdapter mAdapter = null;

    /**
     * Receives the list position of the tapped row, not the box itself.
     */
    public interface MultiSTBInterface {
        void OnMultiSTBClickEvent(int nIndex);
    }
    private MultiSTBInterface mListener = null;

    /**
     * Called from the confirm button with the box being renamed and either the typed name or a
     * fixed fallback name when the field is empty.
     */
    public interface STBModifyInterface {
        void OnModifySTBEvent(STBInfo stb, String strNewName);
    }
    private STBModifyInterface mModifyListener = null;

    // for rename
    public enum STB_PROCESS_TYPE {
        TYPE_FIND_MULTI_STB,
        TYPE_PAIRING_STB_MODIFY_NAME,
    };
    /**
     * Set by each show method; onCreateView shows the list area or the input area from it, and
     * neither while it is still null.
     */
    private STB_PROCESS_TYPE mProcessType;
    private STBInfo mModifySTB = null;
    private EditText mInputEdit = null;
    /**
     * Caps the character count through a length filter and the EUC-KR byte length through the text
     * watcher; Hangul takes two bytes in EUC-KR, so for Korean text the byte check is the tighter
     * one.
     */
    private final int MAX_STRING = 20;
    private NanumTextView mInputLimitText = null;
    /**
     * Prefilled into the input on the next build of the rename view instead of the default name;
     * set through setModifyLastName before the view is created.
     */
    private String mLastModifyName = null;

    public MultiStbDIalog() {
    }

    public MultiStbDIalog(boolean flag) {
        super(flag);
    }

    public MultiStbDIalog(boolean flag, RemoconDialog.onBackPressListener listener) {
        super(flag, listener);
    }

    /**
     * Binds each box to a row and forwards row taps to the listener given at construction; it
     * keeps the same list object the dialog holds, so RefreshListAdapter can redraw rows after
     * that list changes.
     */
    public class MultiStbAdapter extends BaseAdapter {
        private Context mContext = null;
        private STBInfo mCurSTB = null;
        private ArrayList<STBInfo> mStbList = null;
        private MultiSTBInterface mListener = null;
        public MultiStbAdapter(Context context, STBInfo curSTB, ArrayList<STBInfo> stbList,
                        MultiSTBInterface listener) {
            mContext = context;
            mCurSTB = curSTB;
            mStbList = stbList;
            mListener = listener;
        }

        /**
         * Caches a row's views in the row's tag so recycled rows skip the findViewById lookups.
         */
        public class ListHolder {
            RelativeLayout mBtnView = null;
            NanumTextView mNameView = null;
        }

        @Override
        public int getCount() {
            if (mStbList != null) {
                return mStbList.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int nPosition) {
            if (mStbList != null) {
                return mStbList.get(nPosition);
            }
            return null;
        }

        @Override
        public long getItemId(int nPosition) {
            return nPosition;
        }

        @Override
        public View getView(int nPosition, View coverView, ViewGroup parent) {
            ListHolder holder;
            if (coverView == null) {
                holder = new ListHolder();
                LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                coverView = inflater.inflate(R.layout.popup_multi_stb_list_item, parent, false);
                holder.mBtnView = (RelativeLayout) coverView.findViewById(R.id.list_item_multi_stb_btn_view);
                holder.mNameView = (NanumTextView) coverView.findViewById(R.id.list_item_multi_stb_title);
                coverView.setTag(holder);
            }
            else {
                holder = (ListHolder) coverView.getTag();
            }

            // The position is stored on the button at every bind, because a recycled row may now
            // stand for a different box; the click listener reads it back.
            holder.mBtnView.setTag(nPosition);
            holder.mBtnView.setOnClickListener(mBtnClickListener);

            STBInfo pIndex = mStbList.get(nPosition);
            String strName = pIndex.getName();
            // A name saved under the box's host address wins over the box's own name; a null or
            // empty saved string falls back to the box's name.
            String strSaveName = UserDataManager.instance().getString(pIndex.getHostAddress());

            if(strSaveName != null && strSaveName.length()>=1){
                holder.mNameView.setText(strSaveName);
            }else {
                holder.mNameView.setText(strName);
            }

            return coverView;
        }

        private View.OnClickListener mBtnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is always the Integer set in getView.
                int nTag = (Integer) v.getTag();
                if (mListener != null) {
                    mListener.OnMultiSTBClickEvent(nTag);
                }
            }
        };
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_multi_stb, container, false);

        if(mDIalogTitle != null){
            NanumBoldTextView nanumTitle = (NanumBoldTextView) view.findViewById(R.id.popup_multi_title_text);
            nanumTitle.setText(mDIalogTitle);
            nanumTitle.setVisibility(View.VISIBLE);
        }

        // -1 means no image; only the selection image gets a fixed size of 112.3 by 63 dp, while
        // other images keep the size from the layout.
        if(mPopupImageID > -1){
            RelativeLayout nanumBody = (RelativeLayout) view.findViewById(R.id.popup_multi_image_area);
            nanumBody.setVisibility(View.VISIBLE);

            ImageView imageView = (ImageView) view.findViewById(R.id.popup_multi_image);
            ViewGroup.LayoutParams params = imageView.getLayoutParams();

            if(mPopupImageID == R.mipmap.img_popup_select){
                params.width = (int)  Util.GetPixelFromDp(mActivity.getApplicationContext(), 112.3f);
                params.height = (int) Util.GetPixelFromDp(mActivity.getApplicationContext(), 63);
            }
            imageView.setLayoutParams(params);
            imageView.setImageResource(mPopupImageID);

        }

        if(mProcessType == STB_PROCESS_TYPE.TYPE_FIND_MULTI_STB){
            if(mStbList != null){
                LinearLayout nanumBody = (LinearLayout) view.findViewById(R.id.popup_multi_list_area);
                nanumBody.setVisibility(View.VISIBLE);

                mAdapter = new MultiStbAdapter(mContext, mCurStb, mStbList, mListener);
                ListView nanumListView = (ListView) view.findViewById(R.id.popup_multi_list_view);

                // More than four boxes cap the list at four 50 dp rows, so six boxes show four
                // rows and scroll; the 50 dp value is truncated to whole pixels before it is
                // multiplied by 4.
                if(mStbList.size() > 4){
                    ViewGroup.LayoutParams params = nanumListView.getLayoutParams();
                    params.height = (int) Util.GetPixelFromDp(mActivity.getApplicationContext(), 50)  * 4;
                    nanumListView.setLayoutParams(params);
                }
                nanumListView.setAdapter(mAdapter);
            }

        }else if(mProcessType == STB_PROCESS_TYPE.TYPE_PAIRING_STB_MODIFY_NAME){
            LinearLayout nanumBody = (LinearLayout) view.findViewById(R.id.popup_multi_pairing_input_area);
            nanumBody.setVisibility(View.VISIBLE);

            // initialize
            mInputEdit = (EditText) view.findViewById(R.id.popup_multi_pairing_input_edit);

            // save limit
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(MAX_STRING);
            mInputEdit.setFilters(FilterArray);

            // The watcher is added before the text is set below, so that setText already runs it.
            mInputEdit.addTextChangedListener(mChangedInputText);

            Button delBtn = (Button) view.findViewById(R.id.popup_multi_paring_input_cancle_btn);
            delBtn.setOnClickListener(mBtnClickListener);

            mInputLimitText = (NanumTextView) view.findViewById(R.id.popup_multi_pairing_input_text_size);

            // set last name
            if(mLastModifyName != null){
                mInputEdit.setText(mLastModifyName);
            }else {
                // set default name
                String strDefName = getDefaultSTBName();
                if(strDefName != null){
                    mInputEdit.setText(strDefName);
                }
            }

            // set position last
            mInputEdit.setSelection(mInputEdit.getText().length());

            // Sets the byte counter from the current text; when neither a last name nor a default
            // name was set above, this is the only update before typing.
            try {
                String str = mInputEdit.getText().toString();
                byte[] strBuf = str.getBytes("euc-kr");
                int nLength = strBuf.length;
                mInputLimitText.setText(String.valueOf(nLength));
            } catch (UnsupportedEncodingException e1) { }

            mInputEdit.requestFocus();
            // The keyboard is requested through a task posted 30 ms later rather than at once,
            // after focus has been requested.
            mInputEdit.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager mgr = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.showSoftInput(mInputEdit, 0);
                }
            }, 30);
        }

        // Only rename mode turns this on, so the confirm handler runs only where mInputEdit has
        // been set.
        if(mBtnVisible){
            Button btn = (Button) view.findViewById(R.id.popup_multi_button);
            btn.setTypeface(Typeface.DEFAULT_BOLD);
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(mBtnClickListener);
        }

        setOnCreateView(view);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public void ShowMultiStbDIalog(Activity activity, String strTitle, int nImageId, STBInfo curSTB,
                                   ArrayList<STBInfo> stbList, MultiSTBInterface listener){
        mContext = activity.getApplicationContext();
        mDIalogTitle = strTitle;
        mPopupImageID = nImageId;
        mCurStb = curSTB;
        mStbList = stbList;
        mBtnVisible = false;
        mListener = listener;
        mProcessType = STB_PROCESS_TYPE.TYPE_FIND_MULTI_STB;

        super.show(activity, "popup");
    }

    // for rename
    public void ShowMultiStbDialog(Activity activity, String strTitle, STBInfo modifyStb,
                                    ArrayList<STBInfo> stbList, STBModifyInterface listener){
        mContext = activity.getApplicationContext();
        mDIalogTitle = strTitle;
        mModifySTB = modifyStb;
        mStbList = stbList;
        mBtnVisible = true;
        mModifyListener = listener;
        mProcessType = STB_PROCESS_TYPE.TYPE_PAIRING_STB_MODIFY_NAME;

        super.show(activity, "popup");
    }

    /**
     * Does nothing until a list-mode view has been built, because mAdapter is created only there.
     */
    public void RefreshListAdapter(){
        if (mAdapter != null) {
            mAdapter.notifyDataSetInvalidated();
        }
    }


    /**
     * Shared by the clear button and the confirm button and dispatched by view id; clicks on any
     * other view do nothing.
     */
    private View.OnClickListener mBtnClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            switch(v.getId())
            {
                case R.id.popup_multi_paring_input_cancle_btn:
                {
                    if(mInputEdit != null){
                        // Clearing the text runs the watcher, which sets the byte counter to 0.
                        mInputEdit.setText("");
                    }
                }
                break;

                case R.id.popup_multi_button:
                {
                    // After trimming, a name of only spaces has length 0 and takes the fallback
                    // branch below.
                    String strInput = mInputEdit.getText().toString().trim();

                    if((strInput == null || strInput.length() < 1) && mModifyListener != null){
                        // set U+tv modify
                        mModifyListener.OnModifySTBEvent(mModifySTB, "U+tv");
                    }

                    // Names of 1 to 20 characters are reported; this branch and the fallback
                    // branch exclude each other, so at most one event fires per tap, and the
                    // handler itself does not dismiss the dialog.
                    if(strInput != null && strInput.length() > 0 && strInput.length() <= MAX_STRING && mModifyListener != null){
                        mModifyListener.OnModifySTBEvent(mModifySTB, strInput);
                    }
                }
                break;
            }
        }
    };

    private TextWatcher mChangedInputText = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            // Reads the field rather than s and shows the EUC-KR byte count, so a two-character
            // Hangul name shows 4.
            String str = mInputEdit.getText().toString();
            if(str != null && str.length() >=1){
                try
                {
                    byte[] strBuf = str.getBytes("euc-kr");
                    int nLength = strBuf.length;
                    mInputLimitText.setText(String.valueOf(nLength));
                }
                catch(UnsupportedEncodingException U_e){ }
            }else {
                mInputLimitText.setText(String.valueOf(0));
            }

        }

        @Override
        public void afterTextChanged(Editable s) {
            String str = mInputEdit.getText().toString();
            try{
                byte[] strBuf = str.getBytes("euc-kr");
                // While the text is over MAX_STRING bytes in EUC-KR, this removes the last
                // character. Editing the Editable here calls the watcher again, so it repeats
                // until the text fits.
                if(strBuf.length > MAX_STRING){
                    s.delete(s.length()-1, s.length());
                }
            }
            catch(UnsupportedEncodingException U_e){
                // nothing
            }
        }
    };

    /**
     * Takes effect only on the next onCreateView; a non-null value replaces the default name
     * there.
     */
    public void setModifyLastName(String strName){
        mLastModifyName = strName;
    }

    /**
     * Returns the untrimmed field text, unlike the confirm handler, or null until the rename view
     * has been built.
     */
    public String getModifyName() {
        if(mInputEdit != null){
            return mInputEdit.getText().toString();
        }
        return null;
    }

    /**
     * A stored count of 0 gives the plain default string, a count of 2 gives that string followed
     * by (2), and a negative count gives the box's own name; it calls getActivity, so the dialog
     * must be attached.
     */
    private String getDefaultSTBName(){
        int count = UserDataManager.instance().getInteger(UserDataManager.PREF_PAIRING_STB_COUNT);

        Context appContext = getActivity().getApplicationContext();
        String strReturn;

        if(count > -1) {
            String stbName = appContext.getString(R.string.multi_stb_default_name);
            if(count == 0){
                strReturn = stbName;
            }else {
                strReturn = String.format("%s(%d)", stbName, count);
            }
        }else {
            strReturn = mModifySTB.getName();
        }

        return strReturn;
    }
}
