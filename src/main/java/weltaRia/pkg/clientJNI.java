/*
 * Connects a native client library to Java listeners. Each static JNICB_ method logs its arguments
 * and then passes them, sometimes changed, to every listener in one matching static list. The
 * another-login and message listeners each live in a single field instead of a list. Each list is
 * locked on itself both while an event goes out and inside its add and remove methods, so another
 * thread that registers a listener waits until the delivery finishes. The native methods at the
 * end are implemented in native code and called directly, and most of them take an int hLogin as
 * their first argument.
 */
package weltaRia.pkg;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * All listener storage is static, so a registration applies to the whole process rather than to
 * one object; JNI_SetEnv is the only member that needs an instance.
 */
public class clientJNI {
	/**
	 * Device item kinds numbered 1 to 5: nickname 1, relation 2, SIM number 3, set area flag 4 and
	 * clear area flag 5, declared here out of numeric order.
	 */
	public static final int MODIFY_DEV_CLRAREAFLAG = 5;
	public static final int MODIFY_DEV_NICKNAME = 1;
	public static final int MODIFY_DEV_RELATION = 2;
	public static final int MODIFY_DEV_SETAREAFLAG = 4;
	public static final int MODIFY_DEV_SIMNO = 3;
	/**
	 * Holds one listener at most, so setting a new one replaces the old one; reads and writes lock
	 * on clientJNI.class rather than on the field.
	 */
	private static IAnotherLoginListener anotherLoginListener = null;
	/**
	 * Every list below is an ArrayList, so it accepts duplicates. A listener added twice receives
	 * each event twice, and one remove call takes away only its first copy.
	 */
	private static List<IDeviceListListener> devicelistener = new ArrayList<IDeviceListListener>();
	private static List<IAlarmListener> alarmListener = new ArrayList<IAlarmListener>();
	private static List<IGpsTrackFileListener> gpstrackListener = new ArrayList<IGpsTrackFileListener>();
	private static List<ILoginStateListener> loginListener = new ArrayList<ILoginStateListener>();
	private static List<IUserListListener> userListListener = new ArrayList<IUserListListener>();
	private static List<IDeviceOnOffLineListener> deviceOnOffLineListener = new ArrayList<IDeviceOnOffLineListener>();
	private static List<IImageFileDownloadListener> imageFileDownloadListener = new ArrayList<IImageFileDownloadListener>();
	private static List<IImageFileUploadListener> imageFileUploadListener = new ArrayList<IImageFileUploadListener>();
	private static List<IDispatchTextAnswerListener> dispatchTextAnswerListener = new ArrayList<IDispatchTextAnswerListener>();
	private static List<IIMDataReceiveListener> imDataListener = new ArrayList<IIMDataReceiveListener>();
	private static List<IIMDataSendListener> imDataSendListener = new ArrayList<IIMDataSendListener>();
	private static List<IDeviceNotifyListener> deviceNotifyListener = new ArrayList<IDeviceNotifyListener>();
	/**
	 * Written by setGetMessageListener without any lock; JNICB_GetMessageNotify_proc copies it to
	 * a local before checking it for null.
	 */
	private static IGetMessageNotifyListener getMessageListener = null;

	public interface IDeviceNotifyListener {
		public void onDeviceNotify(String deviceId, String content);
	}

	public interface IDispatchTextAnswerListener {
		public void onDispatchTextAnswer(int result, String deviceId,
				String textData, short nCmdId, short nCmdIdx);
	}

	public interface IImageFileUploadListener {
		public void onImageFileUploadFinish(boolean bSuc, int nTaskId);
	}

	public interface IImageFileDownloadListener {
		public void onImageFileDownloadFinish(boolean bSuc, int nTaskId);
	}

	public interface IGetMessageNotifyListener {
		public void onGetMessage(int nType, String srcUserName,
				String dstNodeName, String msg, int msgLen, int nErrorCode);
	}

	public interface IIMDataSendListener {
		public void onExceptionReceived(int nType, int nMode,
				int nCurPosition, int nErrorCode, String srcUserName,
				String dstNodeName);
	}

