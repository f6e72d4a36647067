package com.melnevik.smart.activitys;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.melnevik.smart.data.AlarmCenterParams;
import com.melnevik.smart.data.DeviceNode;
import com.melnevik.smart.data.HostInfo;
import com.melnevik.smart.sql.HostDatabase;
import com.melnevik.smart.xmlparser.XmlParserBySax;
import com.melnevik.smarthome.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import weltaRia.pkg.clientJNI;

import com.weltaria.ipc.WifiIpc;

/**
 * The app's background service, started by MyAppContext. It turns the device list that the
 * server writes after a login into the app's device list, logs in again when the login is lost,
 * asks the current host for its state (206), keeping its SIM number and SMS password for arming
 * by SMS, and shows alarm and notice messages.
 */
public class Alarmservice extends Service implements clientJNI.IDeviceListListener,
		clientJNI.ILoginStateListener, clientJNI.IDispatchTextAnswerListener {
	private static final String CHANNEL = "alarm";
	/** The host-state query; the answer is [206,[status,hostNumber,mcuVersion,wifiVersion,smsPassword,...]]. */
	static final int CMD_HOST_INFO = 206;

	public static final int PULL_OK = 200;
	public static final int PULL_OFFLINE = 202;
	public static final int PULL_FAIL = 203;

	private static Alarmservice instance = null;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<IPullMessageFromDeviceDone> pullListeners = new ArrayList<IPullMessageFromDeviceDone>();
	private MediaPlayer player = null;
	private int notificationId = 0;

	public interface IPullMessageFromDeviceDone {
		void onPullMessageDone(int nType);
	}

	public static Alarmservice getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		clientJNI.addDeviceListListener(this);
		clientJNI.addLoginListener(this);
		clientJNI.addDispatchTextAnswerListener(this);
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel = new NotificationChannel(CHANNEL, getString(R.string.alarm),
					NotificationManager.IMPORTANCE_HIGH);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		clientJNI.removeDeviceListListener(this);
		clientJNI.removeLoginListener(this);
		clientJNI.removeDispatchTextAnswerListener(this);
		stopVoicePrompt();
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/** True when none of the app's processes is in the foreground. */
	public static boolean isBackground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
		if (list != null) {
			for (ActivityManager.RunningAppProcessInfo p : list) {
				if (p.processName.equals(context.getPackageName()))
					return p.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}
		return true;
	}

	public void addIPullMessageDoneListener(IPullMessageFromDeviceDone listener) {
		synchronized (pullListeners) {
			if (!pullListeners.contains(listener))
				pullListeners.add(listener);
		}
	}

	public void removeIPullMessageDoneListener(IPullMessageFromDeviceDone listener) {
		synchronized (pullListeners) {
			pullListeners.remove(listener);
		}
	}

	private void notifyPullDone(final int type) {
		handler.post(new Runnable() {
			public void run() {
				List<IPullMessageFromDeviceDone> copy;
				synchronized (pullListeners) {
					copy = new ArrayList<IPullMessageFromDeviceDone>(pullListeners);
				}
				for (IPullMessageFromDeviceDone l : copy)
					l.onPullMessageDone(type);
			}
		});
	}

	/**
	 * Asks the current host for its state, over the LAN when its address is known, else through
	 * the server. The listeners hear 200 when the state was read, 202 when the host is offline
	 * and 203 on any other failure.
	 */
	public void getHostStatus() {
		final DeviceNode node = MyAppContext.getInstance().getCurrentNode();
		if (node == null || node.getOnline().equals("0")) {
			notifyPullDone(PULL_OFFLINE);
			return;
		}
		final String ip = MyAppContext.lanIpaddr;
		if (ip != null) {
			new Thread(new Runnable() {
				public void run() {
					String answer = WifiIpc.TSV_C_SendXmlCommand(ip, 12368, CMD_HOST_INFO, CMD_HOST_INFO, "");
					onHostInfo(node, answer == null || answer.endsWith("fail") ? -1 : 0, answer);
				}
			}).start();
		} else if (MyAppContext.DispatchText(node.getGUID(), CMD_HOST_INFO, CMD_HOST_INFO, "") != 0) {
			notifyPullDone(PULL_FAIL);
		}
	}

	@Override
	public void onDispatchTextAnswer(int result, String deviceId, String textData, short cmdId, short cmdIdx) {
		if (cmdId != CMD_HOST_INFO || cmdIdx != CMD_HOST_INFO)
			return;
		DeviceNode node = MyAppContext.getInstance().getNodeByDeviceID(deviceId);
		if (node != null)
			onHostInfo(node, result, textData);
	}

	private void onHostInfo(DeviceNode node, int result, String text) {
		if (result != 0) {
			notifyPullDone(node.getOnline().equals("0") ? PULL_OFFLINE : PULL_FAIL);
			return;
		}
		try {
			JSONArray info = new JSONArray(text).getJSONArray(1);
			AlarmCenterParams params = node.getAlarmCenterParam();
			params.setHostStatus(info.getInt(0));
			params.setHostNum(info.getString(1));
			params.setMcuVersion(info.getString(2));
			params.setWifiVersion(info.getString(3));
			params.setGetHostStatusSuc(true);
			new HostDatabase().saveHostRecord(this, node.getGUID(),
					new HostInfo(node.getDeviceName(), info.getString(1), info.getString(4)));
			notifyPullDone(PULL_OK);
		} catch (Exception e) {
			Log.i("alarmservice", "bad host info: " + text);
			notifyPullDone(PULL_FAIL);
		}
	}

	/**
	 * The server wrote the user's devices to xmlfile: they become the app's device list, and the
	 * current host is asked for its state.
	 */
	@Override
	public void onDeviceListGeted(String xmlfile) {
		List<DeviceNode> list = null;
		try {
			InputStream in = new FileInputStream(xmlfile);
			list = new XmlParserBySax().parseDeviceList(in);
			in.close();
		} catch (IOException e) {
			Log.i("alarmservice", "device list not read: " + e);
		}
		if (list == null)
			return;
		final List<DeviceNode> devices = list;
		handler.post(new Runnable() {
			public void run() {
				MyAppContext app = MyAppContext.getInstance();
				app.setDeviceList(devices);
				app.setCurrentNode((DeviceNode) null);
				app.initCurrentDev();
				app.refreshGroupList();
				List<MyAppContext.OnDeviceListParsedListener> copy;
				synchronized (app.listenerList) {
					copy = new ArrayList<MyAppContext.OnDeviceListParsedListener>(app.listenerList);
				}
				for (MyAppContext.OnDeviceListParsedListener l : copy)
					l.onDeviceListParsed();
				getHostStatus();
			}
		});
	}

	/**
	 * The login was lost: with auto-login saved the app logs in again and asks for the device list,
	 * else it stays logged out.
	 */
	@Override
	public void onLoginSate(int hLogin, boolean isLive) {
		if (isLive)
			return;
		final MyAppContext app = MyAppContext.getInstance();
		app.setLogin(false);
		app.hLoginId = 0;
		SharedPreferences prefs = getSharedPreferences(Constant.LOGIN_SET, 0);
		final String user = prefs.getString(Constant.USERNAME, "");
		final String pwd = prefs.getString(Constant.PASSWORD, "");
		if (!prefs.getBoolean(Constant.AUTOLOGIN, false) || user.isEmpty())
			return;
		new Thread(new Runnable() {
			public void run() {
				int[] logid = new int[1];
				long[] logtype = new long[1];
				if (clientJNI.TSV_C_Login(Constant.SERVER_ADDR, Constant.SERVER_PORT, user, pwd, logid, 5000, logtype) == 0) {
					app.hLoginId = logid[0];
					app.hLogType = (int) logtype[0];
					app.setUserId(user);
					app.setLogin(true);
					clientJNI.TSV_C_Request_DeviceList(app.hLoginId, 0, Constant.DEVICELIST_FILEPATH + "devicelist.xml");
				}
			}
		}).start();
	}

	/**
	 * The history and notification text of a host event. type 1 is an alarm of a zone or device
	 * (p1 its type, p2 its sub type, p3 the action), type 2 an arm change (p3: 1 away, 2 stay, 3
	 * disarm); any other type names its number.
	 */
	public static String buildNotificationMessage(int type, int p1, int p2, int p3, String sensor, String dev) {
		Context c = MyAppContext.getInstance();
		String what;
		if (type == 1) {
			String action = MyAppContext.device_type_list.getActionName(p1, p2, p3);
			what = sensor + " " + (action == null ? c.getString(R.string.alarm) : action);
		} else if (type == 2) {
			int[] states = { R.string.awayarm, R.string.stayarm, R.string.disarm };
			what = p3 >= 1 && p3 <= 3 ? c.getString(states[p3 - 1]) : c.getString(R.string.event_number, type);
		} else {
			what = c.getString(R.string.event_number, type);
		}
		return dev + ": " + what;
	}

	public void toastNotice(final String text) {
		handler.post(new Runnable() {
			public void run() {
				MyAppContext.makeToast(text);
			}
		});
	}

	public void toastNotice(int company, int type, int subtype, int operate, String zone, String dev, String bell) {
		notify(getString(R.string.notice), buildNotificationMessage(company, type, subtype, operate, zone, dev));
	}

	public void toastAlarm(int company, int type, int subtype, int operate, String zone, String dev) {
		toastNotice(buildNotificationMessage(company, type, subtype, operate, zone, dev));
		if (company == 1)
			voicePrompt(R.raw.alarm);
	}

	public void toastAlarmPush(String msg) {
		notify(getString(R.string.alarm), msg);
		voicePrompt(R.raw.alarm);
	}

	public void toastNotifyPush(String msg, String bell) {
		notify(getString(R.string.notice), msg);
	}

	public void toastSpecialNotifyPush(int special, String msg) {
		notify(getString(R.string.notice), msg);
	}

	private void notify(String title, String text) {
		Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
		Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CHANNEL)
				: new Notification.Builder(this);
		b.setSmallIcon(R.drawable.ic_launcher).setContentTitle(title).setContentText(text).setAutoCancel(true);
		if (open != null)
			b.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE));
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(++notificationId, b.build());
	}

	/** Plays a raw sound, stopping the one that plays. */
	public void voicePrompt(int rawId) {
		stopVoicePrompt();
		player = MediaPlayer.create(this, rawId);
		if (player != null)
			player.start();
	}

	public void stopVoicePrompt() {
		if (player != null) {
			player.release();
			player = null;
		}
	}
}
