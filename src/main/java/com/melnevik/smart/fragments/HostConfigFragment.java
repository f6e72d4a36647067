/*
 * A screen that shows the alarm host's settings in a grid and edits them through pickers and
 * sub-activities. getConfig sends command 106, and its answer is parsed into configalm, the
 * confirmed config. Edits go into tmpConfig, a working copy. setConfig sends that copy as command
 * 107, and on success it becomes the confirmed config. Choosing a language sends command 210 after
 * the user confirms, then reads the config again. onSendCmdAnswer runs on whatever thread delivers
 * the answer. It turns each answer into a Message, and onHandleMessage applies it to the node, the
 * grid and toasts.
 */
package com.melnevik.smart.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.GridView;

import com.melnevik.smart.activitys.DelayTimeSetting;
import com.melnevik.smart.activitys.EditVolumActivity;
import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.activitys.SubAutoArmSettingActivity;
import com.melnevik.smart.activitys.SubPhoneSettingActivity;
import com.melnevik.smart.activitys.SubSmsSettingActivity;
import com.melnevik.smart.adapters.ConfigItemAdapter;
import com.melnevik.smart.utils.DateUtil;
import com.melnevik.smart.utils.Utils;
import com.melnevik.smart.wheel.widgets.DoubleNumberPicker;
import com.melnevik.smart.wheel.widgets.NumberPickerDialog;
import com.melnevik.smart.wheel.widgets.TextPickerDialog;
import com.melnevik.smart.widgets.MyNoticeDialog;
import com.melnevik.smart.widgets.MyProgressDialog;
import com.melnevik.smart.xmlparser.AlarmCenterConfig;
import com.melnevik.smart.xmlparser.JsonParserCenterConfig;
import com.melnevik.smarthome.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import weltaRia.pkg.clientJNI;

