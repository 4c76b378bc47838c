/*
 * Shows a bottom remote-control panel that switches among four inner panels (media keys, number
 * pad, voice and text search) and passes user input to an InnerListener as key codes, strings or
 * sound start and stop requests. One click listener dispatches on view id. Each tab click resets
 * the panels, then shows the chosen panel together with the shared back view. Typed search text is
 * copied into mInputString, and while the search tab is open a background task polls that field
 * and sends changes. mClovaSearch is shared state that decides whether number keys send key codes
 * or append text.
 */
package com.priralio.alonelisten.ui.remocon;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priralio.alonelisten.R;
import com.priralio.alonelisten.RemoconActivity;
import com.priralio.alonelisten.ui.RemoconView;
import com.priralio.alonelisten.ui.component.NanumBoldTextView;
import com.priralio.alonelisten.ui.component.RemoconEditText;
import com.priralio.alonelisten.utils.LogUtil;

public class RemoconBtnView extends RemoconView {
    private String TAG = this.getClass().getSimpleName();
    /**
     * Receives every output of this view. SEND_CODE carries an int key code, SEND_STRING carries
     * the whole current text rather than a change, and SEND_SOUND and STOP_SOUND carry null.
     * SEND_STRING may arrive on the polling thread as well as on the UI thread.
     */
    public interface InnerListener{
        public enum  ResultInnerType  { SEND_CODE, SEND_CHAR,SEND_STRING,SEND_SOUND,STOP_SOUND };
        public void onResultInnerView(ResultInnerType resultType, Object value);
    }


    private Context mContext = null;
    private InnerListener mListener = null;
    private RelativeLayout mBackView = null;
    private LinearLayout mInnerVodView = null;
    private LinearLayout mInnerNumberView = null;
    private LinearLayout mInnerSttView = null;
    private RelativeLayout mTextTab = null;
    private RelativeLayout mVodTab = null;
    private RelativeLayout mNumberTab = null;
    private RelativeLayout mVoiceTab = null;
    private NanumBoldTextView mVoiceResultText = null;
    private RelativeLayout mSearchView = null;
    private RemoconEditText mSearchEdit = null;
    private InputMethodManager mInputMng = null;
    /**
     * Current search text. The TextWatcher and the number keys write it on the UI thread, and the
     * polling thread reads it. It survives clearUI; only clearInput empties it, so reopening the
     * search tab restores the text.
     */
    private volatile String mInputString = "";
    /**
     * Last string the polling task sent. openSearchTab resets it to "" and the task compares it
     * with mInputString to detect changes.
     */
    private volatile String mSendString = "";
    /**
     * Non-null while a polling task is meant to run. openSearchTab starts a task only when this is
     * null, and clearUI stops the task and nulls it.
     */
    private KeyEventAsync mKeyEventAsync = null;
    private Boolean mClovaSearch = false;

    private ImageView mVoiceAnimation = null;

