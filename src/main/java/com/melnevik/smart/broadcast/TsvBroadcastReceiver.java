/*
 * Dispatches incoming broadcasts by action: connectivity changes, SMS send results, new-zone
 * joins, alarm payloads, notifications, and push-channel events that carry an integer "action"
 * extra. Connectivity results go to a per-instance IonNetworkChangeListener and new-zone events to
 * one static IonNewSensorDeviceListener, while parsed alarm and push messages go to the
 * Alarmservice singleton when it has an instance. Alarm and push payloads are ';'-separated fields
 * in key=value form, and the field count decides how they are read, with fieldValue pulling out
 * each value. A client-ID event stores the ID in MyAppContext and reports it through clientJNI at
 * most once an hour per receiver instance.
 */
package com.melnevik.smart.broadcast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.melnevik.smart.activitys.Alarmservice;
import com.melnevik.smart.activitys.Constant;
import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.utils.WifiAdmin;

import weltaRia.pkg.clientJNI;

public class TsvBroadcastReceiver extends BroadcastReceiver {
	public static final String ACTION_NOTIFICATION = "com.melnevik.action.NOTI";
	public static final String ACTION_NEWZONE = "com.melnevik.action.TSV_NEW_ZONE";
	public static final String ACTION_ALARM = "com.melnevik.action.TSV_ALARM";

	private ConnectivityManager connectivityManager;
	private NetworkInfo info;
	/**
	 * Epoch milliseconds of the last token report started by this instance; 0 means none yet,
	 * which lets the first client ID through at once.
	 */
	private long lastReportTime = 0;
	private IonNetworkChangeListener listener;
	/**
	 * Static, so the listener set through setNewSensorDeivceListener is seen by every receiver
	 * instance, unlike the listener above, which only setNetListener on the same object fills.
	 */
	private static IonNewSensorDeviceListener newsensorListener;

	public interface IonNetworkChangeListener {
		/**
		 * Receives the value WifiAdmin.getSSID returns when an active network is available, or
		 * null when there is none or it is unavailable.
		 */
		void onNetWorkChange(String curWifiSSID);
	}
	/**
	 * Notified when a new sensor device joins.
	 */
	public interface IonNewSensorDeviceListener {
		void onNewSensorDevice(int cmd, int hostTabelNo, String zoneGroupNode,
				String nickname, boolean accepted);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Bundle bundle = intent.getExtras();

		// A separate if rather than part of the chain below, so a connectivity broadcast also
		// reaches that chain's final else, where a missing "action" extra reads as 0 and falls to
		// default.
		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			info = connectivityManager.getActiveNetworkInfo();