	public interface IDeviceOnOffLineListener {
		public void onDeviceOnOffLine(String deviceId, boolean isOnline);
	}

	public interface IUserListListener {
		public void onUsrListListener(String usrlist);
	}

	public interface IIMDataReceiveListener {
		public void onIMdataReceived(int nType, int nMode, int nIndex,
				int nFileLen, int nCurPosition, int nDataLen, String fileName,
				String strSrcUserName, String strDstNodeName, byte[] data);
	}

	public interface ILoginStateListener {
		public void onLoginSate(int hLogin, boolean isLive);
	}

	public interface IAlarmListener {
		public void onAlarmListener(String deviceId, int alarmType,
				int alarmVal);
	}

	public interface IDeviceListListener {
		public void onDeviceListGeted(String filename);
	}

	public interface IAnotherLoginListener {
		public void onAnotherLogin();
	}

	/**
	 * The four events behind these methods all come from the single gpstrackListener list. Each
	 * listener therefore receives file lists, find failures, link disconnects and download
	 * results, and must tell tasks apart by taskId.
	 */
	public interface IGpsTrackFileListener {
		public void onGpsTrackFile(ArrayList<String> filenames);

		public void onGpsFileDisConnect(int taskId);

		public void onGpsFileFindFail(int taskId);

		public void onGpsFileDownAnswer(boolean isSuc, int taskId);
	}

	/**
	 * Shares deviceOnOffLineListener with JNICB_deviceOffline_proc; the two methods differ only in
	 * the isOnline flag, which is true here.
	 */
	public static int JNICB_deviceOnline_proc(String _deviceId) {
		Log.i("JNI_CB", "online:" + _deviceId);
		// Listeners run while this lock is held. A listener that adds or removes from this same
		// list inside its callback takes the reentrant lock again and changes the ArrayList during
		// the for-each, which throws ConcurrentModificationException.
		synchronized (deviceOnOffLineListener) {
			// The size check only skips the loop; with an empty list no listener is called either
			// way.
			if (deviceOnOffLineListener.size() != 0)
				for (IDeviceOnOffLineListener listener : deviceOnOffLineListener) {
					listener.onDeviceOnOffLine(_deviceId, true);
				}
		}
		return 0;
	}

	/**
	 * Same path as the online callback, but it delivers isOnline false.
	 */
	public static int JNICB_deviceOffline_proc(String _deviceId) {
		Log.i("JNI_CB", "offline:" + _deviceId);
		synchronized (deviceOnOffLineListener) {
			if (deviceOnOffLineListener.size() != 0)
				for (IDeviceOnOffLineListener listener : deviceOnOffLineListener) {
					listener.onDeviceOnOffLine(_deviceId, false);
				}
		}
		return 0;
	}

	/**
	 * _zoneName goes only into the log line, because IAlarmListener has no parameter for it.
	 */
	public static int JNICB_Alarm_proc(String _deviceId, int _alarmType,
			int _alarmVal, String _zoneName) {
		Log.i("alarm", _deviceId + ":alarm:" + _alarmType + "value:" + _alarmVal
				+ " zoneName:" + _zoneName);
		synchronized (alarmListener) {
			if (alarmListener.size() != 0)
				for (IAlarmListener listener : alarmListener) {
					listener.onAlarmListener(_deviceId, _alarmType, _alarmVal);
				}
		}
		return 0;
	}

	/**
	 * Every listener receives the same list object, so a listener that changes the list changes
	 * what the later listeners see. filename must be non-null for the size() call in the log after
	 * the loop.
	 */
	public static int JNICB_FindGps_filename_proc(ArrayList<String> filename) {
		synchronized (gpstrackListener) {
			if (gpstrackListener.size() != 0)
				for (IGpsTrackFileListener listener : gpstrackListener) {
					listener.onGpsTrackFile(filename);
				}
		}
		Log.i("xw", "JNICB_FindGps_filename_proc size" + filename.size());
		return 0;
	}

	/**
	 * Delivers isLive false together with the hLogin handle it received. No method shown delivers
	 * true.
	 */
	public static int JNICB_LoginDisconnect_proc(int hLogin) {
		Log.i("JNI_CB", "Login disconnected");
		synchronized (loginListener) {
			if (loginListener.size() != 0)
				for (ILoginStateListener listener : loginListener) {
					listener.onLoginSate(hLogin, false);
				}
		}
		return 0;
	}

