/*
 * Controls one relay-style peripheral and mirrors its state. onCreate reads device type, layout,
 * id and name from the intent, picks a layout from mapTypeToRes by layout number, collects every
 * Button and ImageButton under group_device_buttons, registers this activity with the NotifyParser
 * singleton, then asks for the current status with command 224. Button taps send command 137 with
 * a sub-index and action decoded from the view tag. Replies and pushed relay changes become
 * handler messages, so onHandleMessage updates button backgrounds or the curtain status text;
 * onDestroy unregisters the listener.
 */
package com.melnevik.smart.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnevik.device.NotifyParser;
import com.melnevik.smart.utils.TsvUtil;
import com.melnevik.smart.utils.Utils;
import com.melnevik.smart.xmlparser.JsonParserPeripheralList;
import com.melnevik.smarthome.R;

import java.util.ArrayList;
import java.util.List;

/******************************************************************************************!
-- Description		 : 1.该Activity为灯控设备的界面
						2.收到设备状态变化通知后更新UI
 *******************************************************************************************/
public class FitDeviceTypeBidirectionalActivity extends BaseActivity implements View.OnClickListener, NotifyParser.IOnRelayStatusChanged {
	/**
	 * Handler message codes; ON_CONTROL_RESULT, ON_DEVSTATUS_RESULT and ON_DEVSTATUS_CHANGE carry
	 * command replies and relay pushes to onHandleMessage.
	 */
	private final static int ON_CONTROL_RESULT = 0;
	private final static int ON_DEVSTATUS_RESULT = 1;
	private final static int ON_DEVSTATUS_CHANGE = 2;
	private final static int CONNECT_CAMERA_OK = 11;
	private final static int CONNECT_CAMERA_FAIL = 12;
	private final static int CONNECT_CAMERA_PASS_ERR = 13;
	private final static int CONNECT_CAMERA_TIMEOUT = 14;
	private final static int CONNECT_CAMERA_NO_PER = 15;
	private final static int CONNECT_CAMERA_EXP = 16;

	private TextView tv_backtolast = null;
	private TextView tv_name = null;

	int m_deviceType;
	int m_deviceLayout;
	int m_deviceId;
	int m_cameraId;
	String m_deviceName;
	/**
	 * Time of the last pushed status change; a control reply within 2000 ms of it shows no
	 * controlling toast, because the push already showed control_ok.
	 */
	private long showingControlTimestamp = 0;



	int subviewCount;

	/**
	 * Maps layout number to layout resource; a number absent from the map returns 0.
	 */
	SparseIntArray mapTypeToRes = new SparseIntArray();

	List<View> buttons = new ArrayList<View>();
	List<View> checkboxs = new ArrayList<View>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		m_deviceType = intent.getIntExtra("devicetype", 0);
		// Layout defaults to 1, the plain layout, when the extra is missing.
		m_deviceLayout = intent.getIntExtra("devicelayout", 1);
		m_deviceId = intent.getIntExtra("deviceid", 0);
		m_deviceName = intent.getStringExtra("devicename");

		initMap();
		// Example: layout 11 yields the curtain layout, while layout 5 is not mapped, so get
		// returns 0 and the plain layout is used.
		int layout_resid = mapTypeToRes.get(m_deviceLayout);
		if (layout_resid != 0)
			setContentView(layout_resid);
		else
			setContentView(R.layout.device_type_normal);

		tv_backtolast = (TextView) findViewById(R.id.backtolast);
		tv_name = (TextView) findViewById(R.id.tv_title);
		if (null != m_deviceName)
			tv_name.setText(m_deviceName);

		tv_backtolast.setOnClickListener(this);

		RelativeLayout ll_device_buttons = (RelativeLayout) findViewById(R.id.group_device_buttons);
		// Views are collected by class name under the button group, so only views inside that
		// group become control buttons.
		buttons = TsvUtil.getViewAllControls(ll_device_buttons, Button.class.getName());
		buttons.addAll(TsvUtil.getViewAllControls(ll_device_buttons, ImageButton.class.getName()));

