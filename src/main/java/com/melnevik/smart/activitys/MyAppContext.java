/*
 * Holds the app-wide state and the native client session for the app's main process. When the
 * class loads, the static block loads the native libraries. onCreate then calls initAppContext in
 * the main process only, which sets the singleton, the handler and the device list before any
 * other member relies on them. The native client calls back on the user-list, device-online and
 * another-login listeners. Those callbacks become messages for MyHandler, which updates the group
 * member map and shows notices. The current device and relay server are stored in the "DevInfo"
 * preferences, so a later start restores them through initCurrentDev and initRelayServer.
 */
package com.melnevik.smart.activitys;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.multidex.MultiDex;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.Toast;

import com.melnevik.handler.CrashHandler;
import com.melnevik.smart.data.DeviceAttr;
import com.melnevik.smart.data.DeviceNode;
import com.melnevik.smart.data.DeviceTypes;
import com.melnevik.smart.data.FamilyMemberNode;
import com.melnevik.smart.xmlparser.XmlParserBySax;
import com.melnevik.smart.xmlparser.XmlParserDeviceConfigDoc;
import com.melnevik.smarthome.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import weltaRia.pkg.clientJNI;

/**
 * Acts as the process-wide instance reached through getInstance, and registers itself with
 * clientJNI as the listener for user lists, device online changes and another login.
 */