	/**
	 * Success and failure both reach onGpsFileDownAnswer and differ only in the boolean. hLogin
	 * goes only into the log and never reaches the listener.
	 */
	public static int JNICB_GPS_TrackFile_download_suc_proc(int hLogin,
			int nTaskId) {
		Log.i("JNI_CB", "GPS trackfile download suc:" + hLogin + " taskid:"
				+ nTaskId);
		synchronized (gpstrackListener) {
			if (gpstrackListener.size() != 0)
				for (IGpsTrackFileListener listener : gpstrackListener) {
					listener.onGpsFileDownAnswer(true, nTaskId);
				}
		}
		return 0;
	}

	/**
	 * Mirror of the success callback, delivering isSuc false for the same nTaskId.
	 */
	public static int JNICB_GPS_TrackFile_download_fail_proc(int hLogin,
			int nTaskId) {
		Log.i("JNI_CB", "GPS trackfile download fail:" + hLogin + " taskid:"
				+ nTaskId);
		synchronized (gpstrackListener) {
			if (gpstrackListener.size() != 0)
				for (IGpsTrackFileListener listener : gpstrackListener) {
					listener.onGpsFileDownAnswer(false, nTaskId);
				}
		}
		return 0;
	}

	/**
	 * Logs gpsData only; deviceId is not used, and no listener list receives this event.
	 */
	public static int JNICB_real_gps_data_proc(String deviceId, String gpsData) {
		Log.i("JNI_CB", "JNICB_real_gps_data_proc" + gpsData);
		return 0;
	}

	public static int JNICB_TransData_proc(int nType, int nMode, int nIndex,
			int nFileLen, int nCurPosition, int nDataLen, String fileName,
			String strSrcUserName, String strDstNodeName, byte[] data) {
		// data must be non-null, because data.length is read for this log before any listener
		// runs.
		Log.i("JNI_CB", "TransData proc:file:" + fileName + "nType;" + nType
				+ ";from:" + strSrcUserName + ";arrayLen:" + data.length
				+ ";nCurPosition:" + nCurPosition);
		synchronized (imDataListener) {
			// The second log line appears only when at least one receive listener is registered.
			// All ten arguments, including the same data array, go to each listener unchanged.
			if (imDataListener.size() != 0) {
				Log.i("JNI_CB", "notify data received!");
				for (IIMDataReceiveListener iIMDataReceiveListener : imDataListener) {
					iIMDataReceiveListener.onIMdataReceived(nType, nMode,
							nIndex, nFileLen, nCurPosition, nDataLen, fileName,
							strSrcUserName, strDstNodeName, data);
				}
			}
		}
		return 0;
	}

	/**
	 * Forwards a send-side error, with its position and error code, to the imDataSendListener
	 * list; the same size check controls the extra log line.
	 */
	public static int JNICB_TransData_Exception_proc(int nType, int nMode,
			int nCurPosition, int nErrorCode, String strSrcUserName,
			String strDstNodeName) {
		Log.i("JNI_CB", "JNICB_TransData_Exception_proc");
		synchronized (imDataSendListener) {
			if (imDataSendListener.size() != 0) {
				Log.i("JNICB", "notify Exception received!");
				for (IIMDataSendListener iIMDataSendListener : imDataSendListener) {
					iIMDataSendListener.onExceptionReceived(nType, nMode,
							nCurPosition, nErrorCode, strSrcUserName,
							strDstNodeName);
				}
			}
		}
		return 0;
	}

	/**
	 * Delivers to at most one listener. Arguments are matched by position: message fills
	 * dstNodeName, url fills msg, and UMsgLen is passed before nErrorCode because onGetMessage
	 * lists msgLen first.
	 */
	public static int JNICB_GetMessageNotify_proc(int nType, String fromuser,
			String message, String url, int nErrorCode, int UMsgLen) {
		Log.i("JNI_CB", "JNICB_GetMessageNotify:url:" + url);
		// Copying to a local makes the null check and the call use the same reference, even if
		// setGetMessageListener runs at the same moment.
		IGetMessageNotifyListener listener = getMessageListener;
		if (listener != null)
			listener.onGetMessage(nType, fromuser, message, url,
					UMsgLen, nErrorCode);
		return 0;
	}