public class HostConfigFragment extends BaseFragment implements clientJNI.IDispatchTextAnswerListener, 
 CompoundButton.OnCheckedChangeListener, NumberPickerDialog.INumberPickerListener, TextPickerDialog.ITextSetListener,
 ConfigItemAdapter.IOnItemClickListener, DoubleNumberPicker.IDoubleNumberPickerListener{
	
	View hostConfig_layout;
	LayoutInflater mInflater;
	/**
	 * This field hides BaseFragment's progressdialog. The inherited waitForProcess, dismissProcess
	 * and MyHandler read and write the base field.
	 */
	MyProgressDialog progressdialog;
	/**
	 * Last config confirmed by the device; null until command 106 succeeds. Until then the grid
	 * shows placeholder values.
	 */
	AlarmCenterConfig configalm;
	/**
	 * Working copy that pickers and sub-activities change. It is replaced by a clone of configalm
	 * after each successful read or write, so unconfirmed edits do not leak into configalm.
	 */
	AlarmCenterConfig tmpConfig = new AlarmCenterConfig();
	
	/**
	 * Picker identifiers echoed back in the onNumberSet, onTextSet and onDoubleNumberSet callbacks
	 * to tell which setting was chosen.
	 */
	private final int PICKER_ID_RINGTIME = 1; 
	private final int PICKER_ID_CALLIN = 4;
	private final int PICKER_ID_VOLUNE = 5;
	private final int PCIKER_ID_ZONE = 6;
	private final int PICKER_ID_LANGUAGE = 7;
	private GridView gridView;
	
	private void log(String text){
		Log.i("HostConfigFragment",text);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);	
		MyAppContext.getInstance().getCurrentNode();
		log("HostConfigFragment  onCreate");

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		log("HostConfigFragment  onCreateView");

		mInflater = inflater;
		hostConfig_layout = mInflater.inflate(R.layout.hostconfig_layout, null);
		
		gridView = (GridView)hostConfig_layout.findViewById(R.id.gridView);
		// The view may be created after the config has already arrived, so the grid is filled at
		// once in that case.
		if(configalm != null)
			updateConfigView();
		return hostConfig_layout;
	}
	
	/**
	 * Builds one map per grid cell from three parallel arrays of length 9. The cell index is the
	 * same index onItemClicked switches on.
	 */
	private List<HashMap<String, Object>> getData() {
		
		List<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		
		int[] listImg = new int[] {
				R.drawable.phone_no, R.drawable.alarm_time,  R.drawable.arm_delay, R.drawable.call_in,  R.drawable.auto_arm,  R.drawable.alarm_alert, R.drawable.volume, R.drawable.keylock, R.drawable.alarm_delay};
		
		String[] listDescrip = new String[] {
				getString(R.string.phonenumber), getString(R.string.alarmtime), getString(R.string.delaysetting), getString(R.string.ringtime), getString(R.string.autoarm),  getString(R.string.alarmalert), getString(R.string.volume), getString(R.string.timezone), getString(R.string.language)};
		
		String[] listvalue = new String[] {
				"", "0","", "0", "","",getString(R.string.mute), "", ""};
		if(configalm != null){
			String language = "";
			if(configalm.getLanguageStrResId() != 0)
				language = getString(configalm.getLanguageStrResId());
			// Ring time is stored in seconds and shown in minutes, e.g. 300 s shows "5". The time
			// zone cell shows DateUtil's text for the stored minute offset.
			listvalue = new String[] {
					"", configalm.getringTime()/60+"", "",   configalm.getCallInRingTime()+"",  "", "", "", DateUtil.getTimeZoneStr(configalm.getTimezone()), language};
		}
		
		for (int i = 0; i < listImg.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("setting_item_imv", listImg[i]);// 依次从数组列表（imglist）中取出图片资源存放到imge项
			map.put("setting_item_tv", listDescrip[i]);// 依次取出字符串
			map.put("setting_item_value_tv", listvalue[i]);
			items.add(map);
		}
		return items;
	}
	
	@Override
	public void onDestroyView(){
		super.onDestroyView();	
	}
	
	private void updateConfigView(){

		List<HashMap<String, Object>> items = getData();
		if(getActivity() != null){
			ConfigItemAdapter adp = new ConfigItemAdapter(getActivity(),
					items, R.layout.alarm_setting_item, new String[] { "setting_item_imv",
					"setting_item_tv", "setting_item_value_tv" }, new int[] { R.id.setting_item_imv,
					R.id.setting_item_tv , R.id.setting_item_value_tv});
			gridView.setAdapter(adp);
			
			adp.setItemClickListener(this);
			gridView.invalidate();
		}
		
	}

	public void getConfig(){
		
		sendXmlCmd(106, 106, "");

	}
	
	private void setConfig(){
		
		// Sends the whole working copy, not just the changed field, so every pending edit in
		// tmpConfig goes to the device together.
		String xml = JsonParserCenterConfig.buildConfigXml(107, tmpConfig);
		sendXmlCmd(107, 107, xml);
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		buttonView.getId();

	}

	@Override
	public void onNumberSet(int identify, int number) {
		switch(identify){
		case PICKER_ID_RINGTIME:
			// The picker works in minutes and the config in seconds, so 3 becomes 180.
			tmpConfig.setringTime(number*60);	
			break;
		case PICKER_ID_CALLIN:
			tmpConfig.setCallInRingTime(number);
			break;
		}
		// setConfig is called for any picker identifier, even one that matches no case.
		setConfig();
		
	}

	@Override
	public void onTextSet(int identify, String text, int value) {
		switch(identify){
		case PICKER_ID_VOLUNE:
			tmpConfig.setvolume(value);
			setConfig();
			break;
		case PICKER_ID_LANGUAGE:
			// Picker values 9, 11, 19 and 21 are refused with a toast. Any other value goes to the
			// confirm dialog before the language command is sent.
			if(value != 9 && value != 11 && value != 19 && value != 21){  //now not support 
				showUpdateLanguageDialog(value);	
			}else{
				MyAppContext.makeToast(R.string.notsupportnow);
			}
			break;
		}
		
	}

	@Override
	public void onItemClicked(int index, View arg) {
		Log.i("hostconfigfragment", "index:"+index);
		switch(index){
		case 0:
			if(getActivity() != null){
				if(MyAppContext.getInstance().isCurDevOnline()){
					Intent intent = new Intent(getActivity(), SubPhoneSettingActivity.class);
					startActivity(intent);
				}else{
					MyAppContext.makeToast(R.string.offline);
				}
			}
			break;
		case 1:
			if(getActivity() != null){	
				NumberPickerDialog picker = new NumberPickerDialog(getActivity(), getString(R.string.minutes), 
						getString(R.string.alarmtime), PICKER_ID_RINGTIME,
						0,15, tmpConfig.getringTime()/60%16);
				picker.setNumberPickerListener(this);
				picker.show();
			}
			break;
		case 2:
			if(getActivity() != null){	
				Intent intent = new Intent(getActivity(), DelayTimeSetting.class);
				intent.putExtra("config", tmpConfig);
				// DelayTimeSetting and EditVolumActivity get the working copy in the "config"
				// extra and may return an edited one, which onActivityResult takes back.
				startActivityForResult(intent, 0);
			}
		
			break;
		case 3:
			if(getActivity() != null){	
				NumberPickerDialog picker = new NumberPickerDialog(getActivity(), getString(R.string.seconds),  
						getString(R.string.ringtime), PICKER_ID_CALLIN,
						0,90, tmpConfig.getCallInRingTime());
				picker.setNumberPickerListener(this);
				picker.show();
			}
			break;
		case 4:
			if(getActivity() != null){
				if(MyAppContext.getInstance().isCurDevOnline()){
					Intent intent = new Intent(getActivity(), SubAutoArmSettingActivity.class);
					startActivity(intent);
				}else{
					MyAppContext.makeToast(R.string.offline);
				}
			}
			break;
		case 5:
			if(getActivity() != null){
				if(MyAppContext.getInstance().isCurDevOnline()){
					Intent intent = new Intent(getActivity(), SubSmsSettingActivity.class);
					startActivity(intent);
				}else{
					MyAppContext.makeToast(R.string.offline);
				}
			}
			break;
		case 6:
			{
				Intent intent = new Intent(getActivity(), EditVolumActivity.class);
				intent.putExtra("config", tmpConfig);
				startActivityForResult(intent, 0);
			}
			break;
		case 7:
			if(getActivity() != null){	
				// Splits the minute offset into hours, truncated toward zero, and an unsigned
				// minute part. For -330 this gives hour -5 and minute 30, so the picker starts at
				// positions 7 and 2. For 330 it starts at 17 and 2.
				int timezoneHour = tmpConfig.getTimezone()/60;
				int timezoneMinute = tmpConfig.getTimezone() > 0 ? tmpConfig.getTimezone()%60 : (0-tmpConfig.getTimezone())%60;
				DoubleNumberPicker picker = new DoubleNumberPicker(getActivity(), PCIKER_ID_ZONE
						, -12,  25, 1, timezoneHour + 12
						, 0, 4, 15, timezoneMinute/15);
				picker.setNumberPickerListener(this);
				picker.show();
			}
			break;
		case 8:
			List<String> options = new ArrayList<String>();
			options.add(getString(R.string.english_female));
			options.add(getString(R.string.english_male));
			options.add(getString(R.string.chinese_female));
			options.add(getString(R.string.chinese_male));
			options.add(getString(R.string.german_female));
			options.add(getString(R.string.german_male));
			options.add(getString(R.string.spanish_female));
			options.add(getString(R.string.spanish_male));
			options.add(getString(R.string.dutch_female));
			options.add(getString(R.string.dutch_male));
			options.add(getString(R.string.sweden_female));
			options.add(getString(R.string.sweden_male));
			options.add(getString(R.string.franch_female));
			options.add(getString(R.string.franch_male));
			options.add(getString(R.string.turkey_female));
			options.add(getString(R.string.turkey_male));
			options.add(getString(R.string.russia_female));
			options.add(getString(R.string.russia_male));
			options.add(getString(R.string.italiano_female));
			options.add(getString(R.string.italiano_male));
			options.add(getString(R.string.portuguese_female));
			options.add(getString(R.string.portuguese_male));
			
			int currentItem = 0;
			// The stored language is 1-based, so language 3 selects option index 2. A value of 0
			// or below selects index 1. A value above the 22 options leaves index 0.
			if(tmpConfig.getLanguage() <= options.size()){
				if(tmpConfig.getLanguage() <= options.size() && tmpConfig.getLanguage() > 0)
					currentItem = tmpConfig.getLanguage()-1;
				else
					currentItem = 1;
			}
				
			TextPickerDialog dialog = new TextPickerDialog(getActivity(), PICKER_ID_LANGUAGE, options, currentItem);
			dialog.setTextSetListener(this);
			dialog.show();

			break;
		}
	}

	@Override
	public void onDoubleNumberSet(int identify, int number1, int number2) {
		switch(identify){
		case PCIKER_ID_ZONE:
			// Rebuilds the offset with the minute part taking the sign of the hour. Hour -5 with
			// minute 30 gives -330, and hour 5 with minute 30 gives 330.
			int transTimezone = number1 * 60 + number2;
			if(number1 < 0)
				transTimezone = number1 * 60 + (0-number2);
			tmpConfig.setTimezone(transTimezone);
			break;
		}
		setConfig();	
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The edited config is accepted only when the result code is RESULT_CANCELED and the
		// Intent carries a non-null "config" extra.
		if(resultCode == Activity.RESULT_CANCELED && data != null){
			AlarmCenterConfig config = (AlarmCenterConfig) data.getSerializableExtra("config");
			if(config != null){
				tmpConfig = config;
				updateConfigView();
			}
		}
	}
	
	private void showUpdateLanguageDialog(final int index){
		MyNoticeDialog dialog = new MyNoticeDialog(getActivity());
		dialog.setButtonText(getString(R.string.confirm), getString(R.string.cancel));
		dialog.setTitle(getString(R.string.notice));
		dialog.setContent(getString(R.string.confirm_to_update_language));
		
		dialog.setOnResultGet(new MyNoticeDialog.IOnResultListener() {
			
			@Override
			public void onOkClicked() {
				// The picker value is 0-based and the device value 1-based, so picking value 2
				// sends "[210,[3]]".
				String xml = "[210,["+(index+1)+"]]";
				sendXmlCmd(210, 210, xml);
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
	
	/**
	 * May run on a background thread, so parsing happens here and view work is posted to the
	 * handler. cmdId is the one given to sendXmlCmd.
	 */
	@Override
	public void onSendCmdAnswer(int result, String deviceId, String answer,
			short cmdId, short cmdIdx) {
		switch(cmdId){
		case 106:
			{
				// what 0 marks a config read. arg1 carries 0 for success, and arg2 carries the
				// command id for the handler.
				Message msg = new Message();
				msg.what = 0;
				msg.arg2 = cmdId;
				JsonParserCenterConfig parser = new JsonParserCenterConfig();
				try{
					// configalm is written on the answer thread before the message is posted. If
					// parsing throws, arg1 is set to 1 so the handler reports failure.
					configalm = parser.getConfig(answer);
					Log.i("xml", "config:"+configalm.toString());
					msg.arg1 = result;
				}catch(Exception e){
					e.printStackTrace();
					msg.arg1 = 1;
				}
				handler.sendMessage(msg);	
			}
			break;
		case 107:
			{
				Message msg = new Message();
				msg.what = 1;
				msg.arg1 = result;
				msg.arg2 = cmdId;
				handler.sendMessage(msg);
			}
			break;
		case 210:
			{
				Message msg = new Message();
				msg.what = 2;
				msg.arg1 = result;
				msg.arg2 = cmdId;
				handler.sendMessage(msg);
			}
			break;
		}
	}
	
	@Override
	public void onHandleMessage(Message msg){
		switch(msg.what){
		case 0:
			// A read counts as successful only when the result is 0 and a config was parsed. The
			// node's alarm parameters are marked as loaded and given the new config.
			if(msg.arg1 == 0 && configalm != null){
				MyAppContext.getInstance().getCurrentNode().getAlarmCenterParam().setGetConfigSuc(true);
				MyAppContext.getInstance().getCurrentNode().getAlarmCenterParam().setHostConfig(configalm);
				updateConfigView();
				// The working copy is reset to a clone so that later edits do not change the
				// confirmed config.
				tmpConfig = configalm.clone();
				MyAppContext.makeToast(R.string.ok);
			}else{
				MyAppContext.makeToast(R.string.fail);
			}
			break;
		case 1:
			switch(msg.arg2){
			case 107:
				if(msg.arg1 == 0){
					// After a confirmed write the working copy becomes the confirmed config and a
					// fresh clone becomes the new working copy. A failed write leaves tmpConfig
					// holding the unsent edits.
					MyAppContext.getInstance().getCurrentNode().getAlarmCenterParam().setHostConfig(tmpConfig);
					configalm = tmpConfig;
					tmpConfig = configalm.clone();
					updateConfigView();
					MyAppContext.makeToast(R.string.ok);
				}else{
					MyAppContext.makeToast(R.string.fail);
				}
				break;
			}
			
			break;
		case 2:
			if(msg.arg1 == 0){
				// The config is read again so that the grid and the working copy carry the new language.
				getConfig();
				Utils.showMessage(getActivity(), getString(R.string.please_note_host_prompt));
			}else{
				MyAppContext.makeToast(R.string.fail);
			}
			break;	
		}
		
	}
	
	
}
