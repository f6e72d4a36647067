package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Stand-in for one alarm host (a device, so plain, but keeping state). It keeps what the app's
 * commands write and answers each command id in the shape the app's parsers read: a request is
 * [cmd,[args]] (or "" for a query), an answer [cmd,payload], a refusal error[reason,type,number]
 * (reason 1 the list changed, 2 in use, 3 a zone is open; type 1 device, 2 zone, 4 scene, 5
 * rule), and an answer that comes with a failed result starts with FAILED (no timer free:
 * [164,[65535]]). Pushes ([170,...], [208,...]) go to the Pusher. What a person does at the host
 * itself (a sensor that fires, a new sensor's signal while learning, a finger on a lock, the
 * routers in reach) is the methods under "the house".
 */
public class AlarmHost {
	/** Where the host's pushes go: the cloud server hands them on to the app. */
	public interface Pusher {
		void push(String json);
	}

	public static final int LOCK_TYPE = 15;
	public static final String FAILED = "failed:";
	private static final int CURTAIN_LAYOUT = 11;

	private static final int ZONES = 0, DEVICES = 1, ROOMS = 2, SCENES = 3, RULES = 4, LOCKS = 5;

	private final String guid;
	private final Pusher pusher;
	private final int[] revisions = new int[6];
	private int status = 3;
	private final int[] config = { 180, 10, 20, 30, 2, 2, 30, 1, 1, 480, 2 };
	private final int[][] timers = { { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 } };
	private JSONArray phones = new JSONArray();
	private int noticeFlag = 0;
	/** Zones and fingerprint locks (type 15): [name,index,room,type,sub,timeout,flag,baud,protocol,reserv,node,rx,tx,priv]. */
	private final List<JSONArray> zones = new ArrayList<JSONArray>();
	private final List<JSONArray> devices = new ArrayList<JSONArray>();
	private final Map<Integer, Integer> deviceState = new HashMap<Integer, Integer>();
	/** [index,name,[[deviceId,nodeId,keyId,timeout,cmd],...]] */
	private final List<JSONArray> scenes = new ArrayList<JSONArray>();
	/** [index,name,enable,ifType,ifSensorId,ifData,thenType,thenDevId,thenNode,thenCmd,thenTimeout,thenTimeoutCmd,hour,minute,weekdays] */
	private final List<JSONArray> rules = new ArrayList<JSONArray>();
	private final TreeSet<Integer> timerIds = new TreeSet<Integer>();
	private final Map<Integer, List<JSONArray>> persons = new HashMap<Integer, List<JSONArray>>();
	/** [type,p1,p2,p3,sensorName,time], newest first. */
	private final List<JSONArray> history = new ArrayList<JSONArray>();
	private final TreeSet<Integer> openZones = new TreeSet<Integer>();
	private JSONArray learning = null;
	private JSONArray hotspot = new JSONArray().put("").put(0).put(1).put(0).put("").put("").put("").put(0);
	private int apnTest = 0;
	private JSONArray sia = new JSONArray().put(0).put(0).put("").put(0).put("").put("").put("").put("").put("FFFFFFFF");
	private JSONArray cid = new JSONArray().put(0).put("").put("").put("").put("FFFF");
	private final Map<String, String[]> routers = new LinkedHashMap<String, String[]>();
	private boolean scanned = false;
	private String joinSsid = null;
	private String joinPassword = null;
	private int joinState = 0;
	private String hostNumber = "";
	private String smsPassword = "";

	public AlarmHost(String guid, Pusher pusher) {
		this.guid = guid;
		this.pusher = pusher;
	}

	// ---- the house ----

	/** The host's SIM: its number and the password of SMS commands. */
	public synchronized void setSim(String number, String smsPassword) {
		hostNumber = number;
		this.smsPassword = smsPassword;
	}

	/** A zone's sensor reports open (arming is then refused) or closed again. */
	public synchronized void setZoneOpen(int zone, boolean open) {
		if (open)
			openZones.add(zone);
		else
			openZones.remove(zone);
	}

