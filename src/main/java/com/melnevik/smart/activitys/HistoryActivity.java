/*
 * Shows the current device's history log as a paged list. On creation it asks the device for
 * entries 1 to 12 with command 200. Pages then load one at a time as the list requests more. Each
 * answer is parsed in onSendCmdAnswer and appended to logList, then forwarded as a message to
 * onHandleMessage, which refreshes the adapter or just ends the loading state. Once the parser
 * reports that everything has been downloaded, later load requests only show a toast.
 */
package com.melnevik.smart.activitys;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.melnevik.smart.adapters.HistoryRecordAdapter;
import com.melnevik.smart.data.HistoryLog;
import com.melnevik.smart.data.HistoryRecord;
import com.melnevik.smart.widgets.MyListView;
import com.melnevik.smart.xmlparser.JsonParserHistoryLog;
import com.melnevik.smarthome.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class HistoryActivity extends BaseActivity implements MyListView.OnLoadListener, MyListView.OnRefreshListener, View.OnClickListener {

	static final private int PAGE_SIZE = 12;
	TextView tv_backtolast = null;
	MyListView lv_history = null;

	HistoryRecordAdapter adapter = null;
	List<HistoryRecord> recordList = new LinkedList<HistoryRecord>();
	/**
	 * Holds every entry received so far, in arrival order; its size decides where the next page
	 * starts.
	 */
	List<HistoryLog> logList = new ArrayList<HistoryLog>();
	private String mdeviceName = null;

	/**
	 * Set once any answer reports that all history has been sent, and never cleared, so loading
	 * stops for the rest of this screen.
	 */
	private boolean mIsDownLoadAll = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_layout);
		MyAppContext mcontext = (MyAppContext) getApplication();
		mcontext.setCurrentActivity(this);

		
		tv_backtolast = (TextView) findViewById(R.id.backtolast);
		lv_history = (MyListView) findViewById(R.id.lv_history);
		adapter = new HistoryRecordAdapter(this);
		lv_history.setAdapter(adapter);

		lv_history.setOnLoadListener(this);
		lv_history.setRefreshEnable(false);
		lv_history.setPageSize(PAGE_SIZE);

		tv_backtolast.setOnClickListener(this);

		mdeviceName = MyAppContext.getInstance().getCurrentNode().getDeviceName();
		Log.i("historyactivity", String.valueOf(mdeviceName));

		// Without a device name no request is sent and the list stays empty.
		if (mdeviceName != null) {
			getHistoryFromDev(1, PAGE_SIZE);

		}

	}

	private void getHistoryFromDev(int start, int end) {
		// The same id 200 is matched as cmdId in the answer and as msg.what in the handler.
		String json = JsonParserHistoryLog.buildAskHistory(200, start, end);
		sendXmlCmd(200, 200, json);

	}

	private void showDataFromDevice() {

		// The whole accumulated list is passed each time, not just the newest page.
		adapter.setDataEx(logList, mdeviceName);
		adapter.notifyDataSetChanged();

		if (mIsDownLoadAll) {

			lv_history.setResultSize(0);
		}
		lv_history.onLoadComplete();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onRefresh() {

		lv_history.onRefreshComplete();
	}

	@Override
	public void onLoad() {
		if (mIsDownLoadAll) {
			Log.i("historyactivity", "historyactivity load all");
			MyAppContext.makeToast(R.string.toast_all_data_load);
			lv_history.setResultSize(0);
			lv_history.onLoadComplete();

		} else {
			// history indexes are 1-based and the range is inclusive
			int startIndex = logList.size() + 1;
			// Example: with 12 entries already loaded, the next request covers 13 to 24.
			int endIndex = startIndex + PAGE_SIZE - 1;
			getHistoryFromDev(startIndex, endIndex);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backtolast:
			finish();
			break;
		default:
			break;
		}

	}

	@Override
	public void onSendCmdAnswer(int errorCode, String deviceId, String extraData, short cmdId, short cmdIdx) {
		Message msg = new Message();
		msg.what = cmdId;
		msg.arg1 = errorCode;
		Log.i("onSendCmdAnswer", "errorcode=" + errorCode + " extraData=" + extraData);

		// A nonzero error or missing data is forwarded unchanged. A parse failure turns arg1 into
		// -1, so the handler only ends the loading state.
		if (errorCode == 0 && extraData != null) {
			switch (cmdId) {

			case 200: {
				JsonParserHistoryLog parser = new JsonParserHistoryLog();
				try {
					List<HistoryLog> tmp = parser.getLogList(extraData);

					if (parser.isDownloadAll()) {
						mIsDownLoadAll = true;
					}

					if (tmp != null) {
						logList.addAll(tmp);
					}
				} catch (Exception e) {
					e.printStackTrace();
					msg.arg1 = -1;
				}

			}
				break;

			default:
				break;
			}

			handler.sendMessage(msg);

		} else {
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onHandleMessage(Message msg) {

		switch (msg.what) {

		case 200: {
			// On failure the load is still completed, so the list can ask for the same page again.
			if (msg.arg1 == 0) {
				showDataFromDevice();
			} else {
				lv_history.onLoadComplete();
			}
		}

		default:
			break;
		}
	}
}