    public RemoconBtnView(Context context, InnerListener listener) {
        super(context);
        mContext = context;
        mListener = listener;

        // The layout is inflated with attachToRoot false and added as a single child at the end of
        // the constructor, once every lookup and listener is in place.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View btnView = inflater.inflate(R.layout.controller_btn_view, this, false);
        mBackView = (RelativeLayout) btnView.findViewById(R.id.remocon_btn_back_view);
        // Every panel starts hidden, so only the tab bar shows until a tab is clicked.
        mBackView.setVisibility(View.GONE);

        mInnerVodView = (LinearLayout) btnView.findViewById(R.id.remocon_btn_inner_vod_layout);
        mInnerVodView.setVisibility(View.GONE);
        mInnerVodView.setOnClickListener(mBtnClickListener);

        mInnerNumberView = (LinearLayout) btnView.findViewById(R.id.remocon_btn_inner_number_layout);
        mInnerNumberView.setVisibility(View.GONE);
        mInnerNumberView.setOnClickListener(mBtnClickListener);

        mInnerSttView = (LinearLayout) btnView.findViewById(R.id.remocon_btn_inner_stt_layout);
        mInnerSttView.setVisibility(View.GONE);
        mInnerSttView.setOnClickListener(mBtnClickListener);

        mVoiceResultText = (NanumBoldTextView)btnView.findViewById(R.id.remocon_stt_result_text);

        mSearchView = (RelativeLayout)btnView.findViewById(R.id.remocon_search_layout);
        mSearchView.setOnClickListener(mBtnClickListener);
        mSearchView.setVisibility(View.GONE);

        View searchCancleBtn = btnView.findViewById(R.id.search_cancle_btn);
        searchCancleBtn.setOnClickListener(mBtnClickListener);

        mSearchEdit = (RemoconEditText) btnView.findViewById(R.id.search_edit_text_view);
        mSearchEdit.setListener(new RemoconEditText.EditTextListener() {
            // Clears the mode, stops polling, hides the panels and drops the kept text, the same
            // reset the back view performs.
            @Override
            public void OnEditTextCallback() {
                mClovaSearch = false;
                clearUI();
                clearInput();
            }
        });
        mSearchEdit.setOnEditorActionListener(mEditListener);
        mSearchEdit.addTextChangedListener(mKeyInputListener);
        mInputMng = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        mBackView.setOnClickListener(mBtnClickListener);

        mTextTab = (RelativeLayout) btnView.findViewById(R.id.remocon_menu_text_tab);
        mTextTab.setOnClickListener(mBtnClickListener);

        mVodTab = (RelativeLayout) btnView.findViewById(R.id.remocon_menu_vod_tab);
        mVodTab.setOnClickListener(mBtnClickListener);

        mNumberTab = (RelativeLayout) btnView.findViewById(R.id.remocon_menu_number_tab);
        mNumberTab.setOnClickListener(mBtnClickListener);

        mVoiceTab = (RelativeLayout)btnView.findViewById(R.id.remocon_menu_stt_tab);
        mVoiceTab.setOnClickListener(mBtnClickListener);

        View menuBtn1 = btnView.findViewById(R.id.key_control_media_rewind);
        menuBtn1.setOnClickListener(mBtnClickListener);
        View menuBtn2 = btnView.findViewById(R.id.key_control_media_stop);
        menuBtn2.setOnClickListener(mBtnClickListener);
        View menuBtn3 = btnView.findViewById(R.id.key_control_media_play_pause);
        menuBtn3.setOnClickListener(mBtnClickListener);
        View menuBtn4 = btnView.findViewById(R.id.key_control_media_fast_forward);
        menuBtn4.setOnClickListener(mBtnClickListener);

        View input0Btn = btnView.findViewById(R.id.input_keyboard_num0);
        input0Btn.setOnClickListener(mBtnClickListener);

        View input1Btn = btnView.findViewById(R.id.input_keyboard_num1);
        input1Btn.setOnClickListener(mBtnClickListener);

        View input2Btn = btnView.findViewById(R.id.input_keyboard_num2);
        input2Btn.setOnClickListener(mBtnClickListener);

        View input3Btn = btnView.findViewById(R.id.input_keyboard_num3);
        input3Btn.setOnClickListener(mBtnClickListener);

        View input4Btn = btnView.findViewById(R.id.input_keyboard_num4);
        input4Btn.setOnClickListener(mBtnClickListener);

        View input5Btn = btnView.findViewById(R.id.input_keyboard_num5);
        input5Btn.setOnClickListener(mBtnClickListener);

        View input6Btn = btnView.findViewById(R.id.input_keyboard_num6);
        input6Btn.setOnClickListener(mBtnClickListener);

        View input7Btn = btnView.findViewById(R.id.input_keyboard_num7);
        input7Btn.setOnClickListener(mBtnClickListener);

        View input8Btn = btnView.findViewById(R.id.input_keyboard_num8);
        input8Btn.setOnClickListener(mBtnClickListener);

        View input9Btn = btnView.findViewById(R.id.input_keyboard_num9);
        input9Btn.setOnClickListener(mBtnClickListener);

        View inputDelBtn = btnView.findViewById(R.id.input_keyboard_del);
        inputDelBtn.setOnClickListener(mBtnClickListener);

        View inputOkBtn = btnView.findViewById(R.id.input_keyboard_ok);
        inputOkBtn.setOnClickListener(mBtnClickListener);

        View sttBtn = btnView.findViewById(R.id.remocon_stt_btn);
        sttBtn.setOnClickListener(mBtnClickListener);

        mVoiceAnimation = (ImageView)btnView.findViewById(R.id.remocon_stt_animation);
        // The frame animation is started once here. Later calls only change the view's visibility
        // and never restart it.
        AnimationDrawable sttAnimation = (AnimationDrawable)mVoiceAnimation.getBackground();
        sttAnimation.start();
        mVoiceAnimation.setVisibility(View.GONE);
        addView(btnView);
    }