	/**
	 * The string is passed to listeners unchanged as the filename argument of onDeviceListGeted.
	 */
	public static int JNICB_get_devlist_proc(String xmlfile) {
		Log.i("JNI_CB", xmlfile);
		synchronized (devicelistener) {
			if (devicelistener.size() != 0)
				for (IDeviceListListener listener : devicelistener) {
					listener.onDeviceListGeted(xmlfile);
				}
		}
		return 0;
	}

	/**
	 * Overload without a value: alarmVal is always 0. For example, ("d1", 3) becomes
	 * onAlarmListener("d1", 3, 0). It shares the alarmListener list with the four-argument
	 * overload and logs after delivering rather than before.
	 */
	public static int JNICB_Alarm_proc(String deviceId, int alarmType) {
		synchronized (alarmListener) {
			if (alarmListener.size() != 0)
				for (IAlarmListener listener : alarmListener) {
					listener.onAlarmListener(deviceId, alarmType, 0);
				}
		}
		Log.i("alarm", deviceId + ":alarm:" + alarmType);
		return 0;
	}

	/**
	 * The user list string goes to each listener exactly as received.
	 */
	public static int JNICB_get_userlist_proc(String usrlist) {
		Log.i("JNI_CB", "get usrlist:" + usrlist);
		synchronized (userListListener) {
			if (userListListener.size() != 0)
				for (IUserListListener listener : userListListener) {
					listener.onUsrListListener(usrlist);
				}
		}
		return 0;
	}

	/**
	 * dummy is ignored. The class lock matches the one in setIAnotherLoginListener, so a listener
	 * replaced during delivery still finishes its current onAnotherLogin call.
	 */
	public static int JNICB_AnotherLogin_proc(int dummy) {
		Log.i("JNI_CB", "Another login,  disconnect with server");
		synchronized (clientJNI.class) {
			if (anotherLoginListener != null)
				anotherLoginListener.onAnotherLogin();
		}
		return 0;
	}

	/**
	 * Reports a failed file search to each GPS track listener with nTaskId only; hLogin is only
	 * logged.
	 */
	public static int JNICB_Find_GpsFile_Fail_proc(int hLogin, int nTaskId) {
		Log.i("JNI_CB", "JNICB_Find_GpsFile_Fail_proc:" + hLogin + " taskid:"
				+ nTaskId);
		synchronized (gpstrackListener) {
			if (gpstrackListener.size() != 0)
				for (IGpsTrackFileListener listener : gpstrackListener) {
					listener.onGpsFileFindFail(nTaskId);
				}
		}
		return 0;
	}

	/**
	 * Reports a dropped download link as onGpsFileDisConnect(nTaskId) on the same GPS track list.
	 */
	public static int JNICB_Download_Link_disconnect_proc(int hLogin,
			int nTaskId) {
		Log.i("JNI_CB", "JNICB_Download_Link_disconnect_proc:" + hLogin
				+ " taskid:" + nTaskId);
		synchronized (gpstrackListener) {
			if (gpstrackListener.size() != 0)
				for (IGpsTrackFileListener listener : gpstrackListener) {
					listener.onGpsFileDisConnect(nTaskId);
				}
		}
		return 0;
	}

	/**
	 * The int status becomes a boolean by comparing it with 1: Uploadsuc 1 gives true, and 0, 2 or
	 * -1 all give false.
	 */
	public static int JNICB_File_Upload_suc_proc(int hLogin, int Uploadsuc,
			int nTaskId) {
		Log.i("JNI_CB", "JNICB_File_Upload_suc_proc:suc=" + Uploadsuc
				+ " taskid:" + nTaskId);
		synchronized (imageFileUploadListener) {
			if (imageFileUploadListener.size() != 0) {
				for (IImageFileUploadListener listener : imageFileUploadListener) {
					listener.onImageFileUploadFinish(Uploadsuc == 1, nTaskId);
				}
			}
		}
		return 0;
	}

