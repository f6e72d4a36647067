/*
 * Shows a menu of three alarm-receiving options and opens the matching settings screen for the row
 * tapped: phone and SMS, SIA centre or CID centre. onCreate wires the three rows and the back
 * label to this activity as click listener, and onClick dispatches by view id. The chooser keeps
 * no state of its own, and each screen it starts leaves this one underneath, so returning lands
 * here again.
 */
package com.melnevik.smart.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnevik.smarthome.R;

/**
 * Description: 该Activity主要有两个逻辑：1.选择警号接收中心，2.根据选择的报警中心跳转对应的界面
 */
public class AlarmReceiptChooseActivity extends Activity implements View.OnClickListener {
	TextView backtolast =null;//返回上级
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarmreceipt_choose);

		LinearLayout ll_1 = (LinearLayout) findViewById(R.id.ll_alarm_phone_sms_setting);//报警电话及短信话设置
		LinearLayout ll_2 = (LinearLayout) findViewById(R.id.ll_sia_center_setting);//SIA报警中心设置
		LinearLayout ll_3 = (LinearLayout) findViewById(R.id.ll_cid_center_setting);//CID报警中心设置
		ll_1.setOnClickListener(this);
		ll_2.setOnClickListener(this);
		ll_3.setOnClickListener(this);

		((TextView) findViewById(R.id.backtolast)).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Each row branch starts a new activity without finishing this one; only the back label
		// closes it.
		switch (v.getId()) {
			case R.id.backtolast:
				finish();
				break;
			case R.id.ll_alarm_phone_sms_setting: {//报警电话及短信话设置

				Intent intent = new Intent(this, SubPhoneSettingActivity.class);
				startActivity(intent);
				break;
			}
			case R.id.ll_sia_center_setting: //SIA报警中心设置
			{
				Intent intent = new Intent(this, SIASettingActivity.class);
				startActivity(intent);
				break;
			}
			case R.id.ll_cid_center_setting: //CID报警中心设置
			{
				Intent intent = new Intent(this, CIDSettingActivity.class);
				startActivity(intent);
				break;
			}
		}
	}

}
