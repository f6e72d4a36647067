/*
 * Lets a user reset a forgotten password in two steps: request a verification code for the entered
 * account, then submit that code with a new password. Both server calls run on background threads
 * through the native client. Each posts its result code to MyHandler as message 1 (code request)
 * or 0 (reset). A Timer posts a tick (message 2) every second to count down a 120-second wait
 * before another code may be requested. The countdown is shared state between the click handler,
 * the timer and the handler. A successful reset opens the login screen and closes this one.
 */
package com.melnevik.smart.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnevik.config.FontsManager;
import com.melnevik.smart.widgets.MyProgressDialog;
import com.melnevik.smarthome.R;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import weltaRia.pkg.clientJNI;

public class ForgotPasswordActivity extends Activity implements View.OnClickListener {

	public static final String ACCOUNTOK = "ACCOUNTOK";
	public static final String DEVICENAME = "DEVICENAME";
	public static final String NAME = "NAME";
	public static final String PASSWORD = "PASSWORD";
	public static final String USER_INFOS = "Userinfo";

	TextView resend_sms_code_textview;

	public LayoutInflater mInflater;
	LinearLayout forgot_password_layout;
	EditText new_account_tel_num_edittext;
	EditText sms_verify_code_edittext;
	EditText new_password_edittext;

	Button reset_password_cancel_button;
	Button reset_password_button;

	private static final int MSG_ONE_SECOND_PASS = 2;

	MyHandler handler = null;
	private TextView tv_backtolast = null;

	private Timer m_timerRequestEmail = null;
	/**
	 * Seconds left before another code request is allowed; 0 means a request may be sent now, and
	 * only handler ticks lower it.
	 */
	private int m_sendEmailDelay = 0;

	private MyProgressDialog progressDialog = null;

    void log(String log){
        Log.i("LoginActivity", log);
    }
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mInflater = LayoutInflater.from(this);
		// The handler must exist before any click, because the timer and both worker threads post
		// to it.
		handler = new MyHandler(this);

		MyAppContext mcontext = (MyAppContext) getApplication();
		mcontext.setCurrentActivity(this);

		MyAppContext.getInstance().addActivity(this);

		forgot_password_layout = (LinearLayout) mInflater.inflate(R.layout.forgot_password_layout, null);
		setContentView(forgot_password_layout);
        new_account_tel_num_edittext = (EditText)findViewById(R.id.new_account_tel_num_edittext);
        sms_verify_code_edittext = (EditText)findViewById(R.id.sms_verify_code_edittext);

		resend_sms_code_textview = (TextView) findViewById(R.id.resend_sms_code_textview);
		new_password_edittext = (EditText) findViewById(R.id.new_password_edittext);

		reset_password_button = (Button) findViewById(R.id.reset_password_button);
		reset_password_cancel_button = (Button) findViewById(R.id.reset_password_cancel_button);
		tv_backtolast = (TextView) findViewById(R.id.backtolast);
		resend_sms_code_textview.setOnClickListener(this);

