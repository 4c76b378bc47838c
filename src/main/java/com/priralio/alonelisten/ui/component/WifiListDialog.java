/*
 * Scans for nearby Wi-Fi networks and shows them in a dialog list, which can also carry a popup
 * title, image, message, animation, retry count, input field and buttons. show() stores the popup
 * settings and calls the superclass show. onCreateView then registers a receiver for scan-result
 * broadcasts, starts a scan and builds the views. Each broadcast rebuilds myCellList in
 * scanWifiList, rebinds it through renewWifiList and posts another scan ten seconds later. A row
 * click unregisters the receiver and hands that row's values to the WifiListDialoglistener;
 * onDestroy also unregisters, and isreg keeps the two calls from clashing.
 */
package com.priralio.alonelisten.ui.component;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priralio.alonelisten.R;
import com.priralio.alonelisten.utils.LogUtil;
import com.priralio.alonelisten.utils.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;

public class WifiListDialog extends RemoconDialog
{
    private final String TAG = "WifiListDialog";

    //커스텀 어뎁터
    ListViewAdapter customadapter;
    /**
     * Shared with the inner adapter: each ListViewAdapter constructor reassigns it, and getView
     * uses it to inflate rows.
     */
    private LayoutInflater infl;
    //ArrayList 선언
    private ArrayList<ListVO> myCellList;
    private ListView listView;
    private WifiManager wifi_Manager;
    private String nameOfWifi;
    private String typeOfWifi;
    private String strengthOfWifi;
    /**
     * Called without a null check in the item click handler, so it must be set through
     * setItemclickListener before any row is clicked.
     */
    private WifiListDialoglistener wll;
    private List<ScanResult> scanResult;
    private TextView nowScanning;
    private IntentFilter filter;
    private Timer timer;
    /**
     * True from registration in onCreateView until unregisterReceiver runs.
     */
    private boolean isreg = false;
    private int scroll_position;
    /**
     * Result of the last startScan call; it is only logged.
     */
    private boolean isScanSuccessed = true;
    /**
     * Used for the Wi-Fi service, for receiver registration and for adapters; only the
     * three-argument constructor assigns it.
     */
    private Context context;

    private LinearLayout mButtonArea;
    private EditText mInputText;
    private boolean mIsInputMode;
    /**
     * A value of -1 hides the animation area; mPopupImageID and mRetryCnt use -1 the same way.
     */
    private int mPopupAnimationID;
    private ArrayList<String> mPopupButtonList;
    private int mPopupImageID;
    private View.OnClickListener mPopupListener;
    private String mPopupMessage;
    /**
     * When non-null, only makes the title area visible; the text shown is always the
     * wifi_list_title resource, not this string.
     */
    private String mPopupTitle;
    private int mRetryCnt;

    public WifiListDialog()
    {

    }

    /**
     * Passes cancelable and the back-press listener to the superclass.
     */
    public WifiListDialog(Context context, boolean cancelable, RemoconDialog.onBackPressListener listener) {
        super(cancelable, listener);
        this.context=context;
    }

    public interface WifiListDialoglistener
    {
        /**
         * Every value arrives as text; strengthOfWifi is the level 1 to 4, for example "3".
         */
        void onItemClickEvent(String nameOfwifi, String typeOfWifi, String strengthOfWifi, boolean isSaved);
    }

    private Activity act;

