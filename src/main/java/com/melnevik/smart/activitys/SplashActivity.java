/*
 * Shows the launch screen, an optional four-page guide and runtime permission prompts, then opens
 * either the main screen or the login screen. When the Wi-Fi SSID contains "IWTAC_", it sets
 * direct mode with the rest of the SSID and goes straight to MainActivity. Otherwise onCreate
 * records missing permissions in a bit mask and requests them one at a time, and doNext handles
 * each result until the mask is empty. autoLogin then reads the saved credentials on a background
 * thread, calls doLogin and posts 0 or 1 to MyHandler, which opens the main or login activity on
 * the UI thread. On a first start, login waits for a right-to-left fling on the last guide page
 * instead.
 */
package com.melnevik.smart.activitys;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.melnevik.smart.utils.AppAuthorityCheck;
import com.melnevik.smart.utils.Utils;
import com.melnevik.smart.utils.WifiAdmin;
import com.melnevik.smarthome.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import weltaRia.pkg.clientJNI;

public class SplashActivity extends Activity {
    /**
     * Request codes go to requestPermissions and come back in onRequestPermissionsResult, where
     * doNext uses them to clear the matching bit of mPermissionFlag.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_STORAGE = 1;
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 2;
    private static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 3;
    /**
     * Created in onCreate before any login thread can run, because the background login reports
     * its result only through this handler.
     */
    MyHandler handler = null;
    private ViewPager mViewPager;
    private LayoutInflater mInflater;
    int flaggingWidth;      //最小有效滑动距离
    GestureDetector gestureDetector;        //用户滑动的监听类
    List<View> mPagers = new ArrayList<>(); //存放引导界面的数组
    /**
     * Set only when the guide pages are built; while true, a finished permission round does not
     * start the login, so the fling on the last page does.
     */
    private boolean firstStartFlag = false;
    private RelativeLayout splash_layout; //splashUI
    //缺少的权限标记：1存储，2相机，4麦克风
    private int mPermissionFlag = 0;
    /**
     * Kept current by onPageSelected; onFling compares it with the last index of mPagers.
     */
    int currentItem = 0;
    // The login starts once, however often the last guide page is flung.
    private boolean loginStarted = false;

    private void log(String logMsg) {
        Log.i("SplashActivity", logMsg);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("iwtrace", "splash activity onCreate");

        mInflater = LayoutInflater.from(this);
        handler = new MyHandler(this);
        splash_layout = (RelativeLayout) mInflater.inflate(R.layout.splash_layout, null);

        mViewPager = (ViewPager) splash_layout.findViewById(R.id.whatsnew_viewpager);
        // getX values are in pixels, so a fling must move at least 50 px horizontally to count.
        flaggingWidth = 50;
        // The detector is fed from dispatchTouchEvent, so it sees touches before the ViewPager
        // does.
        gestureDetector = new GestureDetector(this, new GuideViewTouch());

        setContentView(splash_layout);

        // These application-wide settings are made before any route is chosen, so the direct-mode
        // path and the login path both start from the reset state.
        MyAppContext.getInstance().isStartFromUser = true;
        MyAppContext.getInstance().resetAllDeviceConfig();

        WifiAdmin wifi = new WifiAdmin(this);
        // Direct mode skips the guide, the permission checks and the login entirely.
        if (wifi.getSSID().contains("IWTAC_")) {
            MyAppContext.getInstance().setDirectMode(wifi.getSSID().replace("IWTAC_", ""));
            startMain();
        } else {
            LayoutInflater mLi = LayoutInflater.from(this);
            //首次启动
            if (Utils.isFirstStartForThisVersion(this, true)) {
                firstStartFlag = true;
                View view1 = mLi.inflate(R.layout.whatnew1, null);
                view1.findViewById(R.id.imv_whatnew).setBackgroundResource(R.drawable.whatnew1);
                View view2 = mLi.inflate(R.layout.whatnew2, null);
                view2.findViewById(R.id.imv_whatnew).setBackgroundResource(R.drawable.whatnew2);
                View view3 = mLi.inflate(R.layout.whatnew3, null);
                view3.findViewById(R.id.imv_whatnew).setBackgroundResource(R.drawable.whatnew3);
                View view4 = mLi.inflate(R.layout.whatnew4, null);
                view4.findViewById(R.id.imv_whatnew).setBackgroundResource(R.drawable.whatnew4);
                mPagers.add(view1);
                mPagers.add(view2);
                mPagers.add(view3);
                mPagers.add(view4);
                // The adapter reuses the four views held in mPagers. instantiateItem returns the
                // same view it adds, so the identity test in isViewFromObject matches it, and
                // destroyItem only detaches it.
                mViewPager.setAdapter(new PagerAdapter() {
                    @Override
                    public int getCount() {
                        return mPagers.size();
                    }

                    @Override
                    public boolean isViewFromObject(View view, Object object) {
                        return view == object;
                    }

                    @Override
                    public Object instantiateItem(ViewGroup container, int position) {
                        container.addView(mPagers.get(position));
                        return mPagers.get(position);
                    }

                    @Override
                    public void destroyItem(ViewGroup container, int position,
                                            Object object) {
                        container.removeView(mPagers.get(position));
                    }

                });
                mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        currentItem = position;
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });
            }
            // Each missing permission sets its own bit. For example, missing storage and camera
            // gives 1 | 2 = 3.
            if (!AppAuthorityCheck.HasStoragePemission(this)) {
                mPermissionFlag |= 1;
            }

