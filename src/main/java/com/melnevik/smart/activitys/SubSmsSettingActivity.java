/*
 * Shows and edits one on/off flag on the host. onCreate asks for it, onSendCmdAnswer parses the
 * answer into mNoticeFlag and posts a message, and onHandleMessage ticks the box from that flag.
 * Save turns the box into 1 or 0 and sends it, and the answer only shows an ok or fail toast.
 */
package com.melnevik.smart.activitys;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melnevik.smart.xmlparser.JsonParserCenterConfig;
import com.melnevik.smarthome.R;

/**
 * Description: 报警短信设置界面: whether the host sends an SMS when the alarm goes off. The flag is
 * read from the host on open (112) and written on save (113).
 */
public class SubSmsSettingActivity extends BaseActivity implements View.OnClickListener {
	static final int GET_FLAG_SUC = 1;
	static final int GET_FLAG_FAIL = 2;
	static final int SET_FLAG_SUC = 3;
	static final int SET_FLAG_FAIL = 4;
	static final int CMD_GET_NOTICE = 112;
	static final int CMD_SET_NOTICE = 113;

	CheckBox cb_sms_alert = null;
	TextView backtolast = null, save = null;
	/**
	 * 0 means off and any other value read from the host counts as on; saving only ever writes 0
	 * or 1.
	 */
	int mNoticeFlag = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sub_sms_setting);
		backtolast = (TextView) findViewById(R.id.backtolast);
		save = (TextView) findViewById(R.id.save);
		cb_sms_alert = (CheckBox) findViewById(R.id.cb_sms_alert);
		backtolast.setOnClickListener(this);
		save.setOnClickListener(this);
		sendXmlCmd(CMD_GET_NOTICE, CMD_GET_NOTICE, "");
	}

	@Override
	public void onSendCmdAnswer(int ret, String WifiGWSN, String content, short cmd, short cmdIdx) {
		switch (cmd) {
			case CMD_GET_NOTICE:
				try {
					// A failed answer and an unparsable one both post the fail message and leave
					// the box as it was.
					if (ret != 0)
						throw new Exception("no flag");
					mNoticeFlag = JsonParserCenterConfig.getNoticeFlag(content);
					handler.sendEmptyMessage(GET_FLAG_SUC);
				} catch (Exception e) {
					handler.sendEmptyMessage(GET_FLAG_FAIL);
				}
				break;
			case CMD_SET_NOTICE:
				handler.sendEmptyMessage(ret == 0 ? SET_FLAG_SUC : SET_FLAG_FAIL);
				break;
		}
	}

	@Override
	public void onHandleMessage(Message msg) {
		switch (msg.what) {
			case GET_FLAG_SUC:
				cb_sms_alert.setChecked(mNoticeFlag != 0);
				break;
			case SET_FLAG_SUC:
				MyAppContext.makeToast(R.string.ok);
				break;
			case GET_FLAG_FAIL:
			case SET_FLAG_FAIL:
				MyAppContext.makeToast(R.string.fail);
				break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.backtolast:
				finish();
				break;
			case R.id.save:
				// The box decides what is sent, not the last value read, so saving still works
				// after a failed read.
				mNoticeFlag = cb_sms_alert.isChecked() ? 1 : 0;
				sendXmlCmd(CMD_SET_NOTICE, CMD_SET_NOTICE, JsonParserCenterConfig.buildNoticeFlagXml(CMD_SET_NOTICE, mNoticeFlag));
				break;
		}
	}
}
