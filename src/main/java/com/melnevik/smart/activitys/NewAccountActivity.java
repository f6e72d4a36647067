/*
 * Runs the sign-up screen: it checks the user id, password pair and mail address locally, then
 * registers the account through the native client on a worker thread. While the call runs, a
 * progress dialog shows. On success the worker saves the id and password to private preferences.
 * In every case it stores the returned handle in MyAppContext and posts the result code to
 * MyHandler. MyHandler, on the main thread, dismisses the dialog and shows a toast. On success it
 * also logs the handle out and opens LoginActivity.
 */
package com.melnevik.smart.activitys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnevik.config.FontsManager;
import com.melnevik.smart.utils.TsvUtil;
import com.melnevik.smart.widgets.MyProgressDialog;
import com.melnevik.smarthome.R;

import java.lang.ref.WeakReference;

import weltaRia.pkg.clientJNI;

public class NewAccountActivity extends Activity implements View.OnClickListener{
    LinearLayout new_account_layout;
	EditText new_account_tel_num_edittext;
	EditText new_account_email_edittext;
	EditText new_account_password_edittext;
	EditText new_account_password_edittext2;
	TextView new_account_ok_button;
	TextView new_account_cancel_button;
	TextView resend_new_account_code_textview;
	TextView backtolast;
	MyHandler handler = null;
	/**
	 * Created in requestNewAccountOnServer and dismissed by MyHandler, which assumes it is set
	 * whenever a result message arrives.
	 */
	private MyProgressDialog progressDialog = null;
	
	public static final String USER_INFOS = "Userinfo";
	public static final String NAME = "NAME";
	public static final String PASSWORD = "PASSWORD";
	public static final String ACCOUNTOK = "ACCOUNTOK";
	public static final String DEVICENAME = "DEVICENAME";

