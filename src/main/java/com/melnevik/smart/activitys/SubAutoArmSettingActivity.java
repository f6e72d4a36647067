/*
 * Reads and writes the current device's list of AlarmCenterConfig.Timeralm entries, shown in a
 * MyListView through AutoArmDisarmListViewAdapter. onCreate registers with clientJNI for text
 * answers and sends command 115 to fetch the list; Save builds a payload from the adapter's data
 * with buildAutoArm and sends command 109. A request goes straight to the LAN address on a worker
 * thread through WifiIpc when MyAppContext.lanIpaddr is set, otherwise through
 * MyAppContext.DispatchText with the node's GUID, and its answer then arrives in
 * onDispatchTextAnswer. Both paths post a message (what 0, arg1 result, arg2 command) to
 * MyHandler, which refreshes the list, shows a toast and dismisses the progress dialog.
 */
package com.melnevik.smart.activitys;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.melnevik.smart.adapters.AutoArmDisarmListViewAdapter;
import com.melnevik.smart.widgets.MyListView;
import com.melnevik.smart.widgets.MyProgressDialog;
import com.melnevik.smart.xmlparser.AlarmCenterConfig;
import com.melnevik.smart.xmlparser.JsonParserCenterConfig;
import com.melnevik.smarthome.R;
import com.weltaria.ipc.WifiIpc;

import java.lang.ref.WeakReference;
import java.util.List;

import weltaRia.pkg.clientJNI;

