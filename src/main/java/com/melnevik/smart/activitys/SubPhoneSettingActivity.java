/*
 * Loads up to five alarm phone numbers from the host into the edit fields and writes them back.
 * onCreate sends the read command, and the answer arrives in onSendCmdAnswer. That method parses
 * the answer into mPhones and posts a message through handler, so onHandleMessage fills the
 * fields. Save checks every field first, then sends the set command built from the list; the
 * answer to that command only shows an ok or fail toast.
 */
package com.melnevik.smart.activitys;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melnevik.smart.xmlparser.JsonParserCenterConfig;
import com.melnevik.smarthome.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: 报警电话设置界面: the phone numbers the host calls when the alarm goes off. They are
 * read from the host on open (104) and written on save (105).
 */
public class SubPhoneSettingActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * The message codes that onSendCmdAnswer posts and onHandleMessage turns into a view update or
	 * a toast.
	 */
	static final int GET_PHONES_SUC = 1;
	static final int GET_PHONES_FAIL = 2;
	static final int SET_PHONES_SUC = 3;
	static final int SET_PHONES_FAIL = 4;
	static final int CMD_GET_PHONES = 104;
	static final int CMD_SET_PHONES = 105;

	EditText[] ed_phones = new EditText[5];
	TextView backtolast = null, save = null;
	/**
	 * The host's list may be shorter than five, and updateView blanks the fields beyond it.
	 */
	List<String> mPhones = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sub_phone_setting);
		backtolast = (TextView) findViewById(R.id.backtolast);
		save = (TextView) findViewById(R.id.save);
		int[] ids = { R.id.ed_phone1, R.id.ed_phone2, R.id.ed_phone3, R.id.ed_phone4, R.id.ed_phone5 };
		for (int i = 0; i < ids.length; i++)
			ed_phones[i] = (EditText) findViewById(ids[i]);
		backtolast.setOnClickListener(this);
		save.setOnClickListener(this);
		sendXmlCmd(CMD_GET_PHONES, CMD_GET_PHONES, "");
	}

	void updateView() {
		for (int i = 0; i < ed_phones.length; i++)
			ed_phones[i].setText(i < mPhones.size() ? mPhones.get(i) : "");
	}

	/** Empty fields are allowed; a filled one must be a phone number (digits, a leading + allowed). */
	boolean updateParamFromUi() {
		List<String> phones = new ArrayList<String>();
		for (EditText ed : ed_phones) {
			String phone = ed.getText().toString().trim();
			// For example "+4412345" passes, while "12-34" stops the save with no number kept. An
			// empty field still adds "", so the saved list always holds five entries and each
			// number stays in its slot.
			if (!phone.isEmpty() && !phone.matches("\\+?\\d+"))
				return false;
			phones.add(phone);
		}
		// mPhones is replaced only after all five fields pass the check.
		mPhones = phones;
		return true;
	}

	@Override
	public void onSendCmdAnswer(int ret, String WifiGWSN, String content, short cmd, short cmdIdx) {
		switch (cmd) {
			case CMD_GET_PHONES:
				try {
					// A non-zero result and a parse error both end in the same fail message, and
					// the fields keep what they showed.
					if (ret != 0)
						throw new Exception("no phones");
					mPhones = new JsonParserCenterConfig().getPhones(content);
					handler.sendEmptyMessage(GET_PHONES_SUC);
				} catch (Exception e) {
					handler.sendEmptyMessage(GET_PHONES_FAIL);
				}
				break;
			case CMD_SET_PHONES:
				handler.sendEmptyMessage(ret == 0 ? SET_PHONES_SUC : SET_PHONES_FAIL);
				break;
		}
	}

	@Override
	public void onHandleMessage(Message msg) {
		switch (msg.what) {
			case GET_PHONES_SUC:
				updateView();
				break;
			case SET_PHONES_SUC:
				MyAppContext.makeToast(R.string.ok);
				break;
			case GET_PHONES_FAIL:
			case SET_PHONES_FAIL:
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
				if (updateParamFromUi())
					sendXmlCmd(CMD_SET_PHONES, CMD_SET_PHONES, JsonParserCenterConfig.buildPhoneXml(CMD_SET_PHONES, mPhones));
				else
					MyAppContext.makeToast(R.string.invalidnumber);
				break;
		}
	}
}
