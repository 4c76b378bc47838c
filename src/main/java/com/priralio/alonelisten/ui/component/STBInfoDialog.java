package com.priralio.alonelisten.ui.component;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.priralio.alonelisten.R;
import com.priralio.alonelisten.manager.remote.STBInfo;

import java.util.ArrayList;

/**
 * STB 정보를 표시할 STB Info Dialog
 */
public class STBInfoDialog extends RemoconDialog{

	/** 팝업에 표시할 Title */
	private String mTitle = null;
	/** 표시할 STB 정보 */
	private STBInfo mSTB = null;
	/** 팝업의 버튼 리스트 */
	private ArrayList<String> mBtnList = null;
	/** 팝업내 버튼들의 Click 리스너 */
	private View.OnClickListener mListener = null;

	/** STBInfoDialog 생성자 */
	public STBInfoDialog(){
		// ShowSTBInfoDialog must run before the view is built, because onCreateView calls methods
		// on mSTB and mTitle without checking them.
		super();
	}

	/**
	 * View 생성시
	 * 다이얼로그 창 스타일을 설정한다.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getDialog().setCanceledOnTouchOutside(false);
		setStyle(STYLE_NO_FRAME, android.R.style.Theme);
	}

	/**
	 * UI 생성
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View dlgvw = inflater.inflate(R.layout.popup_stb_info, container, false);

		//Popup Title 설정
		final NanumBoldTextView titleView = (NanumBoldTextView) dlgvw.findViewById(R.id.popup_stb_info_title);
		titleView.setText(mTitle);

		TextView wifi_name = (TextView) dlgvw.findViewById(R.id.popup_stb_info_wifi_name);

		WifiManager wm = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wm.getConnectionInfo();
		// Android usually returns the SSID wrapped in double quotes, and it is shown exactly as
		// returned.
		String wifiName = wifiInfo.getSSID();
		wifi_name.setText(wifiName);

		TextView wifi_state = (TextView) dlgvw.findViewById(R.id.popup_stb_info_wifi_state);
		// The state text is always the "connected" string. It is not read from wifiInfo.
		wifi_state.setText(getString(R.string.stb_info_wifi_state_connect));

		TextView model = (TextView) dlgvw.findViewById(R.id.popup_stb_info_model);
		model.setText(mSTB.getName());

		TextView firmware = (TextView) dlgvw.findViewById(R.id.popup_stb_info_frimware);
		firmware.setText(mSTB.getFirmwareVersion());

		Button btn = (Button) dlgvw.findViewById(R.id.popup_stb_info_button);
		btn.setTypeface(Typeface.DEFAULT_BOLD);
		// The single layout button uses the caller's listener directly. A null listener leaves the
		// button without a click handler.
		btn.setOnClickListener(mListener);

		// dlgvw is handed to the base class before the base onCreateView is asked for the view to
		// return.
		setOnCreateView(dlgvw);

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * STB 정보 팝업 Show 메소드
	 * 팝업을 Show하기 위한 값을 설정하고 팝업을 활성화 시킨다.
	 * @param activity 팝업을 보여줄 액티비티
	 * @param str 팝업 타이틀 텍스트
	 * @param info 팝업에 표시할 STB 정보
	 * @param btnList 팝업에 표시할 버튼 텍스트 리스트
	 * @param listener 팝업내 버튼 Click 리스너
	 */
	public void ShowSTBInfoDialog(Activity activity, String str, STBInfo info, ArrayList<String> btnList, View.OnClickListener listener) {
		mTitle = str;
		mSTB = info;
		mBtnList = btnList;
		mListener = listener;
		// The dialog is shown with the fragment tag "popup".
		super.show(activity, "popup");
	}

}
