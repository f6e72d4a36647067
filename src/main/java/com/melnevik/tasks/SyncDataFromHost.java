package com.melnevik.tasks;

import android.content.Context;
import android.util.Log;

import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.data.Ifthen;
import com.melnevik.smart.data.Scene;
import com.melnevik.smart.sql.SqlFeatureValue;
import com.melnevik.smart.sql.SqlIfthen;
import com.melnevik.smart.sql.SqlPeripheral;
import com.melnevik.smart.sql.SqlScene;
import com.melnevik.smart.sql.SqlSensor;
import com.melnevik.smart.xmlparser.JsonParserIfthenList;
import com.melnevik.smart.xmlparser.JsonParserPeripheralList;
import com.melnevik.smart.xmlparser.JsonParserSceneList;
import com.weltaria.ipc.WifiIpc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import weltaRia.pkg.clientJNI;

/**
 * Brings the local copy of a host's lists up to date: syncAll compares the host's CRCs with the
 * stored ones, start fetches the lists that differ (page by page, on a thread of its own), stores
 * them with their CRC and reports each step to the IOnProcessedListener. Types: 1 device, 2
 * sensor, 3 room, 4 scene, 5 ifttt. Scenes and rules are read with their own page commands (147,
 * 152), so that a screen waiting for answers of its own commands does not take them for its own.
 */
public class SyncDataFromHost implements clientJNI.IDispatchTextAnswerListener {
	public static final int TYPE_DEVICE = 1;
	public static final int TYPE_SENSOR = 2;
	public static final int TYPE_ROOM = 3;
	public static final int TYPE_SCENE = 4;
	public static final int TYPE_IFTTT = 5;
	private static final String[] KEYS = { SqlFeatureValue.DEVICE_VALUE, SqlFeatureValue.SENSOR_VALUE,
			SqlFeatureValue.ROOM_VALUE, SqlFeatureValue.SCENE_VALUE, SqlFeatureValue.IFTTT_VALUE };
	private static final long TIMEOUT = 8000;
	private static final int PAGE = 10;

	private final Context context;
	private final String guid;
	private final String userId;
	private final Map<Integer, String> pending = new LinkedHashMap<Integer, String>();
	private IOnProcessedListener listener = null;
	private CountDownLatch answered;
	private int waitingFor;
	private int result;
	private String answer;

	public interface IOnProcessedListener {
		void onProcess(boolean start, int err);

		void isUpdatingFor(int type);

		void onUpdateFinish(int type, String crc, Object data);
	}

	public SyncDataFromHost(Context context, String guid, String userId) {
		this.context = context;
		this.guid = guid;
		this.userId = userId;
	}

	public void setOnProcessedListener(IOnProcessedListener listener) {
		this.listener = listener;
	}

	/**
	 * Takes the host's CRCs of zones, devices, rooms, scenes and rules (null: leave that kind
	 * alone) and answers whether any differs from the stored one.
	 */
	public boolean syncAll(String sensorCrc, String deviceCrc, String roomCrc, String sceneCrc, String ifttCrc) {
		SqlFeatureValue stored = new SqlFeatureValue(context, userId);
		String[] crcs = { deviceCrc, sensorCrc, roomCrc, sceneCrc, ifttCrc };
		pending.clear();
		for (int type = TYPE_DEVICE; type <= TYPE_IFTTT; type++) {
			String crc = crcs[type - 1];
			if (crc != null && !crc.equalsIgnoreCase(stored.getValue(guid, KEYS[type - 1])))
				pending.put(type, crc);
		}
		return !pending.isEmpty();
	}

