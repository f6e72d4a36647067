/*
 * Android screen that reads and edits a device's hotspot and uplink (Wi-Fi/GSM APN) settings over
 * a command channel, and runs an APN test. On creation it requests the current settings with
 * command 212. onSendCmdAnswer parses replies into the shared mhostnet and posts Message codes
 * through handler, and onHandleMessage fills the views or shows ok/fail. Edits go back through
 * updateParamFromUi, then checkParam, then command 213. The hotspot checkbox instead sends its own
 * enable command, 214. The test button sends 218 and starts a Timer that polls for the result
 * every second.
 */
package com.melnevik.smart.activitys;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.melnevik.smart.data.Hotspot;
import com.melnevik.smart.utils.TsvUtil;
import com.melnevik.smart.utils.Utils;
import com.melnevik.smart.widgets.CustomerSpinner;
import com.melnevik.smart.xmlparser.JsonParserHotspot;
import com.melnevik.smarthome.R;
import com.weltaria.ipc.WifiIpc;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

public class SetUpHotspotActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Message.what codes for onHandleMessage, kept separate from the device command ids 212 to
	 * 219.
	 */
	private static final int GET_AP_RETURN = 1;
	private static final int SET_AP_RETURN = 2;
	private static final int ENABLE_AP_RETURN = 3;
	private static final int START_TEST_APN_RETURN = 4;
	private static final int TEST_APN_RETURN = 5;

	private TextView backtolast = null;
	private EditText ed_hotspot_pass = null;
	private CheckBox cb_enable_hotspot = null;
	private Button bt_sethotspot = null;
	private Button bt_startgprstest = null;

	private CheckBox cb_enable_wifinet;
	private CheckBox cb_enable_gsmnet;

	private EditText ed_apn_name;
	private EditText ed_apn_user;
	private EditText ed_apn_pass;
	private CustomerSpinner spinner_authmode;

	/**
	 * Replaced whole by a successful 212 reply, then overwritten field by field from the views
	 * before each 213 command.
	 */
	Hotspot mhostnet = new Hotspot();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sethotpot);
		backtolast = (TextView) findViewById(R.id.backtolast);
		ed_hotspot_pass = (EditText) findViewById(R.id.ed_hotspot_pass);
		cb_enable_hotspot = (CheckBox) findViewById(R.id.cb_enable_hotspot);
		bt_sethotspot = (Button) findViewById(R.id.bt_sethotspot);
		bt_startgprstest = (Button) findViewById(R.id.bt_startgprstest);
		cb_enable_wifinet = (CheckBox) findViewById(R.id.cb_enable_wifinet);
		cb_enable_gsmnet = (CheckBox) findViewById(R.id.cb_enable_gsmnet);
		ed_apn_name = (EditText) findViewById(R.id.ed_apn_name);
		ed_apn_user = (EditText) findViewById(R.id.ed_apn_user);
		ed_apn_pass = (EditText) findViewById(R.id.ed_apn_pass);
		spinner_authmode = (CustomerSpinner) findViewById(R.id.spinner_authmode);
		cb_enable_wifinet.setOnClickListener(this);
		cb_enable_gsmnet.setOnClickListener(this);
		backtolast.setOnClickListener(this);
		cb_enable_hotspot.setOnClickListener(this);
		bt_sethotspot.setOnClickListener(this);
		bt_startgprstest.setOnClickListener(this);

		ArrayList<String> SpinnerList = new ArrayList<String>();
		SpinnerList.add("NONE");
		SpinnerList.add("PAP");
		SpinnerList.add("CHAP");
		SpinnerList.add("PAP or CHAP");
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, SpinnerList);

		spinner_authmode.setList(SpinnerList);
		spinner_authmode.setAdapter(adapter);

		// The views keep their layout defaults until this request's reply arrives and updateUi
		// runs.
		sendGetApInfoCmd();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the polling task so it doesn't keep querying the device after the screen is gone.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * The same id goes in both id arguments, and onSendCmdAnswer switches on the reply's devnetid
	 * to route it.
	 */
	void sendGetApInfoCmd() {
		short devnetid = 212;
		String cmnd = "";
		sendXmlCmd(devnetid, devnetid, cmnd);
	}

	void sendSetApInfoCmd() {
		short devnetid = 213;
		String cmnd = JsonParserHotspot.buildSetHotspot(devnetid, mhostnet);
		sendXmlCmd(devnetid, devnetid, cmnd);
	}

	void sendSetApEnable(boolean open) {
		short devnetid = 214;
		String cmnd = JsonParserHotspot.buildSetHotspotEnable(devnetid, open);
		sendXmlCmd(devnetid, devnetid, cmnd);
	}

	void sendStartApnTest() {
		short devnetid = 218;
		sendXmlCmd(devnetid, devnetid, "");
	}

	@Override
	public void onSendCmdAnswer(int nError, String deviceId,
			String answerstring, short devnetid, short trid) {
		Message msg = new Message();
		msg.arg1 = nError;

		// A failed 212 posts nothing, so the views stay unfilled. A reply to 218 hits default and
		// is ignored, because its result comes from the timer poll instead.
		switch (devnetid) {
		case 212:
			msg.what = GET_AP_RETURN;
			if (nError == 0) {
				JsonParserHotspot json = new JsonParserHotspot();
				try {
					mhostnet = json.getHotspot(answerstring);
				} catch (Exception e) {
					e.printStackTrace();
					// On a parse error mhostnet keeps its previous object, and -1 makes
					// onHandleMessage skip updateUi.
					msg.arg1 = -1;// json error!
				}
				handler.sendMessage(msg);
			}
			break;
		case 213:
			msg.what = SET_AP_RETURN;
			handler.sendMessage(msg);
			break;
		case 214:
			msg.what = ENABLE_AP_RETURN;
			handler.sendMessage(msg);
			break;
		default:
			break;
		}
	}

	private void updateUi() {
		ed_hotspot_pass.setText(mhostnet.password);
		cb_enable_hotspot.setChecked(mhostnet.open);

		cb_enable_wifinet.setChecked(mhostnet.wifion);
		cb_enable_gsmnet.setChecked(mhostnet.gprson);

		ed_apn_name.setText(mhostnet.apnname);
		ed_apn_pass.setText(mhostnet.apnpass);
		ed_apn_user.setText(mhostnet.apnuser);

		// apnauth is an index into the four auth entries, so 2 selects CHAP. Out-of-range values
		// leave the current selection alone.
		if (mhostnet.apnauth >= 0 && mhostnet.apnauth < spinner_authmode.getCount() ) {
			spinner_authmode.setSelection(mhostnet.apnauth);
		}
	}

	private void updateParamFromUi() {
		mhostnet.password = ed_hotspot_pass.getText().toString();
		mhostnet.open = cb_enable_hotspot.isChecked();

		mhostnet.wifion = cb_enable_wifinet.isChecked();
		mhostnet.gprson = cb_enable_gsmnet.isChecked();

		mhostnet.apnname = ed_apn_name.getText().toString();
		mhostnet.apnuser = ed_apn_user.getText().toString();
		mhostnet.apnpass = ed_apn_pass.getText().toString();
		// Stores the position 0 to 3 in the list order built in onCreate.
		mhostnet.apnauth = spinner_authmode.getSelectedItemPosition();
	}

	private int checkParam() {
		// Callers send 213 only when this returns 0, so a rejected password means nothing is sent
		// and no message is shown.
		if (!TsvUtil.isValidNumber(mhostnet.password, 9)) {
			return -1;
		}
		return 0;
	}

	@Override
	public void onHandleMessage(Message msg) {

		switch (msg.what) {
		case GET_AP_RETURN:
			if (msg.arg1 == 0) {
				updateUi();
			}
			break;
		case START_TEST_APN_RETURN:

			break;
		case TEST_APN_RETURN:
			// Here arg1 is the device's APN status, where 1 means success, unlike the other cases
			// where 0 means success. Any parsed result ends the polling.
			if (msg.arg1 == 1) {
				Utils.showMessageReuse(this, getString(R.string.ok));
			} else {
				Utils.showMessageReuse(this, getString(R.string.fail));
			}
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			break;
		case SET_AP_RETURN:
		case ENABLE_AP_RETURN:
			if (msg.arg1 == 0) {
				MyAppContext.makeToast(R.string.ok);
			} else {
				MyAppContext.makeToast(R.string.fail);
			}
			break;
		}
	}

	Timer timer = null;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backtolast:
			finish();
			break;

		case R.id.cb_enable_hotspot:
			CheckBox cb_enable_hotspot = (CheckBox) v;
			sendSetApEnable(cb_enable_hotspot.isChecked());
			break;

		case R.id.cb_enable_wifinet:
			// Keeps at least one uplink enabled. Unchecking Wi-Fi while GSM is off re-checks GSM
			// before the values are read into mhostnet.
			if (!cb_enable_wifinet.isChecked() && !cb_enable_gsmnet.isChecked()) {
				cb_enable_gsmnet.setChecked(true);
			}
			updateParamFromUi();
			int ret = checkParam();
			if (ret == 0) {
				sendSetApInfoCmd();
			}
			break;
		case R.id.cb_enable_gsmnet:
			if (!cb_enable_wifinet.isChecked() && !cb_enable_gsmnet.isChecked()) {
				cb_enable_wifinet.setChecked(true);
			}
			updateParamFromUi();
			int rerr = checkParam();
			if (rerr == 0) {
				sendSetApInfoCmd();
			}
			break;
		case R.id.bt_startgprstest:
			sendStartApnTest();
			// The first poll runs 500 ms after the click and then every 1000 ms. Cancelling any
			// old timer first ensures only one poll loop runs.
			if (timer == null) {
				timer = new Timer();
				timer.schedule(createTimerTask(), 500, 1000);
			} else {
				timer.cancel();
				timer = null;
				timer = new Timer();
				timer.schedule(createTimerTask(), 500, 1000);
			}
			Utils.showMessageReuse(this,
					getString(R.string.startgprstest));
			break;
		case R.id.bt_sethotspot:
			updateParamFromUi();
			int err = checkParam();
			if (err == 0) {
				sendSetApInfoCmd();
			}
			break;
		}
	}

	// Polls the device for the result of the APN test
	private TimerTask createTimerTask() {
		return new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer thread and calls the IPC directly with command 219 to a fixed
				// address and port, rather than through sendXmlCmd.
				String ret = WifiIpc.TSV_C_SendXmlCommand("10.10.10.250",
						12368, 219,
						219, "");
				Log.i("hostnet", "E_SRV_GET_PING_RET ret=" + ret);

				if (ret != null && !ret.equals("")) {
					JSONArray tmpjson;
					try {
						tmpjson = new JSONArray(ret);
						// Expects an array whose second element is an array starting with the
						// status. For example, a reply of ["x",[1]] gives arg1 1 and the ok
						// message. A malformed reply only logs the error, and the next tick tries
						// again.
						JSONArray infojsons = tmpjson.getJSONArray(1);
						int apnstatus = infojsons.getInt(0);
						Message msg = new Message();
						msg.what = TEST_APN_RETURN;
						msg.arg1 = apnstatus;
						handler.sendMessage(msg);

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};
	}

}
