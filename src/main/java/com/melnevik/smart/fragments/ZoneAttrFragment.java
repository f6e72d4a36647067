/*
 * Shows the zones (sensors) of the current node in a paged list and keeps that list in step with
 * the device. initDeviceList fills the list from the local SqlSensor cache. askSensorListCrc sends
 * command 160, and the reply's CRC is compared with the one stored for the node; a different or
 * empty stored CRC clears the list and fetches it again page by page with command 102. A long
 * press opens dialogs that delete one zone (command 131) or all zones (command 202). Each command
 * answer in onSendCmdAnswer becomes a handler message, and onHandleMessage makes the list, adapter
 * and database changes; tmpdevlist, newCrc and mToDelIndex carry data between the two.
 */
package com.melnevik.smart.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.activitys.SubDetectorSettingActivity;
import com.melnevik.smart.adapters.AreaListViewAdapter;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.data.OperationError;
import com.melnevik.smart.sql.SqlFeatureValue;
import com.melnevik.smart.sql.SqlSensor;
import com.melnevik.smart.widgets.MyListView;
import com.melnevik.smart.widgets.MyListView.OnLoadListener;
import com.melnevik.smart.widgets.MyNoticeDialog;
import com.melnevik.smart.widgets.MyNoticeDialog.IOnResultListener;
import com.melnevik.smart.widgets.MyProgressDialog;
import com.melnevik.smart.xmlparser.JsonParserAreaList;
import com.melnevik.smart.xmlparser.JsonParserError;
import com.melnevik.smart.xmlparser.JsonParserPeripheralList;
import com.melnevik.smarthome.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import weltaRia.pkg.clientJNI;
import weltaRia.pkg.clientJNI.IDispatchTextAnswerListener;