	/** A zone's sensor fires with an action of its model: the host records and pushes the alarm. */
	public synchronized void fire(int zone, int action) {
		JSONArray z = find(zones, zone);
		String name = z.optString(0);
		long now = System.currentTimeMillis() / 1000;
		history.add(0, new JSONArray().put(1).put(z.optInt(3)).put(z.optInt(4)).put(action).put(name).put(now));
		pusher.push(new JSONArray().put(0xD0).put(new JSONArray().put(1).put(z.optInt(3)).put(z.optInt(4))
				.put(action).put(name).put(guid).put(now).put(0).put("")).toString());
	}

	/** The sensor being learned sends its signal: it becomes a zone and the result is pushed. */
	public synchronized boolean signalLearningSensor() throws JSONException {
		if (learning == null)
			return false;
		JSONArray z = copy(learning);
		learning = null;
		int index = freeIndex(zones);
		set(z, 1, index);
		zones.add(z);
		changed(z.getInt(3) == LOCK_TYPE ? LOCKS : ZONES);
		push(4, new JSONArray().put(index).put(z.optString(0)).put(1));
		return true;
	}

	/** A finger is enrolled on a lock: a new, unnamed person. */
	public synchronized int enrollFinger(int lock) {
		List<JSONArray> list = personsOf(lock);
		int index = freeIndex(list, 0);
		list.add(new JSONArray().put(index).put(""));
		return index;
	}

	public synchronized void addRouter(String ssid, int signal, String password) {
		routers.put(ssid, new String[] { String.valueOf(signal), password });
	}

	public synchronized String joinedSsid() {
		return joinState == 2 ? joinSsid : null;
	}

	/** The voice messages the host has received, to be played to the household. */
	public final List<byte[]> voiceMessages = new ArrayList<byte[]>();
	private java.io.ByteArrayOutputStream voice = new java.io.ByteArrayOutputStream();

	synchronized void receiveVoice(byte[] data, int position, int len, int fileLen) {
		if (position == 0)
			voice.reset();
		voice.write(data, 0, len);
		if (position + len >= fileLen) {
			voiceMessages.add(voice.toByteArray());
			voice = new java.io.ByteArrayOutputStream();
		}
	}

	// ---- commands ----

	/** The answer to one command, or null for a command this host does not know. */
	public synchronized String handle(int cmd, String data) {
		try {
			JSONArray args = data == null || data.isEmpty() ? new JSONArray() : new JSONArray(data).optJSONArray(1);
			if (args == null)
				args = new JSONArray();
			return answer(cmd, args);
		} catch (JSONException e) {
			return null;
		}
	}

