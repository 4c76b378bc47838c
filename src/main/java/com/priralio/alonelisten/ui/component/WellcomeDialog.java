/*
 * Full-screen welcome pop-up on RemoconDialog with a single close button, added in code to the
 * layout's button area. show() records the application context and the click listener.
 * onCreateView uses the context for the button label, and a tap on the button is passed to that
 * listener.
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

import com.priralio.alonelisten.R;
import com.priralio.alonelisten.utils.Util;

/**
 * 팝업 설정을 위한 class
 * dialog fragment 형태의 class 사용
 * 
 */
public class WellcomeDialog extends RemoconDialog{

	//버튼 문구 리소스 조회용 Context
	private Context mContext = null;
	
	//Button 클릭 리스너
	private View.OnClickListener mPopupListener = null;
	
	public WellcomeDialog(){
		super();
	}

	public WellcomeDialog(boolean fullscreenmode) {
		super(fullscreenmode);
	}

	public WellcomeDialog(boolean fullscreenmode, onBackPressListener listener) {
		super(fullscreenmode, listener);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Forces full-screen mode before super.onCreate, overriding any constructor argument, so
		// the base onCreate sees the flag.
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
		View dlgvw = inflater.inflate(R.layout.wellcome_dialog, container, false);
		
		LinearLayout listarea = (LinearLayout) dlgvw.findViewById(R.id.wellcome_btn_area);
		
		Button btn = new Button(inflater.getContext());
		btn.setBackgroundResource(R.drawable.popup_right_btn);
		btn.setTextColor(Color.parseColor("#ffffff"));
		btn.setGravity(Gravity.CENTER);
		btn.setTextSize(18);
		btn.setText(mContext.getString(R.string.close));
		btn.setTypeface(Typeface.DEFAULT_BOLD);
		btn.setOnClickListener(btnClickListener);
		
		// Width 0 with weight 1 makes the button fill the row's free width; the height is then set
		// to 53 dp in pixels through Util.GetPixelFromDp.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
		lp.height = (int) Util.GetPixelFromDp(mActivity.getApplicationContext(), 53);
		listarea.addView(btn, lp);
		
		setOnCreateView(dlgvw);
		
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * 버튼 클릭시 발생되는 event
	 */
	private View.OnClickListener btnClickListener = new View.OnClickListener(){
		public void onClick(View v){
			// The null check lets the dialog be shown without a listener, in which case the tap is
			// ignored.
			if(null != mPopupListener) {
				mPopupListener.onClick(v);
			}

		}
	};

	/**
	 * 다이얼로그 show 처리
	 */
	public void show(Activity activity, View.OnClickListener listener) {
		// Set before super.show, since onCreateView reads mContext to label the button.
		mContext = activity.getApplicationContext();
		mPopupListener = listener;
		super.show(activity, "wellcome");
	}
}
