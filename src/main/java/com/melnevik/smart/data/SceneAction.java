package com.melnevik.smart.data;

import java.io.Serializable;

/**
 * What a scene does with one device: the device, its sub node, a key, a timeout and the command
 * sent.
 */
public class SceneAction implements Serializable {
	private static final long serialVersionUID = 1L;
	public int deviceId;
	public int nodeId;
	public int keyId;
	public int timeout;
	public int timeoutCmdId;

	public SceneAction(int deviceId, int nodeId, int keyId, int timeout, int timeoutCmdId) {
		this.deviceId = deviceId;
		this.nodeId = nodeId;
		this.keyId = keyId;
		this.timeout = timeout;
		this.timeoutCmdId = timeoutCmdId;
	}
}
