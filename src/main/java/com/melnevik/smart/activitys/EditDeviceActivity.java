/*
 * Lets the user add a device to the current node's device list, or edit one in it, and sends the
 * result to the node as numbered JSON commands. The "mode" intent extra picks the path. ADD_MODE
 * builds a new DeviceSensor and sends command 134; if that succeeds, a confirm dialog sends 162 to
 * end registration. EDIT_MODE loads the entry at the "index" extra and sends 140. onSendCmdAnswer
 * turns each reply into a handler message, and onHandleMessage acts on it with a toast, the
 * dialog, or by finishing with result code 1 (added) or 2 (edited).
 */
package com.melnevik.smart.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.melnevik.smart.data.DeviceAttr;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.utils.TsvUtil;
import com.melnevik.smart.utils.Utils;
import com.melnevik.smart.widgets.CustomerSpinner;
import com.melnevik.smart.widgets.MyNoticeDialog;
import com.melnevik.smart.xmlparser.JsonParserPeripheralList;
import com.melnevik.smart.xmlparser.JsonParserReturnIndex;
import com.melnevik.smarthome.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

//添加设备
public class EditDeviceActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Message codes that onSendCmdAnswer posts to the handler and onHandleMessage switches on.
	 */
	private static final int OPERATION_OK = 0;
	private static final int OPERATION_FAIL = 1;
	private static final int START_LEARN_DEV = 2;
	private static final int ADD_FINISH = 3;
	/**
	 * Being static, this outlives the activity, so a later instance starts with the position the
	 * last one left. The type listener compares against it so the sub-type list is rebuilt only
	 * when the type position really changes.
	 */
	private static int lasttypeindex = 0;/** 记录上次选择type的索引，做对比 **/
	
    
	
	private TextView tv_backtolast = null;
	private TextView tv_add = null;	
	private TextView tv_title = null;
	private CustomerSpinner sp_deviceType = null;
	private CustomerSpinner sp_deviceSubType = null;
	private CustomerSpinner sp_triggertype = null;
	private ImageView imv_devpic = null;
	private EditText  ed_devName = null;
	private EditText  ed_timeout = null;
	private LinearLayout ll_timeout = null;
	private LinearLayout ll_triggertype = null;
	
	
	/**
	 * Holds "ADD_MODE" or "EDIT_MODE" from the intent; onClick, the type listener and
	 * onHandleMessage branch on it.
	 */
	private String m_mode;
	/**
	 * In add mode this is replaced by the newly built device, so the 134 and 162 replies can write
	 * its index.
	 */
	private DeviceSensor edit_dev;//当前正在编辑的节点数据
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_device_info);
		//初始化视图
		this.tv_backtolast = (TextView)this.findViewById(R.id.backtolast);
		this.tv_add = (TextView)this.findViewById(R.id.addnew);
		this.tv_title = (TextView)this.findViewById(R.id.tv_title);
		this.sp_deviceType = (CustomerSpinner)this.findViewById(R.id.spinner_devtype);
		this.sp_deviceSubType = (CustomerSpinner)this.findViewById(R.id.spinner_devsubtype);
		this.sp_triggertype =  (CustomerSpinner)this.findViewById(R.id.spinner_triggertype);
		this.imv_devpic = (ImageView)this.findViewById(R.id.imv_devpic);
		this.ed_devName = (EditText)this.findViewById(R.id.ed_devname);
		this.ed_timeout = (EditText)this.findViewById(R.id.ed_timeout);
		this.ll_timeout = (LinearLayout)findViewById(R.id.ll_timeout);
		this.ll_triggertype = (LinearLayout)findViewById(R.id.ll_triggertype);
		ll_triggertype.setVisibility(View.GONE);
		
		//注册控件监听
		this.tv_backtolast.setOnClickListener(this);
		this.tv_add.setOnClickListener(this);
		Intent intent = this.getIntent();
		m_mode = intent.getStringExtra("mode");
		if(m_mode.equals("ADD_MODE")){//添加模式
			tv_title.setText(R.string.newdevice);
		} else if(m_mode.equals("EDIT_MODE")){//编辑模式
			tv_title.setText(R.string.editdevice);
			tv_add.setText(R.string.save);
			sp_deviceType.setEnabled(false);/** 编辑模式不允许修改设备类型 **/
			sp_deviceSubType.setEnabled(false);

			// An index past the end of the list logs and calls finish(). finish() does not return
			// early, so initGUI still runs with edit_dev null.
			final int index = intent.getIntExtra("index", 0);
			List<DeviceSensor> devList = MyAppContext.getInstance().getCurrentNode().getAlarmCenterParam().deviceList;
			if (index >= devList.size()) {
				Log.i("device", "EditDeviceActivity onCreate, index="+index+" size="+devList.size());
				finish();
			} else {
				edit_dev = devList.get(index);
			}
			if (edit_dev != null && edit_dev.type == 0xFE) {
			}
		}
		// This must run after edit_dev is resolved, because the choice of type list and the
		// preselection both read it.
		initGUI();
	}
	/**
	 * 初始化WIGET，主要是设备类型选择
	 */
	private void initGUI()
	{
		// Without the shared type list, no adapter or listener is installed and the spinners stay
		// empty.
		if(MyAppContext.device_type_list!=null)
		{
			ArrayList<String> list_devtypes ;
			// A device of type 0xFE gets every type name; every other case, including add mode,
			// gets only the wireless types.
			if (edit_dev != null && edit_dev.type == 0xFE) {
				list_devtypes = MyAppContext.device_type_list.getAllDeviceTypeNames();
			} else {
			 list_devtypes = MyAppContext.device_type_list.getWirelessDeviceTypeNames();
			}
			// The first sub-type list belongs to type 0, which matches the type spinner's first
			// position; list_devtypes must be non-empty or get(0) throws.
			ArrayList<String> list_devsubtypes = MyAppContext.device_type_list.getDeviceSensorSubType(list_devtypes.get(0));
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list_devtypes);
			sp_deviceType.setList(list_devtypes);
			sp_deviceType.setAdapter(adapter);
			ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list_devsubtypes);
			sp_deviceSubType.setList(list_devsubtypes);
			sp_deviceSubType.setAdapter(adapter1);
			
			// When the sub-type changes, the picture and the timeout row are refreshed from the
			// type and sub-type pair. Nothing is done while either spinner has no selection (-1).
			sp_deviceSubType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					if(-1==sp_deviceType.getSelectedItemPosition()||-1==sp_deviceSubType.getSelectedItemPosition())//未选中
					{
						
					}else {//已选中
						String typename =(String)sp_deviceType.getAdapter().getItem(sp_deviceType.getSelectedItemPosition());
						String subtypename =(String)sp_deviceSubType.getAdapter().getItem(sp_deviceSubType.getSelectedItemPosition());
						imv_devpic.setImageBitmap(Utils.getImageFromAssetsFile("img/dev/"+MyAppContext.device_type_list.getImgName(typename, subtypename) ));
						boolean hastimeout = MyAppContext.device_type_list.hasTimeOut(typename, subtypename);
						ll_timeout.setVisibility(hastimeout?View.VISIBLE:View.GONE);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					
				}});

			sp_deviceType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {

					// If the type moved, the sub-type list is rebuilt first, so the lookup below
					// reads a sub-type that belongs to the new type.
					if (lasttypeindex!=position) {
						lasttypeindex = position;
						refreshSubTypeSeletor();
					}
					if(-1 == sp_deviceType.getSelectedItemPosition()
							|| -1 == sp_deviceSubType.getSelectedItemPosition()){
	
					}else {
						String typename =(String)sp_deviceType.getAdapter().getItem(sp_deviceType.getSelectedItemPosition());
						String subtypename =(String)sp_deviceSubType.getAdapter().getItem(sp_deviceSubType.getSelectedItemPosition());
						String fileName = "img/dev/"+MyAppContext.device_type_list.getImgName(typename, subtypename);
						imv_devpic.setImageBitmap(Utils.getImageFromAssetsFile(fileName));
						boolean hastimeout = MyAppContext.device_type_list.hasTimeOut(typename, subtypename);
						ll_timeout.setVisibility(hastimeout?View.VISIBLE:View.GONE);
						// In add mode, picking a type fills the name field with that type's name
						// and overwrites any typed name.
						if (m_mode.equals("ADD_MODE")){
							String name	= (String)parent.getAdapter().getItem(position);
							ed_devName.setText(name);
						}
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					
				}});
			
			if(m_mode.equals("EDIT_MODE"))
			{
				if(null!=edit_dev)//正在编辑数据
				{
					ed_devName.setText(edit_dev.name);
					int count = sp_deviceType.getAdapter().getCount();
					String typename = MyAppContext.device_type_list.getNameByType(edit_dev.type);
					String subtypename = MyAppContext.device_type_list.getSubTypeName(edit_dev.type, edit_dev.subType);
					for(int j=0;j<count;j++)
					{
						if(sp_deviceType.getAdapter().getItem(j).equals(typename))
						{
							// The device's own type position, so that its selection callback keeps
							// the sub-type list set below.
							lasttypeindex = j;
							setSelectionSafe(sp_deviceType, j);
							break;
						}
					}					
					// Edit mode replaces the sub-type list with the one looked up by the device's
					// numeric type, then selects the entry whose text matches the device's
					// sub-type name. If nothing matches, the selection is left unchanged.
					list_devsubtypes = MyAppContext.device_type_list.getDeviceSubTypes(edit_dev.type);
					ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list_devsubtypes);
					sp_deviceSubType.setList(list_devsubtypes);
					sp_deviceSubType.setAdapter(adapter2);
					count = sp_deviceSubType.getAdapter().getCount();
					for(int k=0;k<count;k++)
					{
						if(sp_deviceSubType.getAdapter().getItem(k).equals(subtypename))
						{
							setSelectionSafe(sp_deviceSubType, k);
							break;
						}
					}
				}
			}
			else
			{
				// The name field is given a default in add mode; the type listener later replaces
				// it with the selected type name.
				ed_devName.setText(R.string.socket);
			}
		}
		
	}
	
	/**
	 * Rebuilds the sub-type adapter for the type at the type spinner's current position, copying
	 * the names into an array for the new ArrayAdapter.
	 */
	private void refreshSubTypeSeletor() {
		List<String> list_devtypes = this.sp_deviceType.getList();
		int pos = this.sp_deviceType.getSelectedItemPosition();
		
		List<String> list_devsubtypes = MyAppContext.device_type_list.getDeviceSensorSubType(list_devtypes.get(pos));
		String[] devicesubtypes = new String[list_devsubtypes.size()];
		int i = 0;
		for(String item:list_devsubtypes)
		{
			devicesubtypes[i++] = item;
		}
		
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, devicesubtypes);
		sp_deviceSubType.setList(devicesubtypes);
		sp_deviceSubType.setAdapter(adapter1);
	}
	
	/**
	 * 发送添加新的设备指令
	 */
	private void sendAddNewDevcieCmd()
	{
		
		// Every protocol field (type, subType, baudrate, protocol, reserv, node, rx, tx, priv)
		// comes from the DeviceAttr matched by the two selected names. index and RoomID start at
		// 0.
		final DeviceSensor dev = new DeviceSensor();
		
		String typename = (String)sp_deviceType.getSelectedItem();
		String subtypename = (String)sp_deviceSubType.getSelectedItem();
		final DeviceAttr attr = MyAppContext.device_type_list.getItemByNameAndSubname(typename, subtypename);
				
		dev.name = ed_devName.getText().toString();
		dev.index = 0x00;
		dev.type = attr.type;
		dev.subType = attr.subtype;
		dev.RoomID = 0;
		dev.baudrate = attr.baudrate;
		dev.protocol = attr.protocol;
		dev.reserv = attr.interfaceReserv;
		dev.node = attr.node;
		// Any parse failure, such as an empty or non-numeric field, leaves the timeout at 0.
		try{
			dev.timeout = Integer.parseInt(ed_timeout.getText().toString());
		}catch (Exception e){
			dev.timeout = 0;
		}
		dev.rx = attr.rx;
		dev.tx = attr.tx;
		dev.priv = attr.priv;
		// The device is stored before validation, so even an empty-name attempt replaces edit_dev.
		edit_dev = dev;
		if(edit_dev.name.isEmpty()){
			MyAppContext.makeToast(R.string.nameempty);
		}else{
			this.sendXmlCmd(134, 134, 
					JsonParserPeripheralList.buildAddDeviceJson(134, dev));
		}
	}
	
	/**
	 * In edit mode, the save button sends command 140 only after the name passes both checks; a
	 * null edit_dev shows the fail toast instead.
	 */
	void sendSaveDeviceParamCmd()
	{
		if(edit_dev == null){
			MyAppContext.makeToast(R.string.fail);
		}
		else{
			updateParamFromUi(edit_dev);
			if(edit_dev.name.isEmpty()){
				MyAppContext.makeToast(R.string.nameempty);
			}
			else if(!TsvUtil.StringFilter(edit_dev.name).equals(edit_dev.name)){
				MyAppContext.makeToast(R.string.string_no_special_char);
			}
			else
			{
				this.sendXmlCmd(140, 140, 
						JsonParserPeripheralList.buildSetSingleDeviceJson(140, edit_dev));	
			}
		}
	}
	
	/**
	 * Overwrites the device's protocol fields and name from the current spinner and text
	 * selections. Unlike the add path, it leaves index, RoomID and timeout unchanged.
	 */
	private void updateParamFromUi(DeviceSensor dev){
		final DeviceAttr attr;
		
		String typename = (String)sp_deviceType.getSelectedItem();
		String subtypename = (String)sp_deviceSubType.getSelectedItem();
		attr = MyAppContext.device_type_list.getItemByNameAndSubname(typename, subtypename);
		dev.name = ed_devName.getText().toString();
		dev.type = attr.type;
		dev.subType = attr.subtype;
		dev.baudrate = attr.baudrate;
		dev.protocol = attr.protocol;
		dev.reserv = attr.interfaceReserv;
		dev.node = attr.node;
		dev.rx = attr.rx;
		dev.tx = attr.tx;
		dev.priv = attr.priv;
		
		//设置触发电平
		int triggerlevel = sp_triggertype.getSelectedItemPosition();
		// Bit 0x200 of userFlag is the trigger level: trigger spinner position 0 clears it, and
		// any other position sets it.
		if(triggerlevel == 0){
			dev.userFlag &= ~0x200;
		}else{
			dev.userFlag |= 0x200;
		}
	}
	
	/**
	 * The dialog passes 1 when the user confirms and 0 when they cancel, and command 162 carries
	 * this value.
	 */
	void sendRegisterFinishCmd(final int result) {
		// 注册完成后，结束注册
		this.sendXmlCmd(162, 162,
				JsonParserPeripheralList.buildRegisterDeviceResult(162, result));
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.backtolast:finish();break;
		case R.id.addnew:
			// Any mode other than ADD_MODE takes the save path.
			if(m_mode.equals("ADD_MODE")){
				sendAddNewDevcieCmd();
			}
			else{
				sendSaveDeviceParamCmd();
			}
			break;
		}
		
	}
	
	@Override
	public void onSendCmdAnswer(int result_code, String deviceId, String jsonContent,
			short cmdId, short cmdIdx) {
		int index = -1;
		switch(cmdId)
		{
		// A successful add stores the returned index only when parsing gives something other than
		// -1. The confirm dialog is requested even when no index is returned.
		case 134:
			if(result_code == 0)
			{
				if(null!=jsonContent)
				{
					index = JsonParserReturnIndex.getIndex(jsonContent);
					if(index != -1){
						edit_dev.index = index;
					}
				}
				handler.sendEmptyMessage(START_LEARN_DEV);
			}
			else
			{
				handler.sendEmptyMessage(OPERATION_FAIL);
			}
			break;
		case 140:
			if(result_code == 0)
			{
				handler.sendEmptyMessage(OPERATION_OK);
			}
			else
			{
				handler.sendEmptyMessage(OPERATION_FAIL);
			}
			break;
		case 162:
			// matchIndex stays 0 when the command failed or the JSON does not parse.
			int matchIndex = 0;
			if (result_code == 0) {
				Log.i("json", jsonContent);
				try {
					// The reply is read as an array whose second element is itself an array; its
					// first int is the match index, so [x, [5]] gives 5.
					JSONArray ja = new JSONArray(jsonContent);
					ja = ja.getJSONArray(1);
					matchIndex = ja.getInt(0);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The result code and match index ride in arg1 and arg2, so onHandleMessage needs no
			// shared fields for them.
			Message msg = new Message();
			msg.what = ADD_FINISH;
			msg.arg1 = result_code;
			msg.arg2 = matchIndex;
			handler.sendMessage(msg);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Records which dialog button ended the last registration; onHandleMessage uses it to decide
	 * whether a 162 reply counts as success.
	 */
	boolean mlastRegisterCancel = false;
	private void showNoticeDialog() {
		MyNoticeDialog dialog = new MyNoticeDialog(this);
		dialog.setTitle(getString(R.string.confirm));
		dialog.setContent(getString(R.string.confirm_register_device));
		dialog.setButtonText(getString(R.string.yes), getString(R.string.no));
		dialog.setOnResultGet(new MyNoticeDialog.IOnResultListener() {
			
			@Override
			public void onOkClicked() {
				mlastRegisterCancel=false;// 点击确认，重置匹配状态
				sendRegisterFinishCmd(1);
			}
			
			@Override
			public void onMiddleClicked() {				
			}
			
			@Override
			public void onCancelClicked() {
				mlastRegisterCancel=true;// 点击取消，设置匹配状态
				sendRegisterFinishCmd(0);
			}
		});
		dialog.show();
	}

	@Override
	public void onHandleMessage(Message msg) {
		switch(msg.what)
		{
		// A successful save returns the edited device with result code 2 before closing. In add
		// mode the activity closes without setting a result here.
		case OPERATION_OK:MyAppContext.makeToast(R.string.ok);
			if(m_mode.equals("EDIT_MODE"))//修改设备模式结束后，返回RESULTCODE
			{
				Intent data = new Intent();		    	
		    	data.putExtra("device", edit_dev);
		    	setResult(2, data);
			}
			finish();			
			break;
		case OPERATION_FAIL:MyAppContext.makeToast(R.string.fail);break;
		case START_LEARN_DEV:
			showNoticeDialog();
			break;
		case ADD_FINISH:
			// Only a successful add that the user did not cancel returns the device.
			if (m_mode.equals("ADD_MODE") && msg.arg1 == 0 && !mlastRegisterCancel) {// 注册成功，返回新设备数据
				int matchIndex = msg.arg2;
				Intent data = new Intent();

				// The match index from the 162 reply replaces any index stored from the 134 reply.
				edit_dev.index = matchIndex;
				data.putExtra("device", edit_dev);
				setResult(1, data);
				finish();
			} else {// 其余情况（如取消注册），弹出失败Toast
				MyAppContext.makeToast(R.string.fail);
			}
			break;
		}
	}

	/**
	 * Indices outside 0 to count-1 are ignored, so with 3 items an index of 3 leaves the selection
	 * unchanged.
	 */
	private void setSelectionSafe(Spinner spinner, int index) {
		if (index < spinner.getCount() && index >= 0) {
			spinner.setSelection(index);
		}
	}
	
}