public class MyAppContext extends Application 
								implements clientJNI.IUserListListener, 
													 clientJNI.IDeviceOnOffLineListener,clientJNI.IAnotherLoginListener
{
	/**
	 * Set only in initAppContext, so getInstance, makeToast and the static helpers that use it get
	 * null before onCreate or in a secondary process.
	 */
	public static MyAppContext app;

	/**
	 * Runs when the class is first initialized, so both native libraries are already loaded when
	 * initAppContext makes its clientJNI calls; if a library is missing, UnsatisfiedLinkError is
	 * thrown here.
	 */
	static
	{
		Log.i("iwtrace", "MyAppContext System.loadLibraryclient-jni,tsvipc");
		Log.i("MyAppContext", "System.loadLibraryclient-jni,tsvipc");
		System.loadLibrary("client-jni");
		System.loadLibrary("tsvipc");
	}
		 
	private void log(String _str)
	{ 
		Log.i("MyAppContext",_str);
	}
	
	public static MyAppContext getInstance() 
    { 
         return app; 
    }
	
	/**
	 * One Toast is reused, so quick calls replace the text on screen instead of queuing several
	 * toasts.
	 */
	private static Toast toast=null;
	public static void  makeToast(final String s)
	{
		if(null==toast)
			toast = Toast.makeText(getInstance(), s, Toast.LENGTH_SHORT);
		else
			toast.setText(s);
		toast.show();
	}
	
	public static void  makeToast(int rsid)
	{
		if(null==toast)
			toast = Toast.makeText(getInstance(), getInstance().getString(rsid), Toast.LENGTH_SHORT);
		else
			toast.setText(getInstance().getString(rsid));
		toast.show();
	}
	public boolean m_bKeyRight = true;
	private boolean isLogin=false;
	public boolean isExit=true;
	/**
	 * Zero means no session; stop, setDirectMode and isConnectedToServer all treat 0 as logged
	 * out.
	 */
	public int hLoginId;//连接句柄
	public int hLogType;
	public static boolean isActive=false;
	public String getuiClientID=null;
	public boolean isStartFromUser=false;
	HashMap<String, String> mHashMap;
	boolean isIMLoginSucess = false;
	
	MyHandler handler=null;
	/**
	 * Message codes that MyHandler switches on; each native callback is turned into one of them.
	 */
	private final static int GET_USER_LIST=0;
	private final static int FORCE_OFF_LINE=1;
	private final static int DEV_ON_OFF_LINE=2;
	private  final  static int ON_MODIFY_NICKNAME = 4;
	
	/**
	 * Compared with member user names in isAdminOfCurrentDev.
	 */
	private String userId= "";
	/**
	 * Stays null until initAppContext runs, and setDeviceList can replace the whole list, so
	 * callers must not keep the old reference.
	 */
	private List<DeviceNode> mDevList = null;
	private DeviceNode mCurrentDevNode = null;
	/**
	 * Keyed by the group name from each parsed member list, while getCurFamilyMemberList looks
	 * entries up by the current device GUID, so a group's members are found only when those two
	 * strings match.
	 */
	private Map<String,List<FamilyMemberNode>> mGroupUsersMap = new HashMap<String,List<FamilyMemberNode>>();
	private List<IAPPUserListChangedListener> userListChangeListenerList = new ArrayList<IAPPUserListChangedListener>();

	/**
	 * Read and written under lanIpLock; setCurrentNode(String) clears it on a device change and
	 * setDirectMode fills it.
	 */
	public static String lanIpaddr = null;
	public final static Object lanIpLock = new Object();
	public static int gsmStatus = 0;
	public static int wifiStatus = 0;
	public static int serverStatus = 0;
	public static String bandFrq = "";
	public static int wifisignal = 0;
	public static int gsmsignal = 0;
	public static boolean needStopProbe = false;
	/**
	 * Filled from the asset XML during initAppContext and given the company flag right after.
	 */
	public static DeviceTypes device_type_list = new  DeviceTypes();
	public static List<DeviceAttr> peripheralAttrList = new ArrayList<DeviceAttr>();

	public static int screen_width = 0;
	public static int screen_height = 0;

	public LayoutInflater mInflater = null;
	public Activity actvt = null;

	public boolean isSmartConfigMode = false;


	/**
	 * Activities add and remove themselves here; exit and stop finish each one still registered.
	 */
	private List<Activity> activityList = new LinkedList<Activity>();
	public void addActivity(Activity activity) 
	{
		activityList.add(activity);
	}
	public void removeActivity(Activity activity) 
	{
		activityList.remove(activity);
	}
	/**
	 * Finishes the activities and shuts down the native client before System.exit(0), because
	 * nothing after System.exit runs.
	 */
	public void exit()
	{
		for (Activity activity : activityList) 
		 {
			 activity.finish();
		 }
		clientJNI.TSV_C_Uninitialize();
		System.exit(0);
	}
	
	/**
	 * MultiDex.install has to run here, before onCreate, so classes in the secondary dex files can
	 * load during startup.
	 */
	@Override
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(base);
		MultiDex.install(this); 
	}
	
	/**
	 * Ends the session while the process keeps running. It needs mDevList to be non-null, so it
	 * must come after initAppContext. Listener lists are cleared, so screens must register their
	 * listeners again after a new login.
	 */
	public void stop()
	{
		for (Activity activity : activityList) 
		 {
			 activity.finish();
		 }
		clientJNI.TSV_C_LogOut(hLoginId);
		hLoginId = 0;
		hLogType = 0;
		
		m_bKeyRight = true;
		mCurrentDevNode = null;
		mDevList.clear();
		mGroupUsersMap.clear();
		userListChangeListenerList.clear();
		activityList.clear();
	}
	
	/**
	 * Application.onCreate runs in every process of the app, but the client is set up only in the
	 * process named "com.melnevik.smarthome". In any other process, or when the name can't be found,
	 * app, handler and mDevList stay null.
	 */
	public void onCreate()
    {      
    	Log.i("iwtrace","MyAppContext onCreate enter");
    	super.onCreate();
    	String processName = getProcessName(this, android.os.Process.myPid());
    	Log.i("iwtac", "processName="+processName);
		if(null != processName)
		{
			boolean defaultProcess = processName.equals("com.melnevik.smarthome");
	        if (defaultProcess) 
	        {
	            initAppContext();
	        }
		}	
    }
	
	/**
	 * Kills the whole process only when Alarmservice reports the app as in the background; in the
	 * foreground, low memory is only logged.
	 */
	public void onLowMemory()
	{
		super.onLowMemory();
		Log.i("iwtrace","MyAppContext onLowMemory");
		if(Alarmservice.isBackground(this))
		{
			Log.i("iwtrace","MyAppContext exit");
			exit();
		}
	}
	
	
	private NotificationManager notificationManager;
	/**
	 * Scans the running processes for one fixed name and sets isLinkLocal to true on a match; the
	 * result is the field's value after the scan.
	 */
	private boolean isRunningInHost()
	{
		ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> list = activityManager.getRunningAppProcesses();
		Log.i("tag", String.valueOf(list.size()));
		for (int j = 0; j < list.size();j ++)
		{
			Log.i("tag", list.get(j).processName);
			if (list.get(j).processName.equals("thingsview_ac_2016"))
			{
				isLinkLocal = true;
			}
		}
		return isLinkLocal;
	}
	
	/**
	 * The order matters. app is set first because initDeviceTypeFromXml reads getInstance().
	 * handler exists before the listeners are registered, so callbacks can post to it. The stored
	 * relay server is loaded before TSV_C_Initialize, and JNI_SetEnv is called before Initialize.
	 */
	private void initAppContext()
	{
		app=MyAppContext.this;
		// Created from onCreate on the main thread, so MyHandler runs its messages on the main
		// looper.
		handler=new MyHandler(MyAppContext.this);
		mDevList = new ArrayList<DeviceNode>();
		CrashHandler crashHandler = CrashHandler.getInstance(); 
		//注册crashHandler  
		crashHandler.init(getApplicationContext()); 
		initScreenParams();
		checkPathExist();
		initRelayServer();
		clientJNI inter = new clientJNI();
        inter.JNI_SetEnv();
        clientJNI.TSV_C_Initialize(1);
        clientJNI.addUserListListener(this);
        clientJNI.addDeviceOnOffLineListener(this);
        clientJNI.setIAnotherLoginListener(this);
        // Asset path of the device-type configuration that the SAX parser reads.
        initDeviceTypeFromXml("config/iwtdev.xml");
        int comFlag = DeviceAttr.getCompanyFlag("GS");
        device_type_list.setCompanyFlag(comFlag);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		log("myAppContext onCreate");
        Intent newIntent=new Intent(MyAppContext.this,Alarmservice.class);
        startService(newIntent);
        Log.i("iwtac", "MyAppContext onCreate leave");
        isActive=true;
	}
	
	/**
	 * Accepts null, which clears the stored activity and logs an empty name.
	 */
	public void setCurrentActivity(Activity act)
	{
		String astr = "";
		if(act!=null)
			astr = act.toString();
		Log.i("iwtac","setCurrentActivity:"+astr);
		actvt = act;
	}
	
	/**
	 * Saves the default display size in static fields, so getScreenWidth and getScreenHeight work
	 * without a Context.
	 */
	void initScreenParams() 
	{
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		screen_width = width;
		screen_height = height;
		log("initScreenParams:" + width+"  "+height);
	}

	public void resetAllDeviceConfig()
	{
		for (DeviceNode node:mDevList)
		{
			node.getAlarmCenterParam().resetData();
		}
	}

	/**
	 * try-with-resources closes the asset stream. On IOException only a stack trace is printed,
	 * and device_type_list keeps its earlier types.
	 */
	private void initDeviceTypeFromXml(String fileName)
	{
		AssetManager am = getInstance().getResources().getAssets();
		try (InputStream is = am.open(fileName))
		{
			XmlParserDeviceConfigDoc sax = new XmlParserDeviceConfigDoc();
			device_type_list.setDeviceTypes(sax.parserDeviceConfigDoc(is));

		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public  int getScreenWidth()
	{
		return screen_width;
	}

	public int getScreenHeight()
	{
		return screen_height;
	}
	/**
	 * "0" is the default that means nothing is stored; in that case Constant.SERVER_ADDR keeps its
	 * built-in value. syncRelayServer writes this key.
	 */
	public void initRelayServer()
	{
		SharedPreferences settings = getSharedPreferences("DevInfo", 0);
		String relayServer = settings.getString("relay_server", "0"); 
		if(!relayServer.equals("0"))
			Constant.SERVER_ADDR = relayServer;
	}
	
	/**
	 * mkdirs also creates missing parent folders; its boolean result is not checked, so a folder
	 * that can't be created goes unnoticed here.
	 */
	private void checkPathExist()
	{
	
		File file = new File( Constant.IM_SEND_FILE_PATH);
		if( !file.exists())
			file.mkdirs();
		
		file = new File(Constant.IM_RECV_FILE_PATH);
		if( !file.exists())
			file.mkdirs();
		
		file = new File( Constant.IM_SEND_FILE_THUMB_PATH);
		if( !file.exists())
			file.mkdirs();
		
		file = new File(Constant.IM_RECV_FILE_THUMB_PATH);
		if( !file.exists())
			file.mkdirs();
		
		file=new File( Constant.HISTORY_ALARM_DATA_PATH);
		if( !file.exists())
			file.mkdirs();
		
	}
	
	/**
	 * Returns null rather than an empty list when there are no devices; for nodes A and B it
	 * returns their GUIDs in list order.
	 */
	public  List<String> getDeviceList()
	{
		if(mDevList == null || mDevList.size() == 0)
		{
			log("getNodeListStr param null");
			return null;
		}
		List<String> list = new ArrayList<String>();
		for (DeviceNode _devNode:mDevList)
		{
			list.add(_devNode.getGUID());
		}
		return list;
	}
	
	public  void setDeviceList(List<DeviceNode> devlist)
	{
		mDevList = devlist;
	}
	
	public  void setCurrentNode(DeviceNode dev)
	{
		mCurrentDevNode = dev;
	}
	 
	/**
	 * Cases: "0" stored with a non-empty list selects and saves the first node, giving true; "0"
	 * with an empty list gives false; a stored id that is no longer listed falls back to the first
	 * node and saves it; any stored id gives true, even when the list is empty and no current node
	 * is set.
	 */
	public boolean initCurrentDev()
	{
		boolean ret = false;
		 SharedPreferences settings = getSharedPreferences("DevInfo", 0);
		 String currentDevice = settings.getString("current_dev", "0"); 
		 log("currentDevice = "+ currentDevice);
		if(currentDevice.equals("0"))
		{
			if(mDevList.size() > 0){
				log("currentDevice not exits ,set the first dev as current dev");
				mCurrentDevNode = mDevList.get(0);
				syncCurrentDev();
				ret = true;
			}
		}
		else
		{
			mCurrentDevNode = getNodeByDeviceID(currentDevice);
			if(mCurrentDevNode == null && mDevList.size() > 0)
			{
				log("set the first dev as current dev");
				mCurrentDevNode = mDevList.get(0);
				syncCurrentDev();
			}
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Falls back to the first node without saving it, unlike initCurrentDev, so the stored
	 * "current_dev" may still name another device.
	 */
	public DeviceNode getCurrentNode()
	{
		if(mCurrentDevNode == null && mDevList != null && mDevList.size() > 0 )
		{
			mCurrentDevNode = mDevList.get(0);
		}
		return mCurrentDevNode;
	}
	
	/**
	 * Any value other than "0" counts as online, including the "2" set by setDirectMode.
	 */
	public boolean isCurDevOnline()
	{
		if(mCurrentDevNode == null || mCurrentDevNode.getOnline().equals("0"))
		{
			return false;
		}
		else
			return true;
	}
	
	/**
	 * commit writes synchronously, so the new current device is on disk before this returns.
	 */
	private boolean syncCurrentDev()
	{
		boolean ret = false;
		SharedPreferences settings = getSharedPreferences("DevInfo", 0);
		if(null == mCurrentDevNode)
			log("null == mShowDevNameList");
		else
		{
			settings.edit().putString("current_dev", mCurrentDevNode.getGUID()).commit();
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Gives false only for a null id. Nodes are removed only while a current device exists.
	 * Removing the current device moves the selection to another node, but the new choice is not
	 * saved to preferences.
	 */
	public boolean removeDevNodeFromList(String deviceId)
	{
		boolean ret = true;
		if(deviceId == null)
		{
			ret = false;
		}
		else 
		{
			if(mCurrentDevNode != null)
			{
				if(!mCurrentDevNode.getGUID().equals(deviceId))
				{
						for(DeviceNode _devnode:mDevList)
						{
							if(_devnode.getGUID().equals(deviceId))
							{
								mDevList.remove(_devnode);
								// The break right after remove is needed; going on with the
								// for-each after a structural change would throw
								// ConcurrentModificationException.
								break;
							}
						}
				}
				else /*if the current dev is to be removed , we should change the current dev  */
				{
					mDevList.remove(mCurrentDevNode);
					switchCurDevToNext();
				}
			} 
		}
		return ret;
	}
	
	/**
	 * Selects the first node that is not the same object as the current one. With [A,B] and A
	 * current it selects B. After A has been removed from [A,B], it also selects B. If only the
	 * current node is left, it returns null and leaves the selection as it was.
	 */
	public String switchCurDevToNext()
	{
		String ret = null;
		if(mCurrentDevNode != null && mDevList != null
				&& mDevList.size() > 0 )
		{
			
			for(DeviceNode _devnode:mDevList)
			{
				if(_devnode != mCurrentDevNode)
				{
					mCurrentDevNode = _devnode;
					ret = mCurrentDevNode.getGUID();
					break;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Matches exact device names; if names repeat, the earliest node's GUID wins, and null means
	 * no match.
	 */
	public String getGUIDFromDevName(String devName)
	{
		String deviceId = null;
		if(mDevList != null 
				&& mDevList.size() > 0 )
		{
			for(DeviceNode _devnode:mDevList)
			{
				if(_devnode.getDeviceName().equals(devName))
				{
					deviceId = _devnode.getGUID();
					break;
				}
			}
		}
		return deviceId;
	}
	

	public String getRelayServer()
	{
		return Constant.SERVER_ADDR;
	}
	
	/**
	 * Null or empty values are ignored, so neither the field nor the stored key changes.
	 */
	public void syncRelayServer(String relayServer)
	{
		SharedPreferences settings = getSharedPreferences("DevInfo", 0);
		if(relayServer != null && !relayServer.equals(""))
		{
			Constant.SERVER_ADDR = relayServer;
			settings.edit().putString("relay_server", relayServer).commit();
		}
	}
	
	public  String getUserId_2()
	{
		return userId;
	}
		
	/**
	 * A null uid throws NullPointerException from the String constructor.
	 */
	public  void setUserId(String uid)
	{
		userId = new String(uid);
	}
	
	/**
	 * Returns the live list, so callers' changes affect every lookup here.
	 */
	public  List<DeviceNode> getDevList()
	{
		return mDevList;
	}
	
	public  DeviceNode getNodeByDeviceID(String deviceID)
	{
		if(mDevList == null || mDevList.size() == 0 || deviceID == null)
		{
			log("getNodeByDeviceID param is null");
			return null;
		}
		
		for (DeviceNode _devNode:mDevList)
		{
			if(_devNode.getGUID().equals(deviceID))
				return _devNode;
		}
		log("getNodeByDeviceID not found node");
		return null;
	}
	
	
	
	public  void clearDevList()
	{
		mDevList.clear();
	}
	
	/**
	 * Duplicates are not checked, so adding a node twice makes GUID lookups return the first copy.
	 */
	public  boolean addNodeToDevList(DeviceNode node)
	{
		if(mDevList == null || node == null)
		{
			log("addNodeToDevList param is null");
			return false;
		}
		
		mDevList.add(node);
		return true;
	}
	
	/**
	 * Empties the member map first, then asks for each device's group; the replies arrive later
	 * through onUsrListListener, and until then getCurFamilyMemberList returns null.
	 */
	public  void refreshGroupList()
	{
		if(mDevList == null)
			log("refreshGroupList param is null");
		else
		{
			 mGroupUsersMap.clear();
			for(DeviceNode _node:mDevList)
			{
				clientJNI.TSV_C_GetGroupUserList(hLoginId, _node.getGUID());
			}
		}
	}
	
	protected void notifyUserChanged(String groupName)
	{  
        for (IAPPUserListChangedListener mUsrLstChangedListener:userListChangeListenerList)
        {
            mUsrLstChangedListener.onUserListChanged(groupName);
        }
    }
	
	public interface OnDeviceListParsedListener
	{
		public void onDeviceListParsed();
	}
	public interface IOnLinkDirectChange
	{
		public  void onDirectLinkChange(boolean direct);
	}
	/**
	 * Add and remove lock on the list itself.
	 */
	List<OnDeviceListParsedListener> listenerList = new ArrayList<OnDeviceListParsedListener>();
	public void addDeviceListParsedListener(OnDeviceListParsedListener _listener)
	{
		synchronized(listenerList)
		{
			listenerList.add(_listener);
		}
	}
	public void removeDeviceListParsedListener(OnDeviceListParsedListener _listener)
	{
		synchronized(listenerList)
		{
			 listenerList.remove(_listener);
		}
	}

	public  interface IAPPUserListChangedListener
	{
		public  void onUserListChanged(String groupName);
	}
	
	/**
	 * Returns false for null and for a listener that is already registered (by equals), so each
	 * listener is notified at most once per change.
	 */
	public  boolean addUserListChangedListener
    (IAPPUserListChangedListener _listener)
    {
        if (_listener == null)
        {
           return false;
        }
        if(!userListChangeListenerList.contains(_listener))
        	return userListChangeListenerList.add(_listener);
        else
        	return false;
    }
	
	public  boolean removeUserListChangedListener
    (IAPPUserListChangedListener _listener)
    {
        if (_listener == null)
        {
           return false;
        }
        return userListChangeListenerList.remove(_listener);
    }
	
	/**
	 * Posts to handler so the notice and the logout run on the handler's thread, not inside the
	 * native callback.
	 */
	@Override
	public void onAnotherLogin()
	{
		handler.sendEmptyMessage(FORCE_OFF_LINE);
	}
	
	/**
	 * deviceId is matched against each node's GUID, and the online flag is stored as the string "1"
	 * or "0". Any UI work is handed to handler rather than done on the calling thread.
	 */
	@Override
	public void onDeviceOnOffLine(String deviceId, boolean onLine)
	{
		synchronized (mDevList) 
		{
			for(DeviceNode _node:mDevList)
			{
				if(_node.getGUID().equals(deviceId)){
					// Each node with a matching GUID is updated and posts its own message, so
					// repeated GUIDs give repeated notices.
					_node.setOnline(onLine ? "1" : "0");
					
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putString("deviceName", _node.getDeviceName());
					data.putBoolean("online", onLine);
					msg.what = DEV_ON_OFF_LINE;
					msg.setData(data);
					handler.sendMessage(msg);
				}
			}
		}
	}
	
	/**
	 * The raw member-list XML is passed in the Bundle unparsed; MyHandler parses it.
	 */
	@Override
	public void onUsrListListener(String usrList)
	{
		Message msg = new Message();
		msg.what = GET_USER_LIST;
		Bundle data = new Bundle();
		data.putString("family_member_list", usrList);
		msg.setData(data);
		handler.sendMessage(msg);
	}
	
	/**
	 * Asks for one device's group only and, unlike refreshGroupList, keeps the other entries in
	 * the member map.
	 */
	public void  refreshGroup(String guid)
	{
		if(mDevList == null)
			log("refreshGroupList param is null");
		else
			clientJNI.TSV_C_GetGroupUserList(hLoginId, guid);
	}
	
	/**
	 * Reports only whether Wi-Fi is switched on, not whether it is connected.
	 */
	public static boolean isWiFiActive(Context inContext) 
	{
		WifiManager wifiManager = (WifiManager)inContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifiManager.isWifiEnabled();
	}
	
	/**
	 * Returns null when the list is missing or the index is past the end.
	 */
	public  DeviceNode getNodeByIndex(int which)
	{
		if(mDevList != null && which < mDevList.size())
		{
			return mDevList.get(which);
		}
		return null;
	}
	
	/**
	 * Cases: an empty or null list gives false. A matching id is selected and saved, the LAN
	 * address is cleared, needStopProbe is set and the result is true. An unknown id falls back to
	 * the first node and gives true, but needStopProbe is left unchanged. A null id selects the
	 * first node and sets needStopProbe.
	 */
	public  boolean setCurrentNode(String deviceID)
	{
		boolean ret = false;
		if(mDevList == null || mDevList.size() == 0)
		{
			log("setCurrentNode: null");
			return ret;
		}
		if(deviceID != null)
		{
			for(DeviceNode _devNode:mDevList)
			{
				if(_devNode.getGUID().equals(deviceID))
				{
					mCurrentDevNode = _devNode;
					synchronized (lanIpLock)
					{
						lanIpaddr = null;
					}
					needStopProbe = true;
					syncCurrentDev();
					return true;
				}
			}
			if(mDevList.size() != 0)
			{
				mCurrentDevNode = mDevList.get(0);
				synchronized (lanIpLock)
				{
					lanIpaddr = null;
				}
				syncCurrentDev();
				ret = true;
			}
			if(ret==false)
				log("not found dev name:" +deviceID);
		}
		else
		{
			mCurrentDevNode = mDevList.get(0);
			synchronized (lanIpLock)
			{
				lanIpaddr = null;
			}
			needStopProbe = true;
			syncCurrentDev();
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Sets the relation on every member of the group whose user name equals userId.
	 */
	public  void syncUserGroupRelation(String groupId, String userId, String relationship)
	{
		List<FamilyMemberNode> memberList = mGroupUsersMap.get(groupId);
		for (FamilyMemberNode node:memberList){
			if (node.getUserName().equals(userId))
			{
				log("sync user group relation");
				node.setRelation(relationship);
			}
		}
	}
	
	/**
	 * The first member whose user name equals userId decides; any isAdmin value other than "0"
	 * means admin. No member list or no match gives false.
	 */
	public  boolean isAdminOfCurrentDev()
	{
		boolean pass = false;
		List<FamilyMemberNode> fmn = getCurFamilyMemberList();
		if(fmn != null)
		{
			for(FamilyMemberNode node:fmn)
			{
				if(node.getUserName().equals(userId))
				{
					if(!node.getIsAdmin().equals("0"))
						pass = true;
					return pass;
				}
			}
		}
		else
		{
			log("fmn is null");
		}
		return pass;
	}
	
	public  List<FamilyMemberNode> getCurFamilyMemberList()
	{
		if(null == mCurrentDevNode || null ==  mGroupUsersMap)
		{
			log("null == mCurrentDevNode || null ==  mGroupUsersMap");
			return null;
		}
		String curdevname = mCurrentDevNode.getGUID();
		return mGroupUsersMap.get(curdevname);
	}
	
	/**
	 * The modify call blocks with a 5000 timeout argument, so it runs on its own thread. When not
	 * connected, the notice shows on the calling thread and neither handler is notified. After a success, the device must still be in the
	 * list, or setDeviceName is called on null.
	 */
	public void ModifyDeviceName(final String toChangeDeviceId,final String content,final Handler notifyhandler, final int messageNo){
		// Checks once here to show the notice, then again on the worker thread just before the
		// blocking call.
		if(!isConnectedToServer(true))
			return;
		new Thread(new Runnable()
		{
			public void run(){
				if(isConnectedToServer(false))
				{
					int ret = clientJNI.TSV_C_ModifyDevItem(getInstance().hLoginId, toChangeDeviceId, clientJNI.MODIFY_DEV_NICKNAME, content, 5000);
					if(ret==0)
					{
						DeviceNode node = getInstance().getNodeByDeviceID(toChangeDeviceId);
						node.setDeviceName(content);
					}
					Message msg = new Message();
					msg.what = ON_MODIFY_NICKNAME;
					msg.arg1 = ret;
					Bundle data = new Bundle();
					data.putString("deviceId", toChangeDeviceId);
					msg.setData(data);
					// handler shows the ok or fail toast from arg1, and notifyhandler gets
					// messageNo whatever the result.
					handler.sendMessage(msg);
					notifyhandler.sendEmptyMessage(messageNo);
				}
			}
		} ).start();
	}

	public boolean isLogin() {
		return isLogin;
	}

	public void setLogin(boolean isLogin) {
		this.isLogin = isLogin;
	}
	
	/**
	 * A non-null id switches to direct mode. It logs out of the server, replaces the device list
	 * with one synthetic node whose name and GUID are the id, and sends commands to the host's AP
	 * address. A null id only clears the flag and does not restore the old list.
	 */
	public void setDirectMode(String deviceId)
	{
		Log.i("iwtac", "setDirectMode="+deviceId);
		if(deviceId != null)
		{
			// With hLoginId zeroed and the login flag cleared, isConnectedToServer returns false
			// and DispatchText shows the network notice while in direct mode.
			getInstance().isLinkDirectly = true;
			getInstance().setLogin(false);
			if(getInstance().hLoginId!=0)
			{
				clientJNI.TSV_C_LogOut(getInstance().hLoginId);
			    getInstance().hLoginId = 0;
			}
			DeviceNode  node = new  DeviceNode();
			node.setDeviceName(deviceId);
			node.setGUID(deviceId);
			node.setOnline("2");
			List<DeviceNode> devlist = new ArrayList<DeviceNode>(1);
			devlist.add(node);
			getInstance().setDeviceList(devlist);
			getInstance().setCurrentNode(node);
			// Commands go over the LAN to the host's own AP address.
			synchronized (lanIpLock)
			{
				lanIpaddr = "10.10.10.250";
			}

			if(linkDirectListener != null)
			{
				linkDirectListener.onDirectLinkChange(true);
			}
		}
		else
		{
			getInstance().isLinkDirectly = false;
			if(linkDirectListener != null)
			{
				linkDirectListener.onDirectLinkChange(false);
			}
		}
	}
	
	/**
	 * Holds one listener; setting another replaces it.
	 */
	IOnLinkDirectChange linkDirectListener = null;
	public void setLinkDirectListener(IOnLinkDirectChange listener)
	{
		this.linkDirectListener= listener;
	}
	
	public boolean isLinkDirectly() {
		return isLinkDirectly;
	}
	private boolean isLinkDirectly = false;

	public void setLinkLocal(boolean local) {
		this.isLinkLocal = local;
	}

	public boolean isLinkLocal()
	{
		return this.isLinkLocal;
	}

	private boolean isLinkLocal = false;
		
		/**
		 * Returns -1 without calling the native client when there is no session; otherwise it
		 * returns the native result.
		 */
		public static int DispatchText(String devId, int cmdId,  int cmdIdx, String commandText) {
			int ret = -1;
			if (getInstance().hLoginId!=0 && getInstance().isLogin()) {
				ret = clientJNI.TSV_C_DispatchText(getInstance().hLoginId, devId, cmdId, cmdIdx, 5, commandText);
			}
			else
			{
				makeToast(R.string.network_unavailable);
			}
			return ret;
		}
		
		/**
		 * Both a non-zero handle and the login flag are needed; missing either one gives false.
		 */
		public static boolean isConnectedToServer(boolean showNotice)
		{
			  boolean result =true;
			  if(getInstance().hLoginId == 0 || !getInstance().isLogin())
			  {
				  if(showNotice)
					  makeToast(R.string.network_unavailable);
				  result = false;
			  }
			  return result;
		}
		
		/**
		 * Returns null when the system gives no process list or no entry has this pid.
		 */
		public static String getProcessName(Context cxt, int pid) 
		{
		    ActivityManager am = (ActivityManager) cxt.getSystemService(ACTIVITY_SERVICE);
		    List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
		    if (runningApps == null) 
		    {
		        return null;
		    }  
		    for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) 
		    {
		        if (procInfo.pid == pid) 
		        {
		            return procInfo.processName;
		        }
		    }
		    return null;
		}   
		
		/**
		 * Tests run in order on the locale's language code: "nl" gives 6, "de" gives 4, and an
		 * unlisted language such as "ja" gives 0.
		 */
		public int getLanguageCode()
		{
			Locale locale = getResources().getConfiguration().locale;
			String language = locale.getLanguage();
			if(language.equals("af")||language.equals("af-ZA") || language.endsWith("nl"))
				return 6;
			if(language.endsWith("zh"))
				return 2;
			if(language.endsWith("en"))
				return 1;
			if(language.endsWith("fr"))
				return 3;
			if(language.endsWith("de"))
				return 4;
			if(language.endsWith("pl"))
				return 18;
			if(language.endsWith("ru"))
				return 17;
			
			if(language.endsWith("es"))
				return 8;
			if(language.endsWith("tr"))
				return 19;
			if(language.endsWith("it"))
				return 7;
			return 0;
		}
		/**
		 * Static, with only a WeakReference to the Application, so queued messages do not hold a
		 * strong reference to it.
		 */
		private static class MyHandler extends Handler 
		{
	        WeakReference<MyAppContext> mContext;
	        
	        MyHandler(MyAppContext context) 
	        {
	            mContext = new WeakReference<MyAppContext>(context);
	        }

	        @Override
	        public void handleMessage(Message msg)
	        {
	        	MyAppContext theContext = mContext.get();
	        	switch (msg.what) 
	        	{
	        	case FORCE_OFF_LINE:
	        		// Shows the notice first, then ends the native session with the handle the app
	        		// still holds.
	        		Alarmservice.getInstance().toastNotice(theContext.getString(R.string.another_login));
	        		clientJNI.TSV_C_LogOut(theContext.hLoginId);
					break;
				case DEV_ON_OFF_LINE:
						String deviceName = msg.getData().getString("deviceName");
						boolean online = msg.getData().getBoolean("online");
						// Matches by device name, not GUID. Only when the current device comes
						// online is the host status requested again; the online or offline toast
						// shows for every device.
						if(theContext.getCurrentNode().getDeviceName().equals(deviceName)){
							if(online)
							{
								if(Alarmservice.getInstance() != null)
									Alarmservice.getInstance().getHostStatus();
							}
						}
						makeToast(deviceName + " " + (online ? theContext.getString(R.string.online) : theContext.getString(R.string.offline)));
					break;
				case GET_USER_LIST:
					String str_family_member_list = msg.getData().getString("family_member_list");
					theContext.log(str_family_member_list);
					
					// getBytes uses the platform default charset to turn the XML back into a
					// stream for the SAX parser.
					InputStream inStream = new ByteArrayInputStream(str_family_member_list.getBytes()); 
					XmlParserBySax parser = new XmlParserBySax();
					List<FamilyMemberNode> familyMembers = parser.parseFamilyList(inStream);
					
					if(familyMembers != null )
					{
						// The group name comes from the first member, and the whole parsed list is
						// stored under it, replacing any earlier list for that group.
						String  groupName =  familyMembers.get(0).getGroupName();
						
						if(theContext.mGroupUsersMap.containsKey(groupName))
						{
							theContext.mGroupUsersMap.remove(groupName);
							theContext.mGroupUsersMap.put(groupName, familyMembers);
						}						
						else
							theContext.mGroupUsersMap.put(groupName, familyMembers);
						
						
						// Listeners are notified after the map has been updated, so they can read
						// the new members right away.
						theContext.notifyUserChanged(groupName);
					}
					break;
					
				case ON_MODIFY_NICKNAME:
					if(msg.arg1 == 0)
					makeToast(R.string.ok);
					else
					makeToast(R.string.fail);
					break;
					
					default:
	                    break;
                }
	            super.handleMessage(msg);
	        }
		}
			
		/**
		 * Toggles between 0 and 1: starting at 0, changeMode returns 1, then 0, then 1.
		 */
		private int mCmdMode = 0;
		public int changeMode()
		{
			mCmdMode = (mCmdMode + 1)%2;
			return mCmdMode;
		}
		public int getMode()
		{
			return mCmdMode;
		}
}
