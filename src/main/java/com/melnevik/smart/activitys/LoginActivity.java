/*
 * Runs the login screen. It prefills the account and password fields from the "iwt_login_set"
 * preferences, logs the user in through clientJNI on a worker thread, and opens
 * ForgotPasswordActivity, NewAccountActivity or SetUpWifiActivity. A login click is posted to
 * MyHandler, which calls onLogonButton on the main thread. That method swaps in the splash layout,
 * shows the progress dialog and starts a thread that ends the old session and calls doLogin. On
 * success the thread starts MainActivity; on failure it posts the result code back to MyHandler.
 * doLogin and saveLoginData share the userName and password fields, and the "autologin" preference
 * decides whether saveLoginData stores the password.
 */
package com.melnevik.smart.activitys;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnevik.config.FontsManager;
import com.melnevik.smart.widgets.MyProgressDialog;
import com.melnevik.smarthome.R;

import java.lang.ref.WeakReference;

import weltaRia.pkg.clientJNI;

public class LoginActivity extends Activity implements View.OnClickListener{
    Activity fContext;
    MyAppContext appContext = null;
    private LayoutInflater mInflater;
    private LinearLayout login_layout, new_account_button;
    private EditText userId, passwd;
    private Button forget_passwd_button, setup_wifi_button, login_bt;
    private TextView registernew_tv, maintitle;
    private CheckBox rememberpwd;

    private String userName, password;
    private RelativeLayout splash_layout;
    MyHandler handler = null;
    MyProgressDialog progressDialog = null;
    /**
     * Time in milliseconds of the last back press that showed the exit toast. It starts at 0, so
     * the first press always shows the toast.
     */
    private long mExitTime;

