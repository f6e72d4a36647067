package com.weltaria.ipc;

/**
 * Stand-in for the vendor's LAN library (libtsvipc, loaded by MyAppContext): the Java face of its
 * one call. It sends a command to an alarm host on the LAN and blocks for the answer: null when
 * none came, a text ending in "fail" on failure. The native side is played by a Robolectric
 * shadow in stubs/robolectric/java.
 */
public class WifiIpc {
	public static native String TSV_C_SendXmlCommand(String ip, int port, int cmdId, int cmdIdx, String data);
}
