/*
 * Parses JSON notifications that clientJNI delivers for a device and sends them on to the rest of
 * the app. The constructor registers the instance with clientJNI, and onDeviceNotify reads the
 * packet flag at index 0. An alarm packet is flattened into a text broadcast, while a command
 * packet is routed by its command code to a handle_ method that pulls typed fields from the nested
 * array. Each handle_ method passes those fields to a do method, which calls the registered
 * listener. Host status keeps a synchronized list of listeners, and every other event has one
 * listener slot, where setting a listener replaces the previous one.
 */
package com.melnevik.device;

import android.content.Intent;
import android.util.Log;

import com.melnevik.smart.activitys.MyAppContext;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import weltaRia.pkg.clientJNI;

public class NotifyParser implements clientJNI.IDeviceNotifyListener{
	static NotifyParser m_notify = null;
	/**
	 * Creates the shared instance lazily on the first call and returns the cached one afterwards;
	 * creating it is what subscribes the parser to clientJNI notifications.
	 */
	public static NotifyParser GetInstance(){
		if(m_notify == null){
			m_notify = new NotifyParser();
		}
		return m_notify;
	}
	
	public NotifyParser(){
		clientJNI.addDeviceNotifyListener(this);
	}

	/**
	 * Command codes read from element 0 of the data array in a 0xAA packet; onDeviceNotify
	 * switches on them, and any other code is ignored.
	 */
	static final int ARM_DISARM = 1;
	static final int RELAY_STATUS = 2;
	static final int REG_RESULT = 3;
	static final int LEARN_RESULT = 4;
	static final int TEST_ZONE = 5;
	static final int SMARTZONE_ERR = 6;
	static final int LEARN_KEY = 7;
	static final int HOST_UPGRADE = 8;
	
	public static final int UPGRADE_TYPE_HOST_FW = 0;
	public static final int UPGRADE_TYPE_TTS = 1;
	public static final int UPGRADE_GPRS_DATA = 2;
	