    private void log(String str) {
        Log.i("LoginActivity", str);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInflater = LayoutInflater.from(this);
        fContext = this;
        appContext = MyAppContext.getInstance();
        handler = new MyHandler(this);

        // Registers this screen with the shared MyAppContext and marks it as the current activity
        // before any layout is set.
        this.appContext.addActivity(this);
        ((MyAppContext)this.getApplication()).setCurrentActivity(this);
        // Both layouts are inflated once and swapped with setContentView. The view fields below
        // stay bound to login_layout, so they keep their text while the splash is showing.
        login_layout = (LinearLayout) mInflater.inflate(R.layout.login_layout, null);
        splash_layout = (RelativeLayout) mInflater.inflate(R.layout.splash_layout, null);
        setContentView(login_layout);

        Typeface segoewp = FontsManager.getSegoeWp();
        Typeface segoewplight = FontsManager.getMyriadPro();
        userId = (EditText) login_layout.findViewById(R.id.login_edit_account);
        passwd = (EditText) login_layout.findViewById(R.id.login_edit_password);
        login_bt = (Button) login_layout.findViewById(R.id.bt_login);
        registernew_tv = (TextView) login_layout.findViewById(R.id.registernew_tv);
        rememberpwd = (CheckBox) login_layout.findViewById(R.id.rememberme);
        maintitle = (TextView) login_layout.findViewById(R.id.maintitle);
        rememberpwd.setOnClickListener(this);
        forget_passwd_button = (Button) login_layout.findViewById(R.id.forget_passwd_button);
        setup_wifi_button = (Button) login_layout.findViewById(R.id.setup_wifi_button);
        forget_passwd_button.setOnClickListener(this);
        setup_wifi_button.setOnClickListener(this);
        new_account_button = (LinearLayout) login_layout.findViewById(R.id.ll_new_account);
        new_account_button.setOnClickListener(this);
        login_bt.setOnClickListener(this);

        // LOGIN_TIMEOUT is an instance field initialised before onCreate runs, so the dialog
        // timeout is 10 * 1000 = 10000 ms. On timeout the listener only shows a toast.
        progressDialog = MyProgressDialog.createProgressDialog(fContext, false, LOGIN_TIMEOUT * 1000,
                new MyProgressDialog.OnTimeOutListener() {
            @Override
            public void onTimeOut(MyProgressDialog dialog) {
                if (dialog != null) {
                    Toast.makeText(fContext, LoginActivity.this.getString(R.string.toast_connect_timeout), Toast.LENGTH_SHORT).show();
                }
            }
        });
        progressDialog.setMessage("");

        maintitle.setTypeface(segoewplight);
        userId.setTypeface(segoewplight);
        passwd.setTypeface(segoewplight);
        forget_passwd_button.setTypeface(segoewp);
        registernew_tv.setTypeface(segoewp);
        login_bt.setTypeface(segoewp);
        rememberpwd.setTypeface(segoewp);
        // This must run after the fields are looked up, because it writes into userId, passwd and
        // rememberpwd.
        initLoginData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Fills the fields only when "autologin" is true. Otherwise they stay empty, even if a
     * username was saved. Mode 0 opens the preferences privately.
     */
    void initLoginData() {
        SharedPreferences t_settings = getSharedPreferences("iwt_login_set", 0);
        String login_user = t_settings.getString("username", "");
        String login_pwd = t_settings.getString("password", "");
        boolean autoLogin= t_settings.getBoolean("autologin", false);
        if(autoLogin) {
            userId.setText(login_user);
            passwd.setText(login_pwd);
            rememberpwd.setChecked(autoLogin);
        }
    }

    public void startMain() {
        Intent mainIntent = new Intent(this, MainActivity.class);
        startActivity(mainIntent);
        finish();
    }

    public void startForgotPw() {
        Intent forgotPwIntent = new Intent(this, ForgotPasswordActivity.class);
        startActivityForResult(forgotPwIntent, 100);
    }

    public void  startNewAccount() {
        Intent newAccountIntent = new Intent(this, NewAccountActivity.class);
        startActivityForResult(newAccountIntent, 101);
    }

    public void  setupServer() {
        Intent setupWifiIntent = new Intent(this, SetUpWifiActivity.class);
        startActivityForResult(setupWifiIntent, 102);
    }


    /**
     * Results for request codes 100, 101 and 102 are received here and ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    static final int ON_CLICK_LOGIN_BUTTON = 1;
    static final int HIDE_PROCESS_DIALOG = 2;
    /**
     * Created in onCreate on the main thread, so handleMessage runs there. This lets the login
     * worker update views by posting messages. The weak reference lets a finished activity be
     * collected while messages are still queued.
     */
    private static class MyHandler extends Handler { // setup a handler which can communicate with UI part
        WeakReference<LoginActivity> mActivity;

        MyHandler(LoginActivity activity) {
            mActivity = new WeakReference<LoginActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            LoginActivity theActivity = mActivity.get();
            if (theActivity == null)
                return;
            switch (msg.what) {
                // What 0 carries a failed login result from the worker, with the code in arg1.
                // 57351, 61958 and 57352 each select a specific toast, and any other code selects
                // the generic one. If the native call throws, doLogin keeps its default 61958, so
                // the user sees the network-unreachable toast.
                case 0: {
                    String login_prompt = "";
                    if (57351 == msg.arg1)
                        login_prompt = theActivity.getString(R.string.toast_login_already);
                    else if (61958 == msg.arg1)
                        login_prompt = theActivity.getString(R.string.toast_network_unreachable);
                    else if (57352 == msg.arg1) {
                        login_prompt = theActivity.getString(R.string.toast_login_wrong_info);
                    }
                    else {
                        login_prompt = theActivity.getString(R.string.toast_login_fail);
                    }
                    // Brings back the login form that onLogonButton replaced with the splash
                    // layout.
                    theActivity.login_bt.setClickable(true);
                    theActivity.setContentView(theActivity.login_layout);
                    MyAppContext.makeToast(login_prompt);
                }
                break;
                case ON_CLICK_LOGIN_BUTTON:{
                    theActivity.onLogonButton();
                }
                break;
                // After dismissing, this falls through to default, which only breaks.
                case HIDE_PROCESS_DIALOG: {
                    if (theActivity.progressDialog != null) theActivity.progressDialog.dismiss();
                }
                default:
                break;
            }
            super.handleMessage(msg);
        }
    }

    int LOGIN_TIMEOUT = 10;
    private boolean onLogonButton() {
        String usernameStr = userId.getText().toString();
        String passwordStr = passwd.getText().toString();

        // Only exactly empty strings are rejected; a password of spaces passes to doLogin.
        if(usernameStr.equals("") || passwordStr.equals("")) {
            MyAppContext.makeToast("Please enter id and password");
            setContentView(login_layout);
        }else {
            // The splash stays visible until MyHandler gets a failure message or MainActivity
            // replaces this screen.
            setContentView(splash_layout);
            progressDialog.show();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The worker reads the fields again, and its locals hide the ones read above.
                    MyAppContext myapp = (MyAppContext)getApplication();
                    String usernameStr = userId.getText().toString();
                    String passwordStr = passwd.getText().toString();

                    log("login out");
                    // Ends any session held under the stored hLoginId before the new login
                    // replaces it. Repeated attempts reuse whatever handle the last success
                    // stored.
                    clientJNI.TSV_C_LogOut(myapp.hLoginId);
                    int ret = doLogin(usernameStr, passwordStr);

                    // The dialog is hidden before the branch, so it closes on both success and
                    // failure.
                    sendHideProcessMsg();
                    if(ret == 0) {
                        MyAppContext.getInstance().setLogin(true);
                        // The device list request uses the handle doLogin just stored on the
                        // application. startMain then finishes this activity.
                        clientJNI.TSV_C_Request_DeviceList(myapp.hLoginId, 0,  Constant.DEVICELIST_FILEPATH + "devicelist.xml");
                        startMain();
                    }else {
                        MyAppContext.getInstance().setLogin(false);
                        Message msg = new Message();
                        msg.what = 0;
                        msg.arg1 = ret;
                        handler.sendMessage(msg);
                        log("login failed");
                    }
                }
            }).start();
        }

        // The result is always false and no caller in this class reads it.
        return false;
    }

    private void sendHideProcessMsg() {
        Message msg = new Message();
        msg.what = HIDE_PROCESS_DIALOG;
        handler.sendMessage(msg);
    }
    public int doLogin(String _userID, String _password) {
        // The default code is returned unchanged if TSV_C_Login throws.
        int suc = 61958;
        // One-element arrays act as out-parameters: the native login fills in the session handle
        // and login type.
        int[] logid= new int[1];
        long[] logtype= new long[1];
        userName = _userID;
        password = _password;
        MyAppContext myapp = (MyAppContext)getApplication();
        try {
            suc = clientJNI
                    .TSV_C_Login(Constant.SERVER_ADDR,
                            Constant.SERVER_PORT, userName, password, logid,
                            5000, logtype);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // On 61958 nothing is saved. On 57352 the username is still saved. Any other nonzero code
        // saves nothing.
        if (suc != 0) {
            if(suc == 61958) {
                log("login fail, network unreachable:"+Constant.SERVER_ADDR);
            }else if(suc == 57352) {
                // The rejected password is not remembered: the one stored last stays.
                password = getSharedPreferences("iwt_login_set", 0).getString("password", null);
                saveLoginData();
            }
        } else {
            // Stores the session on the application, where the logout and device-list calls read
            // hLoginId.
            myapp.hLoginId = logid[0];
            myapp.hLogType = (int) logtype[0];
            myapp.setUserId(userName);
            saveLoginData();
        }
        return suc;
    }

    /**
     * Uses the userName and password fields last set by doLogin. "autologin" is read at save time,
     * so the checkbox state at that moment decides whether the password is written or removed.
     */
    private void saveLoginData() {
        SharedPreferences settings = getSharedPreferences("iwt_login_set", 0);
        SharedPreferences.Editor editor = settings.edit().putString("username", userName);
        if (settings.getBoolean("autologin", false)) {
            editor.putString("password", password);
        } else {
            editor.remove("password");
        }
        // commit writes synchronously, so the values are on disk before doLogin returns.
        editor.commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Two back presses within 2000 ms exit the app. For example, presses at t and t+1500
            // exit. A second press at t+2500 shows the toast again and restarts the window.
            if((System.currentTimeMillis() - mExitTime) > 2000) {
                MyAppContext.makeToast("Press again to exit");
                mExitTime = System.currentTimeMillis();
            } else {
                MyAppContext.getInstance().exit();
            }
            return true;
        }
        else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Saves the checkbox state immediately. Unchecking also drops the saved password but
            // keeps the username.
            case R.id.rememberme: {
                SharedPreferences t_settings = getSharedPreferences("iwt_login_set", 0);
                boolean autoLogin= rememberpwd.isChecked();

                SharedPreferences.Editor editor = t_settings.edit().putBoolean("autologin", autoLogin);
                if (!autoLogin) {
                    editor.remove("password");
                }
                editor.commit();
            }
            break;
            case R.id.bt_login: {
                // The login is posted instead of called directly, so onLogonButton runs on a later
                // pass of the main thread's message loop.
                Message msg = new Message();
                msg.what = ON_CLICK_LOGIN_BUTTON;
                handler.sendMessage(msg);
            }
            break;
            case R.id.forget_passwd_button:
                startForgotPw();
                break;
            // Unlike setupServer, this opens the setup screen without a request code, so no result
            // comes back.
            case R.id.setup_wifi_button:{
                Intent intent = new Intent(this, SetUpWifiActivity.class);
                startActivity(intent);
            }
            break;
            case R.id.ll_new_account:
                startNewAccount();
                break;
        }
    }
}
