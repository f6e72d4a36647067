/*
 * Edits four volume levels of a host config passed in the intent extra "config". Four wheel
 * pickers share one adapter of three labels, so a picker's position is the stored level. Save
 * copies the positions into mconfig and sends command 107. The answer is posted as message 1 with
 * the error code in arg1, and on success onHandleMessage stores the config on the current node and
 * returns it to the caller.
 */
package com.melnevik.smart.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.melnevik.smart.adapters.TextPickerAdapter;
import com.melnevik.smart.wheel.widgets.WheelView;
import com.melnevik.smart.xmlparser.AlarmCenterConfig;
import com.melnevik.smart.xmlparser.JsonParserCenterConfig;
import com.melnevik.smarthome.R;

import java.util.ArrayList;
import java.util.List;

public class EditVolumActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * Each picker maps to one getter/setter pair: prompt to volume, message to MessageVol, alarm
	 * to AlarmVolume, speech to GsmVol.
	 */
	private WheelView voicePromptVolumPicker;
	private WheelView voiceMessageVolumPicker;
	private WheelView alarmVolunmPicker;
	private WheelView speechVolunmPicker;
	
	private TextView tv_backtolast;
	private TextView tv_save;
	/**
	 * Received from the caller and changed in place by getConfigFromView; the same object is sent,
	 * stored and returned.
	 */
	AlarmCenterConfig mconfig ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_volume);
		voicePromptVolumPicker = (WheelView) findViewById(R.id.voicePromptVolumPicker);
		voiceMessageVolumPicker = (WheelView)findViewById(R.id.voiceMessageVolumPicker);
		alarmVolunmPicker = (WheelView)findViewById(R.id.alarmVolunmPicker);
		speechVolunmPicker = (WheelView) findViewById(R.id.speechVolunmPicker);
		
			
		tv_backtolast = (TextView) findViewById(R.id.backtolast);
		
		tv_save = (TextView) findViewById(R.id.save);

		
		tv_backtolast.setOnClickListener(this);
		tv_save.setOnClickListener(this);
		
		mconfig  = (AlarmCenterConfig) getIntent().getSerializableExtra("config");
		// Without a config there is nothing to edit, so the screen returns RESULT_OK and closes.
		if (mconfig == null){
			this.setResult(RESULT_OK);
			this.finish();
			return;
		}
		
		// The label order fixes the values: position 0 is mute, 1 low, 2 loud, so a stored level
		// of 1 selects "low".
		List<String> strlist = new ArrayList<String>();
		strlist.add(getString(R.string.mute));
		strlist.add(getString(R.string.low));
		strlist.add(getString(R.string.loud));
		
		// One adapter instance serves all four pickers, since they show the same three labels.
		TextPickerAdapter adapter = new TextPickerAdapter(EditVolumActivity.this);
		adapter.setData(strlist);
		voicePromptVolumPicker.setTitle(getString(R.string.promptvol));
		voicePromptVolumPicker.setViewAdapter(adapter);
		voicePromptVolumPicker.setCurrentItem(mconfig.getvolume());
		voicePromptVolumPicker.setVisibleItems(3);
		
		voiceMessageVolumPicker.setTitle(getString(R.string.messagevol));
		voiceMessageVolumPicker.setViewAdapter(adapter);
		voiceMessageVolumPicker.setCurrentItem(mconfig.getMessageVol());
		voiceMessageVolumPicker.setVisibleItems(3);
		
		alarmVolunmPicker.setTitle(getString(R.string.alarmvol));
		alarmVolunmPicker.setViewAdapter(adapter);
		alarmVolunmPicker.setCurrentItem(mconfig.getAlarmVolume());
		alarmVolunmPicker.setVisibleItems(3);
		
		speechVolunmPicker.setTitle(getString(R.string.speechvol));
		speechVolunmPicker.setViewAdapter(adapter);
		speechVolunmPicker.setCurrentItem(mconfig.getGsmVol());
		speechVolunmPicker.setVisibleItems(3);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}



	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.backtolast:
			EditVolumActivity.this.finish();
			break;
			
		case R.id.save:
			 saveconfig();
			break;
		}
	}
	/**
	 * Writes the four current picker positions into mconfig and returns that same object.
	 */
	private AlarmCenterConfig getConfigFromView(){
		mconfig.setMessageVolume(voiceMessageVolumPicker.getCurrentItem());
		mconfig.setAlarmVolume(alarmVolunmPicker.getCurrentItem());
		mconfig.setvolume(voicePromptVolumPicker.getCurrentItem());
		mconfig.setGsmVol(speechVolunmPicker.getCurrentItem());
		return mconfig;
	}
	private void saveconfig() {
		getConfigFromView();
		// 107: set host config command
		String text = JsonParserCenterConfig.buildConfigXml(107, mconfig);
		// The host's reply arrives in onSendCmdAnswer with cmdId 107.
		sendXmlCmd(107, 107, text);
	}

	@Override
	public void onSendCmdAnswer(int errorCode, String deviceId,
			String extraData, short cmdId, short cmdIdx) {
		switch(cmdId){
		case 107:
			Message message = new Message();
			message.what = 1;
			message.arg1 = errorCode;
			// arg2 holds the command id but onHandleMessage reads only what and arg1.
			message.arg2 = cmdId;
			handler.sendMessage(message);
			break;
		}
	
	}


	@Override
	public void onHandleMessage(Message msg) {
		switch(msg.what){
		case 1:
			// The dialog is dismissed whether the command succeeded or failed.
			progressdialog.dismiss();
			if (msg.arg1 == 0){
				MyAppContext.getInstance().getCurrentNode().getAlarmCenterParam().setHostConfig(mconfig);
				Intent data = new Intent();
				// The pickers are read into mconfig again before it goes into the result.
				mconfig = getConfigFromView();
				data.putExtra("config", mconfig);
				MyAppContext.makeToast(R.string.ok);
				// Success returns RESULT_CANCELED with the config, while a missing config at start
				// returns RESULT_OK with no data; the caller tells the cases apart by these codes.
				this.setResult(RESULT_CANCELED, data);
				EditVolumActivity.this.finish();
				
			}else{
				// On failure the screen stays open so the user can retry.
				MyAppContext.makeToast(R.string.fail);
			}
			break;
		}
	}

}
