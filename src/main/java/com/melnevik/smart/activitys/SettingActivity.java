/*
 * Runs the settings screen: each row is a FrameLayout whose click opens another screen or acts on
 * the device, after checks on direct-link mode and on whether a current device is chosen. Scanning
 * a QR code starts a bind call on a worker thread, and the result goes through MyHandler on the UI
 * thread, which parses the returned XML into a DeviceNode and adds it to the device list. Shared
 * status lives in static MyAppContext fields, and the LAN address is read and cleared under
 * MyAppContext.lanIpLock. Device-list dialog taps come back through CallbackUtil, and renames come
 * back through the MyTextEntryDialog listener.
 */
package com.melnevik.smart.activitys;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.melnevik.smart.adapters.MyAlertDialogAdapter;
import com.melnevik.smart.data.DeviceNode;
import com.melnevik.smart.utils.AppAuthorityCheck;
import com.melnevik.smart.utils.CallbackUtil;
import com.melnevik.smart.utils.TsvUtil;
import com.melnevik.smart.utils.Utils;
import com.melnevik.smart.widgets.MyAlertDialog;
import com.melnevik.smart.widgets.MyNoticeDialog;
import com.melnevik.smart.widgets.MyProgressDialog;
import com.melnevik.smart.widgets.MyTextEntryDialog;
import com.melnevik.smart.xmlparser.XmlParserBySax;
import com.melnevik.smarthome.R;
import com.weltaria.ipc.WifiIpc;
import com.zxing.activity.CaptureActivity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import weltaRia.pkg.clientJNI;