    public void setClovaSearch(Boolean clovaSearch){
        mClovaSearch = clovaSearch;
    }

    /**
     * Empties only the kept text. The edit box contents and mSendString are left as they are.
     */
    public void clearInput(){
        mInputString = "";
    }

    /**
     * Stops polling by clearing the work flag. The loop sees the flag only after its current
     * sleep, so the task can run for up to 1000 ms more. Nulling the field lets the next
     * openSearchTab start a new task.
     */
    public void clearUI(){
        if(mKeyEventAsync != null) {
            mKeyEventAsync.setWorkFlag(false);
            mKeyEventAsync = null;
        }
        clearUIOption();
    }

    /**
     * Resets the view without touching the polling task, which lets openSearchTab keep a running
     * task. STOP_SOUND is sent on every call, even when the voice panel was not open.
     */
    public void clearUIOption(){
        mInputMng.hideSoftInputFromWindow(mSearchEdit.getWindowToken(), 0);

        mBackView.setVisibility(View.GONE);
        mSearchView.setVisibility(View.GONE);
        mInnerVodView.setVisibility(View.GONE);
        mInnerNumberView.setVisibility(View.GONE);
        mInnerSttView.setVisibility(View.GONE);
        mTextTab.setBackgroundResource(R.drawable.bottom_btn_bg);
        mVodTab.setBackgroundResource(R.drawable.bottom_btn_bg);
        mNumberTab.setBackgroundResource(R.drawable.bottom_btn_bg);
        mVoiceTab.setBackgroundResource(R.drawable.bottom_btn_bg);
        mTextTab.setSelected(false);
        mVodTab.setSelected(false);
        mNumberTab.setSelected(false);
        mVoiceTab.setSelected(false);

        setVoiceAnimationVisible(false);

        if(mListener != null) mListener.onResultInnerView(InnerListener.ResultInnerType.STOP_SOUND,null);
    }

    /**
     * Uses clearUIOption rather than clearUI, so a polling task that is already running keeps
     * going instead of being restarted.
     */
    public void openSearchTab(boolean clova){
        mClovaSearch = clova;

        clearUIOption();
        mTextTab.setSelected(true);
        mTextTab.setBackgroundResource(R.color.bottom_menu_btn_press);
        mBackView.setVisibility(View.VISIBLE);
        mSearchView.setVisibility(View.VISIBLE);
        // setText fires the TextWatcher, which writes the same value back into mInputString. The
        // next line then puts the cursor after the last character.
        mSearchEdit.setText(mInputString);
        mSearchEdit.setSelection(mSearchEdit.getText().length());
        mSearchEdit.requestFocus();
        // The keyboard is shown 30 ms later on the UI thread, after requestFocus has returned,
        // instead of in the same call.
        mSearchEdit.postDelayed(new Runnable() { @Override public void run() { mInputMng.showSoftInput(mSearchEdit,0); } },30);
        // An empty string is sent on every open and kept as the last value sent, so any restored
        // text reaches the listener through the polling task, one interval later.
        if(mListener != null) mListener.onResultInnerView(InnerListener.ResultInnerType.SEND_STRING,"");
        // Records "" as sent, matching the empty string just passed to the listener, so the task's
        // first comparison is against that.
        mSendString = "";

        if(mKeyEventAsync == null) {
            mKeyEventAsync = new KeyEventAsync();
            mKeyEventAsync.setWorkFlag(true);
            // Runs on the thread pool rather than the default serial executor, because the loop
            // never ends by itself and would otherwise hold up other AsyncTasks queued serially.
            mKeyEventAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
        }
    }

