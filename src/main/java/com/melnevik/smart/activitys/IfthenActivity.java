/*
 * Shows the if-then rules of the current node and keeps them matched with the host. initIfthenList
 * loads the rules, scenes, peripherals and sensors from the local database into the adapter, then
 * asks the host for settings CRCs. If SyncDataFromHost reports a difference, it runs a sync whose
 * callbacks are posted as message codes and handled in onHandleMessage. That handler rebuilds the
 * list and rewrites the local table. Long-press deletes, delete-all, enable toggles and results
 * from EditIfthenActivity send commands or edit ifthenList. The same list object is also held by
 * the node's alarm-center parameters.
 */
package com.melnevik.smart.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.melnevik.smart.adapters.IfthenListAdapter;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.data.Ifthen;
import com.melnevik.smart.data.OperationError;
import com.melnevik.smart.data.Scene;
import com.melnevik.smart.sql.SqlIfthen;
import com.melnevik.smart.sql.SqlPeripheral;
import com.melnevik.smart.sql.SqlScene;
import com.melnevik.smart.sql.SqlSensor;
import com.melnevik.smart.utils.Utils;
import com.melnevik.smart.widgets.MyListView;
import com.melnevik.smart.widgets.MyNoticeDialog;
import com.melnevik.smart.xmlparser.JsonParserError;
import com.melnevik.smart.xmlparser.JsonParserIfthenList;
import com.melnevik.smart.xmlparser.JsonParserPeripheralList;
import com.melnevik.smarthome.R;
import com.melnevik.tasks.SyncDataFromHost;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class IfthenActivity extends BaseActivity implements
		View.OnClickListener,
		MyListView.OnLoadListener,
		AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener,
		SyncDataFromHost.IOnProcessedListener,
		IfthenListAdapter.IOnEnableChangedListener{
	/**
	 * Message codes for handler. START_SYNC_ALL to STOP_SYNC and IS_SYNC_ITEM come from the sync
	 * callbacks. The others come from command answers in onSendCmdAnswer.
	 */
	private final static int START_SYNC_ALL = 0;
	private final static int SYNC_DONE = 1;
	private final static int SYNC_FAILED = 2;
	private final static int STOP_SYNC = 3;
	
	private final static int NO_NEED_SYNC = 4;
	private final static int OPERATION_FAIL = 5;
	private final static int OPERATION_OK = 6;
	
	private final static int NEED_REFRESH = 7;
	private final static int IS_SYNC_ITEM = 8;
	private final static int DELETE_OK = 9;
	
	private final static int START_SYNC_IFTTT = 10;
	private final static int DELETE_FAIL_REASON = 11;
	
	MyListView listview = null;
	IfthenListAdapter adp;
	private final int PAGE_SIZE = 10; //列表页一页的数量
	private SyncDataFromHost syncHandler;
	private String[] newCrcs = null;

	private TextView tv_backtolast = null;
	private TextView tv_add = null;

	/**
	 * Request codes given to startActivityForResult. onActivityResult switches on them.
	 */
	private final static int ACTIVITY_RESULT_EDIT = 1;
	private final static int ACTIVITY_RESULT_ADD = 2;
	
	/**
	 * Rules delivered by the sync in onUpdateFinish. They are held here until SYNC_DONE copies
	 * them into ifthenList.
	 */
	List<Ifthen> tmpifthenList;
	
	/**
	 * After initIfthenList this is the very list stored on the current node, so adding to,
	 * removing from or clearing it also changes the node's copy.
	 */
	List<Ifthen> ifthenList = new ArrayList<Ifthen>();
	
	/**
	 * GUID of the current node. It keys every local database query and write on this screen.
	 */
	private String cur_device_id = null;
	
	/**
	 * Row position whose delete answer is pending. DELETE_OK reads it to know which rule to drop.
	 */
	private int todelete_index;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ifthen_list);

		tv_backtolast = (TextView)findViewById(R.id.backtolast);
		tv_add = (TextView)findViewById(R.id.addnew);
		
		tv_backtolast.setOnClickListener(this);
		tv_add.setOnClickListener(this);
		
		listview = (MyListView) findViewById(R.id.lv_ifthenlist);
		listview.setPageSize(PAGE_SIZE);
		listview.setOnLoadListener(this);
		listview.setRefreshEnable(false);
		listview.setOnItemClickListener(this);
		listview.setOnItemLongClickListener(this);
		
		// With no current node the activity finishes before initIfthenList runs, so adp and
		// cur_device_id stay null.
		if (MyAppContext.getInstance().getCurrentNode() == null) {
			finish();
		}else {
			cur_device_id = MyAppContext.getInstance().getCurrentNode().getGUID();
			initIfthenList();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void initIfthenList() {
		SqlIfthen sql = new SqlIfthen(this,MyAppContext.getInstance().getUserId_2());
		// The node and the screen share one list, so edits by position find the rule shown there.
		MyAppContext.getInstance().getCurrentNode().getAlarmCenterParam().iftttList = sql.getIfttts(cur_device_id);
		ifthenList = MyAppContext.getInstance().getCurrentNode().getAlarmCenterParam().iftttList;
		
		SqlSensor sensorsql = new SqlSensor(this,MyAppContext.getInstance().getUserId_2());
		List<DeviceSensor> sensorlist = sensorsql.getSensors(cur_device_id);
		
		SqlPeripheral devsql = new SqlPeripheral(this,MyAppContext.getInstance().getUserId_2());
		List<DeviceSensor> devlist = devsql.getPeripherals(cur_device_id);
		
		SqlScene scenesql = new SqlScene(this,MyAppContext.getInstance().getUserId_2());
		List<Scene> scenelist = scenesql.getScenes(cur_device_id);
		
		// The adapter also gets scenes, peripherals and sensors so it can draw each rule's
		// conditions and actions. It reports enable switches back through onEnableChanged.
		adp = new IfthenListAdapter(this);
		adp.setDataEx(ifthenList,scenelist,devlist,sensorlist);
		adp.setOnEnableChangedListener(this);
		listview.setAdapter(adp);
		
		// The local copy is shown first; the CRC query then decides whether a host sync is needed.
		askCrc();
	}
	
	private void askCrc() {
		sendXmlCmd(160,160,"");
	}

	@Override
	public void onSendCmdAnswer(int errorCode, String deviceId,String extraData, short cmdId, short cmdIdx) {
		Message msg;
				
		switch (cmdId) {
		case 154://发布一个ifttt项目的使能状态
			if (errorCode == 0) {
				handler.sendEmptyMessage(OPERATION_OK);
			}else {
				msg = new Message();
				msg.what = OPERATION_FAIL;
				msg.arg1 = errorCode;
				handler.sendMessage(msg);
			}
			break;
		case 160://查询setting的crc值
			if (errorCode == 0) {
				JsonParserPeripheralList json = new JsonParserPeripheralList();
				newCrcs = json.parserCrcs(extraData);
				// A new SyncDataFromHost is built for each CRC answer. syncAll compares the five
				// returned CRCs and returns true only when something must be fetched. The listener
				// is set before start so the first progress callback reaches this activity.
				syncHandler = new SyncDataFromHost(this,cur_device_id,MyAppContext.getInstance().getUserId_2());
				if(true == syncHandler.syncAll(newCrcs[0], newCrcs[1], newCrcs[2], newCrcs[3], newCrcs[4])){
					syncHandler.setOnProcessedListener(this);
					syncHandler.start();
				}
				else{
					handler.sendEmptyMessage(NO_NEED_SYNC);
				}
			}else {
				msg = new Message();
				msg.what = OPERATION_FAIL;
				msg.arg1 = errorCode;
				handler.sendMessage(msg);
			}
			break;
		// Command 205 is the delete-all request. On success the list is not cleared locally;
		// NEED_REFRESH asks the CRCs again so the sync reloads it.
		case 205:
			if (errorCode == 0) {
				handler.sendEmptyMessage(NEED_REFRESH);
			}else {
				msg = new Message();
				msg.what = OPERATION_FAIL;
				msg.arg1 = errorCode;
				handler.sendMessage(msg);
			}
			break;
		case 151:
			if(errorCode == 0){
				msg = new Message();
				msg.what = DELETE_OK;
				// An answer with errorCode 0 can still carry a refusal. For example "error[{...}]"
				// becomes "[{...}]" so JsonParserError can read it as a JSON array.
				if(extraData != null && extraData.startsWith("error[")){
					String s = extraData.replace("error[", "[");
					
					try {
						// what is set before parsing. If parsing throws, the refusal is reported as
						// a plain failure.
						msg.what = DELETE_FAIL_REASON;
						OperationError error = JsonParserError.getErrMessage(s);
						Bundle data = new Bundle();
						data.putString("message", error.toString());
						data.putInt("reason", error.nReason);
						//type：操作的类型。0：unknown，1：device，2：sensor，3：room，4：scene，5：ifttt，
						//index：第几个sensor出错
						data.putInt("type", error.nType);
						data.putInt("index", error.nNumber);
						msg.setData(data);
					} catch (JSONException e) {
						e.printStackTrace();
						msg.what = OPERATION_FAIL;
					}
				}
				handler.sendMessage(msg);
			}
			else {
				msg = new Message();
				msg.what = OPERATION_FAIL;
				msg.arg1 = errorCode;
				handler.sendMessage(msg);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onHandleMessage(Message msg) {
		switch (msg.what) {
		case START_SYNC_ALL:
			Utils.showModalNotice(this, getString(R.string.syncingdata));
			break;
		case SYNC_DONE:
			// IS_SYNC_ITEM for TYPE_IFTTT cleared ifthenList beforehand, so addAll replaces the
			// rules rather than appending to them.
			ifthenList.addAll(tmpifthenList);
			String uid = MyAppContext.getInstance().getUserId_2();
			// Scenes, peripherals and sensors are read again because the same sync may have
			// rewritten their tables.
			adp.setDataEx(ifthenList, new SqlScene(this, uid).getScenes(cur_device_id),
					new SqlPeripheral(this, uid).getPeripherals(cur_device_id), new SqlSensor(this, uid).getSensors(cur_device_id));
			adp.notifyDataSetChanged();
			
			listview.onLoadComplete();
			listview.setResultSize(1);
			
			SqlIfthen sql = new SqlIfthen(this,MyAppContext.getInstance().getUserId_2());
			// The local table is rewritten to match the synced list, so the next launch starts
			// from host data.
			sql.resetIfthenList(ifthenList,cur_device_id);
			
			MyAppContext.makeToast(R.string.done);
			
			MyAppContext.getInstance().getCurrentNode().getAlarmCenterParam().iftttList = ifthenList;
			break;
		case SYNC_FAILED:
			Utils.dimissModalNotice();
			Utils.showMessage(this, getString(R.string.syncfailed));
			break;
		case STOP_SYNC:
			// arg1 carries the sync's error code. Any non-zero value is reported as a failed sync;
			// zero is reported as done.
			if (msg.arg1 != 0) {
				Utils.dimissModalNotice();
				Utils.showMessage(this, getString(R.string.syncfailed));
			}else {
				Utils.dimissModalNotice();
				Utils.showMessage(this, getString(R.string.done));
			}
			break;
		case NO_NEED_SYNC:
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
		case NEED_REFRESH:
			askCrc();
			break;
		case IS_SYNC_ITEM:
			int type = msg.arg1;

			// 1..5: device, sensor, room, scene, ifttt
			if(type>=1 && type <= 5){
				int[] typestrids = new int[]{
						R.string.device,
						R.string.sensor,
						R.string.room,
						R.string.scene,
						R.string.ifthen};
				// The type is mapped to a zero-based index. For example, type 3 picks
				// typestrids[2], R.string.room.
				Utils.showModalNotice(this, getString(R.string.isupdating)+getString(typestrids[type-1])+"..");
			}
			if(type == SyncDataFromHost.TYPE_IFTTT){
				// Clearing here empties the node's shared list too. The rules come back in
				// SYNC_DONE.
				ifthenList.clear();
				adp.notifyDataSetChanged();
			}
			break;
		case DELETE_OK:
			// todelete_index was set when the delete was sent. This removes the right rule only if
			// the list has not been reordered or cleared since.
			Ifthen ifthen = ifthenList.get(todelete_index);
			// The rule object is taken before removal so the same rule can be deleted from the
			// local table afterwards.
			ifthenList.remove(todelete_index);
			SqlIfthen sql2 = new SqlIfthen(this,MyAppContext.getInstance().getUserId_2());
			sql2.deleteIfthen(ifthen,cur_device_id);
			adp.notifyDataSetChanged();
			break;
		case DELETE_FAIL_REASON:{
			int reason = msg.getData().getInt("reason");
			String content = msg.getData().getString("message");
			showDeleteError(reason, content);
		}
		default:
			break;
		}
	}

	/**
	 * Shows the host's reason for refusing a delete. Pressing OK asks for the CRCs again, so the
	 * list is synced back to the host's state.
	 */
	private void showDeleteError(int reason, String message){
		MyNoticeDialog dialog = new MyNoticeDialog(this);
		dialog.setTitle(getString(R.string.confirm));
		dialog.setOnlyOkButton();
		dialog.setContent(message);
		dialog.setOnResultGet(new MyNoticeDialog.IOnResultListener(){

			@Override
			public void onOkClicked() {
				askCrc();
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

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		// Only the position is passed to the editor. The EDIT result is not read; the list is just
		// redrawn from ifthenList.
		Ifthen ifthen = (Ifthen) adp.getItem(position);
		if (ifthen != null) {
			Intent intent = new Intent(IfthenActivity.this,EditIfthenActivity.class);
    		intent.putExtra("mode", "EDIT_MODE");
    		intent.putExtra("index", position);
			startActivityForResult(intent, ACTIVITY_RESULT_EDIT);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position,long arg3) {
		// The bounds check keeps a press outside the rule rows from opening the dialog. Returning
		// true consumes the long press so onItemClick does not also fire.
		if (position < ifthenList.size() && position >= 0) {
			MyNoticeDialog dialog = new MyNoticeDialog(this);
			dialog.setTitle(getString(R.string.title_areyousure));
			dialog.setContent(getString(R.string.sure_delete));
			// Confirm deletes this rule, the middle button deletes every rule after a second
			// confirmation, and cancel does nothing.
			dialog.setThreeButtons(getString(R.string.confirm), getString(R.string.deleteall), getString(R.string.cancel));
			dialog.setOnResultGet(new MyNoticeDialog.IOnResultListener(){
	
				@Override
				public void onOkClicked() {//删除此对象
					// Set only when the delete is sent, so that another row's press leaves it.
					todelete_index = position;
					if(todelete_index<ifthenList.size()){
						Ifthen ifthen = ifthenList.get(todelete_index);
						deleteIfttt(ifthen);
					}
				}
	
				@Override
				public void onCancelClicked() {
					
				}

				@Override
				public void onMiddleClicked() {//删除所有联动项
					deleteAllIfttt();
				}
			});
			dialog.show();
		}
		
		return true;
	}
	
	protected void deleteIfttt(Ifthen ifthen) {
		// Only the command is sent here. The rule stays in the list and database until the 151
		// answer arrives as DELETE_OK.
		sendXmlCmd(151, 151, JsonParserIfthenList.buildDelIfthen(151, ifthen));
	}


	private void sendDeleteAllIfthen() {
		sendXmlCmd(205, 205, "");
	}
	/**
	 * Asks a second confirmation before sending command 205, because this removes every rule.
	 */
	protected void deleteAllIfttt() {
		MyNoticeDialog dialog = new MyNoticeDialog(this);
		dialog.setTitle(getString(R.string.title_areyousure));
		dialog.setContent(getString(R.string.content_delete_all));
		dialog.setOnResultGet(new MyNoticeDialog.IOnResultListener(){
	
			@Override
			public void onOkClicked() {//删除所有联动项
				sendDeleteAllIfthen();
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

	@Override
	public void onLoad() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backtolast:
			finish();
			break;
		case R.id.addnew:
			Intent intent = new Intent(IfthenActivity.this,EditIfthenActivity.class);
    		intent.putExtra("mode", "ADD_MODE");
			startActivityForResult(intent, ACTIVITY_RESULT_ADD);
			break;
		default:
			break;
		}
	}

	@Override
	public void onProcess(boolean start,int errorCode) {
		if(start){
			handler.sendEmptyMessage(START_SYNC_ALL);
		}
		else{
			Message msg = new Message();
			msg.what = STOP_SYNC;
			msg.arg1 = errorCode;
			handler.sendMessage(msg);
		}
	}

	@Override
	public void isUpdatingFor(int type) {
		Message msg = new Message();
		msg.what = IS_SYNC_ITEM;
		msg.arg1 = type;
		handler.sendMessage(msg);
	}

	@Override
	public void onUpdateFinish(int type, String crc, Object data) {
		Log.i("ifttt","onUpdateFinish type="+type);
		switch (type) {
		// Only the rule list is taken here. Other synced types need no change to this screen.
		case SyncDataFromHost.TYPE_IFTTT:
			tmpifthenList = (List<Ifthen>)data;
			handler.sendEmptyMessage(SYNC_DONE);
			break;
		default:
			break;
		}
	}

	@Override
	public void onEnableChanged(int index, boolean enable) {
		//发布一个ifft项目的使能状态
		Ifthen m_ifthen = ifthenList.get(index);
		if(m_ifthen != null)
		{
			// The flag is written into the rule object in the list as 1 or 0. The whole rule is
			// then sent with command 154, and the answer only shows a toast.
			m_ifthen.enable = (enable?1:0);
			sendXmlCmd(154,154,JsonParserIfthenList.buildAddOrSetIfthen(154, m_ifthen)); 
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case ACTIVITY_RESULT_ADD://新增
			// The intent is null when the editor closes without setting a result, and then nothing
			// is added.
			if (intent != null) {
				Ifthen m_ifthen = (Ifthen) intent.getSerializableExtra("ifthen");		
				Log.i("ifttt","ACTIVITY_RESULT_ADD [m_ifthen]="+m_ifthen);
				if(m_ifthen != null)
				{
					// The new rule is appended to the shared list and inserted into the local
					// table before the adapter redraws.
					ifthenList.add(m_ifthen);
					
					SqlIfthen sql = new SqlIfthen(this,MyAppContext.getInstance().getUserId_2());
					sql.insertIfttt(m_ifthen,cur_device_id);
					
					adp.notifyDataSetChanged();
				}
			}
			break;
		case ACTIVITY_RESULT_EDIT://编辑
			for (Ifthen m_ifthen : ifthenList) {		
				Log.i("ifttt","after ACTIVITY_RESULT_EDIT [m_ifthen]="+m_ifthen.toString());
			}		
			
			// The edit result is not read here. The adapter just redraws whatever ifthenList
			// holds.
			adp.notifyDataSetChanged();

			break;
		}
	}
}