	/**
	 * Same rule as the upload callback: only Downsuc equal to 1 is reported as success.
	 */
	public static int JNICB_ImageFile_Download_suc_proc(int hLogin,
			int Downsuc, int nTaskId) {
		Log.i("JNI_CB", "JNICB_ImageFile_Download_suc_proc:suc=" + Downsuc
				+ " taskid:" + nTaskId);
		synchronized (imageFileDownloadListener) {
			if (imageFileDownloadListener.size() != 0) {
				for (IImageFileDownloadListener listener : imageFileDownloadListener) {
					listener.onImageFileDownloadFinish(Downsuc == 1, nTaskId);
				}
			}
		}
		return 0;
	}

	/**
	 * The argument order changes on delivery: result moves from third place to first, giving
	 * onDispatchTextAnswer(result, deviceId, textData, nCmdId, nCmdIdx).
	 */
	public static int JNICB_DispatchText_Answer_proc(String deviceId,
			String textData, int result, short nCmdId, short nCmdIdx) {
		Log.i("JNI_CB", "deviceId:" + deviceId + "; errorcode:" + result
				+ "; cmdid=" + nCmdId + "; extra data:" + textData);
		synchronized (dispatchTextAnswerListener) {
			if (dispatchTextAnswerListener.size() != 0) {
				for (IDispatchTextAnswerListener listener : dispatchTextAnswerListener) {
					listener.onDispatchTextAnswer(result, deviceId, textData,
							nCmdId, nCmdIdx);
				}
			}
		}
		return 0;
	}

	/**
	 * deviceId and content are passed on unchanged to each device notify listener.
	 */
	public static int JNICB_DeviceNotify_proc(String deviceId, String content) {
		Log.i("JNI_CB", "deviceId:" + deviceId + " content:" + content);
		synchronized (deviceNotifyListener) {
			if (deviceNotifyListener.size() != 0) {
				for (IDeviceNotifyListener listener : deviceNotifyListener) {
					listener.onDeviceNotify(deviceId, content);
				}
			}
		}
		return 0;
	}

	/**
	 * Locks the same list the JNICB_TransData_proc fan-out locks, so this add waits until any
	 * delivery in progress finishes.
	 */
	public static void addIMDataListener(IIMDataReceiveListener listener) {
		synchronized (imDataListener) {
			imDataListener.add(listener);
		}
	}

	/**
	 * Removes by equals and only the first match; removing a listener that was never added leaves
	 * the list unchanged.
	 */
	public static void removeIMDataListener(IIMDataReceiveListener listener) {
		synchronized (imDataListener) {
			imDataListener.remove(listener);
		}
	}

	public static void addIIMDataSendListener(IIMDataSendListener listener) {
		synchronized (imDataSendListener) {
			imDataSendListener.add(listener);
		}
	}

	public static void removeIIMDataSendListener(IIMDataSendListener listener) {
		synchronized (imDataSendListener) {
			imDataSendListener.remove(listener);
		}
	}

	public static void addDispatchTextAnswerListener(
			IDispatchTextAnswerListener _listener) {
		synchronized (dispatchTextAnswerListener) {
			dispatchTextAnswerListener.add(_listener);
		}
	}

	public static void removeDispatchTextAnswerListener(
			IDispatchTextAnswerListener _listener) {
		synchronized (dispatchTextAnswerListener) {
			dispatchTextAnswerListener.remove(_listener);
		}
	}

	public static void addDeviceNotifyListener(IDeviceNotifyListener _listener) {
		synchronized (deviceNotifyListener) {
			deviceNotifyListener.add(_listener);
		}
	}

	public static void removeDeviceNotifyListener(
			IDeviceNotifyListener _listener) {
		synchronized (deviceNotifyListener) {
			deviceNotifyListener.remove(_listener);
		}
	}

	public static void addImageFileUploadListener(
			IImageFileUploadListener _listener) {
		synchronized (imageFileUploadListener) {
			imageFileUploadListener.add(_listener);
		}
	}