    /**
     * True when the back view or any inner panel is showing. The tab bar itself is not counted.
     */
    public boolean isBottomViewVisible(){
        if(mBackView.getVisibility() == View.VISIBLE ||
                mSearchView.getVisibility() == View.VISIBLE ||
                mInnerVodView.getVisibility() == View.VISIBLE ||
                mInnerNumberView.getVisibility() == View.VISIBLE ||
                mInnerSttView.getVisibility() == View.VISIBLE){
            return true;
        }
        return false;
    }

    public void setVoiceResultText(String resultText){
        // Null or empty results are ignored, so the text shown before stays.
        if(resultText != null && resultText.length() > 0){
            mVoiceResultText.setText(resultText);
        }
    }

    public void setVoiceAnimationVisible(boolean visible){
        if(visible){
            mVoiceAnimation.setVisibility(View.VISIBLE);
        }else{
            mVoiceAnimation.setVisibility(View.GONE);
        }
    }

    private OnClickListener mBtnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            //(0~9 - 7~16), Enter-66, Esc-KeyEvent.KEYCODE_BACK,del-67, volume_down-25, volume_up-24 power-26.
            switch (v.getId()){
                case R.id.remocon_menu_vod_tab:
                    // Clicking the tab that is already open returns at once, with no reset and no
                    // STOP_SOUND.
                    if(mInnerVodView.getVisibility() == View.VISIBLE) return;
                    // clearUI, not clearUIOption, so leaving the search tab also stops the polling
                    // task.
                    clearUI();
                    mVodTab.setSelected(true);
                    mVodTab.setBackgroundResource(R.color.bottom_menu_btn_press);
                    mBackView.setVisibility(View.VISIBLE);
                    mInnerVodView.setVisibility(View.VISIBLE);
                    break;
                case R.id.remocon_menu_number_tab:
                    if(mInnerNumberView.getVisibility() == View.VISIBLE) return;
                    clearUI();
                    mNumberTab.setSelected(true);
                    mNumberTab.setBackgroundResource(R.color.bottom_menu_btn_press);
                    mBackView.setVisibility(View.VISIBLE);
                    mInnerNumberView.setVisibility(View.VISIBLE);
                    break;
                case R.id.remocon_menu_text_tab:
                    if(mSearchView.getVisibility() == View.VISIBLE) return;
                    // Passes the current mode through, so opening the text tab does not change
                    // mClovaSearch.
                    openSearchTab(mClovaSearch);
                    break;
                case R.id.remocon_menu_stt_tab:
                    if(mInnerSttView.getVisibility() == View.VISIBLE) return;
                    clearUI();
                    mVoiceTab.setSelected(true);
                    mVoiceTab.setBackgroundResource(R.color.bottom_menu_btn_press);
                    mBackView.setVisibility(View.VISIBLE);
                    mInnerSttView.setVisibility(View.VISIBLE);

                    // The ready prompt replaces any earlier voice result each time the voice panel
                    // opens.
                    setVoiceResultText(mContext.getString(R.string.voice_text_ready));
                    // The search key code is sent only on the first entry into voice mode.
                    // mClovaSearch then stays true, and number keys append text instead of sending
                    // key codes, until the back view, the search action or the edit box callback
                    // resets it.
                    if(!mClovaSearch){
                        if(mListener != null) mListener.onResultInnerView(InnerListener.ResultInnerType.SEND_CODE,RemoconActivity.KEY_CODE_SEARCH);
                    }
                    mClovaSearch = true;
                    break;
                case R.id.remocon_btn_back_view:
                    // Full reset: panels hidden, polling stopped, kept text dropped and the mode
                    // cleared, so number keys send key codes again.
                    clearUI();
                    clearInput();
                    mClovaSearch = false;
                    break;
//----------------------------------------- vod tap--------------------------------------------------------------------------------
                case R.id.key_control_media_rewind:
                    // The media keys send their KeyEvent codes unchanged whatever mClovaSearch is.
                    if(mListener != null) mListener.onResultInnerView(InnerListener.ResultInnerType.SEND_CODE,KeyEvent.KEYCODE_MEDIA_REWIND);
                    break;
                case R.id.key_control_media_stop:
                    if(mListener != null) mListener.onResultInnerView(InnerListener.ResultInnerType.SEND_CODE,KeyEvent.KEYCODE_MEDIA_STOP);
                    break;
                case R.id.key_control_media_play_pause:
                    if(mListener != null) mListener.onResultInnerView(InnerListener.ResultInnerType.SEND_CODE,KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                    break;
                case R.id.key_control_media_fast_forward:
                    if(mListener != null) mListener.onResultInnerView(InnerListener.ResultInnerType.SEND_CODE,KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
                    break;
//----------------------------------------- number tap--------------------------------------------------------------------------------
                // In clova search mode every number key falls through to append its label text
                case R.id.input_keyboard_num0:
                    if(!mClovaSearch){
                        if(mListener != null) mListener.onResultInnerView(InnerListener.ResultInnerType.SEND_CODE,KeyEvent.KEYCODE_0);
                        return;
                    }
                case R.id.input_keyboard_num1:
                    if(!mClovaSearch){
                        if(mListener != null) mListener.onResultInnerView(InnerListener.ResultInnerType.SEND_CODE,KeyEvent.KEYCODE_1);
                        return;
                    }
                case R.id.input_keyboard_num2:
                    if(!mClovaSearch){
                        if(mListener != null) mListener.onResultInnerView(InnerListener.ResultInnerType.SEND_CODE,KeyEvent.KEYCODE_2);
                        return;
                    }
                case R.id.input_keyboard_num3:
                    if(!mClovaSearch){
                        if(mListener != null) mListener.onResultInnerView(InnerListener.ResultInnerType.SEND_CODE,KeyEvent.KEYCODE_3);
                        return;
                    }
                case R.id.input_keyboard_num4:
                    if(!mClovaSearch){
                        if(mListener != null) mListener.onResultInnerView(InnerListener.ResultInnerType.SEND_CODE,KeyEvent.KEYCODE_4);
                        return;
                    }
                case R.id.input_keyboard_num5:
                    if(!mClovaSearch){
                        if(mListener != null) mListener.onResultInnerView(InnerListener.ResultInnerType.SEND_CODE,KeyEvent.KEYCODE_5);
                        return;
                    }
                case R.id.input_keyboard_num6:
                    if(!mClovaSearch){
                        if(mListener != null) mListener.onResultInnerView(InnerListener.ResultInnerType.SEND_CODE,KeyEvent.KEYCODE_6);
                        return;
                    }
                case R.id.input_keyboard_num7:
                    if(!mClovaSearch){
                        if(mListener != null) mListener.onResultInnerView(InnerListener.ResultInnerType.SEND_CODE,KeyEvent.KEYCODE_7);
                        return;
                    }
                case R.id.input_keyboard_num8:
                    if(!mClovaSearch){
                        if(mListener != null) mListener.onResultInnerView(InnerListener.ResultInnerType.SEND_CODE,KeyEvent.KEYCODE_8);
                        return;
                    }
                case R.id.input_keyboard_num9:
                    if(!mClovaSearch){
                        if(mListener != null) mListener.onResultInnerView(InnerListener.ResultInnerType.SEND_CODE,KeyEvent.KEYCODE_9);
                        return;
                    }
                    // Reached only by falling through with mClovaSearch true. It reads the label
                    // of the clicked key from its first child, which must be a NanumBoldTextView.
                    // For example, with mInputString "12", pressing the key labelled 3 makes "123"
                    // and sends it at once. The number tab click already stopped polling, so the
                    // text is sent here directly.
                    String inputNum = ((NanumBoldTextView)(((ViewGroup)v).getChildAt(0))).getText().toString();
                    mInputString += inputNum;
                    if(mListener != null) mListener.onResultInnerView(InnerListener.ResultInnerType.SEND_STRING,mInputString);
                    break;
                case R.id.input_keyboard_del:
                    //(0~9 - 7~16), Enter-66, Esc-KeyEvent.KEYCODE_BACK,del-67, volume_down-25, volume_up-24,power-26.
                    if(mListener != null) mListener.onResultInnerView(InnerListener.ResultInnerType.SEND_CODE,KeyEvent.KEYCODE_DEL);
                    break;
                case R.id.input_keyboard_ok:
                    //(0~9 - 7~16), Enter-66, Esc-KeyEvent.KEYCODE_BACK,del-67, volume_down-25, volume_up-24, power-26.
                    if(mListener != null) mListener.onResultInnerView(InnerListener.ResultInnerType.SEND_CODE,KeyEvent.KEYCODE_ENTER);
                    break;
//----------------------------------------- voice tap--------------------------------------------------------------------------------
                case R.id.remocon_stt_btn:
                    // Voice input is only requested here. The result text and the animation are
                    // set from outside through setVoiceResultText and setVoiceAnimationVisible.
                    if(mListener != null) mListener.onResultInnerView(InnerListener.ResultInnerType.SEND_SOUND,null);
                    break;
                case R.id.search_cancle_btn:
                    // setText("") empties mInputString through the TextWatcher, and the empty
                    // string is also sent right away rather than waiting for the next poll.
                    mSearchEdit.setText("");
                    if(mListener != null) mListener.onResultInnerView(InnerListener.ResultInnerType.SEND_STRING,"");
                    break;
            }
        }
    };

