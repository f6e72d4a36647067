package weltaRia.pkg;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import standin.CloudServer;

/**
 * Stand-in for the vendor's native client library (libclient-jni): a Robolectric shadow of the
 * natives of clientJNI that the app calls, each handed to the stand-in cloud server
 * (standin.CloudServer) with its arguments as the app passes them.
 */
@Implements(clientJNI.class)
public class ShadowClientJNI {
	private static CloudServer server() {
		return CloudServer.get();
	}

	@Implementation
	protected int JNI_SetEnv() {
		return 0;
	}

	@Implementation
	protected static int TSV_C_Initialize(int flag) {
		return 0;
	}

	@Implementation
	protected static int TSV_C_Uninitialize() {
		return 0;
	}

	/** As called: (server, port, user id, password, mail, handle out, timeout). */
	@Implementation
	protected static int TSV_C_ApplyNewUser(String server, short port, String user, String password, String mail,
			int[] handle, int timeout) {
		return server().applyNewUser(server, user, password, mail);
	}

	@Implementation
	protected static int TSV_C_Login(String server, short port, String user, String password, int[] handle,
			int timeout, long[] type) {
		int ret = server().login(server, user, password, handle);
		if (ret == 0 && type != null)
			type[0] = 1;
		return ret;
	}

	@Implementation
	protected static int TSV_C_LoginIsValid(int handle) {
		return server().isValid(handle) ? 1 : 0;
	}

	@Implementation
	protected static boolean TSV_C_LogOut(int handle) {
		return server().logout(handle);
	}

	@Implementation
	protected static int TSV_C_ResetUserPasswordRequire(String server, short port, String user, int timeout) {
		return server().requireReset(server, user);
	}

	/** As called: (server, port, user, new password, code, timeout). */
	@Implementation
	protected static int TSV_C_ResetUserPassword(String server, short port, String user, String password, int code,
			int timeout) {
		return server().resetPassword(server, user, password, code);
	}

	@Implementation
	protected static int TSV_C_BindDeviceToUser(int handle, String device, String user, int flags, int timeout) {
		return server().bind(handle, device, user, flags);
	}

	@Implementation
	protected static String TSV_C_GetBindReturnStr() {
		return server().bindReturn();
	}

	@Implementation
	protected static int TSV_C_UnBindDeviceFromUser(int handle, String device, String user, int flags, int timeout) {
		return server().unbind(handle, device, user);
	}

	@Implementation
	protected static int TSV_C_ModifyDevItem(int handle, String device, int item, String value, int timeout) {
		return server().modify(handle, device, item, value);
	}

	/** As called: (handle, 0, path of the file to write the list to). */
	@Implementation
	protected static int TSV_C_Request_DeviceList(int handle, int timeout, String path) {
		return server().requestDeviceList(handle, path);
	}

	@Implementation
	protected static int TSV_C_GetGroupUserList(int handle, String device) {
		return server().requestMembers(handle, device);
	}

	/** As called: (handle, device, command id, command index, 5, text). */
	@Implementation
	protected static int TSV_C_DispatchText(int handle, String device, int cmdId, int cmdIdx, int level, String text) {
		return server().dispatch(handle, device, cmdId, cmdIdx, text);
	}

	@Implementation
	protected static int TSV_C_SendDataToServer(int handle, int type, int mode, String device, int fileLen, int index,
			int position, String from, String to, byte[] data, int len) {
		return server().sendData(handle, type, mode, device, fileLen, position, len, from, to, data);
	}

	@Implementation
	protected static int TSV_C_ReportToken(int handle, int phoneType, int language, int appType, String token, int x) {
		return server().reportToken(handle, token);
	}
}
