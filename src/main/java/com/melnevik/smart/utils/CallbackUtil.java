package com.melnevik.smart.utils;

/** Hands a list dialog's taps and long presses (by row id) to the screen that opened it. */
public class CallbackUtil {
	private static final CallbackUtil INSTANCE = new CallbackUtil();
	private OnMethodCallback callback = null;

	public interface OnMethodCallback {
		void doPressMethod(int id);

		void doLongPressMethod(int id);
	}

	public static CallbackUtil getInstance() {
		return INSTANCE;
	}

	public void setOnMethodCallback(OnMethodCallback callback) {
		this.callback = callback;
	}

	public void invokeMethod(int id) {
		if (callback != null)
			callback.doPressMethod(id);
	}

	public void invokeLongPressMethod(int id) {
		if (callback != null)
			callback.doLongPressMethod(id);
	}
}