	private String answer(int cmd, JSONArray a) throws JSONException {
		switch (cmd) {
		case 101:
			for (Integer z : openZones) {
				if (a.getInt(0) != 3 && find(zones, z) != null)
					return error(3, 2, z);
			}
		case 209:
			setStatus(a.getInt(0));
			return reply(cmd, new JSONArray().put(status));
		case 206:
			if (joinState == 1)
				joinState = !routers.containsKey(joinSsid) ? 3
						: routers.get(joinSsid)[1].equals(joinPassword) ? 2 : 4;
			int wifi = joinState == 2 ? Integer.parseInt(routers.get(joinSsid)[0]) : 0;
			return reply(cmd, new JSONArray().put(status).put(hostNumber).put("MCU 1.0").put("WIFI 1.0").put(smsPassword).put(0)
					.put(hotspot.getInt(3) == 1 ? 80 : 0).put(wifi).put(0).put(joinState).put("2.4G").put(80).put(wifi));
		case 106:
			return reply(cmd, ints(config));
		case 107:
			for (int i = 0; i < config.length && i < a.length(); i++)
				config[i] = a.getInt(i);
			return reply(cmd, new JSONArray());
		case 210:
			config[7] = a.getInt(0);
			return reply(cmd, new JSONArray());
		case 115: {
			JSONArray t = new JSONArray();
			for (int[] timer : timers)
				t.put(ints(timer));
			return reply(cmd, t);
		}
		case 109:
			for (int i = 0; i < 3; i++)
				for (int j = 0; j < 5; j++)
					timers[i][j] = a.getJSONArray(i).getInt(j);
			return reply(cmd, new JSONArray());
		case 104:
			return reply(cmd, phones);
		case 105:
			phones = a;
			return reply(cmd, new JSONArray());
		case 112:
			return reply(cmd, new JSONArray().put(noticeFlag));
		case 113:
			noticeFlag = a.getInt(0);
			return reply(cmd, new JSONArray());
		case 102:
			return reply(cmd, page(zonesOf(false), a.getInt(0), a.getInt(1)));
		case 165:
			return reply(cmd, page(zonesOf(true), a.getInt(0), a.getInt(1)));
		case 103:
		case 166:
			changed(cmd == 166 ? LOCKS : ZONES);
			return replace(cmd, zones, a, 2);
		case 131: {
			int index = a.getInt(0);
			if (find(zones, index) == null)
				return error(1, 2, index);
			for (JSONArray r : rules)
				if (r.getInt(3) == 1 && r.getInt(4) == index)
					return error(2, 2, index);
			changed(find(zones, index).getInt(3) == LOCK_TYPE ? LOCKS : ZONES);
			zones.remove(find(zones, index));
			persons.remove(index);
			return "";
		}
		case 156:
			learning = copy(a);
			return reply(cmd, new JSONArray());
		case 163:
			learning = null;
			return reply(cmd, new JSONArray());
		case 202:
			changed(ZONES);
			zones.removeAll(zonesOf(false));
			return reply(cmd, new JSONArray());
		case 223:
			changed(LOCKS);
			for (JSONArray z : zonesOf(true))
				persons.remove(z.getInt(1));
			zones.removeAll(zonesOf(true));
			return reply(cmd, new JSONArray());
		case 138:
			return reply(cmd, page(devices, a.getInt(0), a.getInt(1)));
		case 134: {
			JSONArray d = copy(a);
			set(d, 1, freeIndex(devices));
			devices.add(d);
			changed(DEVICES);
			return reply(cmd, new JSONArray().put(d.getInt(1)));
		}
		case 162: {
			JSONArray last = devices.isEmpty() ? null : devices.get(devices.size() - 1);
			if (a.getInt(0) == 0 && last != null) {
				devices.remove(last);
				changed(DEVICES);
			}
			return reply(cmd, new JSONArray().put(a.getInt(0) == 1 && last != null ? last.getInt(1) : -1));
		}
		case 140:
			changed(DEVICES);
			return replace(cmd, devices, a, 1);
		case 136: {
			int index = a.getInt(0);
			if (find(devices, index) == null)
				return error(1, 1, index);
			for (JSONArray s : scenes)
				for (int i = 0; i < s.getJSONArray(2).length(); i++)
					if (s.getJSONArray(2).getJSONArray(i).getInt(0) == index)
						return error(2, 1, index);
			for (JSONArray r : rules)
				if (r.getInt(6) == 1 && r.getInt(7) == index)
					return error(2, 1, index);
			devices.remove(find(devices, index));
			deviceState.remove(index);
			changed(DEVICES);
			return "";
		}
		case 203:
			changed(DEVICES);
			devices.clear();
			deviceState.clear();
			return reply(cmd, new JSONArray());
		case 137:
			if (!control(a.getInt(0), a.getInt(1), a.getInt(2)))
				return error(1, 1, a.getInt(0));
			return reply(cmd, new JSONArray());
		case 224: {
			Integer s = deviceState.get(a.getInt(0));
			return reply(cmd, new JSONArray().put(s == null ? 0 : s));
		}
		case 160:
			return reply(cmd, new JSONArray().put(crc(ZONES, zonesOf(false))).put(crc(DEVICES, devices))
					.put(crc(ROOMS, new ArrayList<JSONArray>())).put(crc(SCENES, scenes)).put(crc(RULES, rules))
					.put(crc(LOCKS, zonesOf(true))));
		case 143: {
			JSONArray s = new JSONArray().put(freeIndex(scenes, 0)).put(a.getString(0)).put(a.getJSONArray(1));
			scenes.add(s);
			changed(SCENES);
			return reply(cmd, new JSONArray().put(s.getInt(0)));
		}
		case 148:
			changed(SCENES);
			return replace(cmd, scenes, a, 4);
		case 144: {
			int index = a.getInt(0);
			if (find(scenes, index, 0) == null)
				return error(1, 4, index);
			for (JSONArray r : rules)
				if (r.getInt(6) == 2 && r.getInt(7) == index)
					return error(2, 4, index);
			scenes.remove(find(scenes, index, 0));
			changed(SCENES);
			return "";
		}
		case 145: {
			JSONArray s = find(scenes, a.getInt(0), 0);
			if (s == null)
				return error(1, 4, a.getInt(0));
			JSONArray acts = s.getJSONArray(2);
			for (int i = 0; i < acts.length(); i++)
				control(acts.getJSONArray(i).getInt(0), acts.getJSONArray(i).getInt(4), acts.getJSONArray(i).getInt(1));
			return reply(cmd, new JSONArray());
		}
		case 146:
		case 147:
			return reply(cmd, page(scenes, a.getInt(0), a.getInt(1)));
		case 204:
			changed(SCENES);
			scenes.clear();
			return reply(cmd, new JSONArray());
		case 150: {
			JSONArray r = copy(a.getJSONArray(0));
			set(r, 0, freeIndex(rules, 0));
			rules.add(r);
			changed(RULES);
			return reply(cmd, new JSONArray().put(r.getInt(0)));
		}
		case 154:
			changed(RULES);
			return replace(cmd, rules, a.getJSONArray(0), 5);
		case 151: {
			JSONArray r = find(rules, a.getInt(0), 0);
			if (r == null)
				return error(1, 5, a.getInt(0));
			rules.remove(r);
			changed(RULES);
			if (r.getInt(3) == 2)
				timerIds.remove(r.getInt(4));
			return "";
		}
		case 152:
			return reply(cmd, page(rules, a.getInt(0), a.getInt(1)));
		case 164: {
			int id = 1;
			while (timerIds.contains(id))
				id++;
			if (id > 16)
				return FAILED + reply(cmd, new JSONArray().put(0xFFFF));
			timerIds.add(id);
			return reply(cmd, new JSONArray().put(id));
		}
		case 205:
			changed(RULES);
			rules.clear();
			timerIds.clear();
			return reply(cmd, new JSONArray());
		case 167:
			return reply(cmd, page(personsOf(a.getInt(0)), a.getInt(1), a.getInt(2)));
		case 168: {
			JSONArray p = find(personsOf(a.getInt(0)), a.getInt(1), 0);
			if (p == null)
				return error(1, 2, a.getInt(1));
			p.put(1, a.getString(2));
			return reply(cmd, new JSONArray());
		}
		case 200:
			return reply(cmd, page(history, a.getInt(0), a.getInt(1)));
		case 207:
			joinSsid = a.getString(0);
			joinPassword = a.getString(1);
			joinState = 1;
			return reply(cmd, new JSONArray());
		case 215:
			scanned = true;
			return reply(cmd, new JSONArray());
		case 216: {
			JSONArray list = new JSONArray().put(scanned ? routers.size() : 0);
			if (scanned)
				for (Map.Entry<String, String[]> e : routers.entrySet())
					list.put(new JSONArray().put(e.getKey()).put(Integer.parseInt(e.getValue()[0])));
			return reply(cmd, list);
		}
		case 212:
			return reply(cmd, hotspot);
		case 213:
			hotspot = copy(a);
			return reply(cmd, new JSONArray());
		case 214:
			hotspot.put(1, a.getInt(0));
			return reply(cmd, new JSONArray());
		case 218:
			apnTest = hotspot.getInt(3) == 1 && !hotspot.getString(4).isEmpty() ? 1 : 2;
			return reply(cmd, new JSONArray());
		case 219:
			return reply(cmd, new JSONArray().put(apnTest));
		case 230:
			return reply(cmd, sia);
		case 231:
			sia = copy(a);
			return reply(cmd, new JSONArray());
		case 232:
			return reply(cmd, cid);
		case 233:
			cid = copy(a);
			return reply(cmd, new JSONArray());
		case 118: {
			int[] defaults = { 180, 10, 20, 30, 2, 2, 30, 1, 1, 480, 2 };
			System.arraycopy(defaults, 0, config, 0, config.length);
			return reply(cmd, new JSONArray());
		}
		default:
			return null;
		}
	}