	//upgrade status
	public static final int UPGRADE_STS_ONGOING = 0;
	public static final int UPGRADE_STS_FAIL = 1;
	public static final int UPGRADE_STS_DISK_FULL = 2;
	public static final int UPGRADE_STS_FINISH = 3;
	/**
	 * Expects content to be a JSON array of the form [flag, data]. Any parse error or missing
	 * field is printed and the whole notification is dropped, so no listener or broadcast sees
	 * partial data. Flags other than 0xD0 and 0xAA are ignored.
	 */
	@Override
	public void onDeviceNotify(String deviceId, String content) {
		try {
			JSONArray root = null;
			root = new JSONArray(content);	
			int notifyType = root.getInt(0); //alarm packet= 0xD0& other packet flag=0xAA
			if(notifyType == 0xD0){
				// The alarm data array must hold nine elements in a fixed order: ints at positions
				// 0 to 3, 6 and 7, and strings at 4, 5 and 8.
				JSONArray lv1 =root.getJSONArray(1);
				int type = lv1.getInt(0);
				int resv1 = lv1.getInt(1);
				int resv2 = lv1.getInt(2);
				int resv3 = lv1.getInt(3);
				String zoneName = lv1.getString(4);
				String devId = lv1.getString(5);
				// getInt reads the timestamp as an int, which is then widened to long.
				long timestamp = lv1.getInt(6);
				int reserve = lv1.getInt(7);
				String other = lv1.getString(8);
				
				// Fields become semicolon-separated key=value pairs. For example, type 1 and
				// zoneName Hall give a string that starts type=1;resv1= and later holds
				// ;zoneName=Hall;. Receivers get it as bytes under the payload extra.
				String content_parsed = "type=" + type + ";resv1=" +resv1 +";resv2="+resv2+";resv3="+resv3+";zoneName="+zoneName+
						";devId="+devId+";time="+timestamp+";resv="+reserve+";other="+other;
				Intent intent = new Intent();
				intent.setAction("com.melnevik.action.TSV_ALARM");
				intent.putExtra("payload", content_parsed.getBytes());
				Log.i("broadcast", "send broadcast="+content_parsed);
				MyAppContext.getInstance().sendBroadcast(intent);
			}else if(notifyType==0xAA){
				JSONArray lv1 = root.getJSONArray(1); //field 1= data array
				int cmd = lv1.getInt(0);
				// Element 1 of the data array is the command's own argument array, passed
				// unchanged to the matching handle_ method.
				JSONArray lv2 = lv1.getJSONArray(1);				
				switch (cmd) {
				case ARM_DISARM:
					handle_armdisarm_json(deviceId, lv2);
					break;
				case RELAY_STATUS:
					handle_relay_status_json(deviceId, lv2);
					break;
				case LEARN_RESULT:
					handle_learn_result_json(deviceId, lv2);
					break;
				case REG_RESULT:
					handle_register_result_json(deviceId, lv2);
					break;
				case SMARTZONE_ERR:
					handle_smartzone_err(deviceId, lv2);		
					break;		
				case TEST_ZONE:
					handle_testzon_json(deviceId,lv2);
					break;		
				case LEARN_KEY:
					handle_register_irkey_json(deviceId,lv2);
					break;
				case HOST_UPGRADE:
					handle_host_upgrading(deviceId,lv2);
					break;
				default:
					break;
				}
			}		
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Feeds a raw notification string through the same parsing as a clientJNI callback, attributed
	 * to the current node. A current node must exist, because getGUID is called on it directly.
	 */
	public void setOneMessage(String message){
		this.onDeviceNotify(MyAppContext.getInstance().getCurrentNode().getGUID(),message);
	}
	/**
	 * Only status values 1 to 3 reach the host status listeners; for example, a status of 0 or 4
	 * is dropped without notice.
	 */
	private void handle_armdisarm_json(String deviceId, JSONArray lv2) {
		try {
			int status = lv2.getInt(0);
			if(status > 0 && status <= 3){
				doHostStatusChange(deviceId, status);
			}				
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}	
	private void handle_relay_status_json(String deviceId, JSONArray lv2){
		try {
			int index = lv2.getInt(0);
			int subIndex = lv2.getInt(1);
			int status = lv2.getInt(2);
			doRelayStatusChange(deviceId, index,subIndex,status);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	private void handle_register_result_json(String deviceId, JSONArray lv2){
		try {
			int index = lv2.getInt(0);
			int status = lv2.getInt(1);
			String name = lv2.getString(2);
			doRegisterResult(deviceId, index, status, name);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Unlike the register result, the learn result carries the name at position 1 and the status
	 * at position 2.
	 */
	private void handle_learn_result_json(String deviceId, JSONArray lv2){
		try {
			int index = lv2.getInt(0);
			int status = lv2.getInt(2);
			String name = lv2.getString(1);
			doLearnResult(deviceId, index, status, name);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	private void handle_smartzone_err(String deviceId, JSONArray lv2){
		try {
			int zoneNo = lv2.getInt(0);
			String zoneName = lv2.getString(1);
			Log.i("json","smartzone,No="+zoneNo+" name="+zoneName);
			doSmartZoneErr(deviceId,zoneNo,zoneName);
		} catch (JSONException e){
			e.printStackTrace();
		}
	}
	private void handle_testzon_json(String deviceId, JSONArray lv2){
		try {
			int index = lv2.getInt(0);
			String name = lv2.getString(1);
			doTestZone(deviceId, index, name);
		}catch (JSONException e){
			e.printStackTrace();
		}
	}
	private void handle_host_upgrading(String deviceId, JSONArray lv2){
		try {
			int upgradeType = lv2.getInt(0);
			int updradeStatus = lv2.getInt(1);
			int upgradeProgresss = lv2.getInt(2);
			doDeviceUpgradingNotify(deviceId, upgradeType, updradeStatus, upgradeProgresss);
		} catch (JSONException e){
			e.printStackTrace();
		}
	}
	private void handle_register_irkey_json(String deviceId, JSONArray lv2){
		try {
			int index = lv2.getInt(0);
			int keyIndex = lv2.getInt(1);
			int status = lv2.getInt(2);
			doRegisterIrResult(deviceId,index,keyIndex,status);
		} catch (JSONException e){
			e.printStackTrace();
		}
	}
	/**	host status change part	*/
	public void addHostStatusChangeListener(IOnHostStatusChanged _listener){
		// Adding, removing and dispatching all lock the same list, so an add or remove from
		// another thread waits until a running dispatch loop ends.
		synchronized (hostStatusChangeListener) {
			hostStatusChangeListener.add(_listener);			
		}
	}
	public void removeHostStatusChangeListener(IOnHostStatusChanged _listener){
		synchronized (hostStatusChangeListener) {
			hostStatusChangeListener.remove(_listener);		
		}
	}
	private void doHostStatusChange(String deviceId, int status){
		synchronized (hostStatusChangeListener) {
			// Listeners run in insertion order, on the calling thread, while the lock is held.
			for (IOnHostStatusChanged listener : hostStatusChangeListener) {
				listener.onHostStatusChanged(deviceId, status);
			}
		}
	}
	public interface IOnHostStatusChanged{
		void onHostStatusChanged(String deviceId, int status);
	}
	/**
	 * Declared after its first use but initialized with the instance, so the list exists before
	 * the constructor body registers with clientJNI.
	 */
	List<IOnHostStatusChanged> hostStatusChangeListener = new ArrayList<IOnHostStatusChanged>();
	
	/**	relay status change part	*/
	public void setOnRelayStatusChangedListener(IOnRelayStatusChanged _listener){
		// Single slot: a new listener replaces the old one, and null turns relay events off.
		relayChangeLister = _listener;
	}
	private IOnRelayStatusChanged relayChangeLister = null;
	private void doRelayStatusChange(String deviceId, int index, int subIndex,int status){
		// Events that arrive while no listener is set are dropped, not queued.
		if(relayChangeLister != null){
			relayChangeLister.onRelayStatusChanged(deviceId, index,subIndex,status);
		}
	}
	public interface IOnRelayStatusChanged{
		void onRelayStatusChanged(String deviceId, int index, int subIndex, int status);
	}
	/**	register result part	*/
	public void setOnRegisterResultListener(IOnRegisterResult _listener){
		registerResultListener = _listener;
	}
	private IOnRegisterResult registerResultListener = null;
	private void doRegisterResult(String deviceId, int index, int status, String name){
		if(registerResultListener != null){
			registerResultListener.onRegisterResult(deviceId, index, status, name);
		}
	}
	public interface IOnRegisterResult{
		void onRegisterResult(String deviceId, int index, int status, String name);
	}
	/**	learn result part	*/
	public void setOnLearnResultListener(IOnLearnResult _listener){
		learnResultListener = _listener;
	}
	private IOnLearnResult learnResultListener = null;
	private void doLearnResult(String deviceId, int index, int status, String name){
		if(learnResultListener != null){
			learnResultListener.onLearnResult(deviceId, index, status, name);
		}
	}
	public interface IOnLearnResult{
		void onLearnResult(String deviceId, int index, int status, String name);
	}
	/** smart zone error */
	public void setSmartZonErrListener(IOnSmartZoneErr listener){
		smartZonErrListener = listener;
	}
	public interface IOnSmartZoneErr{
		void onSmartZoneError(String deviceId, int zoneNo,String zoneName);
	}
	private IOnSmartZoneErr smartZonErrListener = null;
	private void doSmartZoneErr(String deviceId, int zoneNo,String zoneName){
		if(smartZonErrListener != null){
			smartZonErrListener.onSmartZoneError(deviceId, zoneNo, zoneName);
		} 
	}
	/** test zone */
	public void setOnTestZoneListener(IOnTestZone _listener){
		testZoneListener = _listener;
	}
	public interface IOnTestZone{
		void onTestZone(String deviceId, int index, String name);
	}
	private IOnTestZone testZoneListener = null;
	private void doTestZone(String deviceId, int index, String name){
		if(testZoneListener != null){
			testZoneListener.onTestZone(deviceId, index, name);
		}
	}
	/*host upgrading */
	public void setOnDeviceUpgradingListener(IOnDeviceUpgrading _listener){
		deviceUpgradingListener = _listener;
	}
	public interface IOnDeviceUpgrading{
		void onDeviceUpgrading(String deviceId, int upgradeType, int updradeStatus, int upgradeProgresss);
	}
	private IOnDeviceUpgrading deviceUpgradingListener = null;
	private void doDeviceUpgradingNotify(String deviceId, int upgradeType, int updradeStatus, int upgradeProgresss){
		if(deviceUpgradingListener != null){
			deviceUpgradingListener.onDeviceUpgrading(deviceId, upgradeType, updradeStatus, upgradeProgresss);
		}
	}
	/* a new key was registered */
	public void setOnRegisterIrkeyListener(IOnResgiterIrkey listener){
		registerIrKeyListener = listener;
	}
	public interface IOnResgiterIrkey{
		void onRegisterIrKey(String deviceId, int index, int keyIndex, int status);
	}
	private IOnResgiterIrkey registerIrKeyListener = null;
	private void doRegisterIrResult(String deviceId, int index, int keyIndex, int status){
		if(registerIrKeyListener != null){
			registerIrKeyListener.onRegisterIrKey(deviceId, index, keyIndex, status);
		}
	}
}
