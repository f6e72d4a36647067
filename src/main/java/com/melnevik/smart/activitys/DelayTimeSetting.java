/*
 * Screen that edits the arm delay and alarm delay of an alarm-center config passed in as the
 * "config" extra, using two wheels of 0 to 90 seconds. Save copies the wheels into the config,
 * builds XML for command 107 and sends it through sendXmlCmd. The answer is posted to the handler.
 * On success the config is stored on the current node and returned to the caller, and the screen
 * closes.
 */
package com.melnevik.smart.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.melnevik.smart.adapters.DateNumericAdapter;
import com.melnevik.smart.wheel.widgets.WheelView;
import com.melnevik.smart.xmlparser.AlarmCenterConfig;
import com.melnevik.smart.xmlparser.JsonParserCenterConfig;
import com.melnevik.smarthome.R;

public class DelayTimeSetting extends BaseActivity implements View.OnClickListener{
    private WheelView armDelayPicker;
    private WheelView alarmDelayPicker;
    private TextView tv_backtolast;
    private TextView tv_save;
    AlarmCenterConfig mconfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delay_time);
        armDelayPicker = (WheelView) findViewById(R.id.armDelayPicker);
        alarmDelayPicker=(WheelView) findViewById(R.id.alarmDelayPicker);
        tv_backtolast= (TextView) findViewById(R.id.backtolast);
        tv_save= (TextView) findViewById(R.id.save);
        tv_backtolast.setOnClickListener(this);
        tv_save.setOnClickListener(this);
        mconfig=(AlarmCenterConfig)getIntent().getSerializableExtra("config");
        // Without a config there is nothing to edit, so the screen closes before any wheel reads
        // from mconfig.
        if(mconfig==null){
            setResult(RESULT_OK);
            finish();
            return;
        }
        alarmDelayPicker.setTitle(getString(R.string.alarm_delay));
        alarmDelayPicker.setViewAdapter(new DateNumericAdapter(this, 0, 90));
        // The config's delay is used directly as the wheel's item index, and getConfigFromView
        // writes the index back the same way.
        alarmDelayPicker.setCurrentItem(mconfig.getAlarmDelay());
        alarmDelayPicker.setVisibleItems(5); // Number of items
        alarmDelayPicker.setUnit(DelayTimeSetting.this.getString(R.string.seconds));
        alarmDelayPicker.setTitle(DelayTimeSetting.this.getString(R.string.alarmdelay));
        alarmDelayPicker.setCyclic(true);
        armDelayPicker.setTitle(DelayTimeSetting.this.getString(R.string.armdelay));
        armDelayPicker.setViewAdapter(new DateNumericAdapter(this, 0, 90));
        armDelayPicker.setCurrentItem(mconfig.getArmDelay());
        armDelayPicker.setVisibleItems(5); // Number of items
        armDelayPicker.setUnit(DelayTimeSetting.this.getString(R.string.seconds));
        armDelayPicker.setTitle(DelayTimeSetting.this.getString(R.string.armdelay));
        armDelayPicker.setCyclic(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.backtolast:
                finish();
                break;
            case R.id.save:
                saveconfig();
                break;
        }
    }
    /**
     * Changes and returns the same mconfig object rather than a copy, so the node and the result
     * intent both end up holding the wheel values.
     */
    private AlarmCenterConfig getConfigFromView(){
        mconfig.setArmDelay(armDelayPicker.getCurrentItem());
        mconfig.setAlarmDelay(alarmDelayPicker.getCurrentItem());
        return mconfig;
    }
    private void saveconfig(){
        getConfigFromView();
        String configXmlStr = JsonParserCenterConfig.buildConfigXml(107, mconfig);
        // If the node is missing or offline, or the send fails, sendXmlCmd returns nonzero without
        // a dialog. The result is not checked here.
        sendXmlCmd(107, 107, configXmlStr);
    }


    @Override
    public void onSendCmdAnswer(int ret, String WifiGWSN, String content,
                                short cmd, short cmdIdx) {
        // Only answers to command 107 are handled. The answer may arrive off the main thread, so
        // it is posted to handler, which also dismisses the wait dialog.
        switch(cmd){
            case 107:{
                Message msg = new Message();
                msg.what = 1;
                msg.arg1 = ret;
                msg.arg2 = cmd;
                handler.sendMessage(msg);
                break;
            }
        }
    }

    @Override
    public void onHandleMessage(Message msg) {
        // Timeout messages (what 255) match no case here: the fail toast is already shown and the
        // dialog is dismissed, so the screen stays open for another try.
        switch(msg.what){
            case 1:{
                if(msg.arg1==0){
                    MyAppContext.getInstance().getCurrentNode().getAlarmCenterParam().setHostConfig(mconfig);
                    Intent  data = new Intent();
                    mconfig=getConfigFromView();
                    data.putExtra("config", mconfig);
                    MyAppContext.makeToast(R.string.ok);
                    // The caller gets RESULT_CANCELED together with the updated config in the
                    // "config" extra.
                    setResult(RESULT_CANCELED,data);
                    finish();
                }else{
                    MyAppContext.makeToast(R.string.fail);
                }
                break;
            }
        }
    }

}
