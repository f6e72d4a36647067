/*
 * Lets the user build a new scene or edit an existing one for the current node by moving
 * peripherals from a candidate list into a joined list. Each joined peripheral is backed by a
 * SceneAction in edit_scene at the same position. onCreate reads the mode and, in edit mode,
 * copies the cached scene; initGUI loads peripherals from SqlPeripheral and rebuilds the joined
 * list; refreshGUI binds both adapters. Save sends command 143 (add) or 148 (set), and
 * onSendCmdAnswer turns the answer into a handler message. onHandleMessage then returns the scene
 * as the result and closes.
 */
package com.melnevik.smart.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melnevik.smart.adapters.EditSceneActionsAdapter;
import com.melnevik.smart.adapters.EditSceneDevListAdapter;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.data.Scene;
import com.melnevik.smart.data.SceneAction;
import com.melnevik.smart.sql.SqlPeripheral;
import com.melnevik.smart.sql.SqlScene;
import com.melnevik.smart.utils.TsvUtil;
import com.melnevik.smart.widgets.MyListView;
import com.melnevik.smart.xmlparser.JsonParserReturnIndex;
import com.melnevik.smart.xmlparser.JsonParserSceneList;
import com.melnevik.smarthome.R;

import java.util.ArrayList;
import java.util.List;

