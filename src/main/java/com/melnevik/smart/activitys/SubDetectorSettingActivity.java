/*
 * Screen for adding a new alarm-zone sensor or editing an existing one on the current node.
 * onCreate chooses add mode when the "detectorDataIndex" extra is -1; otherwise it uses edit mode
 * and loads the sensor from the node's cached area list, falling back to the database. updateView
 * copies a DeviceSensor into the form, and getDataFromView builds a fresh DeviceSensor from the
 * widgets. Saving passes command 156 (add) or 103 (set) to sendXmlCmd. Answers reaching
 * onSendCmdAnswer are posted as message codes that onHandleMessage turns into toasts, a cache
 * update, or, after a successful add, a waiting dialog. That dialog is closed either by a
 * new-sensor broadcast or by cancelling with command 163.
 */
package com.melnevik.smart.activitys;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.melnevik.smart.broadcast.TsvBroadcastReceiver;
import com.melnevik.smart.data.DeviceAttr;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.sql.SqlSensor;
import com.melnevik.smart.widgets.CustomerSpinner;
import com.melnevik.smart.widgets.MyNoticeDialog;
import com.melnevik.smart.widgets.MyProgressDialog;
import com.melnevik.smart.widgets.MyTextEntryDialog;
import com.melnevik.smart.xmlparser.JsonParserAreaList;
import com.melnevik.smarthome.R;

import java.util.ArrayList;
import java.util.List;

import weltaRia.pkg.clientJNI;

