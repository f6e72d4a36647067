/*
 * Lists the scenes of the app's current node, shows the locally stored copy first, then checks the
 * host for changes. Each command code sent with sendXmlCmd has a matching case in onSendCmdAnswer.
 * That method turns answers into Messages for handler, and onHandleMessage applies them to
 * sceneList, the adapter and the SqlScene table. Code 0xA0 fetches CRCs, 0x92 pages scenes, 0x91
 * triggers one scene, 0x90 deletes one and 0xCC deletes all. The SyncDataFromHost callbacks
 * onProcess, isUpdatingFor and onUpdateFinish are likewise turned into messages. sceneList is the
 * same object as the node's AlarmCenterParam.sceneList, so changes made here show in both.
 */
package com.melnevik.smart.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.melnevik.smart.adapters.SceneListAdapter;
import com.melnevik.smart.data.OperationError;
import com.melnevik.smart.data.Scene;
import com.melnevik.smart.sql.SqlFeatureValue;
import com.melnevik.smart.sql.SqlScene;
import com.melnevik.smart.utils.Utils;
import com.melnevik.smart.widgets.MyListView;
import com.melnevik.smart.widgets.MyNoticeDialog;
import com.melnevik.smart.widgets.MyProgressDialog;
import com.melnevik.smart.xmlparser.JsonParserError;
import com.melnevik.smart.xmlparser.JsonParserPeripheralList;
import com.melnevik.smart.xmlparser.JsonParserSceneList;
import com.melnevik.smarthome.R;
import com.melnevik.tasks.SyncDataFromHost;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class SceneListActivity extends BaseActivity implements View.OnClickListener, MyListView.OnLoadListener, AdapterView.OnItemClickListener, SceneListAdapter.IOnTriggerClickedListener, AdapterView.OnItemLongClickListener, SyncDataFromHost.IOnProcessedListener {
	MyListView listview = null;

	SceneListAdapter adp;

	private static final int START_SYNC_SCENELIST = 0;
	private static final int SYNC_SCENELIST_DONE = 1;
	private static final int SYNC_SCENELIST_ING = 2;
	/**
	 * Request codes for startActivityForResult. They share values with message codes such as
	 * SYNC_SCENELIST_DONE, but the two sets never meet in the same switch.
	 */
	private static final int ACTIVITY_RESULT_EDIT = 1;


	/**
	 * Four CRC strings from the 0xA0 answer, passed in order to syncAll.
	 */
	private String[] newCrcs = null;
	/**
	 * Rows per page in the list and in each 0x92 request, which asks for start through start + 4.
	 */
	private final int PAGE_SIZE = 5;
	private static final int NO_NEED_SYNC = 3;
	private static final int OPERATION_FAIL = 4;
	private static final int OPERATION_OK = 5;
	private static final int OPERATION_FAIL_FORMAT_ERR = 6;
	private static final int NEED_REFRESH = 7;
	private static final int DELETE_OK = 8;
	private static final int DELETE_FAIL_REASON = 9;
	private static final int CONTROL_SECNE_OK = 10;
	private static final int IS_SYNC_ITEM = 11;
	private static final int ACTIVITY_RESULT_ADD = 2;
	private static final int START_SYNC_ALL = 12;
	private static final int STOP_SYNC = 13;
	private static final int SYNC_DONE = 14;
	private String lastCrc = null;
	private String newCrc = null;
	private TextView tv_backtolast = null;
	private TextView tv_add = null;
	
	/**
	 * Holds one parsed 0x92 page between onSendCmdAnswer and onHandleMessage. The next page is
	 * requested only after this one is appended, so pages do not overwrite each other.
	 */
	List<Scene> tmpscenelist;
	List<Scene> sceneList = new ArrayList<Scene>();
	private String cur_device_id = null;
	
	private SyncDataFromHost syncHandler;

	/**
	 * Set when a single delete is confirmed and read by DELETE_OK to remove that row from the list
	 * and the database.
	 */
	int todelete_index;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_scene_list);
		tv_backtolast = (TextView) findViewById(R.id.backtolast);
		tv_add = (TextView) findViewById(R.id.addnew);

		tv_backtolast.setOnClickListener(this);
		tv_add.setOnClickListener(this);
		listview = (MyListView) findViewById(R.id.lv_devicelist);
		listview.setPageSize(PAGE_SIZE);
		listview.setOnLoadListener(this);
		listview.setRefreshEnable(false);
		listview.setOnItemClickListener(this);
		listview.setOnItemLongClickListener(this);
		
		// Without a current node there is nothing to list, so the screen closes and no command is
		// sent.
		if(MyAppContext.getInstance().getCurrentNode() == null) {
			finish();
		} else {
			cur_device_id = MyAppContext.getInstance().getCurrentNode().getGUID();
			initSceneList();
		}
	}
	protected void onResume() {
		super.onResume();
	}

	private void initSceneList() {
		if(MyAppContext.getInstance().getCurrentNode() != null) {
			SqlScene sql = new SqlScene(this, MyAppContext.getInstance().getUserId_2());
			// The database result becomes the node's list, and the next line makes sceneList that
			// same object.
			MyAppContext.getInstance().getCurrentNode().getAlarmCenterParam().sceneList = sql.getScenes(cur_device_id);
			sceneList = MyAppContext.getInstance().getCurrentNode().getAlarmCenterParam().sceneList;
			adp = new SceneListAdapter(this);
			adp.setData(sceneList);
			adp.setOnTriggerListener(this);
			listview.setAdapter(adp);
			// Asks the host for CRCs after the cached rows are already on screen.
			askSceneListCrc();
		}
	}

	private void askSceneListCrc() {
		sendXmlCmd(0xA0, 0xA0, "");
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backtolast:
			finish();
			break;
		case R.id.addnew:
			Intent intent = new Intent(this, EditSceneActivity.class);
			// The new scene comes back as the "scene" extra and is handled under
			// ACTIVITY_RESULT_ADD.
			intent.putExtra("mode", "ADD_MODE");
			startActivityForResult(intent, ACTIVITY_RESULT_ADD);
			break;
		}
	}

	@Override
	public void onLoad() {
		
	}

	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Scene scene = (Scene) adp.getItem(position);
		if(scene != null) {
			Intent intent = new Intent(this, EditSceneActivity.class);
			intent.putExtra("mode", "EDIT_MODE");
			// The edit screen receives only the list position, not the Scene object.
			intent.putExtra("index", position);
			startActivityForResult(intent, ACTIVITY_RESULT_EDIT);
		}		
	}

	@Override
	public void onTriggered(int index) {
		// The list position selects the row, but the command carries the scene's own index field.
		Scene scene = sceneList.get(index);
		sendXmlCmd(0x91, 0x91, 
				JsonParserSceneList.buildControlSceneJson(0x91, scene.index));
	}

	@Override
	public void onSendCmdAnswer(int res, String deviceID, String content,
			short cmd, short subCmd) {
		switch (cmd) {
		case 0x90:
			if(res == 0) {
				Message msg = new Message();
				msg.what = DELETE_OK;
				// A delete can return res 0 yet carry an error body. Replacing "error[" with "["
				// leaves the array JsonParserError reads, so "error[{...}]" becomes "[{...}]".
				// What is set to DELETE_FAIL_REASON before parsing, so a parse failure falls back
				// to OPERATION_FAIL.
				if(content != null && content.startsWith("error[")) {
					String s = content.replace("error[", "[");
					try {
						msg.what = DELETE_FAIL_REASON;
					    OperationError error = JsonParserError.getErrMessage(s);
					    Bundle b = new Bundle();
					    b.putString("message", error.toString());
					    b.putInt("reason", error.nReason);
					    b.putInt("type", error.nType);
					    b.putInt("index", error.nNumber);
					    msg.setData(b);
					} catch (JSONException e) {
						e.printStackTrace();
						msg.what = OPERATION_FAIL;
					}
				}
				handler.sendMessage(msg);
			} else {
				Message msg = new Message();
				msg.what = OPERATION_FAIL;
				msg.arg1 = res;
				handler.sendMessage(msg);
			}
			break;
		case 0x91:
			if(res == 0) {
				Message msg = new Message();
				msg.what = CONTROL_SECNE_OK;
				handler.sendMessage(msg);
			} else {
				Message msg = new Message();
				msg.what = OPERATION_FAIL;
				msg.arg1 = res;
				handler.sendMessage(msg);
			}
			break;
		case 0x92:
			if (res == 0) {
				JsonParserSceneList json = new JsonParserSceneList();
				try {
					tmpscenelist = json.parserXml(content);
					int sum = json.getSumCount();
					int index = json.getStartIndex();
					int count = json.getCount();
					Log.i("json", "size="+tmpscenelist.size());
					// More pages remain while start + count does not exceed sum. With sum 12 and
					// pages of 5, start 1 gives 6, so 6 to 10 is requested next. Start 6 gives 11,
					// so 11 to 15 is requested. Start 11 with count 2 gives 13, which is not below
					// 13, so the list is done.
					if ( index + count < sum + 1) {
						Message msg = new Message();
						msg.what = SYNC_SCENELIST_ING;
						msg.arg1 = sum;
						msg.arg2 = index + count;
						handler.sendMessage(msg);
						return;
					} else {						
						handler.sendEmptyMessage(SYNC_SCENELIST_DONE);
					}
				} catch (Exception e) {
					e.printStackTrace();	
					
					handler.sendEmptyMessage(OPERATION_FAIL_FORMAT_ERR);
					return;
				}
			} else {
				Message msg = new Message();
				msg.what = OPERATION_FAIL;
				msg.arg1 = res;
				handler.sendMessage(msg);
			}
			break;
		case 0xCC:
			if(res == 0) {
				// After a delete-all, the CRC check is repeated so the sync reloads the emptied
				// list.
				handler.sendEmptyMessage(NEED_REFRESH);
			} else {
				Message msg = new Message();
				msg.what = OPERATION_FAIL;
				msg.arg1 = res;
				handler.sendMessage(msg);
			}			
			break;			
		case 0xA0:
			if (res == 0) {
				JsonParserPeripheralList json = new JsonParserPeripheralList();
				newCrcs = json.parserCrcs(content);
				// A missing CRC array is reported as a plain failure even though res was 0.
				if (newCrcs == null) {
					Message msg = new Message();
					msg.what = OPERATION_FAIL;
					msg.arg1 = res;
					handler.sendMessage(msg);
					return;
				}
				syncHandler = new SyncDataFromHost(this, cur_device_id, MyAppContext.getInstance().getUserId_2());
				// True from syncAll means some data differs. The listener is attached before
				// start() so the sync's callbacks reach this screen; false means nothing changed.
				if(true == syncHandler.syncAll(newCrcs[0], 
											   newCrcs[1], 
											   newCrcs[2],
											   newCrcs[3],
											   null)) {
					syncHandler.setOnProcessedListener(this);
					syncHandler.start();
				} else {
					handler.sendEmptyMessage(NO_NEED_SYNC);
				}
			} else {
				Message msg = new Message();
				msg.what = OPERATION_FAIL;
				msg.arg1 = res;
				handler.sendMessage(msg);
			}
			break;
		}		
	}

	@Override
	public void onHandleMessage(Message msg) {
		switch (msg.what) {
		case SYNC_SCENELIST_DONE: {
			// The final 0x92 page is appended, then the whole list replaces the stored scenes for
			// this device.
			sceneList.addAll(tmpscenelist);
			adp.notifyDataSetChanged();
			listview.onLoadComplete();
			listview.setResultSize(1);
			SqlFeatureValue sqlnumber = new SqlFeatureValue(this, MyAppContext.getInstance().getUserId_2());
			sqlnumber.updateValue(MyAppContext.getInstance().getCurrentNode().getGUID(), SqlFeatureValue.SCENE_VALUE,
					newCrc);  
			SqlScene sql = new SqlScene(this, MyAppContext.getInstance().getUserId_2());
			sql.resetSceneList(sceneList, cur_device_id);
			MyAppContext.makeToast(R.string.done);
			break;}
		case SYNC_SCENELIST_ING:
			sceneList.addAll(tmpscenelist);
			adp.notifyDataSetChanged();
			// Asks for the next page starting where the last one ended; arg2 6 requests 6 through
			// 10.
			askSceneList(msg.arg2, msg.arg2 + PAGE_SIZE - 1);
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
			askSceneListCrc();
			break;
		case NO_NEED_SYNC:
			listview.onLoadComplete();
			listview.setResultSize(1);
			MyAppContext.makeToast(R.string.done);		
			break;
		case DELETE_OK: {
			// Removes the scene from the list first, then deletes the same Scene object from the
			// database.
			Scene scene = sceneList.get(todelete_index);
			sceneList.remove(todelete_index);
			SqlScene sql = new SqlScene(this, MyAppContext.getInstance().getUserId_2());
			sql.deleteScene(scene, cur_device_id);
			adp.notifyDataSetChanged();
			break;}
		case DELETE_FAIL_REASON:{
			int reason = msg.getData().getInt("reason");
			showDeleteError(reason, msg.getData().getString("message"));
			break;}
		case CONTROL_SECNE_OK:{
			// Shows a self-closing 2000 ms "executing" notice; the dialog dismisses itself from
			// its timeout.
			MyProgressDialog dialog = MyProgressDialog.createProgressDialog(this, false, 2000, 
					R.color.border_gray, new MyProgressDialog.OnTimeOutListener() {
				
				@Override
				public void onTimeOut(MyProgressDialog dialog) {
					dialog.dismiss();					
				}
			});
			dialog.setMessage(getString(R.string.isexecuting));
			dialog.show();
			break;	}	
		case IS_SYNC_ITEM:{
			int type = msg.arg1;
			// Types 1 to 5 map to resString[type - 1]; type 4, for example, shows R.string.scene.
			// Other types show no notice.
			if(type >= 1 &&  
			   type <= 5) {
				int[] resString = {R.string.device,
						           R.string.sensor,
						           R.string.room,
						           R.string.scene,
						           R.string.ifthen};
				Utils.showModalNotice(this, getString(R.string.isupdating) + getString(resString[type - 1]) + "..");
			}
			// Clears the scene rows while they are being resynced, so stale entries do not stay
			// visible.
			if(type == SyncDataFromHost.TYPE_SCENE) {
				sceneList.clear();
				adp.notifyDataSetChanged();
			}
            break;	}
		case START_SYNC_ALL:
			Utils.showModalNotice(this, getString(R.string.syncingdata));
			break;
		case STOP_SYNC:
			// A nonzero arg1 is the sync's failing result; both branches close the modal notice
			// first.
			if(msg.arg1 != 0) {
				Utils.dimissModalNotice();
				Utils.showMessage(this, getString(R.string.syncfailed));
			} else {
				Utils.dimissModalNotice();
				Utils.showMessage(this, getString(R.string.done));	
			}
			break;
		case SYNC_DONE: {
				SqlScene sql2 = new SqlScene(this, MyAppContext.getInstance().getUserId_2());
				// Reloads from the database the sync just wrote, then relinks the node to this new
				// list object.
				sceneList = sql2.getScenes(MyAppContext.getInstance().getCurrentNode().getGUID());
				adp.setData(sceneList);
				adp.notifyDataSetChanged();
				listview.onLoadComplete();
				listview.setResultSize(1);
				MyAppContext.makeToast(R.string.done);
				MyAppContext.getInstance().getCurrentNode().getAlarmCenterParam().sceneList = sceneList;	
				break;}	
		}
	}

	private void askSceneList(int start, int end) {
		String json = JsonParserSceneList.buildGetSceneListJson(0x92, start,
				end);
		sendXmlCmd(0x92, 0x92, json);
	}

	private void deleteScene(Scene scene) {

		sendXmlCmd(0x90, 0x90, JsonParserSceneList.buildDelScene(0x90, scene));

	}
	
	private void sendDeleteAllScene() {
		sendXmlCmd(0xcc, 0xcc, "");
	}
	
	/**
	 * Asks a second time before sending the delete-all command, because it removes every scene.
	 */
	private void deleteAllScene() {
		MyNoticeDialog dialog = new MyNoticeDialog(this);
		dialog.setTitle(getString(R.string.title_areyousure));
		dialog.setContent(getString(R.string.sure_delete));
		dialog.setOnResultGet(new MyNoticeDialog.IOnResultListener() {
			
			@Override
			public void onOkClicked() {
				sendDeleteAllScene();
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
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Out-of-range presses are consumed without a dialog; returning true also keeps the normal
		// click from firing.
		if(position >= sceneList.size() || position < 0) return true;
		MyNoticeDialog dialog = new MyNoticeDialog(this);
		dialog.setTitle(getString(R.string.title_areyousure));
		dialog.setContent(getString(R.string.sure_delete));
		// Confirm deletes this row, the middle button opens the delete-all prompt, and cancel does
		// nothing.
		dialog.setThreeButtons(getString(R.string.confirm), 
				getString(R.string.deleteall), 
				getString(R.string.cancel));
		dialog.setOnResultGet(new MyNoticeDialog.IOnResultListener() {
			
			@Override
			public void onOkClicked() {
				// Set only when the delete is sent, so that another row's press leaves it.
				todelete_index = position;
				// The list may shrink while the dialog is open, so the position is checked again
				// before it is read.
				if(todelete_index < sceneList.size()) {
					Scene scene = sceneList.get(todelete_index);
					deleteScene(scene);
				}
			}
			
			@Override
			public void onMiddleClicked() {
                deleteAllScene();
			}
			
			@Override
			public void onCancelClicked() {
				
			}
		});
		dialog.show();
		return true;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i("onActivityResult", "sceneListActivity: requestCode="+requestCode);
		switch(requestCode) {
		case ACTIVITY_RESULT_EDIT:
			// Rebinds and redraws the shared list without reading the result intent.
			adp.setData(sceneList);
			adp.notifyDataSetChanged();
			break;
		case ACTIVITY_RESULT_ADD:
			// A cancelled add returns no data or no scene, and then nothing is stored.
			if(data != null) {
				Scene scene = (Scene) data.getSerializableExtra("scene");
				if(scene != null) {

					sceneList.add(scene);
					SqlScene sql = new SqlScene(this, MyAppContext.getInstance().getUserId_2());
					sql.insertScene(scene, cur_device_id);
					adp.notifyDataSetChanged();
				}
			}
			break;
		}
	}

	private void showDeleteError(int reason, String message) {
		MyNoticeDialog dialog = new MyNoticeDialog(this);
		dialog.setTitle(getString(R.string.confirm));
		dialog.setOnlyOkButton();
		dialog.setContent(message);
		dialog.setOnResultGet(new MyNoticeDialog.IOnResultListener() {
			
			@Override
			public void onOkClicked() {
				// Dismissing a delete error restarts the CRC check so the list matches the host
				// again.
				askSceneListCrc();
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
	public void onProcess(boolean start, int res) {
		// Start shows the syncing notice; the end message carries the sync result for STOP_SYNC.
		if(start) {
	    	handler.sendEmptyMessage(START_SYNC_ALL);
	    } else {
	    	Message msg = new Message();
	    	msg.what = STOP_SYNC;
	    	msg.arg1 = res;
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
		Log.i("ifttt", "onUpdateFinish type="+type);
		// Only the scene type reloads this list; finishing other data types changes nothing here.
		if(type == SyncDataFromHost.TYPE_SCENE) {
			handler.sendEmptyMessage(SYNC_DONE);
		}
	}
}