	public LayoutInflater mInflater;
	private Context context;

	
    void log(String str) {
        Log.i("NewAccountActivity", str);    	
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInflater = LayoutInflater.from(this);
        // Built on the main thread in onCreate, so results posted from the worker thread run on
        // the UI thread.
        handler = new MyHandler(this);
        context = this;
		// Registers this screen with the application's activity list and marks it current before
		// any view is built.
		MyAppContext.getInstance().addActivity(this);
		((MyAppContext) getApplication()).setCurrentActivity(this);
        new_account_layout = (LinearLayout) mInflater.inflate(R.layout.activity_register, null);
        setContentView(new_account_layout);
		new_account_tel_num_edittext = (EditText) findViewById(R.id.ed_phone);
		new_account_email_edittext = (EditText) findViewById(R.id.ed_mailaddr);
		resend_new_account_code_textview = (TextView) findViewById(R.id.tv_getverifycode);
		new_account_password_edittext = (EditText) findViewById(R.id.ed_password);
		new_account_password_edittext2 = (EditText) findViewById(R.id.ed_password2);
		backtolast = (TextView) findViewById(R.id.backtolast);
		
		new_account_tel_num_edittext.setTypeface(FontsManager.getMyriadPro());
		new_account_email_edittext.setTypeface(FontsManager.getMyriadPro());
		new_account_password_edittext.setTypeface(FontsManager.getMyriadPro());
		new_account_password_edittext2.setTypeface(FontsManager.getMyriadPro());
		
		new_account_ok_button = (TextView) findViewById(R.id.tv_confirm);
		new_account_cancel_button = (TextView) findViewById(R.id.tv_cancel);
		
		resend_new_account_code_textview.setOnClickListener(this);
		new_account_ok_button.setOnClickListener(this);
		new_account_cancel_button.setOnClickListener(this);
		backtolast.setOnClickListener(this);
    }
    protected void onDestroy() {
        super.onDestroy();
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
            case R.id.backtolast:
		    // Back and cancel both close the screen without contacting the server.
		    case R.id.tv_cancel:
		        finish();
		    	break;
            case R.id.tv_confirm:
                onNewAccountButton();
                break;
            default:
                break; 
		}
	}
	
	   /**
	    * Checks run in order and only the first failure shows its toast. For example, id "abc12"
	    * (5 chars) stops at the 6 to 16 rule, while "abc 1234" passes the length check and stops
	    * at the no-space rule. The two passwords are compared only after the first one passes its
	    * length check.
	    */
	   private void onNewAccountButton() {
	        String userId = new_account_tel_num_edittext.getText().toString();
	        String mailaddr = new_account_email_edittext.getText().toString();
	        String newpassword = new_account_password_edittext.getText().toString();
	        String newpassword2 = new_account_password_edittext2.getText().toString();
	        if(userId.length() < 6 || userId.length() > 16) {
	            MyAppContext.makeToast(R.string.toast_user_name_6_16);
	        } else if(userId.contains(" ")) {
	            MyAppContext.makeToast(R.string.toast_user_name_nospace); 
	        } else if(newpassword.length() < 6 || newpassword.length() > 16) {
	            MyAppContext.makeToast(R.string.toast_input_password_6_16); 
	        } else if(!newpassword2.equals(newpassword)) {
	            MyAppContext.makeToast(R.string.toast_password_unmatch); 
	        } else if(mailaddr.contains(" ")) {
	            MyAppContext.makeToast(R.string.toast_mail_no_space); 
	        } else if(!TsvUtil.isValidMailAddr(mailaddr)) {
	            MyAppContext.makeToast(R.string.toast_wrong_mailaddr); 
	        } else {
	            requestNewAccountOnServer();
	        }
	    }

		private void requestNewAccountOnServer() {
			// The 8000 ms dialog timeout is longer than the 5000 ms passed to the native call.
			// This timeout listener only shows a toast; MyHandler dismisses the dialog.
			progressDialog = MyProgressDialog.createProgressDialog(this ,
					false ,
					8000, new MyProgressDialog.OnTimeOutListener() {
		
						@Override
						public void onTimeOut(MyProgressDialog dialog) {
							if (dialog != null) {
								Toast.makeText(context, getString(R.string.timeout), Toast.LENGTH_SHORT).show();
							}
						}
					});

			new Thread(new Runnable() {
				@Override
				public void run() {
				// One-slot array the native call fills with the login handle it opens.
				int[] hLogin = new int[1];
				int ret = clientJNI.TSV_C_ApplyNewUser(Constant.SERVER_ADDR, 
		                                                Constant.SERVER_PORT, 
		                                                new_account_tel_num_edittext.getText().toString(),
		                                                new_account_password_edittext.getText().toString(), 
		                                                new_account_email_edittext.getText().toString(),
		                                                hLogin, 
		                                                5000);
		        // Only result 0 saves the credentials. commit() writes synchronously, which is
		        // acceptable here because this runs off the UI thread.
		        if(ret == 0) {
		            SharedPreferences settings = getSharedPreferences("iwt_login_set",
		                    Context.MODE_PRIVATE);
		            settings.edit()
		                    .putString("username", new_account_tel_num_edittext.getText().toString())
		                    .putString("password", new_account_password_edittext.getText().toString()).commit();
		     
		        }
		        // Stored whatever the result is; on success MyHandler passes it to TSV_C_LogOut.
		        MyAppContext.getInstance().hLoginId = hLogin[0];
		        Message msg = new Message();
		        // What 0 selects the handler's only case, and arg1 carries the native result code.
		        msg.what = 0;
		        msg.arg1 = ret;
		        handler.sendMessage(msg);				} 
			}).start();

	    }
	    /**
	     * Finishing after the launch keeps the sign-up screen out of the back stack.
	     */
	    private void startLogin() {
			Intent loginIntent = new Intent(this, LoginActivity.class);
			this.startActivity(loginIntent);
			finish();
	    }
	    

		/**
		 * Static and holding only a weak reference, so a queued result does not keep a closed
		 * screen in memory.
		 */
		private static class MyHandler extends Handler {
			WeakReference<NewAccountActivity> mActivity;
			
			MyHandler(NewAccountActivity activity) {
				mActivity = new WeakReference<NewAccountActivity>(activity);
			}
			
			@Override
			public void handleMessage(Message msg) {
				NewAccountActivity theActivity = mActivity.get();
				// A screen that is gone takes no answer: its dialog has no window left.
				if(theActivity == null || theActivity.isDestroyed())
					return;
				switch(msg.what) {
				case 0:{
					theActivity.progressDialog.dismiss();
					if(msg.arg1 == 0) { //ok
						Toast.makeText(theActivity, R.string.toast_apply_ok,
								Toast.LENGTH_LONG).show();
						// Closes the session the registration call returned before the user logs
						// in again from LoginActivity.
						clientJNI.TSV_C_LogOut(MyAppContext.getInstance().hLoginId);
						theActivity.startLogin();
					} else if(msg.arg1 == 57600) {
						Toast.makeText(theActivity, R.string.toast_apply_id_exist,
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(theActivity, R.string.toast_apply_fail,
								Toast.LENGTH_LONG).show();
					}
					break;}	
				}
				super.handleMessage(msg);
			}
		}

}
