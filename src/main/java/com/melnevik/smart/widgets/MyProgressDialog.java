/*
 * Shows a spinner and a message in a dialog that closes by itself when a timeout runs out. show
 * posts a timeout task on the main looper and dismiss removes it. If the dialog is still showing
 * when the task runs, the task dismisses it and then calls the listener. Instances come only from
 * the two createProgressDialog factories.
 */
package com.melnevik.smart.widgets;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melnevik.smarthome.R;

/**
 * A wait dialog with a timeout: when the time runs out while it is still showing, it dismisses
 * itself and calls the OnTimeOutListener.
 */
public class MyProgressDialog extends Dialog {
	private final long timeout;
	private final OnTimeOutListener listener;
	private final TextView message;
	/**
	 * Bound to the main looper, so the timeout task runs on the UI thread whichever thread built
	 * the dialog.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable timeoutTask = new Runnable() {
		public void run() {
			// dismiss already removes the task, so this check covers a dialog hidden without
			// dismiss before the time ran out.
			if (isShowing()) {
				dismiss();
				if (listener != null)
					listener.onTimeOut(MyProgressDialog.this);
			}
		}
	};

	public interface OnTimeOutListener {
		void onTimeOut(MyProgressDialog dialog);
	}

	private MyProgressDialog(Context context, boolean cancelable, long timeout, int color, OnTimeOutListener listener) {
		super(context, R.style.pickerdialog);
		this.timeout = timeout;
		this.listener = listener;
		setCancelable(cancelable);
		LinearLayout layout = new LinearLayout(context);
		layout.setGravity(Gravity.CENTER);
		layout.setPadding(30, 30, 30, 30);
		layout.addView(new ProgressBar(context));
		message = new TextView(context);
		// Zero keeps the default text color; any other value is read as a color resource id.
		if (color != 0)
			message.setTextColor(context.getResources().getColor(color));
		layout.addView(message);
		setContentView(layout);
	}

	public static MyProgressDialog createProgressDialog(Context context, boolean cancelable, long timeout,
			OnTimeOutListener listener) {
		// Passes color 0, which leaves the message's text color unchanged.
		return new MyProgressDialog(context, cancelable, timeout, 0, listener);
	}

	public static MyProgressDialog createProgressDialog(Context context, boolean cancelable, long timeout, int color,
			OnTimeOutListener listener) {
		return new MyProgressDialog(context, cancelable, timeout, color, listener);
	}

	public void setMessage(String text) {
		message.setText(text);
	}

	@Override
	public void show() {
		super.show();
		// Removing before posting restarts the countdown on each show instead of stacking tasks:
		// with a timeout of 5000, two shows 2 seconds apart close the dialog 5 seconds after the
		// second.
		handler.removeCallbacks(timeoutTask);
		handler.postDelayed(timeoutTask, timeout);
	}

	@Override
	public void dismiss() {
		// Removed first so that a timeout posted by an earlier show cannot fire after the dialog
		// is closed.
		handler.removeCallbacks(timeoutTask);
		super.dismiss();
	}
}
