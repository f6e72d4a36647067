/*
 * Drives Wi-Fi setup of a device reached over a direct link: it asks the device to scan for access
 * points, lets the user pick one, then sends the chosen SSID and password and watches whether the
 * device connects. Device calls go through WifiIpc to a fixed address on port 12368, either from
 * short-lived threads or from two Timer tasks. Those background threads never touch views; they
 * post coded Messages to MyHandler, which updates the UI on the main thread and starts or cancels
 * the timers. The flow runs in order: scan, poll the list, pick, send, poll the Wi-Fi state.
 */
package com.melnevik.smart.activitys;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnevik.smart.data.TsvWifiInfo;
import com.melnevik.smart.utils.Utils;
import com.melnevik.smart.widgets.WifiPicker;
import com.melnevik.smart.xmlparser.JsonParserHostStatus;
import com.melnevik.smarthome.R;
import com.weltaria.ipc.WifiIpc;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

public class SetUpWifiActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, WifiPicker.IOnItemChoose {
	void log(String data) {
		Log.i("SetupServerActivity", data);
	}

	public final static int NETWORK_IWTAC = 0;
	public final static int NETWORK_UNKOWN = 1;
	public final static int NETWORK_ROUTER = 2;
	public static final String NAME = "NAME";
	public static final String PASSWORD = "PASSWORD";
	public static final String ACCOUNTOK = "ACCOUNTOK";
	public static final String DEVICENAME = "DEVICENAME";
	public static final String USER_INFOS = "Userinfo";

	LinearLayout server_setup_layout;
	TextView setup_server_cancel_button;
	Button setup_server_ok_button;
	CheckBox cb_plaintext;
	EditText ed_wifi_pwd;
	EditText ed_wifi_ssid;

	TextView tv_notice;
	LinearLayout ll_sms_set_wifi_number = null;
	LinearLayout ll_sms_set_wifi_password = null;

	MyAppContext appContext = null;

	public LayoutInflater mInflater;
	MyHandler handler;
	/**
	 * Message codes shared by the background senders and MyHandler; each code selects one branch
	 * in handleMessage.
	 */
	private static final int SHOW_PROMPT_STR = 1;
	private static final int GET_APMODE_INFO = 2;
	private static final int GET_WIFI_STATE = 3;
	private static final int GET_AP_RESULT = 4;
	private static final int GET_AP_FAILED = 5;

	/**
	 * Polls the device's Wi-Fi state once credentials are accepted; null whenever no poll is
	 * running.
	 */
	Timer timer = null;

	/**
	 * Polls the access-point list during a scan; timer_ap_timeout counts empty results against
	 * TIMEOUT_AP.
	 */
	Timer timer_ap = null;
	int timer_ap_timeout = 0;

	WifiPicker wifiPicker = null;
	/**
	 * Index into the three rotating scan notices, kept in 0..2.
	 */
	int msgcount = 0;

	boolean bFindWifiAP = false;
	/**
	 * Number of empty scan results tolerated; with a 3 s delay and 2 s period the fifteenth
	 * arrives about 31 s after the scan starts.
	 */
	public final static int TIMEOUT_AP = 15;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInflater = LayoutInflater.from(this);
		appContext = (MyAppContext) this.getApplication();
		((MyAppContext) this.getApplication()).setCurrentActivity(this);
		// Cleared again in onDestroy, so the flag is set only while this screen exists.
		appContext.isSmartConfigMode = true;
		// Created on the main thread, so messages posted from the Timer and worker threads are
		// handled there, where views may be changed.
		handler = new MyHandler(this);
		MyAppContext.getInstance().addActivity(this);
		server_setup_layout = (LinearLayout) mInflater.inflate(R.layout.server_setup_layout, null);
		this.setContentView(server_setup_layout);
		ed_wifi_ssid = (EditText)this.findViewById(R.id.wifi_ssid);
		ed_wifi_pwd = (EditText)this.findViewById(R.id.wifi_pwd);
		setup_server_cancel_button = (TextView) this.findViewById(R.id.backtolast);
		setup_server_ok_button = (Button) this.findViewById(R.id.setup_server_ok_button);
		cb_plaintext = (CheckBox)this.findViewById(R.id.cb_plaintext);
		tv_notice = (TextView) this.findViewById(R.id.configWifiNotice);
		ll_sms_set_wifi_number = (LinearLayout)findViewById(R.id.ll_sms_set_wifi_number);
		ll_sms_set_wifi_password = (LinearLayout)findViewById(R.id.ll_sms_set_wifi_password);

