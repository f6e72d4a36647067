/*
 * Shows the device list of the current node and keeps it in step with the node through a paged
 * command exchange. At start it shows the rows cached in the local database, then asks the node
 * for a check code (160); if that code matches the one stored for the node the cache is kept,
 * otherwise the list is cleared, fetched page by page (138), and both the rows and the new code
 * are written back. onSendCmdAnswer only parses replies and posts message codes, while
 * onHandleMessage changes the list, adapter and database. Long-press dialogs send single (136) or
 * full (203) deletes, and the add and edit screens report back through onActivityResult.
 */
package com.melnevik.smart.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.melnevik.smart.adapters.DeviceListAdapterA;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.data.OperationError;
import com.melnevik.smart.sql.SqlFeatureValue;
import com.melnevik.smart.sql.SqlPeripheral;
import com.melnevik.smart.widgets.MyListView;
import com.melnevik.smart.widgets.MyNoticeDialog;
import com.melnevik.smart.xmlparser.JsonParserError;
import com.melnevik.smart.xmlparser.JsonParserPeripheralList;
import com.melnevik.smarthome.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class DeviceListActivity extends BaseActivity implements View.OnClickListener,
	MyListView.OnLoadListener,MyListView.OnRefreshListener, DeviceListAdapterA.IOnOffClickedListener,
	AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{
	
	DeviceListAdapterA adp;
	MyListView listview = null;
	/**
	 * initDeviceList replaces this with the node's own list object, so clearing or adding here
	 * also changes the list held by the current node.
	 */
	List<DeviceSensor> devList = new ArrayList<DeviceSensor>();
	/**
	 * Holds the page most recently parsed in onSendCmdAnswer. The handler appends it, and the next
	 * page is asked for only after that append.
	 */
	List<DeviceSensor> tmpdevlist = null;
	/**
	 * Page requests use inclusive index ranges of this size, for example 1..10 and then 11..20.
	 */
	private final int PAGE_SIZE = 10;
	/*存储上次保存的校验码，如果新获取的和已保存的一致，就不重新获取所有数据了*/
	private String lastCrc = null, newCrc = null;
	boolean isRefreshing = false;
	private TextView tv_backtolast = null;
	private TextView tv_add = null;
	private TextView tv_scene = null;
	private TextView tv_ifttt = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_relay_relevant);
		tv_backtolast = (TextView)findViewById(R.id.backtolast);
		tv_add = (TextView)findViewById(R.id.addnew);
		tv_scene = (TextView)findViewById(R.id.tv_sceneenter);
		tv_ifttt = (TextView)findViewById(R.id.tv_ifttt);
		tv_backtolast.setOnClickListener(this);
		tv_ifttt.setOnClickListener(this);
		tv_add.setOnClickListener(this);
		tv_scene.setOnClickListener(this);
		listview = (MyListView)findViewById(R.id.lv_devicelist);
		listview.setPageSize(PAGE_SIZE);
		listview.setOnLoadListener(this);
		// Pull-to-refresh is off, and onRefresh is empty. Reloads come from the check-code step
		// instead.
		listview.setRefreshEnable(false);
		listview.setOnItemClickListener(this);
		listview.setOnItemLongClickListener(this);
		// Without a current node, cur_device_id stays null and initDeviceList does nothing, so adp
		// is never created.
		if(MyAppContext.getInstance().getCurrentNode() != null)
			cur_device_id = MyAppContext.getInstance().getCurrentNode().getGUID();
		initDeviceList();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
		
	private void initDeviceList(){
		if(MyAppContext.getInstance().getCurrentNode() != null){
			SqlPeripheral sql = new SqlPeripheral(DeviceListActivity.this, 
					MyAppContext.getInstance().getUserId_2());
			// Loads the cached rows stored under this node id into the node's parameters. devList
			// then refers to that same list.
			MyAppContext.getInstance().getCurrentNode().getAlarmCenterParam().
					deviceList = sql.getPeripherals(cur_device_id);
			devList = MyAppContext.getInstance().getCurrentNode().
					getAlarmCenterParam().deviceList;
			adp = new DeviceListAdapterA(this);
			adp.setData(devList);
			adp.setOnOffClickedListener(this);
			listview.setAdapter(adp);
			// The check code is requested after the cached rows are bound, so they stay visible
			// while the reply is pending.
			askDeviceListCrc();
		}
	}
	
	void askDeviceListCrc(){
		sendXmlCmd(160,
				160, "");
	}

	private void askDeviceList(int start, int stop){
		// Builds the request body for the inclusive index range start..stop.
		String json = JsonParserPeripheralList.buildAskPeripheralList(
				138, start, stop);
		sendXmlCmd(138,
				138, json);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.backtolast:
				finish();
				break;
			case R.id.addnew:
				Intent intent = new Intent(DeviceListActivity.this,
						EditDeviceActivity.class);
				intent.putExtra("mode", "ADD_MODE");
				// The reply comes back under ACTIVITY_CODE_ADD_DEV. The same editor is opened with
				// EDIT_MODE from onEditClicked.
				startActivityForResult(intent, ACTIVITY_CODE_ADD_DEV);
				break;
			case R.id.tv_sceneenter:
				this.startActivity(new Intent(this, SceneListActivity.class));
				break;
			case R.id.tv_ifttt:
				this.startActivity(new Intent(this, IfthenActivity.class));
				break;	
		}
	}

	@Override
	public void onLoad() {
		
	}

	@Override
	public void onRefresh() {
		
	}

	@Override
	public void onSendCmdAnswer(int error, String targetId, String extraData,
			short cmdId, short cmdIndex) {
		// Each branch only turns the reply into a message code. The list, adapter and database are
		// changed later in onHandleMessage.
		switch(cmdId){
		case 160:/*获取设备信息的crc*/
			if(error == 0){
				newCrc = new JsonParserPeripheralList().parserCrc(extraData, 1);
				SqlFeatureValue sqlnumber = new SqlFeatureValue(DeviceListActivity.this, 
						MyAppContext.getInstance().getUserId_2());
				// Reads the code saved for this node by the last finished sync.
				lastCrc = sqlnumber.getValue(
						MyAppContext.getInstance().getCurrentNode().getGUID(), 
						SqlFeatureValue.DEVICE_VALUE);
				Log.i("json", "lastcrc=" + lastCrc + " newCrc=" + newCrc);
				// A missing new code counts as a failure. Otherwise a case-insensitive match with
				// a non-empty saved code skips the reload: saved AB12 and new ab12 keep the cache,
				// and any other pair starts a full sync.
				if(newCrc == null){
					Message msg = new Message();
					msg.what = OPERATION_FAIL;
					msg.arg1 = error;
					handler.sendMessage(msg);
				}
				else if(lastCrc.equalsIgnoreCase(newCrc) && !lastCrc.equals(""))
					handler.sendEmptyMessage(NO_NEED_SYNC);
				else{/*需要重新获取*/
					handler.sendEmptyMessage(START_SYNC_DEVLIST);
				}
			}else{
				Message msg = new Message();
				msg.what = OPERATION_FAIL;
				msg.arg1 = error;
				handler.sendMessage(msg);
			}
			break;
		case 138:/*device list page*/
			if(error == 0){
				JsonParserPeripheralList json = new JsonParserPeripheralList();
				try {
					tmpdevlist = json.parserPeripheralList(extraData);
					int sum = json.getSumCount();
					int index = json.getStartIndex();
					int count = json.getCount();
					Log.i("json", "size=" + tmpdevlist.size());
					// Decides whether more pages remain. With sum 25 and pages of 10, the replies
					// (index 1, count 10) and (11, 10) give 11 < 26 and 21 < 26, so sync
					// continues. The reply (21, 5) gives 26 < 26, which is false, so sync is done.
					if(index + count < sum + 1){
						Message msg = new Message();
						msg.what = SYNC_DEVLIST_ING;
						msg.arg1 = sum;
						msg.arg2 = index + count;/*下一页的起始索引*/
						handler.sendMessage(msg);
					}else
						handler.sendEmptyMessage(SYNC_DEVLIST_DONE);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(OPERATION_FAIL_FORMAT_ERR);
				}
			}else{
				Message msg = new Message();
				msg.what = OPERATION_FAIL;
				msg.arg1 = error;
				handler.sendMessage(msg);
			}
			break;
		case 137:
			if(error == 0){
				Message msg = new Message();
				msg.what = OPERATION_OK;
				handler.sendMessage(msg);
			}else{
				Message msg = new Message();
				msg.what = OPERATION_FAIL;
				msg.arg1 = error;
				handler.sendMessage(msg);
			}
			break;	
		case 136:/*delete single device*/
			if(error == 0){
				Message msg = new Message();
				msg.what = DELETE_OK;
				// A reply starting with error[ marks a refused delete. It is turned into a JSON
				// array for JsonParserError, and its details travel in the message bundle. Any
				// other data counts as success.
				if(extraData != null){
					if(extraData.startsWith("error[") == true)
					{
						extraData = extraData.replace("error[", "[");
						try {
							msg.what = DELETE_FAIL_REASON;
							OperationError err = JsonParserError.getErrMessage(extraData);
							Bundle data = new Bundle();
							data.putString("message", err.toString());
							data.putInt("reason", err.nReason);
							data.putInt("type", err.nType);
							data.putInt("index", err.nNumber);
							msg.setData(data);
						} catch (JSONException e1) {
							e1.printStackTrace();
							// If the error text cannot be parsed, the generic failure toast is
							// shown instead of the detail dialog.
							msg.what = OPERATION_FAIL;
						}
					}
					handler.sendMessage(msg);
				}
			}else{
				Message msg = new Message();
				msg.what = OPERATION_FAIL;
				msg.arg1 = error;
				handler.sendMessage(msg);
			}
			break;	
			case 203:/*delete all devices*/
				// On success the check-code step runs again, which reloads the list if the node's
				// code has changed.
				if(error == 0)
					handler.sendEmptyMessage(NEED_REFRESH);
				else{
					Message msg = new Message();
					msg.what = OPERATION_FAIL;
					msg.arg1 = error;
					handler.sendMessage(msg);
				}
				break;	
		}
	}
	
	private String cur_device_id;
	/**
	 * Message codes posted by onSendCmdAnswer and read by onHandleMessage. Each value is distinct.
	 */
	private static final int START_SYNC_DEVLIST = 0;
	private static final int SYNC_DEVLIST_DONE = 1;
	private static final int SYNC_DEVLIST_ING = 2;
	private static final int NO_NEED_SYNC = 3;
	private static final int OPERATION_FAIL = 4;
	private static final int OPERATION_OK = 5;
	private static final int OPERATION_FAIL_FORMAT_ERR = 6;
	private static final int NEED_REFRESH = 7;
	private static final int DELETE_OK = 8;
	private static final int DELETE_FAIL_REASON = 9;
	
	@Override
	public void onHandleMessage(Message msg) {
		switch(msg.what){
		case START_SYNC_DEVLIST:
			// Cleared before the first page because every later page is appended, not replaced.
			devList.clear();
			adp.notifyDataSetChanged();
			MyAppContext.makeToast(R.string.needsyncdevicelist);
			askDeviceList(1, PAGE_SIZE);
			break;
		case SYNC_DEVLIST_DONE:
			listview.onLoadComplete();
			listview.setResultSize(1);
			devList.addAll(tmpdevlist);
			adp.notifyDataSetChanged();
			SqlFeatureValue sqlnumber = new SqlFeatureValue(DeviceListActivity.this,  
					MyAppContext.getInstance().getUserId_2());
			// The new code is saved only once every page has arrived. If it were saved earlier, an
			// interrupted sync would be treated as current the next time and skipped.
			sqlnumber.updateValue(
					MyAppContext.getInstance().getCurrentNode().getGUID(), 
					SqlFeatureValue.DEVICE_VALUE, newCrc);
			SqlPeripheral sql = new SqlPeripheral(DeviceListActivity.this, 
					MyAppContext.getInstance().getUserId_2());
			// Replaces this node's stored rows with the complete list just fetched.
			sql.resetPeripherals(devList, this.cur_device_id);
			MyAppContext.makeToast(R.string.done);
			break;	
		case NO_NEED_SYNC:/*不需要同步*/
			listview.onLoadComplete();
			listview.setResultSize(1);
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
		case SYNC_DEVLIST_ING:
			// Appends the page just received before asking for the next one.
			devList.addAll(tmpdevlist);
			adp.notifyDataSetChanged();
			// arg2 is the next start index. With arg2 11 the next request covers 11..20.
			askDeviceList(msg.arg2, msg.arg2 + PAGE_SIZE - 1);
			break;
		case NEED_REFRESH:
			askDeviceListCrc();
			break;	
		case DELETE_OK:
			// Uses the position saved when the delete was sent, because the reply carries no index.
			// The list must not change between the request and this reply.
			DeviceSensor dev = devList.get(this.todelete_index);
			devList.remove(this.todelete_index);
			SqlPeripheral sql1 = new SqlPeripheral(DeviceListActivity.this, 
					MyAppContext.getInstance().getUserId_2());
			// The database row is removed only after the node confirms the delete.
			sql1.deletePeripheral(dev, this.cur_device_id);
			adp.notifyDataSetChanged();
			break;	
		case DELETE_FAIL_REASON:
			int reason = msg.getData().getInt("reason");
			this.showDeleteError(reason, msg.getData().getString("message"));
			break;	
		}
	}
	
	/**
	 * reason is final so the inner listener can read it. Only reason 1 triggers a fresh check-code
	 * request when OK is pressed.
	 */
	private void showDeleteError(final int reason, String message){
		MyNoticeDialog dialog = new MyNoticeDialog(this);
		dialog.setTitle(getString(R.string.confirm));
		dialog.setOnlyOkButton();
		dialog.setContent(message);
		dialog.setOnResultGet(new MyNoticeDialog.IOnResultListener() {
			@Override
			public void onOkClicked() {
				if(reason == 1){
					askDeviceListCrc();
				}
			}
			
			@Override
			public void onMiddleClicked() {
				
			}
			
			@Override
			public void onCancelClicked() {
				
			}
		});
		dialog.show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		DeviceSensor dev = (DeviceSensor)adp.getItem(position);
		Log.i("devicelist", "onItemClick pos=" + position + " dev=" + dev);
		if(dev != null){
			Intent intent = new Intent(DeviceListActivity.this, 
					FitDeviceTypeBidirectionalActivity.class);
			intent.putExtra("devicetype", dev.type);
			// The detail screen's layout is chosen from both the type and the subtype of the
			// device.
			intent.putExtra("devicelayout", MyAppContext.device_type_list.getLayoutType(dev.type, dev.subType));
			intent.putExtra("deviceid", dev.index);
			intent.putExtra("devicename", dev.name);
			startActivity(intent);
		}
	}
	
	private int todelete_index;
	
	private void  deleteDevice(int index){
		// An index outside the list sends nothing, so no DELETE_OK reply can arrive for it.
		if(index < devList.size()){
			DeviceSensor dev = devList.get(index);
			sendXmlCmd(136, 
					136,
					JsonParserPeripheralList.buildDelSingleDeviceJson(
							136, dev));
		}
	}
	
	private void sendDeleteAllDevice(){
		sendXmlCmd(203, 
				203, "");
	}
	
	/**
	 * A second confirmation is shown before the delete-all command is sent.
	 */
	private void deleteAllDevice(){
		MyNoticeDialog dialog = new MyNoticeDialog(this);
		dialog.setTitle(getString(R.string.title_areyousure));
		dialog.setContent(getString(R.string.content_delete_all));
		dialog.setOnResultGet(new MyNoticeDialog.IOnResultListener() {
			@Override
			public void onOkClicked() {
				sendDeleteAllDevice();
			}
			
			@Override
			public void onMiddleClicked() {
				
			}
			
			@Override
			public void onCancelClicked() {
				
			}
		});
		dialog.show();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View view, int position,
			long arg3) {
		// Only valid rows open the dialog. Returning true in every case consumes the long press,
		// so onItemClick does not also fire.
		if(position < devList.size() && position >= 0){
			MyNoticeDialog dialog = new MyNoticeDialog(this);
			dialog.setTitle(getString(R.string.title_areyousure));
			dialog.setContent(getString(R.string.sure_delete));
			// The middle button leads to the delete-all confirmation instead of deleting this row.
			dialog.setThreeButtons(getString(R.string.confirm),getString(R.string.deleteall),getString(R.string.cancel));
			dialog.setOnResultGet(new MyNoticeDialog.IOnResultListener() {
				@Override
				public void onOkClicked() {
					// Kept in a field so that the later DELETE_OK handler can reach it; set only
					// when the delete is sent, so that another row's press leaves it.
					todelete_index = position;
					deleteDevice(todelete_index);
				}
				
				@Override
				public void onMiddleClicked() {
					deleteAllDevice();
				}
				
				@Override
				public void onCancelClicked() {
					
				}
			});
			dialog.show();
		}
		return true;
	}
	
	/**
	 * Request codes that tell apart results from the edit and add flows of EditDeviceActivity.
	 */
	private final static int ACTIVITY_CODE_EDIT_DEV = 1;
	private final static int ACTIVITY_CODE_ADD_DEV = 2;
	
	@Override
	public void onEditClicked(int index, View view) {
		Intent intent = new Intent(DeviceListActivity.this, 
				EditDeviceActivity.class);
		intent.putExtra("mode", "EDIT_MODE");
		intent.putExtra("index", index);
		startActivityForResult(intent, ACTIVITY_CODE_EDIT_DEV);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch(requestCode){
			case ACTIVITY_CODE_ADD_DEV:
				// The device is added whenever an intent comes back, without checking resultCode.
				// It is appended to the shared list and stored under the current node id.
				if(intent != null){
					DeviceSensor dev = intent.getParcelableExtra("device");
					devList.add(dev);
					SqlPeripheral sql = new SqlPeripheral(DeviceListActivity.this, 
							MyAppContext.getInstance().getUserId_2());
					sql.insertPeripheral(dev, this.cur_device_id);
					if(adp != null){
						adp.notifyDataSetChanged();
					}
				}
				break;
			case ACTIVITY_CODE_EDIT_DEV:
				// Only redraws the list here. Nothing is written to the database in this branch.
				if(adp != null){
					adp.notifyDataSetChanged();
				}
				break;	
		}
	}

}