	public static void removeImageFileUploadListener(
			IImageFileUploadListener _listener) {
		synchronized (imageFileUploadListener) {
			imageFileUploadListener.remove(_listener);
		}
	}

	public static void addImageFileDownloadListener(
			IImageFileDownloadListener _listener) {
		synchronized (imageFileDownloadListener) {
			imageFileDownloadListener.add(_listener);
		}
	}

	/**
	 * Counterpart of addImageFileDownloadListener; it locks the same list, so removal waits for
	 * any download callback that is running.
	 */
	public static void reomveImageFileDownloadListener(
			IImageFileDownloadListener _listener) {
		synchronized (imageFileDownloadListener) {
			imageFileDownloadListener.remove(_listener);
		}
	}

	public static void addDeviceOnOffLineListener(
			IDeviceOnOffLineListener _listener) {
		synchronized (deviceOnOffLineListener) {
			deviceOnOffLineListener.add(_listener);
		}
	}

	public static void removeDeviceOnOffLineListener(
			IDeviceOnOffLineListener _listener) {
		synchronized (deviceOnOffLineListener) {
			deviceOnOffLineListener.remove(_listener);
		}
	}

	/**
	 * Registers for the device list file path delivered by JNICB_get_devlist_proc.
	 */
	public static void addDeviceListListener(IDeviceListListener _listener) {
		synchronized (devicelistener) {
			devicelistener.add(_listener);
		}
	}

	public static void removeDeviceListListener(IDeviceListListener _listener) {
		synchronized (devicelistener) {
			devicelistener.remove(_listener);
		}
	}

	public static void addAlarmListener(IAlarmListener _listener) {
		synchronized (alarmListener) {
			alarmListener.add(_listener);
		}
	}

	public static void removeAlarmListener(IAlarmListener _listener) {
		synchronized (alarmListener) {
			alarmListener.remove(_listener);
		}
	}

	/**
	 * One listener here receives all four GPS track events, not only the file list.
	 */
	public static void addGpsTrackFileListener(IGpsTrackFileListener _listener) {
		synchronized (gpstrackListener) {
			gpstrackListener.add(_listener);
		}
	}

	public static void removeGpsTrackFileListener(
			IGpsTrackFileListener _listener) {
		synchronized (gpstrackListener) {
			gpstrackListener.remove(_listener);
		}
	}

	/**
	 * Registered listeners receive login state changes from JNICB_LoginDisconnect_proc.
	 */
	public static void addLoginListener(ILoginStateListener _listener) {
		synchronized (loginListener) {
			loginListener.add(_listener);
		}
	}

	public static void removeLoginListener(ILoginStateListener _listener) {
		synchronized (loginListener) {
			loginListener.remove(_listener);
		}
	}

	public static void addUserListListener(IUserListListener _listener) {
		synchronized (userListListener) {
			userListListener.add(_listener);
		}
	}

	public static void removeUserListListener(IUserListListener _listener) {
		synchronized (userListListener) {
			userListListener.remove(_listener);
		}
	}

	/**
	 * Replaces any previous listener rather than adding one; passing null stops delivery of the
	 * another-login event.
	 */
	public static void setIAnotherLoginListener(IAnotherLoginListener _listener) {
		synchronized (clientJNI.class) {
			anotherLoginListener = _listener;
		}
	}

	/**
	 * Plain assignment with no lock; null clears the slot, and the message callback then does
	 * nothing.
	 */
	public static void setGetMessageListener(IGetMessageNotifyListener _listener) {
		getMessageListener = _listener;
	}

	/**
	 * The declarations from here on have no Java body; each call goes straight to the native
	 * implementation.
	 */
	public native static void TSV_C_SetProtocolType(int nType);

	public native static int TSV_C_OpenTransDataChannel(int hLogin,
			String[] strDeviceIDList, int nLength); // nLength=strDeviceIDList长度

	public native static int TSV_C_CloseCommonPort_Transparent(int hLogin,
			int _handle);

	/**
	 * Java passes an int by value, so an element of the int[] _handle array is the only way this
	 * call can hand a value back to the caller.
	 */
	public native static int TSV_C_OpenCommonPort_Transparent(int hLogin,
			String tmnID, int comType, int bandwidth, int comBits, int stopBits,
			long flowControls, int[] _handle);

