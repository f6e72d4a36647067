/*
 * Edits the CID alarm-centre settings of the current device. onCreate binds the fields and at once
 * sends query command 232; its reply is parsed in onSendCmdAnswer into mCidParam, and a message is
 * posted so onHandleMessage can refill the views through updateView. Tapping save copies the views
 * back into mCidParam and sends command 233 with that object encoded by JsonParserCidParam; the
 * result of either command is reported only as a toast.
 */
package com.melnevik.smart.activitys;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.melnevik.smart.data.CidParam;
import com.melnevik.smart.xmlparser.JsonParserCidParam;
import com.melnevik.smarthome.R;

/**
 * Description: 该Activity为CID报警中心设置界面。
 */
public class CIDSettingActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Message codes posted to the handler by onSendCmdAnswer and consumed in onHandleMessage; they
	 * only need to differ from one another within this activity.
	 */
	static final int SET_CID_PARAM_SUC = 1;//设置CID参数成功。
	static final int SET_CID_PARAM_FAIL = 2;//设置CID参数失败。
	static final int GET_CID_PARAM_SUC = 3;//获取CID参数成功。
	static final int GET_CID_PARAM_FAIL = 4;//获取CID参数失败。
	static final int PARSER_CID_PARAM_FAIL = 5;//解析CID参数错误。

	EditText ed_cid_phone1 = null;
	EditText ed_cid_phone2 = null;
	EditText ed_account = null;
	CheckBox cb_enable_cid = null;

	TextView backtolast = null, save = null;
	/**
	 * Stays null until a 232 reply parses or the user saves; updateView skips the refresh while it
	 * is null.
	 */
	CidParam mCidParam;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cid_setting);
		backtolast = (TextView) findViewById(R.id.backtolast);
		save = (TextView) findViewById(R.id.save);


		ed_cid_phone1 = (EditText) findViewById(R.id.ed_cid_phone1);
		ed_cid_phone2 = (EditText) findViewById(R.id.ed_cid_phone2);
		ed_account = (EditText) findViewById(R.id.ed_account);
		cb_enable_cid = (CheckBox) findViewById(R.id.cb_enable_cid);

		backtolast.setOnClickListener(this);
		save.setOnClickListener(this);

		sendQueryCidParam();
	}


	/**
	 * Fills mCidParam from the views; without a successful 232 reply it is created here.
	 */
	void updateParamFromUi() {
		if (mCidParam == null)
			mCidParam = new CidParam();
		mCidParam.phone1 = ed_cid_phone1.getText().toString();
		mCidParam.phone2 = ed_cid_phone2.getText().toString();
		mCidParam.account = ed_account.getText().toString();
		mCidParam.enable = cb_enable_cid.isChecked();
		// The event flag has no field on this screen, so every save sends this fixed value
		// whatever the device reported.
		mCidParam.eventFlag = "FFFF";
	}

	void updateView() {
		if (mCidParam != null) {
			ed_cid_phone1.setText(mCidParam.phone1);
			ed_cid_phone2.setText(mCidParam.phone2);
			ed_account.setText(mCidParam.account);
			cb_enable_cid.setChecked(mCidParam.enable);
		}
	}


	boolean checkParamValid() {
		return true;
	}


	void sendQueryCidParam() {
		// The query carries no payload, and its reply is recognised by cmdId 232 in
		// onSendCmdAnswer.
		sendXmlCmd(232, 232, "");
	}

	void setCidParam() {
		// Must run after updateParamFromUi, which makes sure mCidParam is non-null before it is
		// encoded.
		sendXmlCmd(233, 233, JsonParserCidParam.buildCidParam(233, mCidParam));

	}

	@Override
	public void onSendCmdAnswer(int errorCode, String deviceId, String extraData, short cmdId, short cmdIdx) {
		// The callback only records the outcome and posts a message code; view updates are left to
		// onHandleMessage through the handler.
		switch (cmdId) {
			case 232: {
				if (errorCode == 0) {
					JsonParserCidParam parserCidParam = new JsonParserCidParam();
					try {
						// If parsing throws, the assignment never happens, so the previous
						// mCidParam stays and a format error is shown instead of success.
						mCidParam = parserCidParam.getCidParam(extraData);
						handler.sendEmptyMessage(GET_CID_PARAM_SUC);
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(PARSER_CID_PARAM_FAIL);
					}

				} else {
					handler.sendEmptyMessage(GET_CID_PARAM_FAIL);
				}
				break;
			}
			case 233: {
				if (errorCode == 0) {
					handler.sendEmptyMessage(SET_CID_PARAM_SUC);
				} else {
					handler.sendEmptyMessage(SET_CID_PARAM_FAIL);
				}
				break;
			}
		}
	}

	@Override
	public void onHandleMessage(Message msg) {

		switch (msg.what) {
			case SET_CID_PARAM_SUC:
				MyAppContext.makeToast(R.string.ok);
				break;
			case SET_CID_PARAM_FAIL:
				MyAppContext.makeToast(R.string.fail);
				break;
			case GET_CID_PARAM_SUC:
				updateView();
				MyAppContext.makeToast(R.string.ok);
				break;
			case GET_CID_PARAM_FAIL:
				MyAppContext.makeToast(R.string.fail);
				break;
			case PARSER_CID_PARAM_FAIL:
				MyAppContext.makeToast(R.string.formaterror);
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
				updateParamFromUi();
				if (checkParamValid())
					setCidParam();
				break;
			default:
				break;
		}
	}
}