    /**
     * Returns true for every editor action, so all of them are consumed. Only the search action
     * sends enter and closes the panel. mInputString is kept, so the text comes back when the tab
     * reopens.
     */
    private TextView.OnEditorActionListener mEditListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if(actionId == EditorInfo.IME_ACTION_SEARCH){
                if(mListener != null) mListener.onResultInnerView(InnerListener.ResultInnerType.SEND_CODE,KeyEvent.KEYCODE_ENTER);
                clearUI();
                mClovaSearch = false;
            }
            return true;
        }
    };

    /**
     * Copies the whole text on every change, including changes made by setText, so mInputString
     * always mirrors the edit box.
     */
    private TextWatcher mKeyInputListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mInputString = s.toString();
        }
        @Override
        public void afterTextChanged(Editable s) { }
    };

    /**
     * Background poller that runs while the search tab is open. It is created and started only by
     * openSearchTab and stopped only through setWorkFlag.
     */
    private class KeyEventAsync extends AsyncTask<Void, Void, Void> {
        /**
         * Written on the UI thread and read by the polling loop, so it is volatile to make the
         * stop request visible to the loop.
         */
        private volatile boolean mWork = true;
        /**
         * Poll interval in milliseconds, used before the first pass, after a send and when nothing
         * changed.
         */
        private final int sleepTime = 1000;
        /**
         * Stopping is cooperative. The thread is not interrupted, so the current sleep always runs
         * to its end.
         */
        public void setWorkFlag(boolean flag){
            mWork = flag;
        }
        @Override
        protected void onPreExecute() {
            LogUtil.e(TAG, "=============== Key Event thread start =============");
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(Void... params) {
            // Polls every 1000 ms and sends mInputString only when it differs from the last value
            // sent, so at most one SEND_STRING goes out per second and in-between edits are
            // skipped. For example, typing "a", "ab", "abc" within one sleep sends only "abc". The
            // listener is called here on the background thread, not the UI thread. The first pass
            // waits one interval too, so text kept from an earlier open goes out after the empty
            // string that openSearchTab sends just before it starts this task.
            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                LogUtil.e(TAG, e.getMessage());
            }
            // The flag is checked once per pass, between sleeps, so a pass that has started still
            // sends before the loop exits.
            while (mWork){
                if (!mSendString.equals(mInputString)) {
                    if(mListener != null) mListener.onResultInnerView(InnerListener.ResultInnerType.SEND_STRING, mInputString);
                    mSendString = mInputString;

                    LogUtil.e(TAG, "SEND = "+mSendString);
                    try {
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException e) {
                        LogUtil.e(TAG, e.getMessage());
                    }
                } else {
                    try {
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException e) {
                        LogUtil.e(TAG, e.getMessage());
                    }
                }
            }
            // Returning from the loop hands control back to the UI thread, where onPostExecute
            // runs.
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread once the loop has seen the cleared flag and returned.
            LogUtil.e(TAG, "=============== Send keycode thread end =============");
            super.onPostExecute(result);
        }
    }
}