		setup_server_cancel_button.setOnClickListener(this);
		setup_server_ok_button.setOnClickListener(this);
		cb_plaintext.setOnCheckedChangeListener(this);
		cb_plaintext.setChecked(false);
		ed_wifi_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance()); 

		  // Restores the last SSID and password saved on OK; both default to empty on first use.
		  SharedPreferences settings = getSharedPreferences("WIFI_PASS", 0);
		  String ssid = settings.getString("SSID", "");
		  String pass = settings.getString("PASS", "");
		  ed_wifi_ssid.setText(ssid);
		  ed_wifi_pwd.setText(pass);
		// Without a direct link nothing is sent and no timer starts; the user only sees a notice.
		if (!MyAppContext.getInstance().isLinkDirectly()) {
			Utils.showMessage(SetUpWifiActivity.this, getString(R.string.pleaseLinkDirectly));
		}
		else {
			// The scan command goes out on its own thread, and the list poll starts 3 s later and
			// repeats every 2 s, giving the device time to collect results.
			SendStartScanAPCommand();
			Utils.showModalNotice(SetUpWifiActivity.this, getString(R.string.scanningAp1));
			 timer_ap = new Timer(); 
			 timer_ap.schedule(createTimerTaskAP(), 3000, 2000);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		appContext.isSmartConfigMode = false;
		// Cancelling both timers stops their threads from posting to a screen that is gone.
		if (timer_ap != null) {
			timer_ap.cancel();
			timer_ap = null;
		}
		if(timer!=null){
			timer.cancel();
			timer = null;
		}
		Log.i("iwtac", "SetupServerActivity onDestroy");
	}

	/**
	 * Builds the Wi-Fi state poll: command 206 with an empty payload, whose reply's second element
	 * holds the status at index 9.
	 */
	private TimerTask createTimerTask() {
		return new TimerTask() {
			public void run() {
				String ret = WifiIpc.TSV_C_SendXmlCommand("10.10.10.250", 12368, 206, 206, "");
				Log.i("aplist","E_SRV_APMODE_GET_INFO ret="+ret);
				if (ret != null) {
					try {
						JSONArray array = new JSONArray(ret);
						JSONArray data = array.getJSONArray(1);
						int wifiStatus = data.getInt(9);
						Message msg = new Message();
						msg.what = GET_WIFI_STATE;
						msg.arg1 = wifiStatus;
						handler.sendMessage(msg);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};
	}
	
	/**
	 * Builds the scan-list poll using command 216; every reply becomes GET_AP_RESULT or
	 * GET_AP_FAILED.
	 */
	private TimerTask createTimerTaskAP() {
		return new TimerTask() {
			public void run() {
				String ret = WifiIpc.TSV_C_SendXmlCommand("10.10.10.250", 12368, 
						216, 216, "");
				Log.i("aplist","Get AP LIST RET="+ret);
				// No reply at all ends the scan through GET_AP_FAILED.
				if (ret == null) {
					Message msg = new Message();
					msg.what = GET_AP_FAILED;
					handler.sendMessage(msg);
				}
				else {
					try {
						JSONArray array = new JSONArray(ret);
						JSONArray data = array.getJSONArray(1);
						// Reply shape: [x, [2, ["a", 40], ["b", 70]]] gives Number 2, APList ["a",
						// "b"] and APListVal [40, 70]; a count of 0 yields empty lists.
						int Number = data.getInt(0);
						ArrayList<String> APList =  new ArrayList<String>(Number);
						ArrayList<Integer> APListVal =  new ArrayList<Integer>(Number);
						for (int i = 0; i < Number; i++) {
							APList.add(data.getJSONArray(i+1).getString(0));
							APListVal.add(data.getJSONArray(i+1).getInt(1));
						}
						Bundle extra = new Bundle();
						extra.putStringArrayList("aplist", APList);
						extra.putIntegerArrayList("aplistval", APListVal);
						Message msg = new Message();
						msg.what = GET_AP_RESULT;
						msg.arg1 = Number;
						msg.setData(extra);
						handler.sendMessage(msg);
					} catch (JSONException e) {
						e.printStackTrace();
						Message msg = new Message();
						msg.what = GET_AP_FAILED;
						handler.sendMessage(msg);
					}
				}
			}
		};
	}


	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.backtolast:
				this.finish();
				break;
			case R.id.setup_server_ok_button:
				// The typed values are saved before the link is checked, so they are restored next
				// time even when nothing is sent.
				SharedPreferences settings = getSharedPreferences("WIFI_PASS", 0);
				
				settings.edit().
				putString("SSID", ed_wifi_ssid.getText().toString()).
				putString("PASS", ed_wifi_pwd.getText().toString()).
				commit();
				
					if (MyAppContext.getInstance().isLinkDirectly()) {
						// The SSID is trimmed but the password is sent exactly as typed, since
						// spaces may belong to it.
						SendWifiAccountDirect(ed_wifi_ssid.getText().toString().trim(), ed_wifi_pwd.getText().toString());
					}
					else  {
						MyAppContext.makeToast(R.string.pleaseLinkDirectly);
					}
			default:
				break;
		}
	}

	/**
	 * 直接连接无线 配置
	 * @param name
	 * @param pwd
	 */
	private void SendWifiAccountDirect(String name,String pwd){
		// The payload built with command id 207 is sent asynchronously; the result comes back as
		// GET_APMODE_INFO.
		String res = JsonParserHostStatus.buildAPModeBindWifi(207, 
				name, pwd);
		IPC_DispatchText("10.10.10.250", 207, 
				207, res);
	}
	
	/**
	 * No branch in IPC_DispatchText handles 215, so this send posts no message; its result is seen
	 * only through the list poll.
	 */
	private void  SendStartScanAPCommand() {
		IPC_DispatchText("10.10.10.250", 215, 
				215, "");	
	}
	
	/**
	 * Returns 0 at once, before the device answers; the outcome reaches the UI only as a handler
	 * message, and only for ids 206 and 207.
	 */
	private int IPC_DispatchText(final String ipaddr, final int cmdId, final int cmdIndex,final String xmlData){
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				String ret=null;
				ret = WifiIpc.TSV_C_SendXmlCommand(ipaddr, 12368, 
						cmdId, cmdIndex, xmlData);
				Log.i("IPC_DispatchText", "E_SRV_APMODE_GET_INFO answer:"+ret);
				switch(cmdId){
				case 206:
					if(ret==null||ret.equals("fail")){
						Message mMsg=new Message();
						mMsg.what=GET_APMODE_INFO;
						mMsg.arg1=-1;
						handler.sendMessage(mMsg);
					}else {
						Message mMsg=new Message();
						mMsg.what=GET_APMODE_INFO;
						mMsg.arg1=0;
						handler.sendMessage(mMsg);
					}

					break;
				case 207:
					// For 207, a null reply or one ending in "fail" counts as failure (arg1 -1);
					// any other reply counts as success (arg1 0).
					if(ret==null||ret.endsWith("fail")){
						Message msg = new Message();
						msg.what = GET_APMODE_INFO;
						msg.arg1 = -1;
						handler.sendMessage(msg);
					}else{
						Message msg = new Message();
						msg.what = GET_APMODE_INFO;
						msg.arg1 = 0;
						handler.sendMessage(msg);
					}
					break;
				}
			}
		});
		thread.start();
		return 0;
	}
	
	
	/**
	 * Holds the activity weakly, so queued messages do not keep a finished screen in memory.
	 */
	static class MyHandler extends Handler {
		
		WeakReference<SetUpWifiActivity> mActivity;
		
		MyHandler(SetUpWifiActivity activity) {
			mActivity = new WeakReference<SetUpWifiActivity>(activity);
		}
		
		public void handleMessage(Message msg) {
			SetUpWifiActivity theActivity = mActivity.get();
			// Messages that arrive after the activity has been collected are dropped.
			if (theActivity == null)
				return;
			switch(msg.what) {
			case SHOW_PROMPT_STR:
				// Shows the text stored under the "onekeystatus" key in the message data.
				String prompStr = msg.getData().getString("onekeystatus");
				theActivity.tv_notice.setText(prompStr);
				break;
				
			case GET_APMODE_INFO:
				// On success any earlier state poll is cancelled first, so at most one runs; the
				// new one starts after 2 s and repeats every 3 s.
				if (msg.arg1 == 0) {
					Utils.showMessage(theActivity, theActivity.getString(R.string.toast_send_passwordok));
					if (theActivity.timer != null) {
						theActivity.timer.cancel();
					}
					// A screen already destroyed starts no poll, which nothing would cancel.
					if (!theActivity.isDestroyed()) {
						theActivity.timer = new Timer(); 
						theActivity.timer.schedule(theActivity.createTimerTask(), 2000, 3000);
					}
				}
				else {
					Utils.showMessage(theActivity, theActivity.getString(R.string.toast_send_passwordfail));
				}
				break;
				
			case GET_WIFI_STATE:
				// Status 1 only shows a toast and keeps polling; 2 to 6 and any unknown code show
				// a message and end the poll.
				switch(msg.arg1) {
					
					/* 作为STA 连接本地的 WIFI AP */
				case 1:
					MyAppContext.makeToast(R.string.connecting_wifi);
					break;
				case 2:
					Utils.showMessage(theActivity, theActivity.getString(R.string.toast_wifi_ok));
					if (theActivity.timer != null) {
						theActivity.timer.cancel();
						theActivity.timer = null;
					}
					break;
				case 3:
					Utils.showMessage(theActivity, theActivity.getString(R.string.toast_wifi_wrong_ssid));
					if (theActivity.timer != null) {
						theActivity.timer.cancel();
						theActivity.timer = null;
					}
					break;
				case 4:
					Utils.showMessage(theActivity, theActivity.getString(R.string.toast_wifi_wrong_password));
					if (theActivity.timer != null) {
						theActivity.timer.cancel();
						theActivity.timer = null;
					}
					break;
				case 5:
					Utils.showMessage(theActivity, theActivity.getString(R.string.toast_wifi_connect_err));
					if (theActivity.timer != null) {
						theActivity.timer.cancel();
						theActivity.timer = null;
					}	
					break;
				case 6:
					Utils.showMessage(theActivity, theActivity.getString(R.string.toast_wifi_err));
					if (theActivity.timer != null) {
						theActivity.timer.cancel();
						theActivity.timer = null;
					}
					break;
				default:
					// Unknown statuses are shown as their raw number, e.g. "Code:7".
					Utils.showMessage(theActivity, "Code:"+msg.arg1);
					if (theActivity.timer != null) {
						theActivity.timer.cancel();
						theActivity.timer = null;
					}
					break;
				}
				break;
			case GET_AP_RESULT:
				int number = msg.arg1;
				// A non-empty list hides the scanning notice and turns the parallel name and
				// signal lists into TsvWifiInfo entries.
				if (number > 0) {
					// 隐藏提示框
					 Utils.dimissModalNotice();
					 List<String> ssids = msg.getData().getStringArrayList("aplist");
					 List<Integer> signals = msg.getData().getIntegerArrayList("aplistval");
					// OK 显示列表
					List<TsvWifiInfo> data = new ArrayList<TsvWifiInfo>();
					for (int i = 0; i < number; i++) {
						 TsvWifiInfo object = new TsvWifiInfo();
						object.ssid = ssids.get(i);
						object.strength = signals.get(i);
						data.add(object);
					}
					// The picker is built only once; showing it also stops the scan, so later
					// lists can only refresh it through setData.
					if (theActivity.wifiPicker == null) {
						theActivity.wifiPicker = new WifiPicker(theActivity, data);
						theActivity.wifiPicker.setIOnItemChooseListener(theActivity);
						theActivity.wifiPicker.show();
						
						 // 取消定时器
						if (theActivity.timer_ap != null) {
							theActivity.timer_ap.cancel();
							theActivity.timer_ap = null;
						}
					}
					else {
						theActivity.wifiPicker.setData(data);
					}
				}
				else {
					// Each empty result counts towards the scan's timeout.
					if (++theActivity.timer_ap_timeout == TIMEOUT_AP) {
						 // At exactly TIMEOUT_AP empty results the scan gives up, and its timer is
						 // cancelled so the count stops there.
						 Utils.dimissModalNotice();
						Utils.showMessage(theActivity, theActivity.getString(R.string.scanapfail));
						 if (theActivity.timer_ap != null) {
						 theActivity.timer_ap.cancel();
						 theActivity.timer_ap = null;
						 }
					} else {
						// The notice rotates 1 → 2 → 0: after the initial scanningAp1, the first
						// empty result shows scanningAp2, the next scanningAp3, and so on.
						theActivity.msgcount = (theActivity.msgcount+ 1)%3; 
						int msgcount = theActivity.msgcount;
						int[] array = new int[]{R.string.scanningAp1, R.string.scanningAp2, R.string.scanningAp3};
						Utils.showModalNotice(theActivity, theActivity.getString(array[msgcount]));
					}
				}
				break;
			case GET_AP_FAILED:
				// 失败
				 Utils.dimissModalNotice();
				Utils.showMessage(theActivity, theActivity.getString(R.string.scanapfail));
				if (theActivity.timer_ap != null) {
					theActivity.timer_ap.cancel();
					theActivity.timer_ap = null;
				}
				break;
			}
		}
	}

	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
		switch(buttonView.getId())
		{
		case R.id.cb_plaintext:
		  // Checked shows the password as plain text; unchecked masks it again, as set in
		  // onCreate.
		  if(checked){
			  ed_wifi_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		  }else{
			  ed_wifi_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
		  }
		}	
	}


	@Override
	public void onPickerItemChoose(final String text, int position) {
		// Choosing a network fills only the SSID field and stops the scan; the password is still
		// entered by the user.
		ed_wifi_ssid.setText(text);
		// 取消定时器
		if (timer_ap != null) {
			timer_ap.cancel();
			timer_ap = null;
		}
	}

	
}
