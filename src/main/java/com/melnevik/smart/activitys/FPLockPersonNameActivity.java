/*
 * Shows the names of people registered on one fingerprint lock, given by the intent extras "index"
 * and "name", and lets the user rename them. onCreate asks the host for entries 1 to 20 with
 * command 167, and the parsed answer is appended to m_data and drawn through the handler. A rename
 * sends command 168 with the person's index. Every answer is posted as a message whose what is the
 * command id and whose arg1 is the error code.
 */
package com.melnevik.smart.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.melnevik.smart.adapters.FingerPrintNameListAdp;
import com.melnevik.smart.data.FingerPrintName;
import com.melnevik.smart.widgets.MyListView;
import com.melnevik.smart.widgets.MyTextEntryDialog;
import com.melnevik.smart.xmlparser.JsonParserFingerPrintLock;
import com.melnevik.smarthome.R;

import java.util.ArrayList;
import java.util.List;

public class FPLockPersonNameActivity extends BaseActivity implements
		FingerPrintNameListAdp.IOnButtonClick, View.OnClickListener, MyTextEntryDialog.IOnTextSetListener {
	MyListView fingerlock_mylistview;
	TextView tv_backtolast;
	TextView tv_title;
	FingerPrintNameListAdp adapter;
	/**
	 * Rows on screen, in the order the host returned them; each row's FingerPrintName.index is the
	 * host's id for that person.
	 */
	List<FingerPrintName> m_data = new ArrayList<FingerPrintName>();
	String m_fplock_name;
	/**
	 * From the "index" extra, default 0; it names the lock in both commands.
	 */
	int m_fplock_index;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_fingerprint_lock_list);
		Intent intent = getIntent();
		m_fplock_index = intent.getIntExtra("index", 0);
		m_fplock_name = intent.getStringExtra("name");
		tv_title = (TextView) findViewById(R.id.tv_title);
		fingerlock_mylistview = (MyListView) findViewById(R.id.fingerlock_mylistview);
		tv_title.setText(m_fplock_name);
		adapter = new FingerPrintNameListAdp(FPLockPersonNameActivity.this, false);
		adapter.setListener(this);
		fingerlock_mylistview.setAdapter(adapter);
		fingerlock_mylistview.setLoadEnable(false);
		fingerlock_mylistview.setRefreshEnable(false);
		tv_backtolast = (TextView) findViewById(R.id.backtolast);
		tv_backtolast.setOnClickListener(this);
		// The shown code makes only this request; its answer fills the list.
		getFPLockNameList(1, 20);
	}

	// 167: get fingerprint lock person names
	private void getFPLockNameList(int start, int stop) {
		String text = JsonParserFingerPrintLock
				.buildGetFPLockPersonName(167,
						m_fplock_index, start, stop);
		sendXmlCmd(167, 167, text);
	}

	// 168: set fingerprint lock person name; position is the row, the host knows the person by index
	private void sendSetFPLockNameCmd(int position, String name) {
		String text = JsonParserFingerPrintLock
				.buildSetFPLockPersonName(
						168, m_fplock_index,
						m_data.get(position).index, name);
		sendXmlCmd(168, 168, text);
	}

	private void updateView() {
		adapter.setData(m_data);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backtolast:
			FPLockPersonNameActivity.this.finish();
			break;
		}

	}

	@Override
	public void onEditClicked(int position) {
		String name = m_data.get(position).name;
		// The row position is passed as the dialog's identifier and comes back in onTextSet as
		// identify.
		MyTextEntryDialog entry = new MyTextEntryDialog(this, position, getString(R.string.edit), name);
		entry.setOnTextSetListener(this);
		entry.show();
	}

	/**
	 * Unlike onTextSet, this path sends the new name without changing m_data.
	 */
	@Override
	public void onSaveClicked(int position, String name) {
		sendSetFPLockNameCmd(position, name);
	}

	@Override
	public void onSendCmdAnswer(int errorCode, String deviceId,
			String extraData, short cmdId, short cmdIdx) {
		Message msg = new Message();
		// what carries the command id, so onHandleMessage switches on 167 and 168 directly.
		msg.what = cmdId;
		msg.arg1 = errorCode;
		Log.i("onSendCmdAnswer", "errorcode=" + errorCode + " extraData="
				+ extraData);
		if (errorCode == 0 && extraData != null) {
			switch (cmdId) {
			case 167:
				JsonParserFingerPrintLock parser = new JsonParserFingerPrintLock();
				try {
					List<FingerPrintName> tmp = parser
							.getFPLockNameList(extraData);
					if (tmp != null) {
						// Rows are appended, so a later 167 answer would add after the existing
						// ones.
						m_data.addAll(tmp);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// On a parse failure arg1 is set to -1, which case 167 in onHandleMessage
					// reports before it redraws.
					msg.arg1 = -1;
				}
				break;
			case 168:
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
		case 167:
			if (msg.arg1 != 0)
				MyAppContext.makeToast(R.string.fail);
			// The list is redrawn even after a failure, keeping whatever rows are already in
			// m_data.
			updateView();
			break;
		case 168:
			if(msg.arg1 == 0){
				MyAppContext.makeToast(R.string.ok);
			}
			else{
				MyAppContext.makeToast(R.string.fail);
			}
			break;
		}
	}

	@Override
	public void onTextSet(int identify, String text) {
		int position = identify;
		// The name is changed locally before the command is sent; a 168 failure only shows a
		// toast, so the new name stays on screen.
		m_data.get(position).name = text;
		
		adapter.notifyDataSetChanged();
		sendSetFPLockNameCmd(position, text);
	}

}
