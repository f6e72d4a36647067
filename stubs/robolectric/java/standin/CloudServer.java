package standin;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.RuntimeEnvironment;

import weltaRia.pkg.clientJNI;

/**
 * Stand-in for the vendor's cloud server (reached through libclient-jni): accounts, logins,
 * password reset codes, devices bound to users with their members, and commands relayed to the
 * alarm hosts. Callbacks to the app (device list, members, command answers, pushes) come from its
 * own thread, as the native library's do, when the run lets the network run (drain). It answers only at the address of its web server on
 * 127.0.0.1; any other server address is unreachable.
 */
public class CloudServer {
	public static final int OK = 0;
	public static final int ID_EXISTS = 57600;
	public static final int WRONG_USER_OR_PASSWORD = 57352;
	public static final int UNREACHABLE = 61958;
	public static final int NO_SUCH_USER = 57621;
	public static final int WRONG_CODE = 57622;
	public static final int ALREADY_BOUND = 57616;
	public static final int WRONG_DEVICE_ID = 57617;
	public static final int NOT_ALLOWED = 57619;
	public static final int NOT_BOUND = 0xE112;
	public static final int HOST_OFFLINE = 0xE0FF;

	private static CloudServer instance;

	private final WebServer web;
	private final ExecutorService callbacks = Executors.newSingleThreadExecutor();
	private final Map<String, String[]> users = new LinkedHashMap<String, String[]>();
	private final Map<String, Integer> resetCodes = new LinkedHashMap<String, Integer>();
	private final Map<Integer, String> sessions = new LinkedHashMap<Integer, String>();
	private final Map<String, Device> devices = new LinkedHashMap<String, Device>();
	private final Map<String, AlarmHost> lan = new LinkedHashMap<String, AlarmHost>();
	private final Map<String, String> tokens = new LinkedHashMap<String, String>();
	private final Random random = new Random();
	private int nextHandle = 1;
	private final java.util.concurrent.ConcurrentLinkedQueue<Runnable> pendingCallbacks = new java.util.concurrent.ConcurrentLinkedQueue<Runnable>();
	private final java.util.concurrent.atomic.AtomicInteger queued = new java.util.concurrent.atomic.AtomicInteger();
	private String bindReturn = null;

	/** A host on the server: its name, whether it is online, its members (user to admin, relation). */
	static class Device {
		final String guid;
		String name;
		boolean online = true;
		final AlarmHost host;
		final Map<String, String[]> members = new LinkedHashMap<String, String[]>();

		Device(String guid, String name, AlarmHost host) {
			this.guid = guid;
			this.name = name;
			this.host = host;
		}
	}

