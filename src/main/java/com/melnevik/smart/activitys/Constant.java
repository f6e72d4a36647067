/*
 * Holds app-wide settings: server host names and port, a crash-report URL, and storage paths for
 * device lists, chat files, alarm history and logs. It also holds string keys and numeric codes
 * for phone and app types. The non-final fields get their values once, when the class loads.
 */
package com.melnevik.smart.activitys;

import android.os.Environment;

public class Constant {

    public static String SERVER_ADDR = "host-a.example";
    public static short SERVER_PORT = 6008;
    public static String IM_SERVER_ADDR = "host-b.example";
    /**
     * Built from SERVER_ADDR at class load, so assigning SERVER_ADDR later leaves this URL
     * unchanged.
     */
    public static String REPORT_CRASH_URL = "http://"+SERVER_ADDR+":8080/report/";
    /**
     * Reads the app's internal files directory while the class initializes, so Constant must not
     * be touched before MyAppContext.getInstance() can serve it. This path and the next are in
     * app-private storage; the paths after them are on external storage.
     */
    public static String DEVICELIST_FILEPATH = MyAppContext.getInstance().getFilesDir() + "/";
    public static String IM_SEND_FILE_PATH = MyAppContext.getInstance().getFilesDir() + "/tsvalarm/im/send/";
    public static String IM_RECV_FILE_PATH = Environment.getExternalStorageDirectory().getPath()+ "/smarthome/im/recv/";
    public static String IM_SEND_FILE_THUMB_PATH = Environment.getExternalStorageDirectory().getPath()+ "/smarthome/im/send/thumb/";
    public static String IM_RECV_FILE_THUMB_PATH = Environment.getExternalStorageDirectory().getPath()+ "/smarthome/im/recv/thumb/";
    public static String HISTORY_ALARM_DATA_PATH = Environment.getExternalStorageDirectory().getPath()+ "/smarthome/alarm/";
    public static String LOG_PATH = Environment.getExternalStorageDirectory().getPath()+"/tsvcrash/";

    public static final String XMPP_CONNECTION_CLOSED = "xmpp_connection_closed";
    public static final String LOGIN_SET = "iwt_login_set";
    public static final String LOGIN = "login";
    public static final String AUTOLOGIN = "autologin";
    public static final String RELOGIN = "relogin";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public final static String COMPANY_FLAG = "GS";
    /**
     * Shares the value 2 with PHONE_TYPE_IPHONE, so a bare 2 only has meaning within its own
     * group.
     */
    public static final int HTTP_URL_DOWNLOAD_FINISH = 2; //下载数据完成
    public static final int PHONE_TYPE_ANDROID_GETUI = 1;
    public static final int PHONE_TYPE_IPHONE = 2;
    public static final int PHONE_TYPE_ANDROID_GCM = 3;
    public static final int PHONE_TYPE_WINPHONE = 4;

    /**
     * Codes run 1 to 11 and then 20 to 22, so they are identifiers, not a contiguous range to
     * index by.
     */
    public static class AppType{
        public static final int APP_G90B_OVERSEA = 1;
        public static final int APP_G90B_CHINA = 2;
        public static final int APP_SMARTHOME1_OVERSEA = 3;
        public static final int APP_SMARTHOME1_CHINA = 4;
        public static final int APP_SMARTHOME2_OVERSEA = 5;
        public static final int APP_SMARTHOME2_CHINA = 6;
        public static final int APP_G90BC_OVERSEA = 7;
        public static final int APP_G90BC_CHINA = 8;
        public static final int APP_G90B_PAKI_OVERSEA = 9;
        public static final int APP_G90B_PAKI_CHINA = 10;
        public static final int APP_G90B_BSM_OVERSEA = 11;
        public static final int APP_SMARTHOME1_ITALIA_DH = 20;
        public static final int APP_SMARTHOME1_DUTCH = 21;
        public static final int APP_SMARTHOME1_PORTUGAL = 22;
    }


}