		reset_password_button.setOnClickListener(this);
		reset_password_cancel_button.setOnClickListener(this);
		tv_backtolast.setOnClickListener(this);
		
		
		new_account_tel_num_edittext.setTypeface(FontsManager.getMyriadPro());
		sms_verify_code_edittext.setTypeface(FontsManager.getMyriadPro());
		new_password_edittext.setTypeface(FontsManager.getMyriadPro());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the timer so no further ticks are posted once the screen is gone.
		if (m_timerRequestEmail != null) {
			m_timerRequestEmail.cancel();
		}
	}

	public void startLoginAgain() {
			// Login is started before finishing, so Back from login does not return to this
			// screen.
			Intent loginIntent = new Intent(ForgotPasswordActivity.this, LoginActivity.class);
			ForgotPasswordActivity.this.startActivity(loginIntent);
			ForgotPasswordActivity.this.finish();
	
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.resend_sms_code_textview:
			doSendMailVerifyCode();
			break;

		case R.id.backtolast:
			finish();
			break;
		case R.id.reset_password_cancel_button:
			finish();
			break;
		case R.id.reset_password_button:
			onResetPwButton();
			break;
		default:
			break;
		}

	}

	private void doSendMailVerifyCode() {
		// The empty-account check comes before the throttle check, so an empty field never starts
		// a countdown.
		if (new_account_tel_num_edittext.getText().toString().equals("")) {
			MyAppContext.makeToast(getString(R.string.toast_input_phone_number));
		} else {
			if (m_sendEmailDelay > 0) {
				MyAppContext.makeToast(R.string.toast_please_wait);
			} else {
				// countdown in seconds before another code can be requested
				m_sendEmailDelay = 120;
				m_timerRequestEmail = new Timer();
				// The first tick fires after 10 ms, then every 1000 ms. The tick runs on the
				// timer's thread, so it only posts a message and the label is changed in the
				// handler. For example, with the delay at 120 the first tick shows 119.
				m_timerRequestEmail.schedule(new TimerTask() {
					@Override
					public void run() {
						handler.sendEmptyMessage(MSG_ONE_SECOND_PASS);
					}
				}, 10, 1000);
				
				// The request is sent after the countdown starts, so the wait applies even if the
				// request later fails.
				requestResetPasswordByMail(new_account_tel_num_edittext.getText().toString());

			}
		}

	}

	private void onResetPwButton() {
		String verifyCode = sms_verify_code_edittext.getText().toString();
		String newpassword = new_password_edittext.getText().toString();
		// The code must be exactly 6 characters and the password at least 6. Only when both pass
		// does the reset go to the server.
		if (verifyCode.length() != 6) {
			MyAppContext.makeToast(getString(R.string.toast_verification_code_6));
		} else if (newpassword.length() < 6) {
			MyAppContext.makeToast(getString(R.string.toast_input_password_6_16));
		} else {
			changePasswordOnServer();
		}

	}

	private void waitForProcess(int time) {

		// If the dialog times out before the reset answer arrives, the listener shows the failure
		// text and dismisses it.
		progressDialog = MyProgressDialog.createProgressDialog(ForgotPasswordActivity.this, false, time, new MyProgressDialog.OnTimeOutListener() {
			@Override
			public void onTimeOut(MyProgressDialog dialog) {
				if (dialog != null) {
					Toast.makeText(MyAppContext.getInstance(), ForgotPasswordActivity.this.getString(R.string.fail), Toast.LENGTH_SHORT).show(); // 获取应用程序的Context
					dialog.dismiss();
				}
			}
		});

		progressDialog.setMessage("");
		progressDialog.show();
	}

	private void requestResetPasswordByMail(final String userId) {

		new Thread(new Runnable() {
			public void run() {
				int ret;
				// Blocking native call kept off the UI thread. Its return code is sent as arg1 of
				// message 1, where 0 means success.
				ret = clientJNI.TSV_C_ResetUserPasswordRequire(Constant.SERVER_ADDR, Constant.SERVER_PORT, userId, 8000);

				Message msg = new Message();
				msg.what = 1;
				msg.arg1 = ret;

				handler.sendMessage(msg);
			}
		}).start();
	}

	private void changePasswordOnServer() {
		waitForProcess(5000);

		new Thread(new Runnable() {
			public void run() {
				int ret;
				// Sends the account, the new password and the code parsed as an int. The result
				// comes back as message 0.
				ret = clientJNI.TSV_C_ResetUserPassword(Constant.SERVER_ADDR, Constant.SERVER_PORT, new_account_tel_num_edittext.getText().toString(),
						new_password_edittext.getText().toString(), Integer.parseInt(sms_verify_code_edittext.getText().toString()), 5000);

				Message msg = new Message();
				msg.what = 0;
				msg.arg1 = ret;
				handler.sendMessage(msg);
			}
		}).start();
	}

	private static class MyHandler extends Handler {

		/**
		 * Held weakly so queued messages do not keep a destroyed activity in memory.
		 */
		WeakReference<ForgotPasswordActivity> mActivity;

		MyHandler(ForgotPasswordActivity activity) {
			mActivity = new WeakReference<ForgotPasswordActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ForgotPasswordActivity theActivity = mActivity.get();

			switch (msg.what) {
			// Reset answer: close the progress dialog, then on 0 confirm and go back to login,
			// otherwise show the unknown-user text or a generic failure.
			case 0: {
				if (theActivity.progressDialog != null) {
					theActivity.progressDialog.dismiss();
				}

				if (msg.arg1 == 0) {
					Toast.makeText(theActivity, theActivity.getString(R.string.ok), Toast.LENGTH_SHORT).show();
					theActivity.startLoginAgain();
				} else {
					// server error code for an unknown user id
					if (57621 == msg.arg1) {
						String noUserIdText = theActivity.getResources().getString(R.string.toast_no_usrid);
						
						Toast.makeText(theActivity, noUserIdText, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(theActivity, theActivity.getString(R.string.fail), Toast.LENGTH_LONG).show(); 
					}
				}

			}
				break;
			// Code request answer: only a toast is shown, and the countdown keeps running either
			// way.
			case 1: {
				if (theActivity.progressDialog != null) {
					theActivity.progressDialog.dismiss();
				}

				if (msg.arg1 == 0) {
					Toast.makeText(theActivity, theActivity.getString(R.string.ok), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(theActivity, theActivity.getString(R.string.fail), Toast.LENGTH_SHORT).show();
				}

			}
				break;

			case MSG_ONE_SECOND_PASS:
				// Each tick takes one second off. At 0 the timer is cancelled and the button label
				// is restored; otherwise the remaining seconds are shown. For example, 2 becomes 1
				// and shows "1", then 1 becomes 0 and restores the label.
				if (theActivity.m_sendEmailDelay > 0) {
					theActivity.m_sendEmailDelay--;
					if (theActivity.m_sendEmailDelay == 0) {
						theActivity.m_timerRequestEmail.cancel();
						theActivity.resend_sms_code_textview.setText(R.string.get);
					} else {
						theActivity.resend_sms_code_textview.setText("" + theActivity.m_sendEmailDelay);
						theActivity.resend_sms_code_textview.invalidate();
					}
				}
				break;
			default:
				break;

			}

			super.handleMessage(msg);
		}
	}

}