	/** The server of this run (a new application, as each test makes, meets a new server). */
	public static synchronized CloudServer get() {
		if (instance != null && instance.run != RuntimeEnvironment.getApplication())
			reset();
		if (instance == null) {
			try {
				instance = new CloudServer();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return instance;
	}

	public static synchronized void reset() {
		if (instance != null) {
			instance.callbacks.shutdownNow();
			instance.web.stop();
			instance = null;
		}
	}

	private final Object run = RuntimeEnvironment.getApplication();

	private CloudServer() throws IOException {
		web = new WebServer();
	}

	public String address() {
		return web.address();
	}

	public WebServer web() {
		return web;
	}

	// ---- what happens outside the app: hosts made, switched on and off, placed on a LAN ----

	/** A new alarm host, known to the server by its GUID, online and bound to nobody. */
	public synchronized AlarmHost addHost(final String guid, String name) {
		AlarmHost host = new AlarmHost(guid, new AlarmHost.Pusher() {
			public void push(final String json) {
				later(new Runnable() {
					public void run() {
						clientJNI.JNICB_DeviceNotify_proc(guid, json);
					}
				});
			}
		});
		devices.put(guid, new Device(guid, name, host));
		return host;
	}

	public synchronized AlarmHost host(String guid) {
		return devices.get(guid).host;
	}

	public synchronized void setOnline(final String guid, final boolean online) {
		devices.get(guid).online = online;
		later(new Runnable() {
			public void run() {
				if (online)
					clientJNI.JNICB_deviceOnline_proc(guid);
				else
					clientJNI.JNICB_deviceOffline_proc(guid);
			}
		});
	}

	/** The host answers LAN commands at this address (its own AP is 10.10.10.250). */
	public synchronized void placeOnLan(String ip, String guid) {
		lan.put(ip, devices.get(guid).host);
	}

	public synchronized AlarmHost lanHost(String ip) {
		return lan.get(ip);
	}

	/** The reset code sent to the user (by SMS, in the real service). */
	public synchronized Integer resetCode(String user) {
		return resetCodes.get(user);
	}

	public synchronized String token(String user) {
		return tokens.get(user);
	}

	public synchronized String[] account(String user) {
		return users.get(user);
	}

	/**
	 * Lets the network run: every callback queued so far (and those they queue) runs, on the
	 * server's own thread, before this returns. Until then nothing reaches the app, as if the
	 * answers were on their way.
	 */
	public void drain() {
		try {
			callbacks.submit(new Runnable() {
				public void run() {
					Runnable task;
					while ((task = pendingCallbacks.poll()) != null) {
						try {
							task.run();
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
					}
				}
			}).get();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void later(Runnable r) {
		queued.incrementAndGet();
		pendingCallbacks.add(r);
	}

	/** How many callbacks have been queued so far. */
	public int queued() {
		return queued.get();
	}

	// ---- the client library's calls ----

	public synchronized int applyNewUser(String addr, String id, String pwd, String mail) {
		if (!address().equals(addr))
			return UNREACHABLE;
		if (users.containsKey(id))
			return ID_EXISTS;
		users.put(id, new String[] { pwd, mail });
		return OK;
	}

	public synchronized int login(String addr, String user, String pwd, int[] handle) {
		if (!address().equals(addr))
			return UNREACHABLE;
		if (!users.containsKey(user) || !users.get(user)[0].equals(pwd))
			return WRONG_USER_OR_PASSWORD;
		handle[0] = nextHandle++;
		sessions.put(handle[0], user);
		return OK;
	}

	public synchronized boolean isValid(int handle) {
		return sessions.containsKey(handle);
	}

	public synchronized boolean logout(int handle) {
		return sessions.remove(handle) != null;
	}

	public synchronized int requireReset(String addr, String user) {
		if (!address().equals(addr))
			return UNREACHABLE;
		if (!users.containsKey(user))
			return NO_SUCH_USER;
		resetCodes.put(user, 100000 + random.nextInt(900000));
		return OK;
	}

	public synchronized int resetPassword(String addr, String user, String pwd, int code) {
		if (!address().equals(addr))
			return UNREACHABLE;
		if (!users.containsKey(user))
			return NO_SUCH_USER;
		Integer expected = resetCodes.get(user);
		if (expected == null || expected != code)
			return WRONG_CODE;
		resetCodes.remove(user);
		users.get(user)[0] = pwd;
		return OK;
	}

	/**
	 * Binds user to the device. A user binding himself (flags 1) becomes its admin when it has none;
	 * binding another user (flags 0) needs the caller to be the admin. The return string is the
	 * device's XML, or for a user already bound the administrator's account.
	 */
	public synchronized int bind(int handle, String guid, String user, int flags) {
		String caller = sessions.get(handle);
		Device d = devices.get(guid);
		bindReturn = null;
		if (caller == null)
			return UNREACHABLE;
		if (d == null)
			return WRONG_DEVICE_ID;
		if (!users.containsKey(user))
			return NO_SUCH_USER;
		if (d.members.containsKey(user)) {
			for (Map.Entry<String, String[]> m : d.members.entrySet())
				if (m.getValue()[0].equals("1"))
					bindReturn = m.getKey();
			return ALREADY_BOUND;
		}
		bindReturn = deviceXml(d);
		if (flags == 0 && !isAdmin(d, caller))
			return NOT_ALLOWED;
		d.members.put(user, new String[] { d.members.isEmpty() ? "1" : "0", "" });
		return OK;
	}

	public synchronized String bindReturn() {
		return bindReturn;
	}

	/** A member leaves the device, by himself or removed by the admin. */
	public synchronized int unbind(int handle, String guid, String user) {
		String caller = sessions.get(handle);
		Device d = devices.get(guid);
		if (caller == null)
			return UNREACHABLE;
		if (d == null || !d.members.containsKey(user))
			return NOT_BOUND;
		if (!caller.equals(user) && !isAdmin(d, caller))
			return NOT_ALLOWED;
		d.members.remove(user);
		return OK;
	}

	/** item 1 renames the device, 2 sets the caller's relation to it. */
	public synchronized int modify(int handle, String guid, int item, String value) {
		String caller = sessions.get(handle);
		Device d = devices.get(guid);
		if (caller == null)
			return UNREACHABLE;
		if (d == null || !d.members.containsKey(caller))
			return NOT_BOUND;
		if (item == 1)
			d.name = value;
		else if (item == 2)
			d.members.get(caller)[1] = value;
		else
			return NOT_ALLOWED;
		return OK;
	}

	/** Writes the caller's devices to path and announces the file. */
	public synchronized int requestDeviceList(int handle, final String path) {
		String caller = sessions.get(handle);
		if (caller == null)
			return UNREACHABLE;
		StringBuilder xml = new StringBuilder("<devices>");
		for (Device d : devices.values())
			if (d.members.containsKey(caller))
				xml.append(deviceXml(d));
		xml.append("</devices>");
		try {
			FileOutputStream out = new FileOutputStream(path);
			out.write(xml.toString().getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			return UNREACHABLE;
		}
		later(new Runnable() {
			public void run() {
				clientJNI.JNICB_get_devlist_proc(path);
			}
		});
		return OK;
	}

	public synchronized int requestMembers(int handle, String guid) {
		Device d = devices.get(guid);
		if (!sessions.containsKey(handle) || d == null)
			return UNREACHABLE;
		StringBuilder xml = new StringBuilder("<group name=\"" + esc(guid) + "\">");
		for (Map.Entry<String, String[]> m : d.members.entrySet())
			xml.append("<user name=\"" + esc(m.getKey()) + "\" admin=\"" + m.getValue()[0] + "\" relation=\""
					+ esc(m.getValue()[1]) + "\" phone=\"" + esc(m.getKey()) + "\"/>");
		final String list = xml.append("</group>").toString();
		later(new Runnable() {
			public void run() {
				clientJNI.JNICB_get_userlist_proc(list);
			}
		});
		return OK;
	}

	/** Hands a command to the host; its answer comes back through the answer callback. */
	public synchronized int dispatch(int handle, final String guid, final int cmd, final int idx, final String text) {
		final Device d = devices.get(guid);
		String caller = sessions.get(handle);
		if (caller == null || d == null || !d.members.containsKey(caller))
			return -1;
		later(new Runnable() {
			public void run() {
				String answer = null;
				if (d.online)
					answer = d.host.handle(cmd, text);
				boolean failed = answer != null && answer.startsWith(AlarmHost.FAILED);
				if (failed)
					answer = answer.substring(AlarmHost.FAILED.length());
				int result = !d.online ? HOST_OFFLINE : answer == null || failed ? -1 : OK;
				clientJNI.JNICB_DispatchText_Answer_proc(guid, answer == null ? "" : answer, result, (short) cmd, (short) idx);
			}
		});
		return OK;
	}

	public synchronized int reportToken(int handle, String token) {
		String caller = sessions.get(handle);
		if (caller == null)
			return UNREACHABLE;
		tokens.put(caller, token);
		return OK;
	}

	/**
	 * One piece of a voice message for a host. When the last piece has come the host plays it and
	 * answers 211; an offline host makes the transfer fail with code 1879052289.
	 */
	public synchronized int sendData(int handle, final int type, final int mode, final String guid, int fileLen,
			final int position, int len, final String from, final String to, byte[] data) {
		final Device d = devices.get(guid);
		if (!sessions.containsKey(handle) || d == null)
			return UNREACHABLE;
		if (!d.online) {
			later(new Runnable() {
				public void run() {
					clientJNI.JNICB_TransData_Exception_proc(type, mode, position, 1879052289, from, to);
				}
			});
			return OK;
		}
		d.host.receiveVoice(data, position, len, fileLen);
		if (position + len >= fileLen) {
			later(new Runnable() {
				public void run() {
					clientJNI.JNICB_DispatchText_Answer_proc(guid, "[211,[]]", OK, (short) 211, (short) 211);
				}
			});
		}
		return OK;
	}

	private static boolean isAdmin(Device d, String user) {
		return d.members.containsKey(user) && d.members.get(user)[0].equals("1");
	}

	private static String deviceXml(Device d) {
		return "<device id=\"" + esc(d.guid) + "\" name=\"" + esc(d.name) + "\" online=\"" + (d.online ? 1 : 0) + "\"/>";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}
}
