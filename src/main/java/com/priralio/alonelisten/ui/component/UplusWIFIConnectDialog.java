/*
 * Full-screen pop-up built on RemoconDialog, with one confirm button and a "show again" checkbox
 * whose toggled value is kept in show_type. show() stores the application context and the click
 * listener before handing off to RemoconDialog. onCreateView later reads both, so show() is the
 * entry point, and a tap on the button is passed on to that listener.
 */
package com.priralio.alonelisten.ui.component;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priralio.alonelisten.R;
import com.priralio.alonelisten.utils.Util;

/**
 * 팝업 설정을 위한 class
 * dialog fragment 형태의 class 사용
 * 
 */
public class UplusWIFIConnectDialog extends RemoconDialog{

	//버튼 문구 리소스 조회용 Context
	private Context mContext = null;
	
	//Button 클릭 리스너
	private View.OnClickListener mPopupListener = null;
	
	public UplusWIFIConnectDialog(){
		super();
	}

	public UplusWIFIConnectDialog(boolean fullscreenmode) {
		super(fullscreenmode);
	}

	public UplusWIFIConnectDialog(boolean fullscreenmode, onBackPressListener listener) {
		super(fullscreenmode, listener);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Forces full-screen mode before super.onCreate, whatever the constructor argument was, so
		// the base onCreate already sees the flag.
		setFullScreenMode(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View dlgvw = inflater.inflate(R.layout.upluswificonnect_dialog, container, false);
		
		LinearLayout listarea = (LinearLayout) dlgvw.findViewById(R.id.wellcome_btn_area);
		
		Button btn = new Button(inflater.getContext());
		btn.setBackgroundResource(R.drawable.popup_left_btn);
		btn.setTextColor(Color.parseColor("#ffffff"));
		btn.setGravity(Gravity.CENTER);
		btn.setTextSize(18);
		btn.setText(mContext.getString(R.string.ok));
		btn.setTypeface(Typeface.DEFAULT_BOLD);
		btn.setOnClickListener(btnClickListener);
		
		// Width 0 with weight 1 lets the button take the row's free width; the height is then
		// replaced with 53 dp converted to pixels.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
		lp.height = (int) Util.GetPixelFromDp(mActivity.getApplicationContext(), 53);
		listarea.addView(btn, lp);
		
		setOnCreateView(dlgvw);

		mSwitchShowAgain = (Button) dlgvw.findViewById(R.id.switch_show_again);
		mTxtShowAgain = (TextView) dlgvw.findViewById(R.id.txt_show_again);

		// Each tap flips show_type and swaps the text colour and checkbox image to match, starting
		// from unchecked (false).
		mSwitchShowAgain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!show_type) {
					mTxtShowAgain.setTextColor(Color.parseColor("#333333"));
					mSwitchShowAgain.setBackgroundResource(R.mipmap.btn_checkbox_select);
					show_type = true;
				} else {
					mTxtShowAgain.setTextColor(Color.parseColor("#a1a2a2"));
					mSwitchShowAgain.setBackgroundResource(R.mipmap.btn_checkbox_nor);
					show_type = false;
				}
			}
		});
		
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * Forwards the click to the listener given to show(); with none set, the tap is ignored.
	 */
	private View.OnClickListener btnClickListener = new View.OnClickListener(){
		public void onClick(View v){
			if(null != mPopupListener) {
				mPopupListener.onClick(v);
			}

		}
	};

	private Button mSwitchShowAgain;

	private TextView mTxtShowAgain;

	public Boolean show_type = false;

	/**
	 * 다이얼로그 show 처리
	 */
	public void show(Activity activity, View.OnClickListener listener) {
		// Must run before super.show, because onCreateView reads mContext to label the button and
		// would throw NullPointerException if it were null.
		mContext = activity.getApplicationContext();
		mPopupListener = listener;
		super.show(activity, "upluswifi");
	}

}