    public void setItemclickListener(WifiListDialoglistener wll)
    {
        this.wll = wll;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * A new adapter is needed because scanWifiList assigned a new list object, and
     * notifyDataSetChanged on the old adapter would redraw the old rows. The first visible row is
     * saved and restored with setSelection so a refresh does not jump back to the top.
     */
    private void renewWifiList() {
        scroll_position = listView.getFirstVisiblePosition();
        customadapter = new ListViewAdapter(context, myCellList);
        listView.setAdapter(customadapter);
        customadapter.notifyDataSetChanged();
        listView.setSelection(scroll_position);
        listView.setVerticalScrollbarPosition(scroll_position);
    }

    /**
     * Each scan-results broadcast rebuilds and redraws the list, then schedules the next scan. The
     * ten-second loop therefore continues only while broadcasts keep arriving.
     */
    private BroadcastReceiver mWifiScanReceiver = new BroadcastReceiver(){
        public void onReceive(Context c, Intent intent) {
            if(intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)){

                scanWifiList();
                renewWifiList();

                // 10초 후 다시 스캔
                Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable ()  {
                    @Override
                    public void run() {
                        isScanSuccessed = wifi_Manager.startScan();
                        LogUtil.d(TAG, "wifi scan  : \t" + isScanSuccessed );
                    }
                }, 10 * 1000);
            }
        }
    };

    /**
     * Shared by every popup button. Each button's tag holds its index, so mPopupListener can tell
     * which one was pressed.
     */
    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mPopupListener != null) {
                mPopupListener.onClick(view);
            }
        }
    };

    private void unregisterReceiver() {
        // isreg stops a second call, such as onDestroy after an item click, from unregistering
        // again, which Context rejects with an IllegalArgumentException. The receiver is kept, so
        // a later show of this dialog registers it again.
        if (isreg) {
            context.unregisterReceiver(mWifiScanReceiver);
            isreg = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /**
         * 와이파이 객체를 가져와서 스캔힌다.
         */
        wifi_Manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

        // Set before registering so unregisterReceiver knows a registration exists.
        isreg = true;
        context.registerReceiver(mWifiScanReceiver, filter);

        View val = inflater.inflate(R.layout.wifilist_dialog, container, false);
        listView = (ListView) val.findViewById(R.id.wifi_list_scroll);

        // ArrayList 생성
        myCellList = new ArrayList<ListVO>();
        // 커스텀 아답터 생성
        customadapter = new ListViewAdapter(context, myCellList);

        // Adapter 안의 값을 ListView에 set한다.
        listView.setAdapter(customadapter);

        // Rows appear only after the first scan-results broadcast; until then the list is empty.
        isScanSuccessed = wifi_Manager.startScan();
        LogUtil.d(TAG, "wifi scan  : " + isScanSuccessed );

        // 아이템 클릭 이벤트 처리
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Stops further broadcasts from replacing the list while the chosen network is
                // handled.
                unregisterReceiver();
                // Reads through the adapter currently set, which matches the rows on screen after
                // renewWifiList.
                ListVO wl = (ListVO) listView.getAdapter().getItem(position);
                nameOfWifi = String.valueOf(wl.name);
                typeOfWifi = String.valueOf(wl.type);
                strengthOfWifi = String.valueOf(wl.sig_strength);
                wll.onItemClickEvent(nameOfWifi, typeOfWifi, strengthOfWifi, wl.isSaved);
            }
        });

        if (mPopupTitle != null) {
            LinearLayout popup_title_area = (LinearLayout)val.findViewById(R.id.popup_title_area);
            popup_title_area.setVisibility(View.VISIBLE);
            NanumBoldTextView popup_title_text = (NanumBoldTextView)val.findViewById(R.id.popup_title_text);
            popup_title_text.setText(R.string.wifi_list_title);
        }
        if (mPopupImageID > -1) {
            RelativeLayout popup_image_area = (RelativeLayout)val.findViewById(R.id.popup_image_area);
            popup_image_area.setVisibility(View.VISIBLE);
            ImageView popup_image = (ImageView)val.findViewById(R.id.popup_image);

            ViewGroup.LayoutParams params = popup_image.getLayoutParams();
            // Only the four known images get fixed dp sizes; any other image ID keeps the size set
            // in the layout.
            if (mPopupImageID == R.mipmap.img_popup_serch)
            {
                params.width = (int)Util.GetPixelFromDp(mActivity.getApplicationContext(), 123.3f);
                params.height = (int)Util.GetPixelFromDp(mActivity.getApplicationContext(), 72f);
            }
            else if (mPopupImageID == R.mipmap.img_popup_serch_fail)
            {
                params.width = (int)Util.GetPixelFromDp(mActivity.getApplicationContext(), 126.7f);
                params.height = (int)Util.GetPixelFromDp(mActivity.getApplicationContext(), 80.7f);
            }
            else if (mPopupImageID == R.mipmap.img_popup_connected)
            {
                params.width = (int)Util.GetPixelFromDp(mActivity.getApplicationContext(), 124.7f);
                params.height = (int)Util.GetPixelFromDp(mActivity.getApplicationContext(), 79.7f);
            }
            else if (mPopupImageID == R.mipmap.img_popup_wifion)
            {
                params.width = (int)Util.GetPixelFromDp(mActivity.getApplicationContext(), 86f);
                params.height = (int)Util.GetPixelFromDp(mActivity.getApplicationContext(), 63f);
            }
            popup_image.setLayoutParams(params);

            popup_image.setImageResource(mPopupImageID);
        }

        TextView popup_message_text = (TextView) val.findViewById(R.id.popup_message_text);
        popup_message_text.setText(mPopupMessage);

        if (mPopupAnimationID > -1) {
            RelativeLayout popup_animation_area = (RelativeLayout)val.findViewById(R.id.popup_animation_area);
            popup_animation_area.setVisibility(View.VISIBLE);
            ImageView popup_animation_image = (ImageView)val.findViewById(R.id.popup_animation_image);
            popup_animation_image.setBackgroundResource(mPopupAnimationID);

            // The cast requires the animation resource to be an AnimationDrawable, or it throws
            // ClassCastException.
            AnimationDrawable frameAnimation = (AnimationDrawable)popup_animation_image.getBackground();
            frameAnimation.start();
        }

        // Both show overloads set mRetryCnt to -1, so this area stays hidden on those paths.
        if (mRetryCnt > -1) {
            RelativeLayout popup_retry_area = (RelativeLayout)val.findViewById(R.id.popup_retry_area);
            popup_retry_area.setVisibility(View.VISIBLE);
            NanumTextView popup_retry_text = (NanumTextView)val.findViewById(R.id.popup_retry_text);
            popup_retry_text.setText(String.format("재 시도 : %d 회", mRetryCnt));
        }

        RelativeLayout popup_input_area = (RelativeLayout)val.findViewById(R.id.popup_input_area);
        mInputText = (EditText)val.findViewById(R.id.popup_input_text);
        // show always sets mIsInputMode to false, so the input area stays hidden on those paths.
        if(mIsInputMode) {

            mInputText.clearFocus();
            popup_input_area.setVisibility(View.VISIBLE);
        }

        mButtonArea = (LinearLayout) val.findViewById(R.id.popup_button_area);
        // A null list hides the button area completely, but an empty list leaves it visible with
        // no buttons.
        if (mPopupButtonList == null) {
            mButtonArea.setVisibility(View.GONE);
        } else {
            for (int i = 0; i < mPopupButtonList.size(); i++) {
                Button popup_button = new Button(inflater.getContext());
                // A single button gets the left drawable. With several buttons, index 1 gets the
                // left drawable and every other index gets the right one. For example, with two
                // buttons, index 0 is drawn with the right drawable and index 1 with the left.
                if (mPopupButtonList.size() == 1) {
                    popup_button.setBackgroundResource(R.drawable.popup_left_btn);
                    popup_button.setTextColor(Color.parseColor("#ffffff"));
                }
                else {
                    if(i==1) {
                        popup_button.setBackgroundResource(R.drawable.popup_left_btn);
                        popup_button.setTextColor(Color.parseColor("#ffffff"));
                    }
                    else {
                        popup_button.setBackgroundResource(R.drawable.popup_right_btn);
                        popup_button.setTextColor(Color.parseColor("#ffffff"));
                    }
                }
                popup_button.setGravity(Gravity.CENTER);
                popup_button.setTextSize(18);
                popup_button.setText(mPopupButtonList.get(i));
                popup_button.setTypeface(Typeface.DEFAULT_BOLD);
                popup_button.setTag(i);
                popup_button.setOnClickListener(btnClickListener);

                // Zero width with weight 1 gives each button an equal share of the row. The next
                // line replaces the MATCH_PARENT height with 53.3 dp converted to pixels.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
                layoutParams.height = (int)Util.GetPixelFromDp(mActivity.getApplicationContext(), 53.3f);
                mButtonArea.addView(popup_button, layoutParams);
            }
        }

        // Hands the built view to the superclass, whose onCreateView result is returned.
        setOnCreateView(val);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Passes -1 as the image ID, so no image is shown.
     */
    public void show(Activity act, String mPopupTitle, String mPopupMessage, ArrayList<String> mPopupButtonList, View.OnClickListener listener) {
        this.act = act;
        show(act, mPopupTitle, mPopupMessage, -1, mPopupButtonList, listener);
    }

    /**
     * Resets the animation, retry count and input mode on every call, so settings from an earlier
     * popup do not carry over.
     */
    public void show(Activity act, String mPopupTitle, String mPopupMessage, int popupImageID, ArrayList<String> mPopupButtonList, View.OnClickListener listener) {
        this.mPopupTitle = mPopupTitle;
        this.mPopupMessage = mPopupMessage;
        this.mPopupImageID = popupImageID;
        this.mPopupAnimationID = -1;
        this.mRetryCnt = -1;
        this.mPopupButtonList = mPopupButtonList;
        this.mPopupListener = listener;
        this.mIsInputMode = false;
        this.act = act;
        super.show(act, "popup");
    }

    @Override
    public void onDestroy() {
        // Runs before the superclass teardown. If a row click already unregistered, the isreg
        // guard skips this call.
        unregisterReceiver();
        super.onDestroy();
    }


    /**
     * 커스텀 아답터
     */
    public class ListViewAdapter extends BaseAdapter
    {
        /**
         * Keeps the list reference it was given; later reassignments of myCellList do not reach
         * it.
         */
        private ArrayList<ListVO> cell_list;

        public ListViewAdapter(Context context, ArrayList<ListVO> cell_list)
        {
            // 리스트 생성자
            this.cell_list = cell_list;
            infl = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); // infl 초기화
        }

        /**
         * Reuses convertView when offered. Every visible field is reset on each call, so a
         * recycled row never shows another network's name, type or saved note.
         */
        public View getView(int position, View convertView, ViewGroup parent) // 그리는 함수
        {
            if (convertView == null)
            {
                convertView = infl.inflate(R.layout.wifilist_item, parent, false);
            }

            ImageView listview_image = (ImageView) convertView.findViewById(R.id.listview_image);
            TextView listview_item_title = (TextView) convertView.findViewById(R.id.listview_item_title);
            TextView security_type = (TextView) convertView.findViewById(R.id.security_type);
            TextView listview_item_short_description = (TextView) convertView.findViewById(R.id.listview_item_short_description);

                listview_item_title.setText(cell_list.get(position).name);
                security_type.setText(cell_list.get(position).type);

                if (cell_list.get(position).isSaved)
                {
                    listview_item_short_description.setVisibility(View.VISIBLE);
                    listview_item_short_description.setText("저장되었습니다");
                }
                else
                {
                    listview_item_short_description.setVisibility(View.GONE);
                }

            // The icon depends on whether the network is open and on its strength. Strength comes
            // from calculateSignalLevel with 5 levels, giving 0 to 4, and scanWifiList drops level
            // 0. That leaves 1 to 4, all covered by the cases, so a recycled row's old icon is
            // always replaced.
            if ( cell_list.get(position).type.equals("open wifi"))
            {
                switch (cell_list.get(position).sig_strength)
                {
                    case 1:
                        listview_image.setImageResource(R.mipmap.img_popup_wifi_01);
                        break;
                    case 2:
                        listview_image.setImageResource(R.mipmap.img_popup_wifi_02);
                        break;
                    case 3:
                        listview_image.setImageResource(R.mipmap.img_popup_wifi_03);
                        break;
                    case 4:
                        listview_image.setImageResource(R.mipmap.img_popup_wifi_04);
                        break;
                }
            }
            else
            {
                switch (cell_list.get(position).sig_strength)
                {
                    case 1:
                        listview_image.setImageResource(R.mipmap.img_popup_wifi_01_lock);
                        break;
                    case 2:
                        listview_image.setImageResource(R.mipmap.img_popup_wifi_02_lock);
                        break;
                    case 3:
                        listview_image.setImageResource(R.mipmap.img_popup_wifi_03_lock);
                        break;
                    case 4:
                        listview_image.setImageResource(R.mipmap.img_popup_wifi_04_lock);
                        break;
                }
            }
            return convertView;
        }


        public int getCount() // 몇개를 그릴지. 만약 0을 리턴하면 아무것도 안그려짐
        {
            return cell_list.size();
        }

        public Object getItem(int position)
        {
            return cell_list.get(position);
        }

        public long getItemId(int position)
        {
            // The row position doubles as its ID, so IDs are not stable across refreshes.
            return position;
        }
    }

    public class ListVO // 리스트 뷰에 쓰일 벨류 오브젝트
    {
        public String name;
        public int sig_strength;
        public Boolean isSaved;
        public String type;

        /**
         * Takes a ListVO rather than Object, so it overloads Object.equals instead of overriding
         * it. Collection methods such as contains keep using reference equality; only the explicit
         * loop in scanWifiList calls this. Two rows count as the same when both name and type
         * match.
         */
        public Boolean equals(ListVO comparableOne) // ListArray 에 타겟 셀이 이전에 중복되서 추가되었는가를 판단하기 위해 사용.
        {
            if ( this.name.equals(comparableOne.name) && this.type.equals(comparableOne.type)) // 네트워크명과 타입이 동일하면 중복으로 판단.
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    /**
     * Builds a new list from the latest scan results. It keeps only named networks with a signal
     * level above 0, derives each security type and marks networks already saved on the device. It
     * then drops duplicates and sorts by strength, strongest first.
     */
    public void scanWifiList()
    {
        myCellList = new ArrayList<WifiListDialog.ListVO>();

        scanResult = wifi_Manager.getScanResults();

        Boolean dupChecker = false;
        List<WifiConfiguration> configuredNetworks = wifi_Manager.getConfiguredNetworks();
        ListVO networkCell = null;

        for (ScanResult result : scanResult)
        {
            // Networks with an empty SSID, and those at level 0 of the 0 to 4 scale, are skipped.
            if (result.SSID != null && result.SSID.length() > 0 && ( WifiManager.calculateSignalLevel( result.level, 5) > 0 ))
            {
                String networkName = result.SSID;
                String networkType;

                // capabilities 항목에서 해당 AP의 타입을 찾아온다.
                String capabilities = result.capabilities;

                // WPA2 must be checked before WPA because "WPA2" contains "WPA". For example,
                // "[WPA2-PSK-CCMP][ESS]" yields WPA2. Any string containing WPA or WEP is
                // classified as such before the EAP test is reached.
                if ( capabilities.contains("WPA2"))
                {
                    networkType = "WPA2";
                }
                else if ( capabilities.contains("WPA"))
                {
                    networkType = "WPA";
                }
                else if ( capabilities.contains("WEP"))
                {
                    networkType = "WEP";
                }
                else if ( capabilities.contains("EAP"))
                {
                    networkType = "EAP";
                }
                else
                {
                    networkType = "open wifi";
                }

                networkCell = new ListVO();
                networkCell.name = networkName; // 네트워크명
                networkCell.sig_strength = WifiManager.calculateSignalLevel(result.level, 5); // 시그널 강도
                networkCell.type = networkType; // 네트워크 타입
                networkCell.isSaved = false;

                for (WifiConfiguration currentNetwork : configuredNetworks) // 현재 저장된 네트워크 리스트를 가져온다.
                {
                    // Saved configurations store SSIDs wrapped in double quotes, so the scanned
                    // name is quoted before comparing. For example, a scanned MyNet matches a
                    // saved SSID of "MyNet" with its quotes.
                    if (currentNetwork.SSID.equals("\"" + networkName + "\"")) // 저장된 리스트와 검색된 Wifi명과 비교하여 저장되어있다면 체크해준다.
                    {
                        networkCell.isSaved = true;
                        break;
                    }
                    else
                    {
                        networkCell.isSaved = false;
                    }
                }


                // Only the first scan result with a given name and type is kept, along with its
                // strength. For example, if "Office" WPA2 appears at level 2 and then at level 4,
                // the level-2 entry stays.
                if ( myCellList.size() == 0 ) // ListArray에 셀이 아무것도 없으면 바로 추가
                {
                    myCellList.add(networkCell);
                }
                else // ListArray에 셀이 있다면, 중복 확인 후 추가
                {
                    dupChecker = false;
                    for ( int i = 0; i < myCellList.size(); i++ )
                    {
                        if ( myCellList.get(i).equals(networkCell) )
                        {
                            dupChecker = true;
                            break;
                        }
                    }

                    if (dupChecker == false)
                    {
                        myCellList.add(networkCell);
                    }
                }
            }
        }

        // 가져온 Wifi 정보를 우선순위로 sort해준다, sig_strength로
        Collections.sort(myCellList, new Comparator<ListVO>()
        {
            // Descending order: comparing 4 with 2 returns a negative value, so the level-4 row
            // comes first. Collections.sort is stable, so rows of equal strength keep their scan
            // order.
            public int compare(ListVO object1, ListVO object2)
            {
                return object2.sig_strength - object1.sig_strength;
            }
        });

    }

}