		setListeners(m_deviceLayout);

		getDeviceStatus();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Otherwise the singleton would keep calling this destroyed activity on later relay
		// pushes.
		NotifyParser.GetInstance().setOnRelayStatusChangedListener(null);
	}

	private void initMap() {
		mapTypeToRes.put(1, R.layout.device_type_normal);
		mapTypeToRes.put(2, R.layout.device_type_2key);
		mapTypeToRes.put(3, R.layout.device_type_3key);
		mapTypeToRes.put(11, R.layout.device_type_curtain);
		mapTypeToRes.put(4, R.layout.device_type_4relay);
		mapTypeToRes.put(6, R.layout.device_type_normal);
	}

	private void setListeners(int layouttype) {
		switch (layouttype) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 6:
			case 11:
				setAllButtonClickListener();
				break;
		}
		// Registered for every layout number, even ones without a click-listener case.
		NotifyParser.GetInstance().setOnRelayStatusChangedListener(this);
	}

	private void setAllButtonClickListener() {
		for (View b : buttons) {
			b.setOnClickListener(this);
		}
	}

	private void getDeviceStatus() {
		sendXmlCmd(224, 224,
				JsonParserPeripheralList.buildGetDeviceStatus(224, m_deviceId));
	}

	private void updateViewStatus(int status) {
		Log.i("control", "updateViewStatus=" + status);
		switch (m_deviceLayout) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 6:
				// tag = 子索引 * 1000 + 动作
				for (View v : buttons) {
					Button bt = (Button) v;
					int tag = Integer.parseInt((String) bt.getTag());
					int subIdx = tag / 1000;
					int action = tag % 1000;
					// status is a bitmask with one bit per sub node. Example: tag 2001 gives sub
					// node 2 with action 1; with status 4, bit 2 is set, so that button is drawn
					// pressed while the tag 2000 button is drawn normal, and with status 0 it is
					// the other way round.
					if (((1 << subIdx) & status) != 0) {
						if (action == 0) {
							bt.setTextColor(getResources().getColor(R.color.black));
							bt.setBackgroundResource(R.drawable.selector_btn_control);
						} else {
							bt.setTextColor(getResources().getColor(R.color.white));
							bt.setBackgroundResource(R.drawable.btn_control_press);
						}
					} else {
						if (action == 0) {
							bt.setTextColor(getResources().getColor(R.color.white));
							bt.setBackgroundResource(R.drawable.btn_control_press);
						} else {
							bt.setTextColor(getResources().getColor(R.color.black));
							bt.setBackgroundResource(R.drawable.selector_btn_control);
						}
					}
				}
				break;
			case 11:
				TextView tv_status = (TextView) findViewById(R.id.tv_status);
				if (null != tv_status) {
					tv_status.setText(
							new int[]{R.string.off, R.string.on, R.string.halfopen}[status % 3]
					);
				}
				break;
		}
	}

	/**
	 * Repaints only the buttons of sub node idx from a single on/off flag and leaves other sub
	 * nodes as they are; text colour is not changed here.
	 */
	private void updateViewIndexStatus(int idx, boolean status) {
		for (View bt : buttons) {
			int tag = Integer.parseInt((String) bt.getTag());
			int subIdx = tag / 1000;
			int action = tag % 1000;

			if (idx == subIdx) {
				if (status) {
					if (action == 0) {
						bt.setBackgroundResource(R.drawable.selector_btn_control);
					} else {
						bt.setBackgroundResource(R.drawable.btn_control_press);
					}
				} else {
					if (action == 0) {
						bt.setBackgroundResource(R.drawable.btn_control_press);
					} else {
						bt.setBackgroundResource(R.drawable.selector_btn_control);
					}
				}
			}
		}
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.backtolast:
				finish();
				break;
			default://单击后发送控制命令
				if (v instanceof Button) {
					// The tag is decoded only for Button views; for example, tag 1000 sends
					// sub-index 1 with action 0.
					int tag = Integer.parseInt((String) v.getTag());
					int action = tag % 1000;
					int subindex = tag / 1000;

					sendXmlCmd(137, 137,
							JsonParserPeripheralList.buildControlDevice(137, m_deviceId, subindex, action));
				}
				break;
		}
	}

	@Override
	public void onSendCmdAnswer(int errorCode, String deviceId, String extraData, short cmdId, short cmdIdx) {


		switch (cmdId) {
			case 137: {

				Message msg = new Message();
				msg.what = ON_CONTROL_RESULT;
				msg.arg1 = errorCode;
				handler.sendMessage(msg);
				break;
			}
			case 224: {
				// On error or null data the status stays 0, but onHandleMessage checks arg1 first,
				// so a failure never repaints the buttons.
				int status = 0;
				if (errorCode == 0 && extraData != null)
					status = JsonParserPeripheralList.getDeviceStatus(extraData);

				Log.i("control", "onSendCmdAnswer E_tsv_getDeviceStatus=" + status);
				Message msg = new Message();
				msg.what = ON_DEVSTATUS_RESULT;
				msg.arg1 = errorCode;
				msg.arg2 = status;
				handler.sendMessage(msg);
			}
			break;
		}
	}


	@Override
	public void onHandleMessage(Message msg) {
		switch (msg.what) {
			case ON_CONTROL_RESULT: {
				long now = System.currentTimeMillis();
				if (msg.arg1 == 0) {
					if (now - showingControlTimestamp > 2000)
						MyAppContext.makeToast(R.string.controlling);
				} else
					MyAppContext.makeToast(R.string.fail);
			}
			break;
			case ON_DEVSTATUS_RESULT: {
				if (msg.arg1 == 0) {
					int status = msg.arg2;
					Log.i("control", "ON_DEVSTATUS_RESULT");
					updateViewStatus(status);
					MyAppContext.makeToast(R.string.ok);
				} else
					MyAppContext.makeToast(R.string.fail);
			}
			break;
			case ON_DEVSTATUS_CHANGE: {
				int subIndex = msg.arg1;
				int status = msg.arg2;
				Log.i("control", "ON_DEVSTATUS_CHANGE");
				// A push carries one sub node's state; a curtain's is its whole state.
				if (m_deviceLayout == 11)
					updateViewStatus(status);
				else
					updateViewIndexStatus(subIndex, status != 0);
				showingControlTimestamp = System.currentTimeMillis();
				MyAppContext.makeToast(R.string.control_ok);
			}
			break;
			case CONNECT_CAMERA_OK: {
				MyAppContext.makeToast(R.string.connect_ok);
			}
			break;
			case CONNECT_CAMERA_PASS_ERR: {
				MyAppContext.makeToast(R.string.toast_wifi_wrong_password);
			}
			break;
			case CONNECT_CAMERA_TIMEOUT:
				MyAppContext.makeToast(R.string.timeout);
				break;
			case CONNECT_CAMERA_NO_PER:
			case CONNECT_CAMERA_EXP: {
				Utils.showMessage(this, this.getString(R.string.connect_fail));
			}
			break;

		}
	}

	@Override
	public void onRelayStatusChanged(String deviceId, int index, int subIndex, int status) {
		// Pushes for other nodes or other device indexes are ignored; the GUID is compared against
		// the node currently selected in MyAppContext.
		if (deviceId.equals(MyAppContext.getInstance().getCurrentNode().getGUID())
				&& index==m_deviceId) {
			Log.i("control","onRelayStatusChanged status=" + status);
			Message msg = new Message();
			msg.what = ON_DEVSTATUS_CHANGE;
			msg.arg1 = subIndex;
			msg.arg2 = status;
			// Posted to the handler so the views are changed in onHandleMessage rather than inside
			// the NotifyParser callback.
			handler.sendMessage(msg);
		}
	}
}
