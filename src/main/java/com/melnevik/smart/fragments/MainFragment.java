/*
 * Drives the main screen for the current alarm host: three arm/disarm buttons, a call button, a
 * network/SMS mode toggle and a hold-to-record button that sends a voice message to the device. In
 * network mode a status change is sent as a command; in SMS mode it is sent as a text message.
 * Replies come from the native client, the alarm service, the IM sender and the notify parser.
 * Each is turned into a Message posted to the handler inherited from BaseFragment, and
 * onHandleMessage switches on those what codes. The fields setHostStatus, mArmMode, currentMode
 * and smscontent carry state between a request and its later reply, permission result or view
 * creation.
 */
package com.melnevik.smart.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melnevik.device.NotifyParser;
import com.melnevik.smart.activitys.Alarmservice;
import com.melnevik.smart.activitys.Constant;
import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.activitys.SettingActivity;
import com.melnevik.smart.data.DeviceNode;
import com.melnevik.smart.data.HostInfo;
import com.melnevik.smart.data.OperationError;
import com.melnevik.smart.messages.IMDataSender;
import com.melnevik.smart.sql.HostDatabase;
import com.melnevik.smart.utils.AppAuthorityCheck;
import com.melnevik.smart.utils.Utils;
import com.melnevik.smart.widgets.MyNoticeDialog;
import com.melnevik.smart.widgets.RecordButton;
import com.melnevik.smart.xmlparser.JsonParserError;
import com.melnevik.smart.xmlparser.JsonParserHostStatus;
import com.melnevik.smarthome.R;
import com.melnevik.sms.SendSMS;

import org.json.JSONException;

import weltaRia.pkg.clientJNI;

/**
 * 主界面的fragment
 */
