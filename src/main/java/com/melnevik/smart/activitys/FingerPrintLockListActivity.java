/*
 * Shows the fingerprint locks attached to the current node, first from the local database and then
 * kept in step with the host by comparing a list checksum. onCreate shows the cached list and
 * sends command 160 for the host's checksum. Replies arrive in onSendCmdAnswer, which turns them
 * into message codes posted to handler, and onHandleMessage then changes devList, the views and
 * the database. When the stored checksum is empty or differs, the list is cleared and refetched in
 * pages of PAGE_SIZE through command 165 until the reported total is reached, and then saved with
 * the new checksum. Deleting one lock (131), clearing all (223) and renaming (166) follow the same
 * send, answer and message path.
 */
package com.melnevik.smart.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.melnevik.smart.adapters.FingerPrintLockListAdp;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.data.OperationError;
import com.melnevik.smart.sql.SqlFeatureValue;
import com.melnevik.smart.sql.SqlFingerPrintLock;
import com.melnevik.smart.widgets.MyListView;
import com.melnevik.smart.widgets.MyNoticeDialog;
import com.melnevik.smart.widgets.MyProgressDialog;
import com.melnevik.smart.widgets.MyTextEntryDialog;
import com.melnevik.smart.xmlparser.JsonParserAreaList;
import com.melnevik.smart.xmlparser.JsonParserError;
import com.melnevik.smart.xmlparser.JsonParserPeripheralList;
import com.melnevik.smarthome.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class FingerPrintLockListActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		MyListView.OnLoadListener, FingerPrintLockListAdp.IOnButtonClick, MyTextEntryDialog.IOnTextSetListener
{
	/**
	 * Number of entries asked for per 165 request; the list view is also given it as its page
	 * size.
	 */
	static final int PAGE_SIZE = 10;
	
	FingerPrintLockListAdp adapter;
	MyAppContext appcontext;
	MyProgressDialog progressdialog;
	private MyNoticeDialog dialog_notice;
	
	TextView tv_add;
	TextView tv_back;

	/**
	 * Message codes posted by onSendCmdAnswer and notifyZoneListChanged and dispatched in
	 * onHandleMessage.
	 */
	private final static int START_SYNC_DEVLIST = 10;
	private final static int SYNC_DEVLIST_DONE = 11;
	private final static int SYNC_DEVLIST_ING = 12;
	private final static int NO_NEED_SYNC = 13;
	private final static int OPERATION_FAIL = 14;
	private final static int OPERATION_OK = 15;
	private final static int OPERATION_FAIL_FORMAT_ERR = 16;
	private final static int NEED_REFRESH = 17;
	private final static int DELETE_OK = 18;
	private final static int DELETE_FAIL_REASON = 19;
	private final static int LAN_MESSAGE = 20;
	
	MyListView arealist = null;
	/**
	 * Page parsed from the latest 165 answer, kept until SYNC_DEVLIST_ING or SYNC_DEVLIST_DONE
	 * appends it to devList.
	 */
	List<DeviceSensor> tmpdevlist;
	/**
	 * The stored checksum is replaced by newCrc only after a full sync, so a sync cut off halfway
	 * leaves the old value and the next check starts over.
	 */
	private String lastCrc = null;
	private String newCrc = null;
	/**
	 * Handed to the adapter in initDeviceList; after that it is only changed in place and followed
	 * by notifyDataSetChanged, and list positions index into it.
	 */
	private List<DeviceSensor> devList = new ArrayList<DeviceSensor>();
	/**
	 * True while the add screen is open; a LAN notice with cmd 2 shows the new-zone dialog only
	 * then, and onResume clears it.
	 */
	boolean isInAddnewActivity = false;
	List<DeviceSensor> loadingData = null;
	/**
	 * Node GUID set in initDeviceList and used as the key for every database write; it stays null
	 * if no node was current then.
	 */
	private String cur_device_id;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zone_attribution_layout);
		appcontext = MyAppContext.getInstance();
		dialog_notice = new MyNoticeDialog(this);
		
		arealist = (MyListView) findViewById(R.id.lv_arealist);
		tv_add = (TextView) findViewById(R.id.addnew);
		tv_back = (TextView) findViewById(R.id.backtolast);
		tv_back.setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.tv_title)).setText(R.string.fingerprint_lock);
		
		tv_add.setOnClickListener(this);
		tv_back.setOnClickListener(this);
		
		arealist.setRefreshEnable(false);
		adapter = new FingerPrintLockListAdp(this, true);
		adapter.setListener(this);
		arealist.setPageSize(PAGE_SIZE);
		arealist.setOnItemClickListener(this);
		arealist.setOnItemLongClickListener(this);
		arealist.setAdapter(adapter);
		arealist.setOnLoadListener(this);
		arealist.setAdapter(adapter);
		
		// The cached list is shown first so the screen is not empty while the checksum check
		// decides whether to refetch.
		initDeviceList();
		askSensorListCrc();
	}

	/**
	 * Reads the cached locks for the current node, keyed by user and node GUID; with no current
	 * node devList stays empty and the adapter is not given it.
	 */
	public void initDeviceList()
	{
		// 本地数据库初始化
		if (MyAppContext.getInstance().getCurrentNode() != null)
		{
			cur_device_id = MyAppContext.getInstance().getCurrentNode().getGUID();
			SqlFingerPrintLock sql = new SqlFingerPrintLock(this, MyAppContext.getInstance().getUserId_2());
			devList = sql.getSensors(cur_device_id);
			Log.i("sql", "initDeviceList devList.size=" + devList.size());
			adapter.setData(devList);
			adapter.notifyDataSetChanged();
		}
	}

	// 查询指纹锁列表CRC
	public void askSensorListCrc()
	{
		// Command 160 takes no body; its answer carries the checksum compared in onSendCmdAnswer.
		sendXmlCmd(160, 160, "");
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		// Coming back from the add screen ends the window in which a LAN add notice opens a
		// dialog.
		isInAddnewActivity = false;
		adapter.notifyDataSetChanged();
		super.onResume();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.backtolast:
			finish();
			break;
		case R.id.addnew:
			if (MyAppContext.getInstance().getCurrentNode()==null)
			{
				MyAppContext.makeToast(R.string.no_device);
				break;
			}
			// Request code 1; onActivityResult rechecks the checksum whatever the result, so an
			// added lock shows up.
			Intent intent = new Intent(this, SubDetectorSettingActivity.class);
			intent.putExtra("detectorDataIndex", -1);
			intent.putExtra("defaultDevice", 15);
			startActivityForResult(intent, 1);
			isInAddnewActivity = true;
			break;
		default:
			break;
		}
	}

	/**
	 * Position of the lock whose 131 delete is awaiting an answer; DELETE_OK removes this
	 * position, so only one pending delete is tracked at a time.
	 */
	private int mToDelIndex = -1;

	/**
	 * Sends the lock's zone number, not its list position; the local entry and database row are
	 * removed only when the answer posts DELETE_OK. Always returns 0.
	 */
	private int deleteSensor(final int index)
	{
		mToDelIndex = index;
		int number = getZoneNumberByIndex(index);
		sendXmlCmd(131, 131, JsonParserAreaList.buildDeleteArea(131, number));
		return 0;
	}

	/**
	 * Out-of-range positions give zone number 0.
	 */
	private int getZoneNumberByIndex(int index)
	{
		if (index < devList.size() && index >= 0)
		{
			return devList.get(index).index;
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Reason 1 makes the OK button recheck the checksum, which refetches the list if the host's
	 * copy changed.
	 */
	private void showDeleteError(int reason, String message)
	{
		MyNoticeDialog dialog = new MyNoticeDialog(this);
		dialog.setTitle(getString(R.string.confirm));
		dialog.setOnlyOkButton();
		dialog.setContent(message);

		dialog.setOnResultGet(new MyNoticeDialog.IOnResultListener()
		{
			@Override
			public void onOkClicked()
			{
				if (reason == 1)
				{
					askSensorListCrc(); // 重新获取一下
				}
			}

			@Override
			public void onCancelClicked()
			{
			}

			@Override
			public void onMiddleClicked()
			{

			}
		});
		dialog.show();
	}

	/**
	 * Start and end are inclusive entry numbers starting at 1: the first page is 1 to 10, the next
	 * 11 to 20 with PAGE_SIZE 10.
	 */
	private void askDeviceList(int start, int end)
	{
		sendXmlCmd(165, 165, JsonParserAreaList.buildAskArea(165, start, end));
		Log.i("json", "askDeviceList==");

	}

	// 发送清空所有传感器的请求包
	private void sendDelAllSensor()
	{
		// Command 223 clears every sensor on the host; its answer posts NEED_REFRESH for a full
		// resync.
		sendXmlCmd(223, 223, "");
	}

	// 确定清空主机所有下挂传感器
	private void deleteAllSensor()
	{
		MyNoticeDialog dialog = new MyNoticeDialog(this);
		dialog.setTitle(getString(R.string.title_areyousure));
		dialog.setContent(getString(R.string.content_delete_sensor));
		dialog.setOnResultGet(new MyNoticeDialog.IOnResultListener()
		{
			@Override
			public void onOkClicked()
			{
				sendDelAllSensor();
			}

			@Override
			public void onCancelClicked()
			{
			}

			@Override
			public void onMiddleClicked()
			{
			}
		});
		dialog.show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		Log.i("ZoneAttrFragment", "onItemClick");
		if (position < adapter.getCount())
		{
			Intent intent = new Intent(this, FPLockPersonNameActivity.class);
			DeviceSensor fp = devList.get(position);
			intent.putExtra("index", fp.index);
			intent.putExtra("name", fp.name);
			startActivity(intent);
		}
	}

	@Override
	public void onLoad()
	{
	}

	/**
	 * Position captured when the long-press dialog opens, read by its OK button.
	 */
	private int todelete_index;

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		if (position < devList.size() && position >= 0)
		{
			MyNoticeDialog dialog = new MyNoticeDialog(this);
			dialog.setTitle(getString(R.string.title_areyousure));
			dialog.setContent(getString(R.string.content_delete_sensor));
			// Confirm deletes the pressed lock; the middle button opens a second confirmation
			// before clearing all.
			dialog.setThreeButtons(getString(R.string.confirm),
					getString(R.string.deleteall),
					getString(R.string.cancel));
			todelete_index = position;
			dialog.setOnResultGet(new MyNoticeDialog.IOnResultListener()
			{
				@Override
				public void onOkClicked()
				{
					deleteSensor(todelete_index);
				}

				@Override
				public void onCancelClicked()
				{
				}

				@Override
				public void onMiddleClicked()
				{
					deleteAllSensor();
				}
			});
			dialog.show();
		}
		// Returning true consumes the long press, so no item click follows it.
		return true;
	}

	private void sendSetFingerPrintLockNameCmd(int index, DeviceSensor dev)
	{
		// The body is built from dev, which already holds the new name.
		String json = JsonParserAreaList.buildSingleArea(166, dev);
		sendXmlCmd(166, 166, json);
	}

	/**
	 * 当新增或删除防区属性后，调用这里同步列表
	 */
	public void notifyZoneListChanged(int cmd, String deviceId, int zoneNo, String zoneName, int zoneType)
	{
		Message msg = new Message();
		msg.what = LAN_MESSAGE;

		Bundle data = new Bundle();
		data.putInt("cmd", cmd);
		data.putString("zoneName", zoneName);
		data.putInt("zoneNo", zoneNo);
		data.putString("deviceId", deviceId);
		data.putInt("zoneType", zoneType);
		msg.setData(data);
		handler.sendMessage(msg);
	}

	@Override
	public void onSendCmdAnswer(int errorCode, String deviceId,
			String extraData, short cmdId, short cmdIdx)
	{
		switch (cmdId)
		{
		case 131:
			// A zero error code can still carry a refusal prefixed "error["; it is rewritten to a
			// plain JSON array for the error parser. If parsing fails the message keeps
			// DELETE_FAIL_REASON with no data, so reason reads 0 and no recheck is offered.
			if (errorCode == 0)
			{
				Message msg = new Message();
				msg.what = DELETE_OK;

				if (extraData != null && extraData.startsWith("error["))
				{
					String s = extraData.replace("error[", "[");
					try
					{
						msg.what = DELETE_FAIL_REASON;
						OperationError error = JsonParserError.getErrMessage(s);
						Bundle data = new Bundle();
						data.putString("message", error.toString());
						data.putInt("reason", error.nReason);
						data.putInt("type", error.nType);
						data.putInt("index", error.nNumber);
						msg.setData(data);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
				handler.sendMessage(msg);
			}
			else
			{
				handler.sendEmptyMessage(OPERATION_FAIL);
			}
			break;
		case 160:
			if (errorCode == 0)
			{
				newCrc = new JsonParserPeripheralList().parserCrc(extraData, 5);
				SqlFeatureValue sqlnumber = new SqlFeatureValue(
						appcontext,
						MyAppContext.getInstance().getUserId_2());
				lastCrc = sqlnumber.getValue(MyAppContext.getInstance().getCurrentNode().getGUID(),
						SqlFeatureValue.FINP_VALUE);
				Log.i("json", "lastcrc=" + lastCrc + " newCrc=" + newCrc);
				if (newCrc == null)
				{
					Message msg = new Message();
					msg.what = OPERATION_FAIL;
					msg.arg1 = errorCode;
					handler.sendMessage(msg);
				}
				else if (lastCrc.equalsIgnoreCase(newCrc) && !lastCrc.equals(""))
				{
					handler.sendEmptyMessage(NO_NEED_SYNC);
				}
				else
				{
					handler.sendEmptyMessage(START_SYNC_DEVLIST);
					Log.i("json", "START_SYNC_FingerPrintLIST=======");
				}
			}
			else
			{
				Message msg = new Message();
				msg.what = OPERATION_FAIL;
				msg.arg1 = errorCode;
				handler.sendMessage(msg);
			}
			break;
		case 165:
			if (errorCode == 0)
			{
				JsonParserPeripheralList json = new JsonParserPeripheralList();
				try
				{
					tmpdevlist = json.parserPeripheralList(extraData);
					int sum = json.getSumCount();
					int index = json.getStartIndex();
					int count = json.getCount();
					Log.i("json", "size=" + tmpdevlist.size());
					// More pages remain while the next entry number is within the total. With sum
					// 25: start 1, count 10 gives 11 < 26 and asks from 11; start 21, count 5
					// gives 26 < 26, which is false, so the sync ends.
					if (index + count < sum + 1)
					{
						Message msg = new Message();
						msg.what = SYNC_DEVLIST_ING;
						msg.arg1 = sum;
						msg.arg2 = index + count;
						handler.sendMessage(msg);
					}
					else
					{
						handler.sendEmptyMessage(SYNC_DEVLIST_DONE);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					handler.sendEmptyMessage(OPERATION_FAIL_FORMAT_ERR);
				}
			}
			else
			{
				Message msg = new Message();
				msg.what = OPERATION_FAIL;
				msg.arg1 = errorCode;
				handler.sendMessage(msg);
			}
			break;

		case 166:
			if (errorCode == 0)
			{
				handler.sendEmptyMessage(OPERATION_OK);
			}
			else
			{
				handler.sendEmptyMessage(OPERATION_FAIL);
			}
			break;

		case 223:
			if (errorCode == 0)
			{
				handler.sendEmptyMessage(NEED_REFRESH);
			}
			else
			{
				handler.sendEmptyMessage(OPERATION_FAIL);
			}
			break;
		}
	}

	@Override
	public void onHandleMessage(Message msg)
	{
		switch (msg.what)
		{
		case START_SYNC_DEVLIST:
			// Cleared before paging so the appended pages do not repeat the cached entries.
			devList.clear();
			adapter.notifyDataSetChanged();
			MyAppContext.makeToast(R.string.needsyncdevicelist);
			Log.i("json", "START_SYNC_ sensor LIST********");
			askDeviceList(1, PAGE_SIZE);
			break;
		case SYNC_DEVLIST_DONE:
		{
			arealist.onLoadComplete();
			arealist.setResultSize(1);
			devList.addAll(tmpdevlist);
			adapter.notifyDataSetChanged();

			SqlFeatureValue sqlnumber = new SqlFeatureValue(this, MyAppContext.getInstance().getUserId_2());
			// The checksum and the whole lock table are stored only after the last page, so the
			// database never holds a partial list as current.
			sqlnumber.updateValue(MyAppContext.getInstance().getCurrentNode().getGUID(), SqlFeatureValue.FINP_VALUE, newCrc);
			SqlFingerPrintLock sql = new SqlFingerPrintLock(this, MyAppContext.getInstance().getUserId_2());
			sql.resetSensors(devList, cur_device_id);
			MyAppContext.makeToast(R.string.done);
			break;
		}

		case SYNC_DEVLIST_ING:
			devList.addAll(tmpdevlist);
			adapter.notifyDataSetChanged();
			// Asks for the range that follows the page just added, e.g. arg2 11 asks for 11 to 20.
			askDeviceList(msg.arg2, msg.arg2
					+ PAGE_SIZE - 1);
			break;

		case NO_NEED_SYNC:
			arealist.onLoadComplete();
			arealist.setResultSize(1);
			MyAppContext.makeToast(R.string.done);
			break;
		case OPERATION_FAIL:
			MyAppContext.makeToast(R.string.fail);
			break;
		case OPERATION_FAIL_FORMAT_ERR:
			MyAppContext.makeToast(R.string.formaterror);
			break;
		case OPERATION_OK:
			MyAppContext.makeToast(R.string.ok);
			break;

		case NEED_REFRESH:
			askSensorListCrc(); //需要重新同步了，无法根据上次数据进行改动
			break;

		case DELETE_OK:
			// Removes the database row before the list entry, since the row is found from the
			// entry being removed.
			if (mToDelIndex < devList.size())
			{
				DeviceSensor dev = devList.get(mToDelIndex);
				SqlFingerPrintLock sql = new SqlFingerPrintLock(
						this,
						MyAppContext.getInstance().getUserId_2());
				sql.deleteSensor(dev, cur_device_id);
				devList.remove(mToDelIndex);
				adapter.notifyDataSetChanged();
			}
			break;

		case DELETE_FAIL_REASON:
			int reason = msg.getData().getInt("reason");
			showDeleteError(reason, msg.getData().getString("message"));
			break;

		case LAN_MESSAGE:
			int cmd = msg.getData().getInt("cmd");
			// Only cmd 2 while the add screen is open prompts for a refetch.
			if (cmd == 2 && isInAddnewActivity)
			{
				showNoticeDialog();
			}
			break;
		}
	}

	private void showNoticeDialog()
	{
		dialog_notice.setTitle(getString(R.string.notice));
		dialog_notice.setContent(getString(R.string.notice_new_zone));
		dialog_notice.setOnResultGet(new MyNoticeDialog.IOnResultListener() {
			@Override
			public void onOkClicked()
			{
				askSensorListCrc(); //这里会重新获取
			}

			@Override
			public void onCancelClicked()
			{
			}

			@Override
			public void onMiddleClicked()
			{

			}
		});
		dialog_notice.show();
	}

	@Override
	public void onEditClicked(int position)
	{
		// The position is passed as the dialog's identifier and comes back as identify in
		// onTextSet.
		String name = devList.get(position).name;
		MyTextEntryDialog entry = new MyTextEntryDialog(this, position, getString(R.string.edit), name);
		entry.setOnTextSetListener(this);
		entry.show();
	}

	@Override
	public void onSaveClicked(int position, String name)
	{
		// The name is changed locally before the host answers; a failed 166 answer only shows a
		// toast and does not restore the old name.
		DeviceSensor dev = devList.get(position);
		dev.name = name;
		adapter.notifyDataSetChanged();
		sendSetFingerPrintLockNameCmd(position, dev);
	}

	@Override
	public void onTextSet(int identify, String content)
	{
		int position = identify;
		DeviceSensor dev = devList.get(position);
		dev.name = content;
		adapter.notifyDataSetChanged();
		sendSetFingerPrintLockNameCmd(position, dev);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs for every result, including a cancelled add, so the list is checked again each
		// time.
		askSensorListCrc();
	}

}
