/*
 * Shows the control buttons for one device on the current node, with the layout chosen by the
 * "devicelayout" extra. Each button's string tag packs a sub-index and an action as
 * subIndex*1000+action; a click sends command 137 with both. Status answers (224) and relay
 * changes pushed by NotifyParser are posted to handler as messages, and onHandleMessage repaints
 * the button backgrounds from them. The relay listener is registered in setListeners and cleared
 * in onDestroy.
 */
package com.melnevik.smart.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnevik.device.NotifyParser;
import com.melnevik.smart.utils.TsvUtil;
import com.melnevik.smart.xmlparser.JsonParserPeripheralList;
import com.melnevik.smarthome.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 根据解析到的不同设备显示不同的层次
 *
 */
public class FitDeviceTypeActivity extends BaseActivity implements View.OnClickListener, NotifyParser.IOnRelayStatusChanged {

	/**
	 * Message codes posted from onSendCmdAnswer and onRelayStatusChanged to the handler.
	 */
	private static final int ON_CONTROL_RESULT = 0;
	private static final int ON_DEVSTATUS_RESULT = 1;
	private static final int ON_DEVSTATUS_CHANGE = 2;

	
	private TextView tv_backtolast = null;

	/**
	 * m_deviceId is the device's index on the node; it goes into every command and filters relay
	 * notifications.
	 */
	int m_deviceType, m_deviceLayout, m_deviceId;
	String m_deviceName;
	
	private TextView tv_name = null;
	private Activity mThis;
	int subviewCount;
	
	/**
	 * Maps a layout code to its layout resource; filled by initMap before the layout is chosen.
	 */
	SparseIntArray mapTypeToRes = new SparseIntArray();
	/**
	 * Every Button and ImageButton under group_device_buttons; each must carry a numeric string
	 * tag, or parseInt throws in click and repaint code.
	 */
	List<View> buttons = new ArrayList<View>();
	List<View> checkboxs = new ArrayList<View>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mThis = this;
		Intent intent = getIntent();
		m_deviceType = intent.getIntExtra("devicetype", 0);
		m_deviceLayout = intent.getIntExtra("devicelayout", 1);
		m_deviceId = intent.getIntExtra("deviceid", 0);
		m_deviceName = intent.getStringExtra("devicename");

		initMap();
		
		// SparseIntArray.get returns 0 for a missing key, so an unknown layout code falls back to
		// the normal layout.
		int layout_resid = mapTypeToRes.get(m_deviceLayout);
		if (layout_resid != 0)
		{
			setContentView(layout_resid);
		}
		else
		{
			// 不支持当成一个按钮
			setContentView(R.layout.device_type_normal);
		}

		tv_backtolast = (TextView) findViewById(R.id.backtolast);
		tv_name = (TextView) findViewById(R.id.tv_title);

