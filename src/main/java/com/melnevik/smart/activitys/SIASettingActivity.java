/*
 * Edits the SIA alarm-centre settings: centre IP and port, account, receiver, prefix, key, and the
 * enable and encryption switches. onCreate sends query command 230; a successful reply is parsed
 * into mSiaParam and posted to the handler so updateView fills the fields. Save copies the fields
 * into mSiaParam, validates them with checkParamValid, and only then sends command 231 with JSON
 * from JsonParserSiaParam. Each result ends as a toast in onHandleMessage.
 */
package com.melnevik.smart.activitys;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.melnevik.smart.data.SiaParam;
import com.melnevik.smart.utils.TsvUtil;
import com.melnevik.smart.xmlparser.JsonParserSiaParam;
import com.melnevik.smarthome.R;

/**
 * Description: 该Activity为SIA报警中心设置界面。
 */
public class SIASettingActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Handler message codes; onSendCmdAnswer posts them and onHandleMessage maps each to a toast,
	 * with GET_SIA_PARAM_SUC also refreshing the views.
	 */
	static final int SET_SIA_PARAM_SUC = 1;//设置SIA参数成功。
	static final int SET_SIA_PARAM_FAIL = 2;//设置SIA参数失败。
	static final int GET_SIA_PARAM_SUC = 3;//获取SIA参数成功。
	static final int GET_SIA_PARAM_FAIL = 4;//获取SIA参数失败。
	static final int PARSER_SIA_PARAM_FAIL = 5;//解析SIA参数错误。
	EditText ed_sia_csr = null;//报警中心IP地址
	EditText ed_sia_port = null;//报警中心端口

	EditText ed_sia_account = null;//账号
	EditText ed_sia_receiver = null;//接收机
	EditText ed_sia_pref = null;//前缀
	EditText ed_sia_key = null;//密钥
	CheckBox cb_enable_sia_encryption = null;//启用加密
	CheckBox cb_enable_sia = null;//启用SIA报警

	TextView backtolast =null;//返回上级
	TextView save = null;//保存
	/**
	 * Null until a 230 reply parses or save is tapped; updateView reads it directly and is reached
	 * only after a successful parse has assigned it.
	 */
	SiaParam mSiaParam = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sia_setting);

		backtolast = (TextView) findViewById(R.id.backtolast);
		save = (TextView) findViewById(R.id.save);


		ed_sia_csr = (EditText) findViewById(R.id.ed_sia_csr);
		ed_sia_port = (EditText) findViewById(R.id.ed_sia_port);

		ed_sia_account = (EditText) findViewById(R.id.ed_sia_account);
		ed_sia_receiver = (EditText) findViewById(R.id.ed_sia_receiver);
		ed_sia_pref = (EditText) findViewById(R.id.ed_sia_pref);
		ed_sia_key = (EditText) findViewById(R.id.ed_sia_key);
		cb_enable_sia_encryption = (CheckBox) findViewById(R.id.cb_enable_sia_encryption);
		cb_enable_sia = (CheckBox) findViewById(R.id.cb_enable_sia);

		backtolast.setOnClickListener(this);
		save.setOnClickListener(this);

		sendQuerySIASetting();
	}

	void sendQuerySIASetting() {
		sendXmlCmd(230, 230, "");
	}

	void setSiaSetting() {
		sendXmlCmd(231, 231, JsonParserSiaParam.buildSiaParamJson(231, mSiaParam));

	}

	void updateParamFromUi() {
		if (mSiaParam == null)
			mSiaParam = new SiaParam();

		mSiaParam.account = ed_sia_account.getText().toString();
		mSiaParam.receiver = ed_sia_receiver.getText().toString();
		mSiaParam.prefix = ed_sia_pref.getText().toString();
		mSiaParam.aeskey = ed_sia_key.getText().toString();

		// This flag has no field on the form, so each save overwrites it with this fixed value.
		mSiaParam.eventFlag = "FFFFFFFF";
		mSiaParam.enable = cb_enable_sia.isChecked();
		mSiaParam.CSR_IP_Addr = ed_sia_csr.getText().toString();
		mSiaParam.enableEncryption = cb_enable_sia_encryption.isChecked();
		try {
			// Empty or non-numeric text makes parseInt throw, and the port then becomes 0, which
			// checkParamValid rejects when SIA is enabled; for example, "abc" gives 0 and the
			// invalid_port toast.
			mSiaParam.CSR_port = Integer.parseInt(ed_sia_port.getText().toString());
		} catch (Exception e) {
			mSiaParam.CSR_port = 0;
			e.printStackTrace();
		}
	}

	void updateView() {

		ed_sia_csr.setText(mSiaParam.CSR_IP_Addr);
		ed_sia_port.setText(mSiaParam.CSR_port + "");
		ed_sia_account.setText(mSiaParam.account);
		ed_sia_pref.setText(mSiaParam.prefix);
		ed_sia_receiver.setText(mSiaParam.receiver);
		ed_sia_key.setText(mSiaParam.aeskey);
		cb_enable_sia.setChecked(mSiaParam.enable);
		cb_enable_sia_encryption.setChecked(mSiaParam.enableEncryption);
	}

	/**
	 * Returns false for a null parameter. A disabled SIA centre passes without checking address or
	 * port; an enabled one needs an IP that TsvUtil.isValidIpAddr accepts and a non-zero port, and
	 * the first failing check shows its own toast.
	 */
	boolean checkParamValid() {
		boolean fRet = false;
		if (mSiaParam != null) {
			if (!mSiaParam.enable) {
				fRet = true;
			} else if (!TsvUtil.isValidIpAddr(mSiaParam.CSR_IP_Addr)) {
				MyAppContext.makeToast(R.string.invalid_ipaddr);
			} else if (mSiaParam.CSR_port == 0) {
				MyAppContext.makeToast(R.string.invalid_port);
			} else {
				fRet = true;
			}

		}

		return fRet;
	}

	@Override
	public void onSendCmdAnswer(int errorCode, String deviceId, String extraData, short cmdId, short cmdIdx) {

		// Replies are matched by cmdId: 230 is the query and 231 is the save.
		switch (cmdId) {
			case 230: {
				if (errorCode == 0) {
					JsonParserSiaParam parserSiaParam = new JsonParserSiaParam();
					try {
						// If parsing throws, mSiaParam keeps its previous value and the user sees
						// the formaterror toast.
						mSiaParam = parserSiaParam.getSiaParam(extraData);
						handler.sendEmptyMessage(GET_SIA_PARAM_SUC);
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(PARSER_SIA_PARAM_FAIL);
					}

				} else {
					handler.sendEmptyMessage(GET_SIA_PARAM_FAIL);
				}
				break;
			}
			case 231: {
				if (errorCode == 0) {
					handler.sendEmptyMessage(SET_SIA_PARAM_SUC);
				} else {
					handler.sendEmptyMessage(SET_SIA_PARAM_FAIL);
				}
				break;
			}
		}
	}

	@Override
	public void onHandleMessage(Message msg) {
		switch (msg.what) {
			case SET_SIA_PARAM_SUC:
				MyAppContext.makeToast(R.string.ok);
				break;
			case SET_SIA_PARAM_FAIL:
				MyAppContext.makeToast(R.string.fail);
				break;
			case GET_SIA_PARAM_SUC:
				updateView();
				MyAppContext.makeToast(R.string.ok);
				break;
			case GET_SIA_PARAM_FAIL:
				MyAppContext.makeToast(R.string.fail);
				break;
			case PARSER_SIA_PARAM_FAIL:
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
				// Nothing is sent when validation fails; the toast from checkParamValid is the
				// only feedback.
				if (checkParamValid())
					setSiaSetting();
				break;
			default:
				break;
		}
	}
}