	public native static int TSV_C_SendData2CommonPort_Transparent(int hLogin,
			int _handle, String strBuff, int nBytes);

	/*************************************************************************
	 * 功能：分析电视墙授权码 输入：登录句柄、类型、令牌类型、字符串类型 输出：失败、成功 返回：错误码
	 *************************************************************************/
	public native static int TSV_C_ReportToken(int hLogin, int phoneType,
			int languageCode, int appType, String str_token, int cbToken);

	/*************************************************************************
	 * 功能：读取捕获到的电视墙授权码缓冲
	 */
	public native static String TSV_C_GetBindReturnStr();

	/*************************************************************************
	 * 功能：向服务器发送数据， 输入：登录句柄、数据发送类型、发送方式、 设备ID（群组名、用户名）、 Uint32
	 * nFileLen数据长度、 int nIndex.索引号、 int nCurPosition数据偏移量、 const char*
	 * strSrcUserName.源用户名、 const char* strDstNodeName.目标节点名、 const
	 * MsgData* message数据缓生区、 int  nDataLen 缓生区数据长度 输出：无 返回：错误码
	 * 说明：Android的调用接口中，这里的MsgData用byte[]替代
	 *************************************************************************/
	public native static int TSV_C_SendDataToServer(int hLogin, int nType,
			int nMode, String strDeviceId, int nFileLen, int nIndex,
			int nCurPosition, String strSrcUserName, String strDstNodeName,
			byte[] message, int nDataLen);

	/**
	 * The download task id comes back through an int[], while TSV_C_FindGpsTrackFile uses a long[]
	 * and TSV_C_CancelFindGpsTrackFile takes a long. Find ids and download ids therefore use
	 * different Java types.
	 */
	public native static int TSV_C_DownloadGpsTrackFile(int hLogin,
			String deviceId, String fileName, int nMode, String savePath,
			int[] nTaskId);

	public native static int TSV_C_CancelDownloadGpsTrackFile(int hLogin,
			int nTaskId); // nlogin=Login时返回

	public native static boolean TSV_C_CancelFindGpsTrackFile(int hLogin,
			long handle);

	public native static int TSV_C_SetDeviceParam(int hLogin, String username,
			int nChannel, int nParamType, String strParam, int cbParam,
			int nTimeount);

	public native static int TSV_C_GetDeviceParam(int hLogin, String username,
			int nChannel, int nParamType, String strParam, int cbParam,
			int nTimeount);

	public native static int TSV_C_DispatchText(int hLogin, String deviceId,
			int nCmdId, int nCmdIdx, int nLevel, String pData);

	public native static int TSV_C_DownloadImageHead(int hLogin,
			String username, int nGap, String strPath, int cbCmd,
			String strParam, int[] taskId);

	public native static int TSV_C_RestartDevice(int hLogin, String deviceId);

	public native static int TSV_C_DevicePowerControl(int hLogin,
			String deviceId, int NState);

	public native static int TSV_C_DeviceUpdate(int hLogin, String username,
			String strFile, int nTimeout);

	public native static int TSV_C_UploadImageHead(int hLogin, String username,
			String strFile, int[] taskId);

	public native static int TSV_C_GetFlowRateCounter(int hLogin,
			long[] pTotalBytes);

	public native static int TSV_C_BindDeviceToUser(int hLogin, String Device,
			String userName, int flags, int nTimeout);

	public native static int TSV_C_UnBindDeviceFromUser(int hLogin,
			String Device, String userName, int flags, int nTimeout);

	public native static int TSV_C_ModifyDevItem(int hLogin, String deviceId,
			int nItemType, String strItem, int nTimeout);

	public native static int TSV_C_GetUpgradeFileList(int hLogin);

	public native static int TSV_C_Uninitialize();

	/**
	 * Unlike TSV_C_Login, this version takes an extra boolean flag and returns its result through
	 * an int[] rather than a long[].
	 */
	public native static int TSV_C_LoginEx(String serverAddr,
			short server_port, String userName, String password, boolean flag,
			int[] userid, int nTimeout, int[] result);