		if (m_deviceName != null) {
			tv_name.setText(m_deviceName);
		}

		
		tv_backtolast.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				mThis.finish();
			}
		});
		
		RelativeLayout ll_device_buttons = (RelativeLayout) findViewById(R.id.group_device_buttons);
		buttons = TsvUtil.getViewAllControls(ll_device_buttons, Button.class.getName());
		buttons.addAll(TsvUtil.getViewAllControls(ll_device_buttons, ImageButton.class.getName()));

		setListeners(m_deviceLayout);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the listener so relay notices no longer reach this finished screen.
		NotifyParser.GetInstance().setOnRelayStatusChangedListener(null);
	}
	
	private void initMap()
	{
		mapTypeToRes.put(1, R.layout.device_type_normal);
		mapTypeToRes.put(2, R.layout.device_type_2key);
		mapTypeToRes.put(3, R.layout.device_type_3key);
		mapTypeToRes.put(11, R.layout.device_type_curtain);
		mapTypeToRes.put(4, R.layout.device_type_4relay);
	}
	
	private void setListeners(int layouttype) {
		// All mapped layout codes wire the same click handler; other codes get no click listener
		// but still receive relay changes.
		switch (layouttype) {
		case 1: // 普通
		case 2: // 双按钮开关		
		case 3: // 三按钮开关
		case 4: //4路
		case 11: //窗帘
			setAllButtonClickListener();
			break;
		}
		NotifyParser.GetInstance().setOnRelayStatusChangedListener(this);
	}

	private void setAllButtonClickListener()
	{
		for (View b : buttons)
		{
			b.setOnClickListener(this);
		}
	}
	
	private void getDeviceStatus()
	{
		// The answer comes back as ON_DEVSTATUS_RESULT and repaints all buttons from its bitmask.
		sendXmlCmd(224, 224, JsonParserPeripheralList.buildGetDeviceStatus(224, m_deviceId));
	}

	/**
	 * 设置全部的状态
	 * @param status
	 */
	private void updateViewStatus(int status)
	{
		for (View bt : buttons)
		{
			int tag = Integer.parseInt((String) bt.getTag());
			// tag 的千位表示 subIndex , 余数表示动作
			int subIdx = tag / 1000;
			int action = tag % 1000;
			if (((1 << subIdx) & status) != 0)
			{// 该位有效
				if (action == 0)
				{
					bt.setBackgroundResource(R.drawable.sm_button_control_small);
				}
				else
				{
					bt.setBackgroundResource(R.drawable.sm_button_control_small_pressed);
				}
			}
			else
			{
				if (action == 0)
				{
					bt.setBackgroundResource(R.drawable.sm_button_control_small_pressed);
				}
				else
				{
					bt.setBackgroundResource(R.drawable.sm_button_control_small);
				}
			}
		}
	}
	
	/**
	 * 根据节点状态改变状态
	 * @param idx
	 * @param status
	 */
	private void updateViewIndexStatus(int idx, boolean status)
	{
		for (View bt : buttons)
		{
			int tag = Integer.parseInt((String) bt.getTag());
			int subIdx = tag / 1000;
			int action = tag % 1000;
			if (idx == subIdx)
			{
				if (status)
				{
					if (action == 0)
					{
						bt.setBackgroundResource(R.drawable.sm_button_control_small);
					}
					else
					{
						bt.setBackgroundResource(R.drawable.sm_button_control_small_pressed);
					}
				}
				else
				{
					if (action == 0)
					{
						bt.setBackgroundResource(R.drawable.sm_button_control_small_pressed);
					}
					else
					{
						bt.setBackgroundResource(R.drawable.sm_button_control_small);
					}
				}
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// Tag "2001" gives sub-index 2 and action 1.
		int tag = Integer.parseInt((String) v.getTag());
		// tag 的千位表示 subIndex , 余数表示动作
		int action = tag % 1000;
		int subindex = tag / 1000;
		
		sendXmlCmd(137, 137, JsonParserPeripheralList.buildControlDevice(137, m_deviceId, subindex, action));
	}

	@Override
	public void onSendCmdAnswer(int errorCode, String deviceId,
			String extraData, short cmdId, short cmdIdx) {
		switch (cmdId)
		{
		case 224:
			// On an error or an empty reply status stays 0; the handler ignores it unless the
			// error code is 0.
			int status = 0;
			if (errorCode != 0)
			{
			}
			else
			{
				if (extraData != null)
				{
					status = JsonParserPeripheralList.getDeviceStatus(extraData);
				}
			}
			Message msg = new Message();
			msg.what = ON_DEVSTATUS_RESULT;
			msg.arg1 = errorCode;
			msg.arg2 = status;
			handler.sendMessage(msg);
			break;

		case 137:
			msg = new Message();
			msg.what = ON_CONTROL_RESULT;
			msg.arg1 = errorCode;
			handler.sendMessage(msg);
			break;
		}

	}

	@Override
	public void onHandleMessage(Message msg) {
		switch (msg.what)
		{
		case ON_DEVSTATUS_RESULT:
			if (msg.arg1 == 0)
			{
				int status = msg.arg2;
				updateViewStatus(status);
				MyAppContext.makeToast(R.string.ok);
			}
			else
			{
				MyAppContext.makeToast(R.string.fail);
			}
			break;
			
		case ON_CONTROL_RESULT:
			if (msg.arg1 == 0)
			{
				MyAppContext.makeToast(R.string.ok);
			}
			else
			{
				MyAppContext.makeToast(R.string.fail);
			}
			break;
			
		case ON_DEVSTATUS_CHANGE:
			int subindex = msg.arg1;
			updateViewIndexStatus(subindex, (msg.arg2 != 0));
			break;
		}		
	}

	@Override
	public void onRelayStatusChanged(String deviceId, int index, int subIndex, int status) {
		// Only changes for this device on the current node pass; the update is posted so the views
		// change in onHandleMessage.
		if (deviceId.equals(MyAppContext.getInstance().getCurrentNode().getGUID()) && index == m_deviceId)
		{
			Message msg = new Message();
			msg.what = ON_DEVSTATUS_CHANGE;
			msg.arg1 = subIndex;
			msg.arg2 = status;
			handler.sendMessage(msg);
		}
	}
}