	public void start() {
		new Thread(new Runnable() {
			public void run() {
				clientJNI.addDispatchTextAnswerListener(SyncDataFromHost.this);
				int err = 0;
				if (listener != null)
					listener.onProcess(true, 0);
				try {
					for (Map.Entry<Integer, String> e : pending.entrySet()) {
						if (listener != null)
							listener.isUpdatingFor(e.getKey());
						Object data = fetch(e.getKey());
						new SqlFeatureValue(context, userId).updateValue(guid, KEYS[e.getKey() - 1], e.getValue());
						if (listener != null)
							listener.onUpdateFinish(e.getKey(), e.getValue(), data);
					}
				} catch (Exception ex) {
					Log.i("sync", "sync of " + guid + " failed", ex);
					err = result != 0 ? result : -1;
				}
				clientJNI.removeDispatchTextAnswerListener(SyncDataFromHost.this);
				if (listener != null)
					listener.onProcess(false, err);
			}
		}).start();
	}

	/** Reads every page of one kind and stores the list. */
	private Object fetch(int type) throws Exception {
		switch (type) {
		case TYPE_DEVICE: {
			List<DeviceSensor> list = fetchSensors(138);
			new SqlPeripheral(context, userId).resetPeripherals(list, guid);
			return list;
		}
		case TYPE_SENSOR: {
			List<DeviceSensor> list = fetchSensors(102);
			new SqlSensor(context, userId).resetSensors(list, guid);
			return list;
		}
		case TYPE_SCENE: {
			List<Scene> list = new ArrayList<Scene>();
			JsonParserSceneList p = new JsonParserSceneList();
			for (int start = 1;; start += p.getCount()) {
				list.addAll(p.parserXml(request(147, page(147, start))));
				if (p.getCount() == 0 || start + p.getCount() > p.getSumCount())
					break;
			}
			new SqlScene(context, userId).resetSceneList(list, guid);
			return list;
		}
		case TYPE_IFTTT: {
			List<Ifthen> list = new ArrayList<Ifthen>();
			JsonParserIfthenList p = new JsonParserIfthenList();
			for (int start = 1;; start += p.getCount()) {
				list.addAll(p.parserXml(request(152, page(152, start))));
				if (p.getCount() == 0 || start + p.getCount() > p.getSumCount())
					break;
			}
			new SqlIfthen(context, userId).resetIfthenList(list, guid);
			return list;
		}
		default:
			return new ArrayList<Object>();
		}
	}

	private List<DeviceSensor> fetchSensors(int cmd) throws Exception {
		JsonParserPeripheralList p = new JsonParserPeripheralList();
		List<DeviceSensor> list = new ArrayList<DeviceSensor>();
		for (int start = 1;; start += p.getCount()) {
			list = p.parserPeripheralList(request(cmd, page(cmd, start)));
			if (p.getCount() == 0 || start + p.getCount() > p.getSumCount())
				break;
		}
		return list;
	}

	private static String page(int cmd, int start) {
		return JsonParserPeripheralList.buildAskPeripheralList(cmd, start, start + PAGE - 1);
	}

	/** One command to the host, over the LAN when its address is known, else through the server. */
	private String request(int cmd, String json) throws Exception {
		String ip = MyAppContext.lanIpaddr;
		result = 0;
		if (ip != null) {
			String text = WifiIpc.TSV_C_SendXmlCommand(ip, 12368, cmd, cmd, json);
			if (text == null || text.endsWith("fail"))
				throw new Exception("no answer to " + cmd);
			return text;
		}
		synchronized (this) {
			answered = new CountDownLatch(1);
			waitingFor = cmd;
			answer = null;
		}
		int ret = MyAppContext.DispatchText(guid, cmd, cmd, json);
		if (ret != 0) {
			result = ret;
			throw new Exception("not sent: " + cmd);
		}
		if (!answered.await(TIMEOUT, TimeUnit.MILLISECONDS) || result != 0)
			throw new Exception("no answer to " + cmd);
		return answer;
	}

	@Override
	public void onDispatchTextAnswer(int ret, String deviceId, String content, short cmd, short cmdIdx) {
		synchronized (this) {
			if (answered == null || cmd != waitingFor || !guid.equals(deviceId))
				return;
			result = ret;
			answer = content;
			answered.countDown();
		}
	}
}