public class SettingActivity extends Activity implements
		View.OnClickListener,CallbackUtil.OnMethodCallback,View.OnLongClickListener,MyTextEntryDialog.IOnTextSetListener{

	static final int USER_MAP_CHANGED = 1;
	static final int IDENTIFY_INPUT_SIMNO = 2;
	/**
	 * Identifiers given to MyTextEntryDialog; onTextSet switches on them to know which text entry
	 * just finished.
	 */
	private static final int TXP_CHANGE_DEV_NAME = 11;
	private static final int TXP_SETUPSERVER = 12;
	static final int ON_FRAGMENT_SHOW = 2;
	/**
	 * msg.what codes for MyHandler, which acts only on ON_BIND_DEVICE and ON_MODIFY_NICKNAME; any
	 * other code passes through its switch with no effect.
	 */
	static final int ON_BIND_DEVICE = 3;
	static final int ON_MODIFY_NICKNAME = 4;
	static final int ON_HEAD_IMAGE_MSG = 5;
	static final int ON_DOWNLOAD_HEAD_IMAGE_MSG = 6;
	static final int ON_SWITCH_DEVICE = 7;
	static final int ON_AUTHORIZE_DEV_TO_USER = 8;
	static final int ON_SEND_CTRL_CMD_TO_DEVICE = 9;
	static final int ON_SET_SIMNO = 10;
	static final int ON_DEVICELIST = 0;
	/**
	 * Request code for the QR scan; onActivityResult acts only on this code together with
	 * RESULT_OK.
	 */
	static final int SCAN_QR_ACTIVITY_RESULT = 100;
	static final int SHOW_QR_ACTIVITY_RESULT = 101;
	static final int CAMERA_ACTIVITY_RESULT = 102;
	static final int ALBUM_ACTIVITY_RESULT = 103;
	static final int PIC_ZOOM_ACTIVITY_RESULT = 104;
	static final int AUTHORIZE_DEV_TO_USER = 105;
	/**
	 * Set to this in onCreate so the anonymous runnables, the timeout listener and MyHandler can
	 * reach the activity.
	 */
	SettingActivity context;
	MyAppContext appcontext;
	/**
	 * Created in onCreate; the bind worker thread and ModifyDeviceName post their results to it.
	 */
	MyHandler handler;

	private CallbackUtil mBridge;// 回调

	/**
	 * Built in doSwitchDevice; doPressMethod and the ON_MODIFY_NICKNAME branch use it, so they
	 * depend on doSwitchDevice having run first.
	 */
	private MyAlertDialog switchDeviceDialog;
	/**
	 * Resolved before the progress dialog starts so that the timeout listener only has to show it.
	 */
	private String timeoutText;
	private MyProgressDialog progressDialog;
	private String scanResult;

	private FrameLayout fl_wifisetup = null;
	private FrameLayout fl_addequipment = null;
	private FrameLayout fl_qrcode = null;
	private FrameLayout fl_switchequipment = null;
	private FrameLayout fl_authorization = null;
	private FrameLayout fl_logout = null;
	private FrameLayout fl_about = null;
	private FrameLayout fl_hotspot ;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The layout must be set before findViewById so that the row lookups resolve.
		context = this;
		appcontext = MyAppContext.getInstance();
		handler = new MyHandler(this);

		setContentView(R.layout.setting_info_layout);
		fl_wifisetup = (FrameLayout) findViewById(R.id.fl_wifisetup);
		fl_addequipment = (FrameLayout) findViewById(R.id.fl_addEquipment);
		fl_qrcode = (FrameLayout) findViewById(R.id.fl_qrcode);
		fl_switchequipment = (FrameLayout) findViewById(R.id.fl_switchEquipment);
		fl_authorization = (FrameLayout) findViewById(R.id.fl_authorization);
		fl_logout = (FrameLayout) findViewById(R.id.fl_logout);
		fl_about = (FrameLayout) findViewById(R.id.fl_about);
		fl_hotspot = (FrameLayout) findViewById(R.id.fl_hotspot);
		
		fl_wifisetup.setOnClickListener(this);
		fl_addequipment.setOnClickListener(this);
		fl_qrcode.setOnClickListener(this);
		fl_switchequipment.setOnClickListener(this);
		fl_authorization.setOnClickListener(this);
		fl_logout.setOnClickListener(this);
		fl_about.setOnClickListener(this);
		fl_about.setOnLongClickListener(this);
		fl_hotspot.setOnClickListener(this);
		
		super.onCreate(savedInstanceState);
	}


	@Override
	public void onDestroy() {

		super.onDestroy();
	};

	@Override
	protected void onResume() {
		Log.i("iwtrace","SettingActivity onResume");
		// A zero login handle means there is no login, so the alarm service, if one exists, is
		// told the login state is off.
		if(MyAppContext.getInstance().hLoginId == 0){
			if(Alarmservice.getInstance()!=null)Alarmservice.getInstance().onLoginSate(0, false);
		}
		super.onResume();
	}

	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.fl_wifisetup:
			
			// WiFi setup needs direct-link mode, but adding, showing the QR code, switching,
			// authorizing and logging out are all refused in that mode.
			if (!MyAppContext.getInstance().isLinkDirectly()) {
				MyAppContext.makeToast(R.string.pleaseLinkDirectly);
				break;
			}
			intent = new Intent(context, SetUpWifiActivity.class);
			startActivity(intent);
			break;
		case R.id.fl_hotspot:
			
			
			if(MyAppContext.getInstance().getCurrentNode()==null)
			{
				MyAppContext.makeToast(R.string.no_device);
				break;
			}
			
			intent = new Intent(context, SetUpHotspotActivity.class);
			startActivity(intent);
			break;
			
		case R.id.fl_addEquipment:	
			if (MyAppContext.getInstance().isLinkDirectly()) {
				MyAppContext.makeToast(R.string.forbidden_in_direct_mode);
				break;
			}
			
			if(!AppAuthorityCheck.HasCameraPemission(this))
			{
				// Request code 0 marks the add-device path; onRequestPermissionsResult uses it to
				// resume the QR scan once access is granted.
				ActivityCompat.requestPermissions(this,new String[] {"android.permission.CAMERA"},0);
				break;
			}
			
			doAddDeviceByQR();
			break;

		case R.id.fl_qrcode:

			if (MyAppContext.getInstance().isLinkDirectly()) {
				MyAppContext.makeToast(R.string.forbidden_in_direct_mode);
				break;
			}
			
			if(!AppAuthorityCheck.HasCameraPemission(this))
			{
				// Request code 1 makes onRequestPermissionsResult open the QR code screen once
				// access is granted.
				ActivityCompat.requestPermissions(this,new String[] {"android.permission.CAMERA"},1);
				break;
			}
			
			intent = new Intent(context, ShowQrCodeActivity.class);
			startActivity(intent);
			break;

		case R.id.fl_switchEquipment:

			if (MyAppContext.getInstance().isLinkDirectly()) {
				MyAppContext.makeToast(R.string.forbidden_in_direct_mode);
				break;
			}
			if(MyAppContext.getInstance().getCurrentNode()==null)
			{
				MyAppContext.makeToast(R.string.no_device);
				break;
			}
			doSwitchDevice();
			break;

		case R.id.fl_authorization:

			if (MyAppContext.getInstance().isLinkDirectly()) {
				MyAppContext.makeToast(R.string.forbidden_in_direct_mode);
				break;
			}

			if(MyAppContext.getInstance().getCurrentNode()==null)
			{
				MyAppContext.makeToast(R.string.no_device);
				break;
			}

			intent = new Intent(context, AuthorizationActivity.class);
			startActivity(intent);
			break;
		case R.id.fl_logout:
			if (MyAppContext.getInstance().isLinkDirectly()) {
				MyAppContext.makeToast(R.string.forbidden_in_direct_mode);
				break;
			}

			// Stops the app context, then opens login and finishes this screen so Back does not
			// return to it.
			MyAppContext.getInstance().stop();
			Intent loginIntent = new Intent(context, LoginActivity.class);  
			startActivity(loginIntent);
			context.finish();
			break;	
		case R.id.fl_about:		
			// Refreshes the MyAppContext status fields over the LAN before the text is built; with
			// no LAN address the fields keep their earlier values.
			getInfo();
			DeviceNode curnode = MyAppContext.getInstance().getCurrentNode();
			if(curnode == null)
			{
				MyNoticeDialog dialog = new MyNoticeDialog(this);
            	dialog.setTitle(getString(R.string.notice));
            	dialog.setContent("App ver:" +Utils.getVersion() );
            	dialog.setOnlyOkButton();
            	dialog.show();
            	break;
			}
			String version = Utils.getVersion();    
			// Version and status lines are joined with CRLF; for example, a gsmStatus of 2 shows
			// "GSM STATUS:No signal" and a wifiStatus of 80 shows "WIFI STATUS:80%".
			String content = "App:" + version+"\r\nMcu:"+curnode.getAlarmCenterParam().getMcuVersion()+"\r\nWifi:"+curnode.getAlarmCenterParam().getWifiVersion() +"\r\nGSM STATUS:"+getGsmStatus(MyAppContext.gsmStatus)+
					"\r\nWIFI STATUS:"+getWifiStatus(MyAppContext.wifiStatus)+"\r\nServer STATUS:"+getServerStatus(MyAppContext.serverStatus)+
					"\r\nGSM Vol:"+MyAppContext.bandFrq+"\r\nWifi Signal:"+MyAppContext.wifisignal+"\r\nGSM signal:"+MyAppContext.gsmsignal;
			MyNoticeDialog dialog = new MyNoticeDialog(this);
        	dialog.setTitle(getString(R.string.notice));
        	dialog.setContent(content);
        	dialog.setOnlyOkButton();
        	dialog.show();
			
			break;

		default:
			break;
		}
	}

	/**
	 * Codes 0 to 2 map to fixed text, and any other value is shown as a percentage, so 57 becomes
	 * "57%".
	 */
	private String getGsmStatus(int status){
		String msg;
		switch(status){
			case 0:
				msg = "POWER OFF";
				break;
			case 1:
				msg = "SIM card not ready";
				break;
			case 2:
				msg = "No signal";
				break;
			default:
				msg = status+"%";
				break;
		}
		return msg;
	}
	
	/**
	 * Only 0 and 1 have text here; 2 and higher are shown as a percentage.
	 */
	private String getWifiStatus(int status){
		String msg;
		switch(status){
			case 0:
				msg = "POWER OFF";
				break;
			case 1:
				msg = "Not connect router";
				break;
			default:
				msg = status+"%";
				break;
		}
		return msg;
	}
	
	/**
	 * Any value other than 0 or 1 returns null, which the string concatenation in onClick prints
	 * as "null".
	 */
	private String getServerStatus(int status){
		String msg=null;
		switch(status){
			case 0:
				msg = "Not connected";
				break;
			case 1:
				msg = "Connected";
				break;
			default:
				break;
		}
		return msg;
	}
	
	private void getInfo(){
		String ret = null;
		String lanip = null;
		// The address is copied under the lock because IPC_DispatchText's thread can set it to
		// null.
		synchronized(MyAppContext.lanIpLock){
			lanip = MyAppContext.lanIpaddr;
		}
		if(lanip != null){
			ret = WifiIpc.TSV_C_SendXmlCommand(lanip, 12368, Alarmservice.CMD_HOST_INFO, Alarmservice.CMD_HOST_INFO, "");
			if(ret != null){
				try {
					// Element 1 of the reply must be an array that holds at least indices 6, 7,
					// 10, 11 and 12. A missing index or wrong type throws JSONException; fields
					// assigned before the failure keep their new values, so if index 10 is
					// missing, wifiStatus and gsmStatus change but the rest do not.
					JSONArray data = new JSONArray(ret).getJSONArray(1);
					MyAppContext.wifiStatus = data.getInt(7);
					MyAppContext.gsmStatus = data.getInt(6);
					MyAppContext.bandFrq = data.getString(10);
					MyAppContext.gsmsignal = data.getInt(11);
					MyAppContext.wifisignal = data.getInt(12);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults){
		super.onRequestPermissionsResult(requestCode,permissions,grantResults);
		// Only the first grant result is checked; a grant continues with what asked for it (1: the
		// device's QR code, else the QR scan).
		if(grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
			if(requestCode == 1)
				startActivity(new Intent(context, ShowQrCodeActivity.class));
			else
				doAddDeviceByQR();
		}else{
			MyAppContext.makeToast(R.string.permissiondenied);
		}
	}
	
	protected void doSwitchDevice() {
		// Fills the dialog with the device list and registers this activity with CallbackUtil, so
		// item presses reach doPressMethod and long presses reach doLongPressMethod.
		List<String> mylist =  MyAppContext.getInstance().getDeviceList();			
		MyAlertDialogAdapter adapter = new MyAlertDialogAdapter(context, mylist );
		switchDeviceDialog = new MyAlertDialog(context );			
		switchDeviceDialog.setAdapter( adapter );
		mBridge = CallbackUtil.getInstance();
		mBridge.setOnMethodCallback(this);		

	}

	protected void doAddDeviceByQR() {
		Intent openCameraIntent = new Intent(context, CaptureActivity.class);
		startActivityForResult(openCameraIntent, SCAN_QR_ACTIVITY_RESULT);

	}

	@Override
	public void doPressMethod(int which) {

		// which is the list position, and the node is made current by its GUID; the dialog is
		// dismissed even when no node is found.
		DeviceNode currentNode =  MyAppContext.getInstance().getNodeByIndex(which);
		if(currentNode!=null)
		{
			if(MyAppContext.getInstance().setCurrentNode(currentNode.getGUID()))
			{
			}

		}
		switchDeviceDialog.dismiss();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {		
		if (requestCode == SCAN_QR_ACTIVITY_RESULT && resultCode == RESULT_OK) {
			Log.i("SettingActivity","get qrcode:"+data.getExtras().getString("result"));
			super.onActivityResult(requestCode, resultCode, data);
			this.scanResult = data.getExtras().getString("result");
			// Spaces are stripped before binding, so a scanned "AB 12 34" is sent as "AB1234".
			String number = scanResult.replaceAll(" ", "");
			onBindDev(number);
		}		

	}

	private void onBindDev(String content) {

		timeoutText = getString(R.string.timeout);
		// When the 5000L timeout fires, the listener shows the timeout toast and dismisses the
		// dialog.
		progressDialog = MyProgressDialog.createProgressDialog(context,false,5000L,new MyProgressDialog.OnTimeOutListener(){

			@Override
			public void onTimeOut(MyProgressDialog dialog) {
				if( dialog!=null )
				{
					Toast.makeText(context, timeoutText, Toast.LENGTH_SHORT).show();
					dialog.dismiss();
				}
			}});
		progressDialog.show();

		new Thread(new Runnable(){
			@Override
			public void run() {
				String returnStr = null;
				// With no server connection the thread ends without posting anything, and only the
				// progress dialog's timeout closes the wait.
				if(MyAppContext.isConnectedToServer(true))
				{
					// This blocking native call runs on the worker thread with the login handle,
					// the scanned content and the user id.
					int ret = clientJNI.TSV_C_BindDeviceToUser(appcontext.hLoginId, content, appcontext.getUserId_2(), 1, 5000);
					// these result codes come with a return string from the server
					if(ret ==0 || ret ==57616 || ret ==57619)
					{
						returnStr = clientJNI.TSV_C_GetBindReturnStr();					
					}

					progressDialog.dismiss();
					Message msg = new Message();
					msg.what = ON_BIND_DEVICE;
					// The result code goes in arg1 and the return string in the bundle; the string
					// stays null for codes that do not fetch it.
					msg.arg1 = ret;
					Bundle data = new Bundle();         
					Log.i("BINDDEV","RETURN STR="+returnStr);
					data.putString("returnStr", returnStr);
					msg.setData(data);
					handler.sendMessage(msg);
				}

			}

		}).start();


	}
		
	/**
	 * Static, and holding only a weak reference, so queued messages do not keep a finished
	 * activity alive; a message that arrives after collection is dropped.
	 */
	private static class MyHandler extends Handler {

		WeakReference<SettingActivity> mActivity;

		MyHandler(SettingActivity activity) {
			mActivity = new WeakReference<SettingActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {

			SettingActivity theActivity = mActivity.get();
			if (theActivity == null)
				return;

			switch(msg.what){
			case ON_BIND_DEVICE:
				// Dismissed again on the UI thread, since the worker thread's dismiss may already
				// have run.
				if (theActivity.progressDialog != null) {
					theActivity.progressDialog.dismiss();
				}
				
				String returnStr = msg.getData().getString("returnStr");
				int ret = msg.arg1;
				String promptStr;
				// Code 0 parses the return string as one device's XML. The node is added and its
				// group refreshed, and it becomes current only if no device was current; a null
				// parse shows the fail text.
				if(ret ==0 )
				{
					InputStream inStream = new ByteArrayInputStream(returnStr.getBytes());
					XmlParserBySax xmlparser = new XmlParserBySax();
					DeviceNode node = xmlparser.parseOneDeviceXml(inStream);

					if(node!=null)
					{		
						theActivity.appcontext.addNodeToDevList(node);	
						theActivity.appcontext.refreshGroup(node.getGUID());

						if(theActivity.appcontext.getCurrentNode()==null)
							theActivity.appcontext.setCurrentNode(node.getGUID());
						
						promptStr = theActivity.getString(R.string.toast_bind_ok_admin);
					}
					else promptStr = theActivity.getString(R.string.fail);

				}
				else if(57616==ret)
				{
					// The server's return string is appended to the already-bound text; 57619 also
					// fetches a string but gets the generic failure text below.
					promptStr = theActivity.getString(R.string.toast_bind_fail_alreadybind)+returnStr;
				}
				else if(57617==ret)
				{
					promptStr = theActivity.getString(R.string.toast_bind_fai_wrongdevid);
				}
				else promptStr =theActivity.getString(R.string.toast_bind_ng);


				Utils.showMessage(theActivity.context, promptStr);			
				break;
			case ON_MODIFY_NICKNAME:

				// After a rename the adapter is rebuilt from the device list so the dialog shows
				// the new name.
				List<String> mylist =  MyAppContext.getInstance().getDeviceList();
				MyAlertDialogAdapter adapter = new MyAlertDialogAdapter(theActivity.context, mylist );
				theActivity.switchDeviceDialog.setAdapter( adapter );
				break;
			}


		}

	}
	
	@Override
	public boolean onLongClick(View v) {
		switch (v.getId()) {
		case R.id.fl_about:
			resetParamForCurrentDev();
			break;
		default:
			break;
		}
		// Returning false leaves the long click unconsumed, so the about click can still run after
		// the reset.
		return false;
	}
	
	void resetParamForCurrentDev(){
		int ret;
		String lanip = null;
		synchronized(MyAppContext.lanIpLock){
			lanip = MyAppContext.lanIpaddr;
		}
		// With a known LAN address the command goes straight to the device on its own thread;
		// otherwise it goes through MyAppContext using the current node's GUID.
		if(lanip != null){
			ret = IPC_DispatchText(lanip,118,1005,"");
		}else{
			ret = MyAppContext.DispatchText(appcontext.getCurrentNode().getGUID(), 118, 1005, "");
		}
		// IPC_DispatchText returns 0 before its send finishes, so only the MyAppContext path can
		// produce this toast.
		if(ret != 0){
			Toast.makeText(context, getString(R.string.fail), Toast.LENGTH_SHORT).show();
		}
	}
	
	private int IPC_DispatchText(final String ipaddr,final int cmdId,final int cmdIndex,final String xmlData){
		new Thread(new Runnable(){
			@Override
			public void run() {
				// A null reply clears the LAN address under the lock, so later calls use the
				// MyAppContext path.
				String ret = WifiIpc.TSV_C_SendXmlCommand(ipaddr, 12368, cmdId, cmdIndex, xmlData);
				if(ret == null){
					synchronized(MyAppContext.lanIpLock){
						MyAppContext.lanIpaddr = null;
					}			
				}
			}
		}).start();
		return 0;
	}

	@Override
	public void onTextSet(int identify,String content) {

		switch(identify){
		case TXP_CHANGE_DEV_NAME:	
			// A name is accepted only if StringFilter leaves it unchanged; the rename result is
			// posted to handler as ON_MODIFY_NICKNAME.
			String name = TsvUtil.StringFilter(content);    
			if(name.equals(content))
				MyAppContext.getInstance().ModifyDeviceName(toChangeDeviceId, content, handler, ON_MODIFY_NICKNAME);
			else MyAppContext.makeToast(R.string.string_no_special_char);
			break;
		case TXP_SETUPSERVER:
			// The entered text is passed unchanged to syncRelayServer.
			MyAppContext.getInstance().syncRelayServer(content);		
			break;
		}
	}


	/**
	 * Set in doLongPressMethod before the rename dialog opens, and read in onTextSet when the text
	 * comes back.
	 */
	private String toChangeDeviceId=null;

	@Override
	public void doLongPressMethod(int which) {
		
			// Opens a rename dialog that starts with the device's current name; the GUID is saved
			// first for onTextSet.
			DeviceNode node = MyAppContext.getInstance().getNodeByIndex(which);
			toChangeDeviceId = node.getGUID();
			MyTextEntryDialog pick = new MyTextEntryDialog(context, TXP_CHANGE_DEV_NAME, getString(R.string.name_device), node.getDeviceName());
			pick.setOnTextSetListener(this);
			pick.show();
		
	}
}
