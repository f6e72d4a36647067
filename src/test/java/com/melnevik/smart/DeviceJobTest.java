/*
 * Drives the device screens against host G1 held by CloudServer. DeviceListActivity opens
 * EditDeviceActivity or FitDeviceTypeBidirectionalActivity, and Env moves between the screens as
 * Android would. Each step is checked both on screen and on the host's own list, read back with
 * command 138. Records placed with host.handle before the list opens are what its first count
 * sees. The helpers use the host field, so each test must set it before calling devicesOnHost.
 */
package com.melnevik.smart;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melnevik.smart.activitys.DeviceListActivity;
import com.melnevik.smart.activitys.EditDeviceActivity;
import com.melnevik.smart.activitys.FitDeviceTypeBidirectionalActivity;
import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.data.DeviceAttr;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.xmlparser.JsonParserPeripheralList;
import com.melnevik.smart.xmlparser.XmlParserDeviceConfigDoc;
import com.melnevik.smarthome.R;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AlarmHost;

/** Jobs 12 and 25: devices are listed, added, edited, controlled and deleted. */
@RunWith(AppTestRunner.class)
public class DeviceJobTest {
	/**
	 * Null until a test sets it.
	 */
	private AlarmHost host;

	private List<DeviceSensor> devicesOnHost() throws Exception {
		// Reads the host's list directly rather than through the app, so assertions see what the
		// host holds.
		return new JsonParserPeripheralList().parserPeripheralList(host.handle(138, "[138,[1,20]]"));
	}

	/**
	 * Taps add, opens the edit screen the list started, enters the name and taps its addnew
	 * button. The confirm dialog that follows is left to the caller.
	 */
	private EditDeviceActivity add(DeviceListActivity list, String name) {
		Env.click(list.findViewById(R.id.addnew));
		EditDeviceActivity edit = Env.next(list, EditDeviceActivity.class);
		((EditText) edit.findViewById(R.id.ed_devname)).setText(name);
		Env.click(edit.findViewById(R.id.addnew));
		return edit;
	}