            if (!AppAuthorityCheck.HasCameraPemission(this)) {
                mPermissionFlag |= 2;
            }

            if (!AppAuthorityCheck.HasMicPemission(this)) {
                mPermissionFlag |= 4;
            }

            // With nothing missing, the login starts at once unless the guide is showing.
            if (mPermissionFlag == 0) {
                if (!firstStartFlag) {
                    autoLogin();
                }
            } else {
                // Only one permission is asked for per call, in the order storage, microphone,
                // camera. With a mask of 3, storage is requested first; its result clears bit 1 in
                // doNext, leaving 2, and camera is requested next.
                if ((mPermissionFlag & 1) != 0) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_ACCESS_STORAGE);
                } else if ((mPermissionFlag & 4) != 0) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.RECORD_AUDIO},
                            MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
                } else if ((mPermissionFlag & 2) != 0) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CAMERA},
                            MY_PERMISSIONS_REQUEST_CAMERA);
                }
            }
        }
    }

    /**
     * Clears the bit for the request code that came back without looking at grantResults, so a
     * denied permission is not asked for again in this round. It then repeats onCreate's choice:
     * login when the mask is empty, otherwise request the next permission.
     */
    private void doNext(int requestCode, int[] grantResults) {
        if (requestCode == MY_PERMISSIONS_REQUEST_ACCESS_STORAGE) {
            mPermissionFlag &= ~1;
        }
        if (requestCode == MY_PERMISSIONS_REQUEST_RECORD_AUDIO) {
            mPermissionFlag &= ~4;
        }
        if (requestCode == MY_PERMISSIONS_REQUEST_CAMERA) {
            mPermissionFlag &= ~2;
        }
        if (mPermissionFlag == 0) {
            if (!firstStartFlag) {
                autoLogin();
            }
        } else {
            if ((mPermissionFlag & 1) != 0) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_ACCESS_STORAGE);
            } else if ((mPermissionFlag & 4) != 0) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
            } else if ((mPermissionFlag & 2) != 0) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        MY_PERMISSIONS_REQUEST_CAMERA);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        doNext(requestCode, grantResults);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            flag = false;
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (gestureDetector.onTouchEvent(event)) {
            event.setAction(MotionEvent.ACTION_CANCEL);
        }
        return super.dispatchTouchEvent(event);
    }

    public void startMain() {
        Intent mainIntent = new Intent(this, MainActivity.class);
        startActivity(mainIntent);
        // Finishing the splash keeps it off the back stack, so back from the next screen does not
        // return here.
        finish();
    }

    public void startLogin() {
        Intent loginIntent = new Intent(this, LoginActivity.class);
        // CLEAR_TOP removes any activities above an existing LoginActivity in the task instead of
        // stacking another copy on them.
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(loginIntent);
        finish();
    }

    private void autoLogin() {
        if (loginStarted)
            return;
        loginStarted = true;
        //配置文件中有自动登录标记时,自动执行登录操作。
        new Thread(new Runnable() {
            public void run() {
                MyAppContext myapp = (MyAppContext) getApplication();
                //获取SharedPreferences对象
                SharedPreferences t_settings = getSharedPreferences("iwt_login_set", 0);
                String login_user = t_settings.getString("username", "");
                String login_pwd = t_settings.getString("password", "");
                Boolean autoLogin = t_settings.getBoolean("autologin", false);
                //未设置自动登录
                if (autoLogin == false) {
                    //UI界面的更新等相关操作
                    handler.sendEmptyMessage(1);
                    return;
                }
                //自动登录验证
                //1.若当前已经登录上则先登出
                //2.执行登录操作
                {
                    //自动登录
                    log("begin doLogin");
                    // A result of 1 means the stored handle is still logged in; it is logged out
                    // and zeroed before the new login.
                    int ret = clientJNI.TSV_C_LoginIsValid(myapp.hLoginId);
                    if (ret == 1) {
                        log("TSV_C_LogOut");
                        clientJNI.TSV_C_LogOut(myapp.hLoginId);
                        myapp.hLoginId = 0;
                    }

                    log("before dologin");
                    ret = doLogin(login_user, login_pwd);
                    if (ret == 0) {
                        // Message 0 is posted before setLogin and the device-list request. The
                        // handler may open MainActivity while this thread is still finishing, and
                        // the list is written to "devicelist.xml" under
                        // Constant.DEVICELIST_FILEPATH.
                        handler.sendEmptyMessage(0);
                        MyAppContext.getInstance().setLogin(true);
                        clientJNI.TSV_C_Request_DeviceList(myapp.hLoginId, 0, Constant.DEVICELIST_FILEPATH+"devicelist.xml");
                        log("after dologin");
                    } else {
                        MyAppContext.getInstance().setLogin(false);
                        handler.sendEmptyMessage(1);

                    }
                    log("login thread exit");
                }
            }
        }).start();
    }

    /**
     * Blocks until the native login returns and gives back its code; 0 means success. On success
     * the login handle and type are stored on the application object and the credentials are
     * saved.
     */
    public int doLogin(String _userID, String _password) {
        // Preset to the code that is logged as network unreachable, so an exception thrown by the
        // native call is reported the same way.
        int suc = 61958;
        // One-element arrays act as output parameters that the native login fills with the login
        // id and type.
        int[] logid = new int[1];
        long[] logtype = new long[1];
        MyAppContext myapp = (MyAppContext) getApplication();
        log("TSV_C_Login");

        try {
            suc = clientJNI.TSV_C_Login(Constant.SERVER_ADDR, Constant.SERVER_PORT, _userID, _password, logid, 5000, logtype);
        } catch (Exception e) {
            e.printStackTrace();
        }

        log("ret = " + suc);
        if (suc != 0) {
            if (suc == 61958) {
                log("login fail, network unreachable:" + Constant.SERVER_ADDR);
            } else if (suc == 57352) {
                log("login fail, wrong username or password:" + Constant.SERVER_ADDR);

                SharedPreferences settings = getSharedPreferences("iwt_login_set", 0);
                settings.edit().putString("username", _userID).putString("password", _password).commit();
            } else {
                log("login fail, other reason,code=" + suc);
            }
        } else {
            // Later calls such as TSV_C_LoginIsValid and TSV_C_Request_DeviceList read this handle
            // from the application object.
            myapp.hLoginId = logid[0];
            myapp.hLogType = (int) logtype[0];

            myapp.setUserId(_userID);

            SharedPreferences settings = getSharedPreferences("iwt_login_set", 0);
            settings.edit().putString("username", _userID).putString("password", _password).commit();
            log("login sucess");
        }
        return suc;
    }

    /**
     * A weak reference lets a queued message arrive after the activity is gone without keeping it
     * alive; such a message is dropped. what 0 opens the main screen and what 1 opens the login
     * screen.
     */
    private static class MyHandler extends Handler {
        WeakReference<SplashActivity> mActivity;

        MyHandler(SplashActivity activity) {
            mActivity = new WeakReference<SplashActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final SplashActivity theActivity = mActivity.get();
            if (theActivity == null)
                return;
            switch (msg.what) {
                case 0: {
                    theActivity.startMain();
                }
                break;
                case 1: {
                    theActivity.startLogin();
                }
                break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * A fling starts the login only when it is on the last guide page, mostly horizontal, and its
     * start x is at least flaggingWidth right of its end. For example, 400 → 300 gives 100 >= 50,
     * so the login starts and true is returned. 300 → 400 gives -100, which passes the outer range
     * check but not the inner one, so false is returned.
     */
    private class GuideViewTouch extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            boolean flag = false;
            Log.i("debug", "currentItem=" + currentItem + " pager.size=" + mPagers.size());
            if (currentItem == mPagers.size() - 1) {//如果滑动时当前View是最后一个View执行
                if (Math.abs(e1.getX() - e2.getX()) > Math.abs(e1.getY() - e2.getY())) {//仅处理水平方向的滑动
                    if (e1.getX() - e2.getX() <= -flaggingWidth
                            || e1.getX() - e2.getX() >= flaggingWidth) {// 防止灵敏度过高,滑动的距离需不小于flaggingWidth
                        if (e1.getX() - e2.getX() >= flaggingWidth) {
                            flag = true;
                            autoLogin();
                        }
                    }
                }
            }
            return flag;
        }
    }
}
