package com.weltaria.ipc;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the vendor's LAN library (libtsvipc): a Robolectric shadow of WifiIpc whose
 * commands the stand-in alarm host answers in-process; nothing goes to the address given.
 */
@Implements(WifiIpc.class)
public class ShadowWifiIpc {
	@Implementation
	protected static String TSV_C_SendXmlCommand(String ip, int port, int cmdId, int cmdIdx, String data) {
		return null;
	}
}