	private void changed(int kind) {
		revisions[kind]++;
	}

	private void setStatus(int s) {
		status = s;
		history.add(0, new JSONArray().put(2).put(0).put(0).put(s).put("").put(System.currentTimeMillis() / 1000));
		push(1, new JSONArray().put(s));
	}

	/**
	 * A device command: action 1 turns the sub node on, any other off; a curtain keeps 1 open, 0
	 * closed, 2 stopped half open. The new state of the sub node is pushed.
	 */
	private boolean control(int index, int action, int sub) throws JSONException {
		JSONArray d = find(devices, index);
		if (d == null)
			return false;
		int state = deviceState.containsKey(index) ? deviceState.get(index) : 0;
		int subState;
		if (d.getInt(3) == 0x85) {
			state = action == 1 ? 1 : action == 0 ? 0 : 2;
			subState = state;
		} else {
			state = action == 1 ? state | (1 << sub) : state & ~(1 << sub);
			subState = action == 1 ? 1 : 0;
		}
		deviceState.put(index, state);
		push(2, new JSONArray().put(index).put(sub).put(subState));
		return true;
	}

	private void push(int cmd, JSONArray args) {
		pusher.push(new JSONArray().put(0xAA).put(new JSONArray().put(cmd).put(args)).toString());
	}