	public native static int TSV_C_Login(String serverAddr, short server_port,
			String userName, String password, int[] userid, int nTimeout,
			long[] result);

	public native static int TSV_C_GetGroupUserList(int hLogin, String groupName);

	public native static int TSV_C_PcmToAdpcm(String inPath, String outPath,
			int flag);

	public native static int TSV_C_Request_DeviceList(int hLogin, int nTimeout,
			String xmlFilePath);

	public native static int TSV_C_ModifySafeArea(int hLogin, String deviceId,
			int zoneId, double latitude, double longitude, int nRadius,
			int enable, int alarmType, int nParam, String zoneName,
			int nTimeout);

	public native static boolean TSV_C_SubscribeAFrame(int hLogin,
			String deviceID, boolean enable);

	public native static boolean TSV_C_SubscribeBFrame(int hLogin,
			String deviceID, boolean enable);

	public native static int TSV_C_TransPTZ(int hLogin, String deviceId,
			int nChannel, String byPtz, int nLength);

	public native static int TSV_C_Initialize(int flag);

	public native static int TSV_C_LoginIsValid(int hLogin);

	public native static boolean TSV_C_GetLastOffLinePosition(int hLogin,
			String deviceId);

	public native static boolean TSV_C_FindGpsTrackFile(int hLogin,
			String deviceId, String startTime, String stopTime, int flag,
			long[] nTaskId);

	public native static boolean TSV_C_LogOut(int hLogin);

	public native static int TSV_C_ResetUserPasswordRequire(String serverAddr,
			short server_port, String userName, int nTimeout);

	/**
	 * The only native method that is not static, so it needs a clientJNI instance.
	 */
	public native int JNI_SetEnv();

	public native static int TSV_C_ModifyUserPassword(int hLogin,
			String userNamePassword1, String userNamePassword2, int nTimeout);

	public native static int TSV_C_ResetUserPassword(String serverAddr,
			short server_port, String userName, String newPassword, int verifyCode,
			int nTimeout);

	public native static int TSV_C_ApplyNewUserEx(String server,
			short serverPort, String userLoginName, String userName,
			String userPassword, String office, String birthday,
			String address, int[] userHandel, int nTimeout);

	public native static int TSV_C_ModifyUserInfo(int hLogin,
			int serverAddress, String userName, int userPassword);

	public native static int TSV_C_ApplyNewUser(String serverAddr,
			short server_port, String userName, String password,
			String mailAddr, int[] userHandle, int nTimeout);

	/**
	 * Three TSV_C_PTZControl overloads share a name, and Java picks one by the number of
	 * arguments: four, six, or five with a trailing int.
	 */
	public native static int TSV_C_PTZControl(int hLogin, String name,
			int param2, long param3);

	public native static int TSV_C_PTZControl(int hLogin, String deviceId,
			int nChannel, long nPTZCommand, int dwStop, int nSpeed);

	public native static int TSV_C_PTZControl(int loginbuf, String name,
			int param2, long param3, int param4);

	public native static int TSV_C_PTZPreset(int param1, String name,
			int param2, long param3, int param4);

	public native static int TSV_C_PTZCruise(int param1, String name,
			int param2, long param3, int param4, int param5, short param6);

	public native static int TSV_C_PTZTrack(int param1, String name,
			int param2, long param3);

	/**
	 * The extended form of TSV_C_Initialize, with thread count, logging, stack size, single-thread
	 * and outstanding-request settings passed separately.
	 */
	public native static int TSV_C_InitializeEx(int paraxIntegr,
			int threadCount, boolean isEnableLog, long cbStackSize,
			boolean isCreateSingleThread, long maxOutStandingReq);

	public native static int TSV_C_OperationDatabase(int loginbuf,
			String name, byte param3, String query, long cbBuf);

	public native static int TSV_C_OperationDatabaseByCallBack(int loginbuf,
			String name, byte param3);

	/**
	 * Static and void like TSV_C_SetProtocolType, so the caller receives no error code from this
	 * call.
	 */
	public native static void TSV_C_SetRecordQueryMode(int query_mode);

}