public class ZoneAttrFragment extends BaseFragment implements OnClickListener,IDispatchTextAnswerListener,OnItemClickListener,OnLoadListener,OnItemLongClickListener,IOnResultListener  {
	/**
	 * Zones asked for per request, and the width of each range: the first request is 1..10, each
	 * later one start..start+9.
	 */
	static final int PAGE_SIZE=10;
	/**
	 * Codes used as msg.what; onSendCmdAnswer and notifyZoneListChanged post them to the handler,
	 * and onHandleMessage handles them.
	 */
	private static final int START_SYNC_DEVLIST = 10;
	private static final int SYNC_DEVLIST_DONE = 11;
	private static final int SYNC_DEVLIST_ING = 12;
	private static final int NO_NEED_SYNC = 13;
	private static final int OPERATION_FAIL = 14;
	private static final int OPERATION_OK = 15;
	private static final int OPERATION_FAIL_FORMAT_ERR = 16;//返回的数据格式出错
	private static final int NEED_REFRESH = 17;
	private static final int DELETE_OK = 18;//delete ok
	private static final int DELETE_FAIL_REASON=19;//删除失败
	private static final int LAN_MESSAGE = 20;
	AreaListViewAdapter adapter;
	MyAppContext appcontext;
	LinearLayout zoneattr_layout;
	MyListView arealist = null;
	MyProgressDialog progressdialog;
	TextView tv_add;
	/**
	 * lastCrc is read from storage on each 160 answer. newCrc is the CRC from the latest reply and
	 * is stored only once a full sync finishes.
	 */
	private String lastCrc = null;
	private String newCrc = null;
	/**
	 * Sync and delete steps change this list in place with clear, addAll and remove, then call
	 * notifyDataSetChanged.
	 */
	private List<DeviceSensor> devList = new ArrayList<DeviceSensor>();
	private String cur_device_id;
	/**
	 * One parsed page from the latest 102 answer; the handler appends it to devList for
	 * SYNC_DEVLIST_ING and SYNC_DEVLIST_DONE.
	 */
	List<DeviceSensor> tmpdevlist;
	/**
	 * Position of the last long-pressed row, read when that dialog's OK is clicked.
	 */
	private int todelete_index;
	private MyNoticeDialog dialog_notice;
	@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			appcontext=MyAppContext.getInstance();
			// Kept as a field because showNoticeDialog reuses this one dialog for every new-zone
			// notice.
			dialog_notice = new MyNoticeDialog(getActivity());
		}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
	    super.onCreateView(inflater,container,savedInstanceState);
		zoneattr_layout = (LinearLayout)LayoutInflater.from(getActivity()).inflate(R.layout.zone_attribution_layout, null);
		arealist=(MyListView) zoneattr_layout.findViewById(R.id.lv_arealist);
		tv_add=(TextView)zoneattr_layout.findViewById(R.id.addnew);
		tv_add.setOnClickListener(this);
		arealist.setRefreshEnable(false);
		adapter= new AreaListViewAdapter(getActivity());
		arealist.setPageSize(PAGE_SIZE);
		arealist.setOnItemClickListener(this);
		arealist.setOnItemLongClickListener(this);
		arealist.setAdapter(adapter);
		arealist.setOnLoadListener(this);
		return zoneattr_layout;
	}
	/**
	 * Position sent for deletion by deleteSensor; DELETE_OK removes this row once the device
	 * confirms.
	 */
	private int mToDelIndex = -1;

	/**
	 * Rebuilds the adapter, skipped while the fragment has no activity.
	 */
	private void initAdapter() {
		if(getActivity() != null){
			adapter= new AreaListViewAdapter(getActivity());
			arealist.setAdapter(adapter);
		}
	}
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}
	
	/**
	 * Loads the cached zones for the current node's GUID under the current user and pushes them to
	 * the adapter; nothing happens when there is no current node.
	 */
	public void initDeviceList(){
		if(MyAppContext.getInstance().getCurrentNode()!=null) {
			cur_device_id=MyAppContext.getInstance().getCurrentNode().getGUID();
			Context ctx = getActivity();
			if(ctx == null){
				// Without an activity the database cannot be opened, so only a failure toast is
				// shown and the list is left as it was.
				MyAppContext.makeToast(MyAppContext.getInstance().getString(R.string.sensorlist)+MyAppContext.getInstance().getString(R.string.fail));
			}else{
				SqlSensor sql = new SqlSensor(ctx,MyAppContext.getInstance().getUserId_2());
				List<DeviceSensor> allSensors = sql.getSensors(cur_device_id);
				devList = allSensors;
				Log.i("sql","initDeviceList devList.size="+devList.size());
				if(adapter==null)
					initAdapter();
				adapter.setData(devList);
				//update local storage
				MyAppContext.getInstance().getCurrentNode().getAlarmCenterParam().setAreaList(allSensors);
				adapter.notifyDataSetChanged();
			}
		}
		
	}
	
	
	/**
	 * Starts a sync check: the device's CRC answer is handled in case 160 of onSendCmdAnswer.
	 */
	public void askSensorListCrc() {
		sendXmlCmd(160, 160, "");
		
	}

	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	public void onResume()
	{
		// Cleared on return so new-zone notices show again only while the fragment is not paused.
		isInAddnewActivity = false;
		adapter.notifyDataSetChanged();
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.addnew:
			if(MyAppContext.getInstance().getCurrentNode()==null)
				MyAppContext.makeToast(R.string.no_device);
			else {
				if(getActivity() != null){
					Intent addnew = new Intent(getActivity(), SubDetectorSettingActivity.class);
					// Index -1 opens the settings screen for a new detector. The flag lets a
					// new-zone notice show even though this fragment is paused.
					addnew.putExtra("detectorDataIndex", -1);
					addnew.putExtra("defaultDevice", 0);
					startActivity(addnew);
					isInAddnewActivity = true;
				}
			}
		break;
	}	
}
	boolean isInAddnewActivity = false;
	List<DeviceSensor> loadingData = null;

	
	/**
	 * Stores the position for DELETE_OK, then sends command 131 with the zone's number; the result
	 * arrives later, so the return value is always 0.
	 */
	private int deleteSensor(int index){
		// call server delete sensor
		mToDelIndex = index;
		int number = getZoneNumberByIndex(index);
		sendXmlCmd(131, 131, JsonParserAreaList.buildDeleteArea(131, number));
		return 0;
	}
	
	/**
	 * Maps a list position to the zone's own index field; an out-of-range position gives 0.
	 */
	private int getZoneNumberByIndex(int index){
		if(index >= devList.size() || index < 0)
			return 0;
		return devList.get(index).index;
	}
	
	/**
	 * For reason 1, OK reruns the CRC check so the list is fetched again; any other reason only
	 * closes the dialog.
	 */
	private void showDeleteError(final int reason,String text){
		
		MyNoticeDialog dialog = new MyNoticeDialog(getActivity());
		dialog.setTitle(getString(R.string.confirm));
		dialog.setOnlyOkButton();
		dialog.setContent(text);
		dialog.setOnResultGet(new IOnResultListener() {
			
			@Override
			public void onOkClicked() {
				if(reason == 1){
					askSensorListCrc();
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
	
	/**
	 * Asks for zones start..end inclusive, counting from 1.
	 */
	private void askDeviceList(int start,int end){
		sendXmlCmd(102, 102, JsonParserAreaList.buildAskArea(102, start, end));
		Log.i("json","askDeviceList==");
	}
	
	private void sendDelAllSensor(){
		sendXmlCmd(202, 202, "");
	}
	
	/**
	 * A second confirmation appears before command 202 clears every zone.
	 */
	private void deleteAllSensor(){
		if(getActivity() == null)
			return;
		MyNoticeDialog dialog = new MyNoticeDialog(getActivity());
		dialog.setTitle(getString(R.string.title_areyousure));
		dialog.setContent(getString(R.string.content_delete_sensor));
		dialog.setOnResultGet(new IOnResultListener() {
			
			@Override
			public void onOkClicked() {
				sendDelAllSensor();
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
	 * Positions at or past the adapter's count are ignored; a valid position is passed as
	 * detectorDataIndex.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.i("ZoneAttrFragment", "onItemClick");
		if(position < adapter.getCount() && getActivity() != null)
		{
			Intent i=new Intent(getActivity(),SubDetectorSettingActivity.class);
			i.putExtra("detectorDataIndex", position);
			startActivity(i);
		}
	}
	
	@Override
	public void onLoad() {
		
	}
	
	/**
	 * Returns true in every case, including ignored positions, so the long press is always
	 * consumed.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,long id) {
		if(position >= devList.size() || position < 0){
			return true;
		}
		if(getActivity() == null)
			return true;
		MyNoticeDialog dialog = new MyNoticeDialog(getActivity());
		dialog.setTitle(getString(R.string.title_areyousure));
		dialog.setContent(getString(R.string.content_delete_sensor));
		// OK deletes the pressed zone, the middle choice asks to delete all, and cancel does
		// nothing.
		dialog.setThreeButtons(getString(R.string.confirm), getString(R.string.deleteall), getString(R.string.cancel));
		// Kept in a field that the listener reads when OK is clicked.
		todelete_index = position;
		dialog.setOnResultGet(new IOnResultListener() {
			
			@Override
			public void onOkClicked() {
				deleteSensor(todelete_index);
			}
			@Override
			public void onCancelClicked() {
				
			}

			@Override
			public void onMiddleClicked() {
				deleteAllSensor();
			}
		});
		dialog.show();
		return true;
	}
	
	/**
	 * Packs the notification into a Bundle and posts it as LAN_MESSAGE, so onHandleMessage handles
	 * it.
	 */
	public void notifyZoneListChanged(int notifyCode,String deviceId,int zoneNo,String zoneName,int zoneType){
		Message msg = new Message();
		msg.what = LAN_MESSAGE;
		Bundle data = new Bundle();
		data.putInt("cmd", notifyCode);
		data.putString("zoneName", zoneName);
		data.putInt("zoneNo", zoneNo);
		data.putString("deviceId", deviceId);
		data.putInt("zoneType", zoneType);
		msg.setData(data);
		handler.sendMessage(msg);
	}
	
	/**
	 * The fragment's own OK handler also reruns the CRC check.
	 */
	@Override
	public void onOkClicked() {
		askSensorListCrc();
	}
	@Override
	public void onCancelClicked() {
	}
	@Override
	public void onSendCmdAnswer(int errorCode, String deviceId,
			String extraData, short cmdRequest, short cmdNumber) {
		// Answers are routed by request code: 102 page, 131 delete one, 160 CRC, 202 delete all.
		switch (cmdRequest) {
		case 102://加载区域
			if(errorCode == 0)
			{
				JsonParserPeripheralList json = new JsonParserPeripheralList();
				try {
					tmpdevlist = json.parserPeripheralList(extraData);
					int sum = json.getSumCount();
					int index = json.getStartIndex();
					int count = json.getCount();
					Log.i("json","size="+tmpdevlist.size());
					// Ranges count from 1. Example with sum 23: page index 1, count 10 gives 11 <
					// 24, so ask 11..20; then 21 < 24, so ask 21..30; then index 21, count 3 gives
					// 24, so the sync is done.
					if(index+count <sum+1){
					Message msg = new Message();
					msg.what = SYNC_DEVLIST_ING;
					msg.arg1 = sum;
					msg.arg2 = index+count;
					handler.sendMessage(msg);
					}
					else{
						handler.sendEmptyMessage(SYNC_DEVLIST_DONE);
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(OPERATION_FAIL_FORMAT_ERR);
				}
			}
			else{
				Message msg = new Message();
				msg.what = OPERATION_FAIL;
				msg.arg1 = errorCode;
				handler.sendMessage(msg);
			}
		break;
		case 131://删除区域
			if(errorCode == 0)
			{
				Message msg = new Message();
				msg.what = DELETE_OK;
				// An errorCode of 0 can still carry a refusal in extraData that starts with
				// "error[".
				if(extraData != null && extraData.startsWith("error[")){
					// The prefix is swapped so the rest parses as a JSON array.
					extraData = extraData.replace("error[","[");
					try {
						msg.what = DELETE_FAIL_REASON;
						OperationError opRet = JsonParserError.getErrMessage(extraData);
						Bundle msgData = new Bundle();
						msgData.putString("message", opRet.toString());
						msgData.putInt("reason",opRet.nReason);
						msgData.putInt("type", opRet.nType);
						msgData.putInt("index", opRet.nNumber);
						msg.setData(msgData);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				handler.sendMessage(msg);
			}
			else{
				handler.sendEmptyMessage(OPERATION_FAIL);
			}
		break;
		case 160://同步区域列表
			if(errorCode == 0)
			{
				JsonParserPeripheralList json = new JsonParserPeripheralList();
				newCrc = json.parserCrc(extraData,0);
				SqlFeatureValue sqlnumber = new SqlFeatureValue(appcontext,MyAppContext.getInstance().getUserId_2());
				// The stored CRC is kept per node GUID for the current user.
				lastCrc = sqlnumber.getValue(MyAppContext.getInstance().getCurrentNode().getGUID(),SqlFeatureValue.SENSOR_VALUE);
				Log.i("json","lastcrc="+lastCrc+" newCrc="+newCrc);
				// A reply without a CRC is treated as a failure.
				if(newCrc == null)
				{
					Message msg = new Message();
					msg.what = OPERATION_FAIL;
					msg.arg1 = errorCode;
					handler.sendMessage(msg);
					break;
				}
				// A full sync runs when the CRCs differ, ignoring case, or when nothing is stored
				// yet.
				if(!lastCrc.equalsIgnoreCase(newCrc) || lastCrc.equals(""))
				{
					handler.sendEmptyMessage(START_SYNC_DEVLIST);
					Log.i("json","START_SYNC_DEVLIST=======");
				}
				else{
					handler.sendEmptyMessage(NO_NEED_SYNC);
				}
			}
			else{
				Message msg = new Message();
				msg.what = OPERATION_FAIL;
				msg.arg1 = errorCode;
				handler.sendMessage(msg);
			}
			break;
		case 202://删除所有区域		
			if(errorCode == 0){
				// After all zones are deleted, the CRC check runs again so the list re-syncs.
				handler.sendEmptyMessage(NEED_REFRESH);
			}else{
				handler.sendEmptyMessage(OPERATION_FAIL);
			}
			break;
		}
	}
	@Override
	public void onHandleMessage(Message msg) {
		switch (msg.what) {
		case START_SYNC_DEVLIST:
		{
			// Cleared first so the pages that follow append onto an empty list.
			devList.clear();
			adapter.notifyDataSetChanged();
			MyAppContext.makeToast(R.string.needsyncdevicelist);
			Log.i("json", "START_SYNC_ sensor LIST********");
			askDeviceList(1, PAGE_SIZE);
		}
			break;
		case SYNC_DEVLIST_ING://被主线程调用
		{
		devList.addAll(tmpdevlist);
		adapter.notifyDataSetChanged();
		// msg.arg2 is index+count from the last page, so the next range starts right after it.
		askDeviceList(msg.arg2, msg.arg2 + PAGE_SIZE - 1);
		}
			break;
		case SYNC_DEVLIST_DONE:
		{
			arealist.onLoadComplete();
			arealist.setResultSize(1);	
			devList.addAll(tmpdevlist);
			adapter.notifyDataSetChanged();
			// The new CRC is saved only after the last page, so an interrupted sync leaves the old
			// CRC and the next check syncs again.
			SqlFeatureValue sqlnumber = new SqlFeatureValue(getActivity(),MyAppContext.getInstance().getUserId_2());
			sqlnumber.updateValue(MyAppContext.getInstance().getCurrentNode().getGUID(), SqlFeatureValue.SENSOR_VALUE, newCrc);
			SqlSensor sql = new SqlSensor(getActivity(),MyAppContext.getInstance().getUserId_2());
			// Replaces the node's cached zones with the downloaded list.
			sql.resetSensors(devList,cur_device_id);
			MyAppContext.getInstance().getCurrentNode().getAlarmCenterParam().setAreaList(devList);
			MyAppContext.makeToast(R.string.done);
		}
			break;
		case NO_NEED_SYNC:
			arealist.onLoadComplete();
			arealist.setResultSize(1);	
			MyAppContext.makeToast(R.string.done);
			break;
		case OPERATION_FAIL:
			MyAppContext.makeToast(R.string.fail);
			break;
		case OPERATION_OK:
			MyAppContext.makeToast(R.string.ok);
			break;
		case OPERATION_FAIL_FORMAT_ERR:
			MyAppContext.makeToast(R.string.formaterror);
			break;
		case NEED_REFRESH:
			askSensorListCrc();
			break;
		case DELETE_OK:{
			// Only a position still inside the list is removed.
			if(mToDelIndex < devList.size()){
				DeviceSensor dev = devList.get(mToDelIndex);
				SqlSensor sql = new SqlSensor(getActivity(),MyAppContext.getInstance().getUserId_2());
				// The row is removed from the database before the list, because dev is read from
				// the list.
				sql.deleteSensor(dev, cur_device_id);
				devList.remove(mToDelIndex);
				adapter.notifyDataSetChanged();
			}
		}
			break;
		case DELETE_FAIL_REASON:
		{
			int reason =  msg.getData().getInt("reason");
			showDeleteError(reason,msg.getData().getString("message"));
		}
			break;
		case LAN_MESSAGE:
		{
			int notifyCode = msg.getData().getInt("cmd");
			// Only code 2 is handled; other codes do nothing.
			if(notifyCode == 2){//Add zone
				// Shown while the fragment is visible, or while the add-new screen opened from
				// here is in front.
				if(!isPaused || isInAddnewActivity)
					showNoticeDialog();
			}
		}
			break;
		}	
	}
	/**
	 * OK on this notice reruns the CRC check so the new zone is fetched.
	 */
	private void showNoticeDialog(){
		dialog_notice.setTitle(getString(R.string.notice));
		dialog_notice.setContent(getString(R.string.notice_new_zone));
		dialog_notice.setOnResultGet(new IOnResultListener() {
			
			@Override
			public void onOkClicked() {
				askSensorListCrc();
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
	@Override
	public void onMiddleClicked() {
		
	}
}