	private List<JSONArray> zonesOf(boolean locks) throws JSONException {
		List<JSONArray> list = new ArrayList<JSONArray>();
		for (JSONArray z : zones)
			if ((z.getInt(3) == LOCK_TYPE) == locks)
				list.add(z);
		return list;
	}

	private List<JSONArray> personsOf(int lock) {
		if (!persons.containsKey(lock))
			persons.put(lock, new ArrayList<JSONArray>());
		return persons.get(lock);
	}

	/** Items start to end (1-based, inclusive) after a [sum,start,count] header. */
	private static JSONArray page(List<JSONArray> list, int start, int end) {
		JSONArray out = new JSONArray();
		int from = Math.max(start, 1) - 1;
		int to = Math.min(end, list.size());
		out.put(new JSONArray().put(list.size()).put(Math.max(start, 1)).put(Math.max(0, to - from)));
		for (int i = from; i < to; i++)
			out.put(list.get(i));
		return out;
	}

	/** Replaces the item with the same index (at position 1, or 0 for scenes and rules). */
	private String replace(int cmd, List<JSONArray> list, JSONArray item, int type) throws JSONException {
		int at = list == zones || list == devices ? 1 : 0;
		JSONArray old = find(list, item.getInt(at), at);
		if (old == null)
			return error(1, type, item.getInt(at));
		list.set(list.indexOf(old), copy(item));
		return reply(cmd, new JSONArray());
	}

	private static JSONArray find(List<JSONArray> list, int index) {
		return find(list, index, 1);
	}

	private static JSONArray find(List<JSONArray> list, int index, int at) {
		for (JSONArray item : list)
			if (item.optInt(at, -1) == index)
				return item;
		return null;
	}

	private static int freeIndex(List<JSONArray> list) {
		return freeIndex(list, 1);
	}

	private static int freeIndex(List<JSONArray> list, int at) {
		int i = 1;
		while (find(list, i, at) != null)
			i++;
		return i;
	}

	/** The CRC of a kind of list: of its content and of how often it was written. */
	private String crc(int kind, List<JSONArray> list) {
		CRC32 c = new CRC32();
		c.update((revisions[kind] + ":" + list).getBytes());
		return Long.toHexString(c.getValue());
	}

	private static JSONArray ints(int[] v) {
		JSONArray a = new JSONArray();
		for (int i : v)
			a.put(i);
		return a;
	}

	private static JSONArray copy(JSONArray a) throws JSONException {
		return new JSONArray(a.toString());
	}

	private static void set(JSONArray a, int i, int v) throws JSONException {
		a.put(i, v);
	}

	private static String reply(int cmd, JSONArray payload) {
		return new JSONArray().put(cmd).put(payload).toString();
	}

	private static String error(int reason, int type, int number) {
		return "error" + new JSONArray().put(reason).put(type).put(number);
	}
}