public class MainFragment extends BaseFragment implements
        View.OnClickListener,
        clientJNI.IDispatchTextAnswerListener,
        Alarmservice.IPullMessageFromDeviceDone,
        RecordButton.OnRecordStatusListener,
        IMDataSender.IIMMessageSendListener,
        NotifyParser.IOnHostStatusChanged{
    /**
     * Values of Message.what posted to the handler and dispatched in onHandleMessage; each reply
     * callback maps its result to one of these.
     */
    private static final int GET_REPLY_FROM_DEV = 0;
    private static final int HOST_STATUS_CHANGED = 1;
    private static final int LEAVE_MESSAGE_OK = 2;
    private static final int LEAVE_MESSAGE_FAIL = 3;
    private static final int REFRESH_HOST_NETINFO = 4;
    /**
     * Request codes passed to requestPermissions and matched in onRequestPermissionsResult, one
     * per runtime permission this screen asks for.
     */
    private static final int REQUEST_CODE_SMS = 1;
    private static final int REQUEST_CODE_RECORD = 2;
    private static final int REQUEST_CODE_CALLPHONE = 3;
    View mainfragment_layout = null;
    ImageView imv_menu = null;
    ImageView imv_phone = null;
    ImageView imv_cmd_mode = null;
    /**
     * Last arm mode chosen from a button (1, 2 or 3), kept so the force-arm dialog can resend the
     * same mode as command 209.
     */
    private int mArmMode = -1;
    /**
     * Status requested by the pending network command; the reply handler applies it to the view
     * and node only once the device answers with code 0.
     */
    int setHostStatus = 0;
    private LinearLayout ll_awayarm = null;
    private LinearLayout ll_stayarm = null;
    private LinearLayout ll_disarm = null;
    private RecordButton bt_message = null;
    /**
     * Status received before the buttons exist; onCreateView applies it when it is non-zero.
     */
    private int currentMode = 0;

    /**
     * 布局载入器,载入layout
     */
    LayoutInflater mInflater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, so the buttons are still null and any known status is only
        // buffered in currentMode.
        checkHostStatus();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mInflater = inflater;
        // Inflated without a parent.
        mainfragment_layout = mInflater.inflate(
                R.layout.mainfragment_layout, null);
        ll_awayarm = (LinearLayout) mainfragment_layout
                .findViewById(R.id.ll_awayarm);
        ll_stayarm = (LinearLayout) mainfragment_layout
                .findViewById(R.id.ll_stayarm);
        ll_disarm = (LinearLayout) mainfragment_layout
                .findViewById(R.id.ll_disarm);
        bt_message = (RecordButton) mainfragment_layout.findViewById(R.id.imv_message);
        imv_menu = (ImageView) mainfragment_layout.findViewById(R.id.menu);
        imv_phone = (ImageView) mainfragment_layout.findViewById(R.id.callhost);
        // Mode 0 is network mode and any other value is SMS mode; the icon shows which one will
        // carry the next command.
        if (MyAppContext.getInstance().getMode() == 0) {
            imv_cmd_mode = (ImageView) mainfragment_layout
                    .findViewById(R.id.imv_cmd_mode);
            imv_cmd_mode.setImageResource(R.drawable.main_net);
        } else {
            imv_cmd_mode = (ImageView) mainfragment_layout
                    .findViewById(R.id.imv_cmd_mode);
            imv_cmd_mode.setImageResource(R.drawable.main_sms);
        }
        ll_awayarm.setOnClickListener(this);
        ll_stayarm.setOnClickListener(this);
        ll_disarm.setOnClickListener(this);
        imv_menu.setOnClickListener(this);
        imv_phone.setOnClickListener(this);
        imv_cmd_mode.setOnClickListener(this);
        bt_message.setSavePath(Constant.IM_SEND_FILE_PATH);
        bt_message.setOnRecordStatusListener(this);
        // Registered here and removed in onDestroyView, so that status pushes and pull results
        // reach only a fragment that has a view.
        NotifyParser.GetInstance().addHostStatusChangeListener(this);

        // The service instance can be absent; in that case no pull-done callbacks arrive and the
        // status comes only from checkHostStatus and status pushes.
        if (Alarmservice.getInstance() != null)
            Alarmservice.getInstance().addIPullMessageDoneListener(this);
        // Replays a status buffered while the view did not exist, such as one set by
        // checkHostStatus in onCreate.
        refreshHostNetInfo();
        if (currentMode != 0)
            updateHostStatusView(currentMode);
        return mainfragment_layout;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onDestroyView() {
        // Undoes both registrations made in onCreateView, keeping the listener lists balanced
        // across view re-creation.
        if (Alarmservice.getInstance() != null)
            Alarmservice.getInstance().removeIPullMessageDoneListener(this);
        NotifyParser.GetInstance().removeHostStatusChangeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /***
     * check current host status when entering; if the device is offline,
     * notify the user, otherwise show the known status
     */
    void checkHostStatus() {
        // When enter mainActivity,check the host status
        if (MyAppContext.getInstance().getCurrentNode() != null) {
            // When the device is offline, nothing is shown from the cached status; a message
            // appears only if the fragment is already attached to an activity.
            if(!MyAppContext.getInstance().isCurDevOnline()){
                if(this.getActivity()!=null)
                Utils.showOffLineMessage(getActivity());
                return;
            }
            
            // The cached status is used only after an earlier fetch succeeded; otherwise the
            // buttons keep their layout backgrounds.
            if (MyAppContext.getInstance().getCurrentNode()
                    .getAlarmCenterParam().isGetHostStatusSuc()) {
                updateHostStatusView(MyAppContext.getInstance().getCurrentNode()
                        .getAlarmCenterParam().getHostStatus());
            }
        } else {
            // The status shows up later through onPullMessageDone, which posts a message with arg2
            // = 100.
            log("current dev is null,waiting for pull message done");
        }

    }

    /**
     * 当出现异常时弹出对话框,用户选择强制布防时发送强制布防命令
     * 
     * @param message
     */
    private void showDeleteError(String message) {
        // Shown when a network arm command is refused with an error payload; OK sends the
        // forced-arm command 209 with the last chosen mArmMode.
        MyNoticeDialog dialog = new MyNoticeDialog(this.getActivity());
        dialog.setTitle(getString(R.string.confirm));
        dialog.setButtonText(getString(R.string.forcearm), getString(R.string.cancel));
        dialog.setContent(message);
        dialog.setOnResultGet(new MyNoticeDialog.IOnResultListener() {
            @Override
            public void onOkClicked() {
                // The reply to 209 comes back through onSendCmdAnswer and is handled in the same
                // branch as command 101.
                sendXmlCmd(209,
                        209, 
                        JsonParserHostStatus.buildHostStatusXml(209,
                                mArmMode));
            }

            @Override
            public void onCancelClicked() {
            }

            @Override
            public void onMiddleClicked() {
            }

        });
        dialog.show();

    }

    // 录音权限问题
    @Override
    public void onPermissionDenied() {
        // Asks again for the microphone permission whenever the record button reports that it is
        // missing; the result is not matched in onRequestPermissionsResult.
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},REQUEST_CODE_RECORD);
    }

    /*
     * 录音结束后把录音以IM消息形式发送给设备
     */
    @Override
    public void onFinishedRecord(final String string, final int nMode) {
        // An online flag of "0" marks the device as offline, so the recording is not offered for
        // sending.
        if(MyAppContext.getInstance().getCurrentNode() != null && MyAppContext.getInstance().getCurrentNode().getOnline().equals("0")){
            MyAppContext.makeToast( R.string.offline);
            return ;
        }
        if (this.getActivity() != null) {
            MyNoticeDialog dialog = new MyNoticeDialog(this.getActivity());
            dialog.setTitle(getString(R.string.confirm));
            dialog.setContent(getString(R.string.confirm_to_leave_message));
            dialog.setOnResultGet(new MyNoticeDialog.IOnResultListener() {
                @Override
                public void onOkClicked() {
                    // The current node is checked again because it can change while the dialog is
                    // open.
                    if (MyAppContext.getInstance().getCurrentNode() != null) {
                        leaveMessage(string,
                                3,
                                MyAppContext.getInstance().getCurrentNode()
                                        .getGUID());

                    }

                }

                @Override
                public void onCancelClicked() {
                }

                @Override
                public void onMiddleClicked() {
                }

            });
            dialog.show();
        }
    }

    /**
     * Registers this fragment as the send listener and starts the upload; nType and nDest are
     * passed through, mode is fixed at 1 and the sender is the app's second user id.
     */
    protected void leaveMessage(String string, int nType, String nDest) {
        IMDataSender sender = IMDataSender.getInstance();
        log("sendFile:" + string);
        sender.setIMessageSendListener(this);
        sender.processUpload(string, nType,
                1,
                MyAppContext.getInstance().getUserId_2(), nDest);
    }

    @Override
    public void onFileSendFinish(int nType, int nMode, String nFrom,
            String nTo, String string) {
        // Upload finished on this side; the success toast waits for the device reply with cmdId
        // 211 in onSendCmdAnswer.
        Log.i("MainActivity", "file send finish, waiting for device to receive");
    }

    @Override
    public void onExceptionGenerated(int nType, int nMode, int nIndex,
            int nErrorCode, String nDest, String nFileName) {
        Log.i("MainActivity", "trans exception errcode=" + nErrorCode
                + "fileName" + nFileName);
        if (nErrorCode == 1879052289) {// 设备不在线
            Log.i("MainActivity", "trans exception because of device offline");
            handler.sendEmptyMessage(GET_REPLY_FROM_DEV);
        }
        else {
            // Any other error code only triggers refreshHostNetInfo, whose body is empty.
            handler.sendEmptyMessage(REFRESH_HOST_NETINFO);
        }
    }

    @Override
    public void onPullMessageDone(int nType) {
        Log.i("alarmservice", "onPullMessageDone type=" + nType);
        // All three pull results share one message: arg1 carries the result and arg2 = 100 routes
        // it to the status-fetch branch of onHandleMessage.
        switch (nType) {
        case Alarmservice.PULL_OK:// 获取主机状态
        case Alarmservice.PULL_OFFLINE:
        case Alarmservice.PULL_FAIL:
        {
            Message msg = new Message();
            msg.what = GET_REPLY_FROM_DEV;
            msg.arg1 = nType;
            msg.arg2 = 100;
            handler.sendMessage(msg);
            break;
        }
        case 204:
        {
            Message msg = new Message();
            msg.what = REFRESH_HOST_NETINFO;
            handler.sendMessage(msg);
            break;
        }
        }
    }

    /**
     * 设备对已发送命令的应答,结果交给handler处理
     * 
     * @param errorCode
     *            命令执行结果
     * @param deviceId
     *            设备ID
     * @param extraData
     *            附加数据,失败时可能是错误消息
     * @param cmdId
     *            命令类型的ID
     * @param cmdIdx
     *            命令序号
     */
    @Override
    public void onSendCmdAnswer(int errorCode, String deviceId,
            String extraData, short cmdId, short cmdIdx) {
        // Only commands 101, 209 and 211 produce a message; answers to other commands are dropped.
        switch (cmdId) {
        case 101:
        case 209:{

            Message msg = new Message();
            msg.what = GET_REPLY_FROM_DEV;
            msg.arg1 = errorCode;
            msg.arg2 = cmdId;
            Log.d("debug", "Got " + extraData);
            // 如果执行失败,则可能有以"error["开头的字符串"]结尾的错误消息
            if (extraData != null && extraData.startsWith("error")) {
                // Stripping the "error" prefix leaves a bracketed string for JsonParserError, e.g.
                // "error[...]" becomes "[...]".
                String errMsg = extraData.replace("error[", "[");
                try {
                    OperationError err = JsonParserError.getErrMessage(errMsg);
                    // arg1 = 100 tells the handler to offer force-arm instead of a plain failure
                    // toast; if parsing throws, arg1 keeps the device errorCode and the user only
                    // sees a failure toast.
                    msg.arg1 = 100;
                    Bundle data = new Bundle();
                    data.putString("message", err.toString());
                    data.putInt("type", err.nType);
                    data.putInt("index", err.nNumber);
                    msg.setData(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            handler.sendMessage(msg);
            break;
        }
        case 211: 
        {
            if (errorCode == 0) {
                handler.sendEmptyMessage(LEAVE_MESSAGE_OK);    
            }
            else {
                handler.sendEmptyMessage(LEAVE_MESSAGE_FAIL);
            }

            break;
        }
        }
    }

    /***
     * handle the information from message send process
     */
    @Override
    public void onHandleMessage(Message msg) {
        switch (msg.what) {
        case GET_REPLY_FROM_DEV:// 收到主机回调 更新信息
        {
            // arg2 holds 100 for a status fetch, or the command id 101 or 209 for a status change;
            // other values match neither branch.
            switch (msg.arg2) {
            case 100: {
                DeviceNode curDev = MyAppContext.getInstance()
                        .getCurrentNode();
                if (curDev == null)
                    return;

                // arg1 is 0 for a command success or PULL_OK for a pull result, and either one
                // marks the cached status as valid.
                if (msg.arg1 == 0
                        || msg.arg1 == Alarmservice.PULL_OK)
                {
                    MyAppContext.getInstance().getCurrentNode()
                            .getAlarmCenterParam().setGetHostStatusSuc(true);
                    updateHostStatusView(MyAppContext.getInstance().getCurrentNode()
                            .getAlarmCenterParam().getHostStatus());// 刷新布防状态
                    log( "get host status success");
                    MyAppContext.makeToast( R.string.ok);
                } else if (msg.arg1 == Alarmservice.PULL_OFFLINE) {
                    MyAppContext.makeToast( R.string.offline);
                } else if (msg.arg1 != Alarmservice.PULL_FAIL) {
                    MyAppContext.makeToast( R.string.fail);
                }

                break;
            }
            // Reply to setHostStatus or to its forced form. The view and node change only after
            // the device accepts, and setHostStatus holds the requested value.
            case 209:
            case 101: {
                DeviceNode curDev = MyAppContext.getInstance()
                        .getCurrentNode();
                if (curDev == null)
                    return;
                // Example: after stay-arm in network mode, setHostStatus is 2, and a reply with
                // arg1 0 highlights the stay-arm button and stores 2 on the node.
                if (msg.arg1 == 0) {
                    updateHostStatusView(setHostStatus);
                    // 当前设备的状态要跟着更新 不然布放状态获取不到
                    MyAppContext.getInstance().getCurrentNode()
                            .getAlarmCenterParam().setHostStatus(setHostStatus);
                    MyAppContext.makeToast( R.string.ok);
                } else if (msg.arg1 == 100) {
                    String error = msg.getData().getString("message");
                    showDeleteError(error);
                } else {
                    MyAppContext.makeToast( R.string.fail);
                    return;
                }
            }
            }
            break;
        }
        case HOST_STATUS_CHANGED:// 主机状态变化
        {
            // A status push from the device updates both the view and the cached node status, with
            // no command from this screen.
            updateHostStatusView(msg.arg1);
            MyAppContext.getInstance().getCurrentNode().getAlarmCenterParam()
                    .setHostStatus(msg.arg1);
            break;
        }
        case LEAVE_MESSAGE_OK: {
            MyAppContext.makeToast( R.string.toast_leave_message_ok);
            break;
        }
        case LEAVE_MESSAGE_FAIL: {
            MyAppContext.makeToast( R.string.toast_leave_message_fail);
            break;
        }
        case REFRESH_HOST_NETINFO: {
            refreshHostNetInfo();
            break;
        }
        default:
            break;
        }

    }

    /**
     * 按钮点击监听事件.
     * */
    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
        // Each case matches a view id from the layout; the arm buttons choose network or SMS
        // delivery from the current mode.
        case R.id.menu:
            if (this.getActivity() != null) {
                intent = new Intent(this.getActivity(), SettingActivity.class);
                startActivity(intent);
            }
            break;
        case R.id.callhost: {
            if(MyAppContext.getInstance().getCurrentNode() == null){
                MyAppContext.makeToast( R.string.no_device);
                return;
            }
            String str_number = MyAppContext.getInstance().getCurrentNode()
                    .getAlarmCenterParam().getHostNum();
            if (str_number == null)// 如果没有号码
            {
                MyAppContext.makeToast( R.string.toast_invalid_phone_number);
                return;
            }
            // Without CALL_PHONE the call is not placed now; onRequestPermissionsResult places it
            // once the permission is granted.
            if(!AppAuthorityCheck.HasCallPhonePermission(getContext())){
                requestPermissions(new String[]{Manifest.permission.CALL_PHONE},REQUEST_CODE_CALLPHONE);
                return;
            }
            gotoSystemCallActivity(str_number);
        }
            break;
        case R.id.imv_cmd_mode: {
            toastChangeCmdMode();
        }
            break;
        case R.id.ll_awayarm:// 离家布防
            if (MyAppContext.getInstance().getMode() == 0) {
                // In network mode the view waits for the device reply; only mArmMode is updated
                // right away.
                setHostStatus(1);
            } else {
                // In SMS mode there is no reply path, so the button is highlighted right after the
                // SMS attempt, even if no host record exists or the permission is still being
                // requested.
                setHostStatusBySms(1);
                updateHostStatusView(1);
            }
            mArmMode = 1;
            break;
        case R.id.ll_disarm:// 撤防
            if (MyAppContext.getInstance().getMode() == 0) {
                setHostStatus(3);
            } else {
                setHostStatusBySms(3);
                updateHostStatusView(3);
            }
            mArmMode = 3;
            break;
        case R.id.ll_stayarm:// 留守布防
            if (MyAppContext.getInstance().getMode() == 0) {
                setHostStatus(2);
            } else {
                setHostStatusBySms(2);
                updateHostStatusView(2);
            }
            mArmMode = 2;
            break;

        }
    }

    /**
     * The dialog text depends on the current mode, and the mode changes only when the user
     * confirms.
     */
    private void toastChangeCmdMode() {
        MyNoticeDialog dialog_notice = new MyNoticeDialog(getActivity());
        dialog_notice.setTitle(getString(R.string.notice));
        if (MyAppContext.getInstance().getMode() == 0)
            dialog_notice.setContent(getString(R.string.toast_sendbysms));
        else
            dialog_notice.setContent(getString(R.string.toast_sendbynet));
        dialog_notice.setOnResultGet(new MyNoticeDialog.IOnResultListener(){
            @Override
            public void onOkClicked() {
                changeMode();
            }

            @Override
            public void onCancelClicked() {
            }

            @Override
            public void onMiddleClicked() {
            }
        });
        dialog_notice.show();
    }

    private void changeMode() {
        // changeMode on the app context returns the new mode, and the icon follows it with 0
        // meaning network.
        int retMode = MyAppContext.getInstance().changeMode();
        if (retMode == 0)
            imv_cmd_mode.setImageResource(R.drawable.main_net);
        else
            imv_cmd_mode.setImageResource(R.drawable.main_sms);
    }

    private void setHostStatusBySms(int i) {
        if(MyAppContext.getInstance().getCurrentNode() == null){
            MyAppContext.makeToast( R.string.no_device);
            return;
        }
        //刷新状态时重载手机号和密码
        HostDatabase sql = new HostDatabase();    
        HostInfo host = sql.getHostRecord(getContext(), MyAppContext
                .getInstance().getCurrentNode().getGUID());    
        if (host == null) {    
            MyAppContext.makeToast( R.string.has_no_device_info);    
        } else {    
            SendSMS send = new SendSMS(getContext(), host.getName(), host.getNumber(), host.getPassword());    
            String cmd[] = { "away arm", "home arm", "disarm" };    
            // Status 1, 2 or 3 selects "away arm", "home arm" or "disarm"; e.g. with password 1234
            // and status 2 the text is "#1234home arm#".
            smscontent = "#" + host.getPassword() + cmd[i - 1] + "#";    
            
            if(!AppAuthorityCheck.HasSendSMSPermission(getContext())){
                // smscontent is already set, so the permission callback can send the same text
                // without rebuilding it.
                requestPermissions(new String[]{Manifest.permission.SEND_SMS},REQUEST_CODE_SMS);
                return;
            }
            send.send(smscontent);    
        }
    }
    /**
     * SMS text built by setHostStatusBySms and reused by onRequestPermissionsResult after the user
     * grants SEND_SMS.
     */
    private String smscontent;
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case REQUEST_CODE_SMS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The host record is read again for the recipient, but the message body is the
                    // smscontent saved before the request.
                    HostDatabase sql = new HostDatabase();
                    HostInfo host = sql.getHostRecord(getContext(), MyAppContext
                            .getInstance().getCurrentNode().getGUID());
                    if (host == null) {
                        MyAppContext.makeToast( R.string.has_no_device_info);
                    } else {
                        SendSMS send = new SendSMS(getContext(), host.getName(), host.getNumber(), host.getPassword());
                        send.send(smscontent);
                    }
                } else {
                    MyAppContext.makeToast( R.string.permissiondenied);
                }
                break;
            case REQUEST_CODE_CALLPHONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The number is read again from the current node, which can change between the
                    // request and the result.
                    String str_number = MyAppContext.getInstance().getCurrentNode().getAlarmCenterParam().getHostNum();
                    gotoSystemCallActivity(str_number);
                } else {
                    MyAppContext.makeToast( R.string.permissiondenied);
                }
                break;
        }
    }

    /**
     * 更新所有按钮状态(除了发送,报警,信息)
     * 
     * @param i
     *            当前的状态
     */
    private void updateHostStatusView(int i) {
        // ll_awayarm stands for all three buttons, since they are found together in onCreateView.
        if (ll_awayarm == null)// 如果view还未创建,先记下状态
        {
            currentMode = i;
        } else {
            // 0 resets all three backgrounds, while 1, 2 and 3 highlight away, stay and disarm;
            // other values leave the view unchanged.
            switch (i) {
            case 0: {
                ll_awayarm.setBackgroundResource(R.drawable.button_1);
                ll_stayarm.setBackgroundResource(R.drawable.button_1);
                ll_disarm.setBackgroundResource(R.drawable.button_1);

            }
                break;
            case 1: {
                ll_awayarm.setBackgroundResource(R.drawable.button_2);
                ll_stayarm.setBackgroundResource(R.drawable.button_1);
                ll_disarm.setBackgroundResource(R.drawable.button_1);
            }
                break;
            case 2: {
                ll_awayarm.setBackgroundResource(R.drawable.button_1);
                ll_stayarm.setBackgroundResource(R.drawable.button_2);
                ll_disarm.setBackgroundResource(R.drawable.button_1);
            }
                break;
            case 3: {
                ll_awayarm.setBackgroundResource(R.drawable.button_1);
                ll_stayarm.setBackgroundResource(R.drawable.button_1);
                ll_disarm.setBackgroundResource(R.drawable.button_2);
            }
                break;
            default:
                break;
            }
        }

    }

    /***
     * 调用系统拨号拨打主机号码
     */
    private void gotoSystemCallActivity(String str_Number) {
        Intent intent = new Intent();
        // ACTION_CALL places the call at once instead of opening the dialer, which is why onClick
        // checks for CALL_PHONE first.
        intent.setAction(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + str_Number));
        if (this.getActivity() != null)
            this.getActivity().startActivity(intent);
    }

    private void log(String msg) {
        Log.i("MainActivity", msg);
    }

    /*
     * 设置主机状态
     */
    private int setHostStatus(int status) {
        int ret = 0;
        // The network status command uses 101 for both index and id, and onSendCmdAnswer routes
        // replies by that id.
        final int CMDIdx = 101;
        final int CMDID = 101;
        String strXML = null;
        log("setHostStatus enter");
        // Saved before sending so the asynchronous reply handler knows which status the device
        // accepted.
        setHostStatus = status;

        strXML = JsonParserHostStatus.buildHostStatusXml(
                CMDID, status);
        ret = sendXmlCmd(CMDIdx, CMDID, strXML);
        return ret;
    }

    /*
     * 刷新主机网络信息
     */
    private void refreshHostNetInfo() {
    }

    @Override
    public void onHostStatusChanged(String guid, int status) {
        DeviceNode node = MyAppContext.getInstance().getCurrentNode();
        if (node != null){
            // Pushes for hosts other than the current node are ignored.
            if(guid.equals(node.getGUID())){
                Message msg = new Message();
                msg.what = HOST_STATUS_CHANGED;
                msg.arg1 = status;
                handler.sendMessage(msg);
            }
        }
    }
}