			if (info != null && info.isAvailable()) {
				WifiAdmin wifiAdmin = new WifiAdmin( context );
				if (wifiAdmin != null) {
					String curWifiSSID = wifiAdmin.getSSID();
					if (listener != null)
						listener.onNetWorkChange(curWifiSSID);
				}
			} else {
				if (listener != null)
					listener.onNetWorkChange(null);
			}
		}
		if (action.equals("com.melnevik.action.ACTION_SMS_SEND")) {
			String sentInfo = "";
			Log.i("receiver", "SMSFeedbackReceiver");
			// Result codes other than OK and CANCELED leave sentInfo empty, so an empty toast is
			// shown.
			switch (getResultCode()) {
			case Activity.RESULT_OK:
				sentInfo = sentInfo + "OK";
				break;
			case Activity.RESULT_CANCELED:
				sentInfo = sentInfo + "Fail";
				break;
			}
			Toast.makeText(context.getApplicationContext(), sentInfo,
					Toast.LENGTH_SHORT).show();
		} else if (action.equals(ACTION_NEWZONE)) {
			Log.i("broadcast", "newsensorListener=" + newsensorListener
					+ " broadcast=" + this);
			// Without a registered listener the event is dropped before any extras are read.
			if (newsensorListener == null) {
				return;
			}
			int cmd = bundle.getInt("cmd");
			int hostTableNo = bundle.getInt("zoneNo");
			String zoneGroupNode = bundle.getString("deviceId");
			String nickname = bundle.getString("zoneName");
			int addflag = bundle.getInt("status");
			// Only status 1 counts as accepted; any other value, including 0 from a missing key,
			// is passed as not accepted.
			boolean bAccept = addflag == 1;
			newsensorListener.onNewSensorDevice(cmd, hostTableNo,
					zoneGroupNode, nickname, bAccept);

		} else if (action.equals( ACTION_ALARM )) {
			byte[] payload = bundle.getByteArray("payload");
			Log.i("broadcast", "" + payload);
			if (payload != null) {
				String data = new String(payload);
				Log.i("broadcast", "Got Payload:" + data);
				String[] datapart = data.split(";");
				// Only payloads of 8 or 9 fields are used; any other count drops the alarm without
				// a log.
				if (datapart.length != 8) {
					if (datapart.length != 9)
						return;
				}

				int companyID;
				int type;
				int subtype;
				int operate;
				// fieldValue returns null for a field with no value, and Integer.parseInt throws
				// NumberFormatException on null as well as on non-digits, so both cases end in the
				// catch.
				try {
					companyID = Integer.parseInt(fieldValue(datapart[0]));
					type = Integer.parseInt(fieldValue(datapart[1]));
					subtype = Integer.parseInt(fieldValue(datapart[2]));
					operate = Integer.parseInt(fieldValue(datapart[3]));
				} catch (NumberFormatException e) {
					Log.w("broadcast", "Invalid payload: " + data);
					return;
				}
				// Zone name and device serial need exactly one '=' with text after it: "zone=Hall"
				// gives Hall, while "zone" or "zone=" splits to one piece and keeps "unknow".
				String[] zonetmp = datapart[4].split("=");
				String[] devTmp = datapart[5].split("=");

				String zonename = "unknow";
				String devicesn = "unknow";
				if (zonetmp.length == 2)
					zonename = zonetmp[1];

				if (devTmp.length == 2)
					devicesn = devTmp[1];

				String bell = "default";
				// Subtype 12 swaps the bell to ding.wav; every other subtype keeps "default".
				if( subtype == 12 )
					bell = "ding.wav";
				// With no Alarmservice instance the parsed alarm is discarded; otherwise a notice
				// and an alarm are both raised from the same fields.
				if (Alarmservice.getInstance() != null) {
					Alarmservice.getInstance().toastNotice(companyID, type,
							subtype, operate, zonename, devicesn, bell);
					
					Alarmservice.getInstance().toastAlarm(companyID, type,
							subtype, operate, zonename, devicesn);
				}
			}
		} else if (action.equals(ACTION_NOTIFICATION)) {
			String msg = bundle.getString("message");
			String bell = bundle.getString("sound");
			Log.i("broadcast", "com.melnevik.action.NOTI:Message: " + msg);
		} else {
			Log.i("broadcast", action.toString());
			// Bundle.getInt yields 0 for a missing key, so broadcasts without an "action" extra
			// take the default branch and do nothing more.
			switch (bundle.getInt("action")) {
			case 10001:
				// 获取透传（payload）数据
				byte[] payload = bundle.getByteArray("payload");
				if (payload != null) {
					String data = new String(payload);
					Log.i("broadcast", "Got Payload:" + data);
					String[] datapart = data.split(";");
					// Field counts other than 8 and 9 are handled inside this block and always
					// leave the switch at the break below, so only 8- or 9-field payloads reach
					// the full parse after it.
					if (datapart.length != 8) {
						if (datapart.length != 9)// 云平台推送报警信息
						{
							// Two fields are read as sound;message: "s=alarm.mp3;m=Fire" gives
							// bell alarm.mp3, which selects the alarm push with msg Fire, while
							// any other sound goes to the notification push along with that sound.
							if( datapart.length == 2 )
							{
								String bell = fieldValue(datapart[0]);
								String msg = fieldValue(datapart[1]);
								if( bell != null && msg != null && Alarmservice.getInstance() != null )
								{
									if( bell.equals( "alarm.mp3" ) )
									{
										Alarmservice.getInstance().toastAlarmPush( msg );
									}
									else
									{
										Alarmservice.getInstance().toastNotifyPush( msg, bell );
									}
								}
							}
							else if(datapart.length == 3 )// sound, content and special message type
							{
								String bell = fieldValue(datapart[0]);
								String msg = fieldValue(datapart[1]);
								int specialmsg;
								try {
									// A non-numeric or value-less third field drops the whole
									// message through the break out of the outer switch.
									specialmsg = Integer.parseInt(fieldValue(datapart[2]));
								} catch (NumberFormatException e) {
									Log.w("broadcast", "Invalid payload: " + data);
									break;
								}
								if( bell == null || msg == null )
									break;
								// Special type 1 goes to toastSpecialNotifyPush with only the
								// message; any other value is handled like the two-field form.
								switch( specialmsg )
								{
								case 1://SOS模式
								{
									if( Alarmservice.getInstance() != null )
									{
										
										Alarmservice.getInstance().toastSpecialNotifyPush( specialmsg, msg );
									}
								}
								break;
								default://普通模式
								{
									if( Alarmservice.getInstance() != null )
									{
										if( bell.equals( "alarm.mp3" ) )
										{
											Alarmservice.getInstance().toastAlarmPush( msg );
										}
										else
										{
											Alarmservice.getInstance().toastNotifyPush( msg, bell );
										}
									}
								}
								break;
								}
								
							}
							break;
						}
					}

					int companyID;
					int type;
					int subtype;
					int operate;
					try {
						companyID = Integer.parseInt(fieldValue(datapart[0]));
						type = Integer.parseInt(fieldValue(datapart[1]));
						subtype = Integer.parseInt(fieldValue(datapart[2]));
						operate = Integer.parseInt(fieldValue(datapart[3]));
					} catch (NumberFormatException e) {
						Log.w("broadcast", "Invalid payload: " + data);
						break;
					}
					String[] zonetmp = datapart[4].split("=");
					String[] devTmp = datapart[5].split("=");

					String zonename = "unknow";
					String devicesn = "unknow";
					if (zonetmp.length == 2)
						zonename = zonetmp[1];

					if (devTmp.length == 2)
						devicesn = devTmp[1];

					// Unlike the ACTION_ALARM branch, no subtype check changes the bell here, so
					// it stays "default".
					String bell = "default";
					if(Alarmservice.getInstance() != null){
						Alarmservice.getInstance().toastNotice(companyID, type,
								subtype, operate, zonename, devicesn, bell);
						Alarmservice.getInstance().toastAlarm(companyID, type,
								subtype, operate, zonename, devicesn);
					}
				}

				break;

			case 10002:
				// 获取ClientID(CID)
				String cid = bundle.getString("clientid");
				Log.i("broadcast", "Got clientid:" + cid);
				// The ID is stored on every event, even when the hourly report below is skipped.
				MyAppContext.getInstance().getuiClientID = cid;

				long now = System.currentTimeMillis();
				// With a report at time T, an ID arriving at T+30 min is skipped and one at T+60
				// min (3,600,000 ms later) is reported.
				if (this.lastReportTime == 0 || now - this.lastReportTime >= (60 * 60 * 1000)) {
					// The timestamp moves before the login check, so an ID received while hLoginId
					// is 0 still starts a new hour-long window with no report sent.
					this.lastReportTime = now;

					if (MyAppContext.getInstance().hLoginId != 0) {
						// Only language code 2 sends the report; for other codes the ID is stored
						// without being reported.
						if (MyAppContext.getInstance().getLanguageCode() == 2) {
							clientJNI.TSV_C_ReportToken(
									MyAppContext.getInstance().hLoginId, Constant.PHONE_TYPE_ANDROID_GETUI,
									MyAppContext.getInstance()
											.getLanguageCode(), Constant.AppType.APP_SMARTHOME1_CHINA, cid, 0);
						}
					}
				}
				break;

			default:
				break;
			}
		}
	}

	public void setNetListener(IonNetworkChangeListener _listener) {
		this.listener = _listener;
	}

	public static void setNewSensorDeivceListener(
			IonNewSensorDeviceListener listener) {
		newsensorListener = listener;
		Log.i("broadcast", "newsensorListener=" + newsensorListener);
	}

	/**
	 * Returns the text between the first and any second '=', or null when there is none: "zone=3"
	 * gives "3", "a=b=c" gives "b", and both "zone" and "zone=" give null because split drops
	 * trailing empty strings.
	 */
	private static String fieldValue(String part) {
		String[] kv = part.split("=");
		return kv.length > 1 ? kv[1] : null;
	}
}