	/**
	 * Reads the noticedlg_content view, so this works only when the latest dialog has that layout.
	 */
	private static String message() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.noticedlg_content)).getText().toString();
	}

	@Test
	public void addEditControlAndDeleteDevices() throws Exception {
		Env.loggedIn("13800000001", "G1");
		host = Env.server().host("G1");
		host.handle(134, "[134,[\"Lamp\",0,0,132,1,0,0,0,0,0,1,0,0,\"\"]]");
		DeviceListActivity list = Env.open(DeviceListActivity.class, new Intent());
		ListView devices = (ListView) list.findViewById(R.id.lv_devicelist);
		assertEquals(1, devices.getAdapter().getCount());

		EditDeviceActivity edit = add(list, "Fan");
		// Confirming adds the device, so both the list and the host then hold two.
		Env.clickInDialog(R.id.tv_ok);
		Env.returnResult(edit, list);
		assertEquals(2, devices.getAdapter().getCount());
		assertEquals(2, devicesOnHost().size());
		edit = add(list, "Radio");
		// Cancelling shows the Failed toast and leaves the host with two devices.
		Env.clickInDialog(R.id.tv_cancel);
		assertEquals("Failed", ShadowToast.getTextOfLatestToast());
		Env.back(edit, list);
		assertEquals(2, devicesOnHost().size());

		// Row 1 is Fan, added above. After the rename, its userFlag must keep bit 0x200 clear.
		Env.click(Env.row(devices, 1).findViewById(R.id.tv_edit));
		edit = Env.next(list, EditDeviceActivity.class);
		((EditText) edit.findViewById(R.id.ed_devname)).setText("Ceiling fan");
		Env.click(edit.findViewById(R.id.addnew));
		Env.returnResult(edit, list);
		DeviceSensor fan = devicesOnHost().get(1);
		assertEquals("Ceiling fan", fan.name);
		assertEquals(0, fan.userFlag & 0x200);

		Env.clickRow(devices, 0);
		FitDeviceTypeBidirectionalActivity control = Env.next(list, FitDeviceTypeBidirectionalActivity.class);
		View buttons = control.findViewById(R.id.group_device_buttons);
		// host.handle(224, ...) is expected to answer with the state set by the last tap, whatever
		// text it is given. Tag 1 gives [224,[1]], and tag 0 gives [224,[0]].
		assertEquals(R.drawable.btn_control_press, background(buttons.findViewWithTag("0")));
		Env.click(buttons.findViewWithTag("1"));
		assertEquals("[224,[1]]", host.handle(224, "[224,[1]]"));
		assertEquals(R.drawable.btn_control_press, background(buttons.findViewWithTag("1")));
		Env.click(buttons.findViewWithTag("0"));
		assertEquals("[224,[0]]", host.handle(224, "[224,[1]]"));
		Env.click(control.findViewById(R.id.backtolast));
		Env.back(control, list);

		// With this 143 record naming device 1 on the host, deleting row 0 is refused with "Device
		// 1 is in use".
		host.handle(143, "[143,[\"Away\",[[1,0,0,0,1]]]]");
		Env.longClickRow(devices, 0);
		Env.clickInDialog(R.id.tv_ok);
		assertEquals("Device 1 is in use", message());
		Env.clickInDialog(R.id.tv_ok);
		// Row 1 is not named in that record, so deleting it goes through on screen and on the
		// host.
		Env.longClickRow(devices, 1);
		Env.clickInDialog(R.id.tv_ok);
		assertEquals(1, devices.getAdapter().getCount());
		assertEquals(1, devicesOnHost().size());

		// After handle(204, ""), deleting row 0 through the dialog's middle choice and then ok
		// succeeds, leaving both lists empty.
		host.handle(204, "");
		Env.longClickRow(devices, 0);
		Env.clickInDialog(R.id.tv_middle);
		Env.clickInDialog(R.id.tv_ok);
		assertEquals(0, devices.getAdapter().getCount());
		assertEquals(0, devicesOnHost().size());
	}

	/** A model with two sub types: editing one of them keeps its sub type. */
	@Test
	public void editKeepsTheDevicesSubType() throws Exception {
		MyAppContext app = Env.loggedIn("13800000001", "G1");
		XmlParserDeviceConfigDoc parser = new XmlParserDeviceConfigDoc();
		List<DeviceAttr> types = parser.parserDeviceConfigDoc(app.getAssets().open("config/iwtdev.xml"));
		// Appends a second model with type 0x84, which is 132, and subtype 2 to the bundled table,
		// then makes the combined list the app's device types.
		types.addAll(parser.parserDeviceConfigDoc(new ByteArrayInputStream(("<iwtdev><device company=\"GS\" type=\"0x84\" "
				+ "subtype=\"2\" layout=\"6\" node=\"1\" name=\"Light\" subname=\"type B\" pic=\"light.png\">"
				+ "<action>Open=1</action><action>Close=0</action></device></iwtdev>").getBytes())));
		MyAppContext.device_type_list.setDeviceTypes(types);
		host = Env.server().host("G1");
		host.handle(134, "[134,[\"Hall light\",0,0,132,2,0,0,0,0,0,1,0,0,\"\"]]");
		DeviceListActivity list = Env.open(DeviceListActivity.class, new Intent());
		Env.click(Env.row((ListView) list.findViewById(R.id.lv_devicelist), 0).findViewById(R.id.tv_edit));
		EditDeviceActivity edit = Env.next(list, EditDeviceActivity.class);
		Env.click(edit.findViewById(R.id.addnew));
		// Saving the edit screen unchanged must leave subType at 2.
		assertEquals(2, devicesOnHost().get(0).subType);
	}

	private static int background(View v) {
		Drawable d = v.getBackground();
		// Gives the resource the background was created from, which the tests compare with
		// btn_control_press to detect a pressed key.
		return shadowOf(d).getCreatedFromResId();
	}

	/** Job 25: a two-way device shows the state it reports and the states pushed after commands. */
	@Test
	public void twoWayControlShowsReportedAndPushedStates() throws Exception {
		Env.loggedIn("13800000001", "G1");
		host = Env.server().host("G1");
		// Rows follow the order added, so the switch is row 0 and the curtain is row 1. The 137
		// record is placed before the list opens.
		host.handle(134, "[134,[\"Switch\",0,0,130,2,0,0,0,0,0,2,0,0,\"\"]]");
		host.handle(134, "[134,[\"Curtain\",0,0,133,1,0,0,0,0,0,1,0,0,\"\"]]");
		host.handle(137, "[137,[1,1,0]]");
		DeviceListActivity list = Env.open(DeviceListActivity.class, new Intent());
		Env.clickRow((ListView) list.findViewById(R.id.lv_devicelist), 0);
		FitDeviceTypeBidirectionalActivity keys = Env.next(list, FitDeviceTypeBidirectionalActivity.class);
		View buttons = keys.findViewById(R.id.group_device_buttons);
		// Keys show the reported state by text colour: tag 1 is white and tag 1001 is black.
		assertEquals(keys.getResources().getColor(R.color.white), ((Button) buttons.findViewWithTag("1")).getCurrentTextColor());
		assertEquals(keys.getResources().getColor(R.color.black), ((Button) buttons.findViewWithTag("1001")).getCurrentTextColor());
		// Tapping 1001 presses it while tag 1 stays pressed, and the next 224 answer is [224,[3]].
		Env.click(buttons.findViewWithTag("1001"));
		assertEquals(R.drawable.btn_control_press, background(buttons.findViewWithTag("1001")));
		assertEquals(R.drawable.btn_control_press, background(buttons.findViewWithTag("1")));
		assertEquals("[224,[3]]", host.handle(224, "[224,[1]]"));
		Env.click(keys.findViewById(R.id.backtolast));
		Env.back(keys, list);

		Env.clickRow((ListView) list.findViewById(R.id.lv_devicelist), 1);
		FitDeviceTypeBidirectionalActivity curtain = Env.next(list, FitDeviceTypeBidirectionalActivity.class);
		TextView status = (TextView) curtain.findViewById(R.id.tv_status);
		// The curtain's status text follows the taps: Off at first, then Half open after tag 2.
		assertEquals("Off", status.getText().toString());
		Env.click(curtain.findViewById(R.id.group_device_buttons).findViewWithTag("2"));
		assertEquals("Half open", status.getText().toString());
	}
}