public class SubAutoArmSettingActivity extends Activity implements View.OnClickListener, clientJNI.IDispatchTextAnswerListener {
    MyProgressDialog progressdialog;
    MyAppContext appcontext = null;
    Context context = null;
    MyHandler handler = null;
    private TextView tv_backtolast = null;
    private TextView tv_save = null;
    private MyListView lv_timers = null;
    private AutoArmDisarmListViewAdapter adapter = null;
    /**
     * Written by the clientJNI answer callback or the LAN worker thread, and read by updateView on
     * the UI thread after the handler message arrives.
     */
    private List<AlarmCenterConfig.Timeralm> timer = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appcontext = MyAppContext.getInstance();
        context = this;
        setContentView(R.layout.auto_arm_disarm_layout);
        tv_backtolast = (TextView) findViewById(R.id.backtolast);
        tv_save = (TextView) findViewById(R.id.save);
        lv_timers = (MyListView) findViewById(R.id.lv_autoarm);
        // Pull-to-refresh and load-more are turned off, so the list changes only through
        // updateView.
        lv_timers.setRefreshEnable(false);
        lv_timers.setLoadEnable(false);
        tv_backtolast.setOnClickListener(this);
        tv_save.setOnClickListener(this);
        // This registration is paired with the removal in onDestroy; without that, answers would
        // keep reaching a closed activity.
        clientJNI.addDispatchTextAnswerListener(this);
        handler = new MyHandler(this);
        adapter = new AutoArmDisarmListViewAdapter(this);
        lv_timers.setAdapter(adapter);
        getAutoArm();
    }

    private void updateView() {
        // Stays null until a 115 reply parses, so the list is left unchanged until then.
        if(timer != null) {
            adapter.setData(timer);
            adapter.notifyDataSetChanged();
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        clientJNI.removeDispatchTextAnswerListener(this);
    }

    /**
     * Sends command 115 with an empty payload. Nothing happens without a current node, and an
     * offline node (getOnline "0") only gets a toast. A non-zero send result shows the failure
     * toast; otherwise a progress dialog waits for the reply, and its timeout shows the same
     * toast.
     */
    private void getAutoArm() {
        int ret;
        String lanip = null;
        if (this.appcontext.getCurrentNode() != null) {
            if (this.appcontext.getCurrentNode().getOnline().equals("0")) {
                MyAppContext.makeToast("Device offline");
            } else {
                // Read under lanIpLock because the LAN worker thread clears lanIpaddr when a send
                // fails.
                synchronized (MyAppContext.lanIpLock) {
                    lanip = MyAppContext.lanIpaddr;
                }
                if (lanip != null) {
                    // IPC_DispatchText always returns 0, so the LAN path always opens the progress
                    // dialog.
                    ret = IPC_DispatchText(lanip, 115, 115, "");
                } else {
                    ret = MyAppContext.DispatchText(this.appcontext.getCurrentNode().getGUID(), 115, 115, "");
                }
                if (ret != 0) {
                    Toast.makeText(MyAppContext.getInstance(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                } else {
                    progressdialog = MyProgressDialog.createProgressDialog(this, false, 8000,
                            new MyProgressDialog.OnTimeOutListener() {
                                @Override
                                public void onTimeOut(MyProgressDialog dialog) {
                                    if (dialog != null) {
                                        Toast.makeText(MyAppContext.getInstance(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                    progressdialog.setMessage("");
                    progressdialog.show();
                }
            }
        }
    }

    /**
     * Sends the adapter's current rows, including any edits made in the list, as command 109, with
     * the same node, offline and send-result checks as getAutoArm.
     */
    private void saveParams() {
        int ret;
        String lanip = null;
        List<AlarmCenterConfig.Timeralm> timers;
        if (this.appcontext.getCurrentNode() != null) {
            if (this.appcontext.getCurrentNode().getOnline().equals("0")) {
                MyAppContext.makeToast(getString(R.string.offline));
            } else {
                timers = adapter.getData();
                String xml = JsonParserCenterConfig.buildAutoArm(109, timers);
                synchronized (MyAppContext.lanIpLock) {
                    lanip = MyAppContext.lanIpaddr;
                }
                if (lanip != null) {
                    ret = IPC_DispatchText(lanip, 109, 109, xml);
                } else {
                    ret = MyAppContext.DispatchText(this.appcontext.getCurrentNode().getGUID(), 109, 109, xml);
                }
                if (ret != 0) {
                    Toast.makeText(MyAppContext.getInstance(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                } else {
                    progressdialog = MyProgressDialog.createProgressDialog(this, false, 8000, new MyProgressDialog.OnTimeOutListener() {
                        @Override
                        public void onTimeOut(MyProgressDialog dialog) {
                            if (dialog != null) {
                                Toast.makeText(MyAppContext.getInstance(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    progressdialog.setMessage("");
                    progressdialog.show();
                }
            }
        }
    }


    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backtolast:
                finish();
                break;
            case R.id.save:
                saveParams();
                break;
        }
    }

    @Override
    public void onDispatchTextAnswer(int errorCode, String deviceId, String extraData, short cmdId, short cmdIdx) {
        switch (cmdId) {
            case 115: {
                Message msg = new Message();
                msg.what = 0;
                msg.arg2 = cmdId;
                JsonParserCenterConfig parser = new JsonParserCenterConfig();
                try {
                    timer = parser.getAutoArm(extraData);
                    msg.arg1 = 0;
                    Log.i("xml", "config:" + timer.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    msg.arg1 = 1;
                }
                handler.sendMessage(msg);
            }
            break;
            case 109: {
                Message msg = new Message();
                msg.what = 0;
                msg.arg1 = errorCode;
                msg.arg2 = cmdId;
                handler.sendMessage(msg);
            }
            break;
        }
    }

    /**
     * Sends one command to the given LAN address on a new thread and returns 0 at once; the real
     * result reaches the UI only through the handler message.
     */
    private int IPC_DispatchText(final String ipaddr, final int cmdId, final int cmdIndex, final String xmlData) {
        //启动一个线程来单独处理请求，结果通过handler返回
        new Thread(new Runnable() {
            public void run() {
                Message msg;
                msg = new Message();
                // The answer comes back as a string; a null or "fail" answer counts as failure.
                String ret = WifiIpc.TSV_C_SendXmlCommand(ipaddr, 12368, cmdId, cmdIndex, xmlData);
                msg.what = 0;
                msg.arg2 = cmdId;
                if (ret == null || ret.equals("fail")) {
                    msg.arg1 = 1;
                    Log.i("iwtac", "TSV_C_SendXmlCommand failure");
                    synchronized (MyAppContext.lanIpLock) {
                        // Clearing the LAN address makes later requests fall back to the
                        // DispatchText route.
                        MyAppContext.lanIpaddr = null;
                    }
                } else {
                    switch (cmdId) {
                        case 115: {
                            JsonParserCenterConfig parser = new JsonParserCenterConfig();
                            try {
                                timer = parser.getAutoArm(ret);
                                msg.arg1 = 0;
                                Log.i("xml", "config:" + timer.toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                                msg.arg1 = 1;
                            }
                        }
                        break;
                        // Any command other than 115, such as the 109 save, succeeds whenever the
                        // send itself did not fail.
                        default: {
                            msg.arg1 = 0;
                        }
                        break;
                    }
                }
                handler.sendMessage(msg);
            }
        }).start();
        return 0;
    }

    /**
     * Holds the activity weakly and drops messages once it is gone. For 115 the list is refreshed
     * only on success; for 109 it is refreshed after the dialog is dismissed, reapplying the last
     * fetched timer list. Both branches dismiss progressdialog, which was created when the request
     * was sent.
     */
    private static class MyHandler extends Handler {
        WeakReference<SubAutoArmSettingActivity> mActivity;

        MyHandler(SubAutoArmSettingActivity activity) {
            mActivity = new WeakReference<SubAutoArmSettingActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final SubAutoArmSettingActivity theActivity = mActivity.get();
            if (theActivity == null)
                return;
            switch (msg.what) {
                case 0: {
                    switch (msg.arg2) {
                        case 115: {
                            if (msg.arg1 == 0) {
                                theActivity.updateView();
                                Toast.makeText(theActivity, theActivity.getString(R.string.ok), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(theActivity, theActivity.getString(R.string.fail), Toast.LENGTH_SHORT).show();
                            }
                            theActivity.progressdialog.dismiss();
                        }
                        break;
                        case 109: {
                            if (msg.arg1 == 0) {
                                Toast.makeText(theActivity, theActivity.getString(R.string.ok), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(theActivity, theActivity.getString(R.string.fail), Toast.LENGTH_SHORT).show();
                            }
                            theActivity.progressdialog.dismiss();
                            theActivity.updateView();
                        }
                        break;
                    }
                }
                break;
            }
            super.handleMessage(msg);
        }
    }
}