public class EditSceneActivity extends BaseActivity implements View.OnClickListener,
		EditSceneActionsAdapter.IOnActionButtonClicked, EditSceneDevListAdapter.IOnJoinClicked {
	/**
	 * Codes posted to handler and dispatched by onHandleMessage: the first two come from command
	 * answers, NEED_REFRESH_LIST from the join and unjoin callbacks.
	 */
	private static final int OPERATION_OK = 0;
	private static final int OPERATION_FAIL = 1;
	private static final int NEED_REFRESH_LIST = 2;
	private TextView tv_backtolast = null;
	private TextView tv_add = null;
	private TextView tv_title = null;
	private EditSceneDevListAdapter adpdevlist = null;
	private EditSceneActionsAdapter adpaction = null;
	private MyListView lv_devtojoin;
	private EditText ed_scenename;
	private String cur_device_id;
	/**
	 * Peripherals of the current node as loaded from the database; joining copies a device into
	 * joineddev and never removes it from here.
	 */
	private List<DeviceSensor> tojoindev;
	/**
	 * Kept parallel to edit_scene.actions: element i is the peripheral of action i, so every add
	 * or remove must touch both lists at the same position.
	 */
	private List<DeviceSensor> joineddev;
	private MyListView lv_joineddev;
	/**
	 * Only "ADD_MODE" and "EDIT_MODE" are tested; initGUI sends any value other than "ADD_MODE"
	 * down its edit branch.
	 */
	private String m_mode;

	/**
	 * Working copy that is sent to the host and returned as the result; actionNum is tracked by
	 * hand and changed together with each add or remove on actions.
	 */
	Scene edit_scene = new Scene();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_scene);
		tv_backtolast = (TextView) findViewById(R.id.backtolast);
		tv_add = (TextView) findViewById(R.id.save);
		tv_title = (TextView) findViewById(R.id.tv_title);
		lv_devtojoin = (MyListView) findViewById(R.id.lv_devicelisttojoin);
		lv_joineddev = (MyListView) findViewById(R.id.lv_devicelistjoined);
		lv_devtojoin.setRefreshEnable(false);
		lv_devtojoin.setLoadEnable(false);
		lv_joineddev.setRefreshEnable(false);
		lv_joineddev.setLoadEnable(false);

		ed_scenename = (EditText) findViewById(R.id.ed_scenename);

		tv_backtolast.setOnClickListener(this);
		tv_add.setOnClickListener(this);

		Intent intent = getIntent();
		m_mode = intent.getStringExtra("mode");

		// Without a current node there is no device id to load peripherals or scenes for, so the
		// screen closes and the else branch, including initGUI, is skipped.
		if (MyAppContext.getInstance().getCurrentNode() == null) {
			this.finish();
		} else {
			cur_device_id = MyAppContext.getInstance().getCurrentNode()
					.getGUID();
			if (m_mode.equals("ADD_MODE")) {
				tv_title.setText(R.string.newscene);
			} else if (m_mode.equals("EDIT_MODE")) {
				tv_title.setText(R.string.editscene);
				tv_add.setText(R.string.save);
				// Defaults to 0 when the caller gives no index; onHandleMessage reads the same
				// extra again to put the saved scene back.
				int index = intent.getIntExtra("index", 0);
				// Reload the scene list from the database if the cached one is too short
				if (MyAppContext.getInstance().getCurrentNode()
						.getAlarmCenterParam().sceneList.size() <= index) {
					// For example, index 3 with only 3 cached scenes triggers a reload from the
					// database; if that still yields 3 or fewer, the screen closes.
					SqlScene sql = new SqlScene(EditSceneActivity.this,
							MyAppContext.getInstance().getUserId_2());
					MyAppContext.getInstance().getCurrentNode()
							.getAlarmCenterParam().sceneList = sql
							.getScenes(cur_device_id);
					if (MyAppContext.getInstance().getCurrentNode()
							.getAlarmCenterParam().sceneList.size() <= index) {
						this.finish();
						return;
					}
				}
				// The screen edits a copy; the host's confirmation puts it in the list.
				Scene cached = MyAppContext.getInstance().getCurrentNode()
						.getAlarmCenterParam().sceneList.get(index);
				// Each action is rebuilt as a new SceneAction rather than shared, so the copy's
				// action objects are separate from the cached scene's.
				edit_scene.index = cached.index;
				edit_scene.name = cached.name;
				for (SceneAction a : cached.actions)
					edit_scene.actions.add(new SceneAction(a.deviceId, a.nodeId, a.keyId, a.timeout, a.timeoutCmdId));
				edit_scene.actionNum = cached.actionNum;
			}

			initGUI();
		}
	}

	private void initGUI() {
		if (m_mode.equals("ADD_MODE")) {
			// In add mode the scene starts with no actions and the default name from
			// R.string.scene.
			adpdevlist = new EditSceneDevListAdapter(this);
			SqlPeripheral sql = new SqlPeripheral(EditSceneActivity.this,
					MyAppContext.getInstance().getUserId_2());
			tojoindev = sql.getPeripherals(cur_device_id);
			ed_scenename.setText(R.string.scene);
			Log.i("sql", "sql get tojoindev=" + tojoindev.size());
			joineddev = new ArrayList<DeviceSensor>();
			adpaction = new EditSceneActionsAdapter(this);
			adpdevlist.setOnJoinClickedListener(this);
			adpaction.seOnActionButtonClickedListener(this);


			refreshGUI();
		} else {
			adpdevlist = new EditSceneDevListAdapter(this);
			SqlPeripheral sql = new SqlPeripheral(EditSceneActivity.this,
					MyAppContext.getInstance().getUserId_2());
			tojoindev = sql.getPeripherals(cur_device_id);
			joineddev = new ArrayList<DeviceSensor>();
			// Match every scene action to its peripheral; an action whose peripheral is not in
			// the list is dropped, so that the two lists stay parallel.
			for (SceneAction action : new ArrayList<SceneAction>(edit_scene.actions)) {
				// The size before the search tells whether a match was added. Example: actions for
				// devices 5, 9, 5 with peripherals 5 and 7 give joineddev [5, 5], and the action
				// for 9 is removed with actionNum dropping by 1.
				int joined = joineddev.size();
				for (DeviceSensor dev : tojoindev) {
					if (dev.index == action.deviceId) {
						joineddev.add(dev);
						break;
					}
				}
				if (joineddev.size() == joined) {
					edit_scene.actions.remove(action);
					edit_scene.actionNum--;
				}
			}
			adpaction = new EditSceneActionsAdapter(this);
			ed_scenename.setText(edit_scene.name);
			adpdevlist.setOnJoinClickedListener(this);
			adpaction.seOnActionButtonClickedListener(this);
			refreshGUI();

		}

	}

	/**
	 * Both adapters get their data and are reattached on every refresh; the actions adapter
	 * receives joineddev and edit_scene together so its rows line up with the actions.
	 */
	private void refreshGUI() {
		adpdevlist.setData(tojoindev);
		lv_devtojoin.setAdapter(adpdevlist);
		adpdevlist.notifyDataSetChanged();
		adpaction.setData(joineddev, edit_scene);
		lv_joineddev.setAdapter(adpaction);
		adpaction.notifyDataSetChanged();
	}

	/**
	 * Only the name comes from the form; the actions are changed through the join and unjoin
	 * callbacks.
	 */
	private void getDataFromUi() {
		edit_scene.name = ed_scenename.getText().toString();
	}

	private void addNewScene() {
		getDataFromUi();
		// Any difference between the name and its filtered form means the name holds characters
		// the filter strips, so only a toast is shown and nothing is sent.
		if (!TsvUtil.StringFilter(edit_scene.name)
				.equals(edit_scene.name)) {
			MyAppContext.makeToast(R.string.string_no_special_char);
		} else {
			// 143: add scene command
			String xmlString = JsonParserSceneList.buildAddScene(
					143, edit_scene.actionNum,
					edit_scene.name, edit_scene.actions);
			// The answer comes back through onSendCmdAnswer with cmdId 143.
			sendXmlCmd(143, 143, xmlString);
		}

	}

	private void editScene() {
		getDataFromUi();
		if (!TsvUtil.StringFilter(edit_scene.name)
				.equals(edit_scene.name)) {
			MyAppContext.makeToast(R.string.string_no_special_char);
			return;
		} else {
			// 148: set scene command
			String xmlstring = JsonParserSceneList
					.buildSetSceneXml(148, edit_scene);
			sendXmlCmd(148, 148, xmlstring);
		}
	}

	/**
	 * Turns each answer into a handler message; onHandleMessage does the UI work.
	 */
	@Override
	public void onSendCmdAnswer(int errorCode, String deviceId,
			String extraData, short cmdId, short cmdIdx) {
		switch (cmdId) {
		case 143:
			if (errorCode == 0) {
				Message msg = new Message();
				msg.what = OPERATION_OK;
				if (extraData != null) {
					// A successful add may return the host's new scene index in extraData; when it
					// is missing or parses to -1, the scene keeps its previous index.
					int index = JsonParserReturnIndex.getIndex(extraData);
					if (index != -1) {
						edit_scene.index = index;
					}

				}
				handler.sendMessage(msg);
			} else {
				handler.sendEmptyMessage(EditSceneActivity.OPERATION_FAIL);
			}
			break;
		case 148:
			if (errorCode == 0) {
				handler.sendEmptyMessage(EditSceneActivity.OPERATION_OK);
			} else {
				handler.sendEmptyMessage(EditSceneActivity.OPERATION_FAIL);
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void onHandleMessage(Message msg) {
		switch (msg.what) {
		case OPERATION_OK:
			MyAppContext.makeToast(R.string.ok);
			if(m_mode.equals("ADD_MODE")){
				Intent data = new Intent();
				data.putExtra("scene", edit_scene);
				// Add mode only returns the scene with result code 1; edit mode below also
				// replaces the cached entry with edit_scene itself.
				setResult(1, data);
			}
			else if(m_mode.equals("EDIT_MODE")){
				Intent data = new Intent();
				data.putExtra("scene", edit_scene);
				setResult(1, data);
				// Re-reads the same "index" extra, with default 0, that onCreate used to pick the
				// scene.
				MyAppContext.getInstance().getCurrentNode().getAlarmCenterParam().sceneList
						.set(getIntent().getIntExtra("index", 0), edit_scene);
			}
			this.finish();
			break;
		case OPERATION_FAIL:
			MyAppContext.makeToast(R.string.fail);
			break;
		case NEED_REFRESH_LIST:
			// Posted by onJoinClicked and onUnJoinClicked after they change the lists.
			refreshGUI();
			break;

		default:
			break;
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backtolast:
			this.finish();
			break;
		case R.id.save:
			// For any other mode value, save does nothing.
			if (m_mode.equals("ADD_MODE")) {
				addNewScene();
			} else if (m_mode.equals("EDIT_MODE")) {
				editScene();
			}
			break;
		}
	}

	/**
	 * The index is a row of the joined list, and removing at the same position in both lists keeps
	 * them parallel. Example: joined [A, B, C] with unjoin 1 gives [A, C], and the action at 2
	 * moves to 1.
	 */
	@Override
	public void onUnJoinClicked(int index) {
		joineddev.remove(index);
		edit_scene.actions.remove(index);
		edit_scene.actionNum--;
		handler.sendEmptyMessage(NEED_REFRESH_LIST);
		Log.i("scene", "unjoin::joined dev size=" + joineddev.size()
				+ " actions=" + edit_scene.actions.size());
	}

	/**
	 * The index is a row of the candidate list; that list is unchanged, so the same device can be
	 * joined more than once.
	 */
	@Override
	public void onJoinClicked(int index) {
		DeviceSensor dev = tojoindev.get(index);
		joineddev.add(dev);
		edit_scene.actionNum++;
		// The action stores dev.index as its deviceId, which initGUI matches against dev.index on
		// the next edit; the other four fields start at 0.
		edit_scene.actions.add(new SceneAction(dev.index, 0, 0, 0, 0));
		handler.sendEmptyMessage(NEED_REFRESH_LIST);
		Log.i("scene", "join::joined dev size=" + joineddev.size()
				+ " actions=" + edit_scene.actions.size());
	}

}
