package com.melnevik.smart.messages;

import com.melnevik.smart.activitys.MyAppContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

import weltaRia.pkg.clientJNI;

/**
 * Sends a recorded voice file to a host through the server, piece by piece
 * (clientJNI.TSV_C_SendDataToServer), and tells the listener when it is handed over or when the
 * transfer fails (clientJNI.JNICB_TransData_Exception_proc; 1879052289: the host is offline).
 */
public class IMDataSender implements clientJNI.IIMDataSendListener {
	private static final int PIECE = 1024;
	private static IMDataSender instance = null;
	private IIMMessageSendListener listener = null;
	private String fileName = "";

	public interface IIMMessageSendListener {
		void onFileSendFinish(int nType, int nMode, String nFrom, String nTo, String fileName);

		void onExceptionGenerated(int nType, int nMode, int nIndex, int nErrorCode, String nDest, String fileName);
	}

	public static synchronized IMDataSender getInstance() {
		if (instance == null) {
			instance = new IMDataSender();
			clientJNI.addIIMDataSendListener(instance);
		}
		return instance;
	}

	public void setIMessageSendListener(IIMMessageSendListener listener) {
		this.listener = listener;
	}

	/** Sends the file at path from the user to the device on a thread of its own. */
	public void processUpload(final String path, final int type, final int mode, final String from, final String to) {
		fileName = path;
		new Thread(new Runnable() {
			public void run() {
				byte[] data;
				try {
					File file = new File(path);
					data = new byte[(int) file.length()];
					FileInputStream in = new FileInputStream(file);
					int read = 0;
					while (read < data.length)
						read += in.read(data, read, data.length - read);
					in.close();
				} catch (IOException e) {
					onExceptionReceived(type, mode, 0, -1, from, to);
					return;
				}
				int h = MyAppContext.getInstance().hLoginId;
				for (int pos = 0, index = 0; pos < data.length; pos += PIECE, index++) {
					int len = Math.min(PIECE, data.length - pos);
					int ret = clientJNI.TSV_C_SendDataToServer(h, type, mode, to, data.length, index, pos, from, to,
							Arrays.copyOfRange(data, pos, pos + len), len);
					if (ret != 0) {
						onExceptionReceived(type, mode, pos, ret, from, to);
						return;
					}
				}
				if (listener != null)
					listener.onFileSendFinish(type, mode, from, to, path);
			}
		}).start();
	}

	@Override
	public void onExceptionReceived(int nType, int nMode, int nCurPosition, int nErrorCode, String srcUserName,
			String dstNodeName) {
		if (listener != null)
			listener.onExceptionGenerated(nType, nMode, nCurPosition, nErrorCode, dstNodeName, fileName);
	}
}