public class SubDetectorSettingActivity extends BaseActivity implements View.OnClickListener,
		clientJNI.IDispatchTextAnswerListener, TsvBroadcastReceiver.IonNewSensorDeviceListener {
	Context context = null;
	/**
	 * ADD_MODE or EDIT_MODE. It decides whether all sensor types or only wireless ones are listed,
	 * and whether save adds the sensor or sets it.
	 */
	private int mmode = EDIT_MODE;
	/**
	 * Position of the last type selection. The type listener only acts when the position differs,
	 * so updateView sets this before calling setSelection, which keeps the stored name and subtype
	 * from being overwritten.
	 */
	private int lasttypeindex;
	/**
	 * Sensor shown by the form: the cached list entry in edit mode, a new object in add mode. Its
	 * index is copied into every DeviceSensor that getDataFromView builds.
	 */
	private DeviceSensor zoneDetectorData = null;
	/**
	 * Last DeviceSensor built for add or save. The password callback and the SET_SENSOR_OK branch
	 * both read it after the command is sent.
	 */
	private DeviceSensor tempZoneData = null;
	/**
	 * Position in the node's area list, taken from the intent; -1 selects add mode.
	 */
	private int mindex;
	/**
	 * Type from the "defaultDevice" extra. In add mode a nonzero value presets the type and locks
	 * the type selector.
	 */
	private int mFixedType;
	
	private EditText ed_detector_name = null;
	private RadioGroup rg_linetype = null;
	private RadioButton rb_24hours = null;
	private RadioButton rb_1stline = null;
	private RadioButton rb_2ndline = null;
	
	private CheckBox cb_alarmdelay = null;
	private CheckBox cb_joinlinkage = null;
	private CheckBox cb_detectdoor = null;
	private CheckBox cb_doorchime = null;
	private CheckBox cb_independentzone = null;
	
	private CustomerSpinner spinner_sensortype = null;
	private CustomerSpinner spinner_subsensortype = null;
	private CustomerSpinner spinner_triggertype = null;
	private LinearLayout ll_subsensortype = null;
	private LinearLayout ll_triggertype = null;
	private LinearLayout detector_attr_1 = null;
	
	private TextView tv_backtolast = null;
	private TextView tv_save = null;
	private TextView tv_title = null;
	
	/**
	 * Message codes that onSendCmdAnswer posts and onHandleMessage handles, one success and one
	 * failure code per command.
	 */
	private final static int ADD_SENSOR_OK = 2;
	private final static int ADD_SENSOR_FAIL = 1;
	private final static int SET_SENSOR_OK = 3;
	private final static int SET_SENSOR_FAIL = 4;
	private final static int CANCEL_LEARN_OK = 5;
	private final static int CANCEL_LEARN_FAIL = 6;
	
	static final int ADD_MODE = 0;
	static final int EDIT_MODE = 1;
	
	MyProgressDialog progressdialog;
	/**
	 * Non-null only while waiting for a newly added sensor to be learned; onNewSensorDevice checks
	 * it to know the wait is active.
	 */
	MyNoticeDialog canceldialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.detector_sub_layout);
		context = this;
		appcontext = MyAppContext.getInstance();
		((MyAppContext) getApplication()).setCurrentActivity(this);
		// The listener is registered through a static setter and cleared again in onDestroy.
		TsvBroadcastReceiver.setNewSensorDeivceListener(this);
		
		ed_detector_name = (EditText) findViewById(R.id.ed_detector_name);
		rg_linetype = (RadioGroup) findViewById(R.id.rg_linetype);
		rb_24hours = (RadioButton) findViewById(R.id.rb_defence_24hour);
		rb_1stline = (RadioButton) findViewById(R.id.rb_defence_1stline);
		rb_2ndline = (RadioButton) findViewById(R.id.rb_defence_2ndline);
		cb_alarmdelay = (CheckBox) findViewById(R.id.cb_alarmdelay);
		cb_joinlinkage = (CheckBox) findViewById(R.id.cb_joinlinkage);
		cb_detectdoor = (CheckBox) findViewById(R.id.cb_detectdoor);
		cb_doorchime = (CheckBox) findViewById(R.id.cb_doorchime);
		cb_independentzone = (CheckBox) findViewById(R.id.cb_independentzone);
		
		spinner_sensortype = (CustomerSpinner) findViewById(R.id.spinner_sensortype);
		spinner_subsensortype = (CustomerSpinner) findViewById(R.id.spinner_subsensortype);
		spinner_triggertype = (CustomerSpinner) findViewById(R.id.spinner_triggertype);
		ll_subsensortype = (LinearLayout) findViewById(R.id.ll_subsensortype);
		ll_triggertype = (LinearLayout) findViewById(R.id.ll_triggertype);
		detector_attr_1 = (LinearLayout) findViewById(R.id.detector_attr_1);
		//默认不显示
		ll_triggertype.setVisibility(View.GONE);
		
		tv_backtolast = (TextView) findViewById(R.id.backtolast);
		tv_save = (TextView) findViewById(R.id.save);
		tv_title = (TextView) findViewById(R.id.tv_title);
		
		tv_backtolast.setOnClickListener(this);
		tv_save.setOnClickListener(this);
		cb_doorchime.setOnClickListener(this);
		cb_independentzone.setOnClickListener(this);
		
		Bundle bundle = getIntent().getExtras();
		mindex = bundle.getInt("detectorDataIndex");
		if(mindex == -1){
			mmode = ADD_MODE;
			tv_save.setText(R.string.addnew);
			tv_title.setText(R.string.newsensor);
		}else{
			mmode = EDIT_MODE;
		}
		mFixedType = bundle.getInt("defaultDevice");
		
		
		// Edit mode lists every sensor type; add mode lists only wireless ones.
		// refreshSubTypeSeletor picks the list the same way, so spinner positions index the same
		// list.
		ArrayList<String> list_sensortypes = null;
		if(mmode == EDIT_MODE)
			list_sensortypes = MyAppContext.device_type_list.getAllSensorTypeNames();
		else
			list_sensortypes = MyAppContext.device_type_list.getWirelessSensorTypeNames();
		// Subtypes start out as those of the first type; updateView rebuilds them for the actual
		// sensor later.
		ArrayList<String> list_subsensortypes = MyAppContext.device_type_list.getDeviceSensorSubType(list_sensortypes.get(0));
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, list_sensortypes);
		spinner_sensortype.setList(list_sensortypes);
		spinner_sensortype.setAdapter(adapter);
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, list_subsensortypes);
		spinner_subsensortype.setList(list_subsensortypes);
		spinner_subsensortype.setAdapter(adapter1);
		
		// Order matters: position 0 is low level and position 1 is high level, which maps to bit
		// 0x200 in getDataFromView and updateView.
		ArrayList<String> list_triggertypes = new ArrayList<String>();
		list_triggertypes.add(getString(R.string.lowlevel));
		list_triggertypes.add(getString(R.string.highlevel));
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, list_triggertypes);
		spinner_triggertype.setList(list_triggertypes);
		spinner_triggertype.setAdapter(adapter2);
		
		// 设备类型选择器事件监听
		spinner_sensortype.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> adapterView,
							View view, int position, long id) {
						 // A user-chosen new type replaces the name text with the type's display
						 // name and rebuilds the subtype list without preselecting an entry.
						 if (lasttypeindex != position) {
							 lasttypeindex = position;
							 String name = (String) adapterView.getAdapter().getItem(position);
							 ed_detector_name.setText(name);	// 名称编辑框
							 refreshSubTypeSeletor(null);
							 setSubTypeVisibility();	// 设置子类型选择器的可视性
						 }
					}

					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});

		// 编辑设备信息
		if(mmode == EDIT_MODE){
			//固定设备不能编辑
			spinner_subsensortype.setEnabled(false);
			spinner_sensortype.setEnabled(false);
			List<DeviceSensor> devlist = MyAppContext.getInstance().getCurrentNode().getAlarmCenterParam().getAreaList();
			// When the cached list has no entry at mindex, the list is reloaded from the database
			// and stored back. If it has none either, the screen closes.
			if(devlist.size() <= mindex){
				// 没有数据的时候
				SqlSensor sql = new SqlSensor(this,MyAppContext.getInstance().getUserId_2());
				devlist = sql.getSensors(MyAppContext.getInstance().getCurrentNode().getGUID());
				// 主记录赋值
				MyAppContext.getInstance().getCurrentNode().getAlarmCenterParam().setAreaList(devlist);
			}
			// If the reload is still too short, the screen finishes; zoneDetectorData stays null,
			// so updateView is skipped below.
			if(devlist.size() <= mindex){
				finish();
			}else{
				zoneDetectorData = devlist.get(mindex);
			}
		}else{
			// 新增设备
			zoneDetectorData = new DeviceSensor();
			// New sensors start with bit 1 set (the linkage box) and line status 2 (the first-line
			// radio button).
			zoneDetectorData.userFlag |= 1;	// 参与联动
			zoneDetectorData.setLineStatus(2); // 默认为第一道防线
			// A fixed type takes its name from the type table. Type 15 also hides the attribute
			// block.
			if(mFixedType != 0){
				zoneDetectorData.type = mFixedType;
				zoneDetectorData.name = MyAppContext.device_type_list.getNameByType(zoneDetectorData.type);
				spinner_sensortype.setEnabled(false);
				if(mFixedType == 15){	// 该类型不显示属性设置
					detector_attr_1.setVisibility(View.GONE);
				}
				if(mFixedType == 126){
					
				}
			}
			else{
				// Without a fixed type, a new sensor defaults to type 1 with the door-detector
				// name.
				zoneDetectorData.type = 1;
				zoneDetectorData.name = getString(R.string.detector_door);	// 新设备新增默认为门磁，这里修改为门磁
			}
			
		}
		if (zoneDetectorData != null) {
			updateView(); // 更新细节界面
		}
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onDestroy() {
		TsvBroadcastReceiver.setNewSensorDeivceListener(null);
		super.onDestroy();
	}
	
	// 更新细节界面
	private void updateView() {
		ed_detector_name.setText(zoneDetectorData.name);	// 名称
		// Line status 1, 2 and 3 map to the three radio buttons, and any other value checks
		// 24-hour. getStatByRadioButtonId performs the reverse mapping.
		switch (zoneDetectorData.getLineStatus()) {		// 防区模式
		case 1:
			rb_24hours.setChecked(true);
			break;
		case 2:
			rb_1stline.setChecked(true);
			break;
		case 3:
			rb_2ndline.setChecked(true);
			break;
		default:
			rb_24hours.setChecked(true);
			break;
		}
		// Flag bits: 1 linkage, 2 alarm delay, 4 detect door, 8 door chime, 0x10 independent zone.
		// getDataFromView writes the same bits.
		cb_alarmdelay.setChecked((zoneDetectorData.userFlag& 2) != 0);
		cb_joinlinkage.setChecked((zoneDetectorData.userFlag& 1) != 0);
		cb_detectdoor.setChecked((zoneDetectorData.userFlag& 4) != 0);
		cb_doorchime.setChecked((zoneDetectorData.userFlag& 8) != 0);
		cb_independentzone.setChecked((zoneDetectorData.userFlag& 0x10) != 0);
		
		// The type is matched by display name. If no entry matches, the selection and
		// lasttypeindex are left unchanged.
		int count = spinner_sensortype.getAdapter().getCount();
		String typename = MyAppContext.device_type_list.getNameByType(zoneDetectorData.type);
		String subtypename = MyAppContext.device_type_list.getSubTypeName(zoneDetectorData.type, zoneDetectorData.subType);
		int j;
		for(j=0; j<count; j++){
			if(spinner_sensortype.getAdapter().getItem(j).equals(typename)){
				lasttypeindex = j;
				spinner_sensortype.setSelection(j);	// 设备类型选择器
				break;
			}
		}
		// Rebuilds the subtype list for the selected type, then preselects the sensor's own
		// subtype by name.
		refreshSubTypeSeletor(subtypename);
		// Type 126 shows the trigger-level selector in place of the subtype selector. Its level
		// comes from bit 0x200.
		if(zoneDetectorData.type != 126) {	// 非触发输入
			setSubTypeVisibility();	// 设置子类型选择器的可视性
		}else{
			ll_triggertype.setVisibility(View.VISIBLE);	// 显示触发类型选择器
			spinner_triggertype.setSelection(
					(zoneDetectorData.userFlag & 0x200) != 0 ? 1:0);	// 设置触发类型
			ll_subsensortype.setVisibility(View.GONE);
		}
	}
	
	//设置子类型选择器的可视性
	private void setSubTypeVisibility(){
		// With zero or one subtype there is nothing to choose, so the row is hidden; with two or
		// more it is shown.
		if (spinner_subsensortype.getAdapter().getCount() <= 1) {
			Log.i("sensor", "spinner_sensortype.setVisibility GONE");
			ll_subsensortype.setVisibility(View.GONE);
		} else {
			Log.i("sensor", "spinner_sensortype.setVisibility VISIBLE");
			ll_subsensortype.setVisibility(View.VISIBLE);
		}
		
	}
	
	//从视图获取数据
	private DeviceSensor getDataFromView(){
		// Builds a new sensor instead of editing zoneDetectorData. Link fields are copied only
		// when the type table has an entry for the type and subtype. userFlag restarts at 0, so
		// only bits this form controls are set; any other bits the original sensor had are not
		// carried over.
		DeviceSensor data = new DeviceSensor();
		
		String typename = (String) spinner_sensortype.getSelectedItem();
		String subname = (String) spinner_subsensortype.getSelectedItem();
		
		data.type = MyAppContext.device_type_list.getTypeByName(typename);	//设备类型
		data.userFlag = 0;
		data.subType = MyAppContext.device_type_list.getSubTypeByName(typename, subname);	//设备子类型
		DeviceAttr attr = MyAppContext.device_type_list.getItemByType(data.type, data.subType);
		if (attr != null) {
			data.baudrate = attr.baudrate;			//波特率
			data.node = attr.node;					//节点
			data.priv = attr.priv;					//私有段
			data.protocol = attr.protocol;			//协议类型
			data.reserv = attr.interfaceReserv;		//接口类型
			data.rx = attr.rx;
			data.tx = attr.tx;
		}
		
		// If no radio button is checked, the id matches no case and the line status becomes 0.
		int id = rg_linetype.getCheckedRadioButtonId(); // 防区模式

		data.setLineStatus(getStatByRadioButtonId(id));
		data.name = ed_detector_name.getText().toString();
		// The index is kept from the edited sensor; the SET_SENSOR_OK branch compares it against
		// the cached entry.
		data.index = zoneDetectorData.index;	//新增或修改的防区，对应主机防区组的序号
		if (cb_joinlinkage.isChecked()) {
			data.userFlag |= 1;
		}
		if (cb_alarmdelay.isChecked()) {
			data.userFlag |= 2;
		}
		if (cb_detectdoor.isChecked()) {
			data.userFlag |= 4;
		}
		if (cb_doorchime.isChecked()) {
			data.userFlag |= 8;
		}
		if (cb_independentzone.isChecked()) {
			data.userFlag |= 0x10;
		}
		//触发设备, 触发类型对应到userflag(0x200)
		int selectedItemPosition = spinner_triggertype.getSelectedItemPosition();
		// The trigger spinner is read whether or not its row is visible, so bit 0x200 is set
		// whenever position 1 is selected.
		if (selectedItemPosition == 1) {
			data.userFlag |= 0x200;
		}
		return data;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backtolast:
			this.finish();
			break;
		case R.id.save:
			if(mmode == ADD_MODE)
				addSensor();
			else
				saveParams();
			break;
		// Door chime and independent zone exclude each other: checking one clears the other, while
		// unchecking leaves the other as it is.
		case R.id.cb_doorchime:
			CheckBox cb = (CheckBox) v;
			if(cb.isChecked() == true){
				cb_independentzone.setChecked(false);
			}
			break;
		case R.id.cb_independentzone:
			CheckBox cb1 = (CheckBox) v;
			if(cb1.isChecked() == true){
				cb_doorchime.setChecked(false);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 添加新设备
	 */
	private void addSensor(){
		tempZoneData = getDataFromView();
		// An empty name only shows a toast; no command is sent.
		if(tempZoneData.name.isEmpty()){
			MyAppContext.makeToast(R.string.nameempty);
		}else{
			// Type 15 first asks for a numeric password of at most 10 characters, prefilled with
			// priv. The entered text replaces priv, and command 156 is sent only from the dialog
			// callback.
			if (tempZoneData.type == 15) {	// 该类型需先输入密码
				MyTextEntryDialog detectdoorpwddialog = new MyTextEntryDialog(
						this, 0, getString(R.string.notice), tempZoneData.priv);
				detectdoorpwddialog
						.setDescription(getString(R.string.pleaseenterpassword));
				detectdoorpwddialog.setTextMaxLength(10);
				detectdoorpwddialog
						.setTextMode(InputType.TYPE_CLASS_NUMBER);
				detectdoorpwddialog
						.setOnTextSetListener(new MyTextEntryDialog.IOnTextSetListener() {
							@Override
							public void onTextSet(int identify, String content) {
								tempZoneData.priv = content;
								sendXmlCmd(
										156,
										156,
										JsonParserAreaList.buildAddSingleArea(
												156,
												tempZoneData));
							}
						});
				detectdoorpwddialog.show();
			} else {
				sendXmlCmd(156,156,
						JsonParserAreaList.buildAddSingleArea(156, tempZoneData));
			}
		}
	}
	
	/**
	 * 保存设备参数
	 */
	private void saveParams(){
		// Same empty-name check as addSensor; a valid form is sent with command 103.
		tempZoneData = getDataFromView();
		if(tempZoneData.name.isEmpty()){
			MyAppContext.makeToast(R.string.nameempty);
		}else{
			sendXmlCmd(103, 103,
					JsonParserAreaList.buildSingleArea(103, tempZoneData));
		}
	}
	
	/**
	 * 取消学习使主机退出学习模式
	 */
	private void cancelLearning(){
		// Command 163 carries an empty payload.
		sendXmlCmd(163, 163, "");
	}
	
	/**
	 * 根据按钮ID获取防区状态
	 */
	private int getStatByRadioButtonId(int id) {
		// Any id other than the three radio buttons yields 0.
		int stat = 0;
		switch (id) {
		case R.id.rb_defence_24hour:
			stat = 1;
			break;
		case R.id.rb_defence_1stline:
			stat = 2;
			break;
		case R.id.rb_defence_2ndline:
			stat = 3;
			break;
		default:
			break;
		}
		return stat;
	}
	
	@Override
	public void onSendCmdAnswer(int errorCode, String deviceId, String extraData,
			short cmdId, short cmdIdx) {
		// Error code 0 means success. Each answer becomes a message code for onHandleMessage, so
		// the UI is not touched here.
		switch (cmdId) {
		case 156:	// 添加设备
			if(errorCode == 0)
				handler.sendEmptyMessage(ADD_SENSOR_OK);
			else
				handler.sendEmptyMessage(ADD_SENSOR_FAIL);
			break;
		case 103:	// 设置设备
			if(errorCode == 0)
				handler.sendEmptyMessage(SET_SENSOR_OK);
			else
				handler.sendEmptyMessage(SET_SENSOR_FAIL);
			break;
		case 163:	// 取消学习
			if(errorCode == 0)
				handler.sendEmptyMessage(CANCEL_LEARN_OK);
			else
				handler.sendEmptyMessage(CANCEL_LEARN_FAIL);
			break;
		default:
			break;
		}
	}
	
	/**
	 * The single button, labelled cancel, sends command 163. The screen closes only once
	 * CANCEL_LEARN_OK arrives, not when the button is pressed.
	 */
	private void showWaitDialog(){
		canceldialog = new MyNoticeDialog(this);
		canceldialog.setTitle(getString(R.string.confirm));
		canceldialog.setContent(getString(R.string.islearningsensor));
		canceldialog.setOnlyOkButton();
		canceldialog.setButtonText(getString(R.string.cancel),"");
		canceldialog.setOnResultGet(new MyNoticeDialog.IOnResultListener() {
			@Override
			public void onOkClicked() {
				cancelLearning();
			}
			@Override
			public void onCancelClicked() {
			}
			@Override
			public void onMiddleClicked() {
			}

		});
		canceldialog.show();
	}
	
	@Override
	public void onHandleMessage(Message msg) {
		switch(msg.what){
		case ADD_SENSOR_FAIL:
			MyAppContext.makeToast(R.string.fail);
			break;
		case ADD_SENSOR_OK:
			//添加设备成功后等待学习
			showWaitDialog();
			MyAppContext.makeToast(R.string.ok);
			break;
		case SET_SENSOR_OK:
			MyAppContext.makeToast(R.string.ok);
			// 更新内存
			DeviceSensor dev = MyAppContext.getInstance().getCurrentNode().getAlarmCenterParam().getAreaList().get(mindex);
			if(dev.index == tempZoneData.index){
				dev.type = tempZoneData.type;
				dev.subType = tempZoneData.subType;
				dev.name = tempZoneData.name;
				dev.userFlag = tempZoneData.userFlag;
				dev.setLineStatus(tempZoneData.getLineStatus());
			}
			break;
		case SET_SENSOR_FAIL:
			MyAppContext.makeToast(R.string.fail);
			break;
		case CANCEL_LEARN_OK:
			MyAppContext.makeToast(R.string.hascancelled);
			this.finish();
			break;
		case CANCEL_LEARN_FAIL:
			MyAppContext.makeToast(R.string.cancelfail);
			break;
		default:
			break;
		}
	};

	@Override
	public void onNewSensorDevice(int cmd, int index, String devname, String zonename, final boolean suc) {
		// 学习到设备时
		Log.i("broadcast", "onNewSensorDevice dismiss dialog");
		// Success while waiting closes the dialog and the screen. A failure shows a toast whether
		// or not the dialog is open. Success with no dialog open does nothing.
		if(canceldialog != null && suc == true){
			canceldialog.dismiss();
			canceldialog = null;
			this.finish();
			MyAppContext.makeToast(R.string.ok);
		}else if(suc == false){
			MyAppContext.makeToast(R.string.fail);
		}
	}
	
	/**
	 * Rebuilds the subtype spinner for the currently selected type. The type list is chosen by
	 * mode exactly as in onCreate, so the type spinner's position indexes the right name. A null
	 * or unmatched subtypename leaves no explicit selection.
	 */
	private void refreshSubTypeSeletor(String subtypename) {
		Log.i("sensor", "refreshSubTypeSeletor name=" + subtypename);
		List<String> list_subsensortypes = null;
		List<String> list_devtypes = null;
		if(mmode == EDIT_MODE){
			list_devtypes = MyAppContext.device_type_list.getAllSensorTypeNames();
		}else{
			list_devtypes = MyAppContext.device_type_list.getWirelessSensorTypeNames();
		}
		int pos = spinner_sensortype.getSelectedItemPosition();
		list_subsensortypes = MyAppContext.device_type_list.getDeviceSensorSubType(list_devtypes.get(pos));
		// 子类型列表转为数组
		int i = 0;
		// Copies the subtype names into an array that backs both the adapter and the spinner's own
		// list.
		String[] str_list_subsensortypes = new String[list_subsensortypes.size()];
		for (String item : list_subsensortypes) {
			str_list_subsensortypes[i++] = item;
		}

		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, str_list_subsensortypes);
		spinner_subsensortype.setList(str_list_subsensortypes);
		spinner_subsensortype.setAdapter(adapter1);
		if(subtypename != null){
			int count = spinner_subsensortype.getAdapter().getCount();
			Log.i("sensor", "subtypename="+subtypename+" count="+count);
			int j;
			for(j=0; j<count; j++){
				Log.i("sensor", "spinner_subsensortype.getAdapter().getItem("+j+")="+spinner_subsensortype.getAdapter().getItem(j));
				if(spinner_subsensortype.getAdapter().getItem(j).equals(subtypename)){
					spinner_subsensortype.setSelection(j);
					break;
				}
			}
		}
	}
}
