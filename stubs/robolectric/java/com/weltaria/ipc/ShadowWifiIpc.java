package com.weltaria.ipc;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import standin.AlarmHost;
import standin.CloudServer;

/**
 * Stand-in for the vendor's LAN library (libtsvipc): a Robolectric shadow of WifiIpc. The alarm
 * host placed at the address given (CloudServer.placeOnLan) answers in-process; nothing goes to
 * the network. No host there: null, as when no answer comes.
 */
@Implements(WifiIpc.class)
public class ShadowWifiIpc {
	@Implementation
	protected static String TSV_C_SendXmlCommand(String ip, int port, int cmdId, int cmdIdx, String data) {
		AlarmHost host = CloudServer.get().lanHost(ip);
		if (host == null)
			return null;
		String answer = host.handle(cmdId, data);
		return answer == null || answer.startsWith(AlarmHost.FAILED) ? "fail" : answer;
	}
}
