/*
 * Drives the app's screens under Robolectric against an in-process AlarmHost, then checks both
 * what the screens show and what the host has stored. Each test first calls main(page), which logs
 * in, keeps the host for guid "G1" in the shared field, and opens MainActivity on the given pager
 * page. The host's stored state is read back by sending it the app's own query commands directly:
 * 102 for zones, 165 for fingerprint locks, 106 for the settings array and 167 for a lock's
 * persons. Adding a sensor takes two steps in order: the app starts learning on the host, then
 * signalLearningSensor turns the pending entry into a stored zone.
 */
package com.melnevik.smart;

import static org.junit.Assert.*;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.melnevik.smart.activitys.Constant;
import com.melnevik.smart.activitys.DelayTimeSetting;
import com.melnevik.smart.activitys.EditVolumActivity;
import com.melnevik.smart.activitys.FPLockPersonNameActivity;
import com.melnevik.smart.activitys.FingerPrintLockListActivity;
import com.melnevik.smart.activitys.MainActivity;
import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.activitys.SubDetectorSettingActivity;
import com.melnevik.smart.activitys.SubPhoneSettingActivity;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.xmlparser.JsonParserPeripheralList;
import com.melnevik.smarthome.R;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import standin.AlarmHost;
import weltaRia.pkg.clientJNI;

/** Jobs 8, 9 and 15: zones, the host's settings grid and fingerprint locks. */
@RunWith(AppTestRunner.class)
public class ZoneConfigLockJobTest {
	/**
	 * Set by main(); zonesOnHost, config and the learning steps read it, so they work only after
	 * main() has run.
	 */
	private AlarmHost host;

	private MainActivity main(int page) {
		Env.loggedIn("13800000001", "G1");
		host = Env.server().host("G1");
		MainActivity main = Env.open(MainActivity.class, new Intent());
		((ViewPager) main.findViewById(R.id.main_content_viewpager)).setCurrentItem(page);
		Env.idle();
		return main;
	}

	private List<DeviceSensor> zonesOnHost(int cmd) throws Exception {
		// "[cmd,[1,20]]" asks for items 1 to 20, and AlarmHost.page answers a [sum,start,count]
		// header followed by the items. With 102 the host lists only zones whose type is not 15;
		// with 165 it lists only the type-15 locks. The answer is parsed by the app's own
		// JsonParserPeripheralList.
		return new JsonParserPeripheralList().parserPeripheralList(host.handle(cmd, "[" + cmd + ",[1,20]]"));
	}

	private static void type(android.app.Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Adds a sensor by learning: the host learns it when the sensor sends its signal. */
	private void learn(android.app.Activity from, String name) throws Exception {
		SubDetectorSettingActivity add = Env.next(from, SubDetectorSettingActivity.class);
		type(add, R.id.ed_detector_name, name);
		Env.click(add.findViewById(R.id.save));
		// signalLearningSensor returns true only while an entry sent with command 156 is pending,
		// so this proves the save reached the host. The host then stores the zone under the lowest
		// free index, starting at 1.
		assertTrue(host.signalLearningSensor());
		Env.idle();
		assertTrue(add.isFinishing());
		Env.returnResult(add, from);
	}

	@Test
	public void zonesAreLearnedEditedAndDeleted() throws Exception {
		MainActivity main = main(0);
		// Seeds learning directly with command 156 for a zone named "Garage loop" whose fourth
		// field, the type, is 126. The signal then stores it as zone 1, and the test confirms the
		// dialog that follows.
		host.handle(156, "[156,[\"Garage loop\",0,0,126,1,0,1,0,0,0,1,0,0,\"\"]]");
		host.signalLearningSensor();
		Env.idle();
		Env.clickInDialog(R.id.tv_ok);
		ListView zones = (ListView) main.findViewById(R.id.lv_arealist);
		assertEquals(1, zones.getAdapter().getCount());

		Env.click(main.findViewById(R.id.addnew));
		learn(main, "Hall");
		Env.clickInDialog(R.id.tv_ok);
		assertEquals(2, zones.getAdapter().getCount());
		// "Hall" is second in the host's list order and takes index 2, the lowest one still free.
		assertEquals("Hall", zonesOnHost(102).get(1).name);

		Env.clickRow(zones, 1);
		SubDetectorSettingActivity edit = Env.next(main, SubDetectorSettingActivity.class);
		type(edit, R.id.ed_detector_name, "Hall PIR");
		Env.click(edit.findViewById(R.id.rb_defence_24hour));
		Env.click(edit.findViewById(R.id.cb_doorchime));
		Env.click(edit.findViewById(R.id.save));
		Env.back(edit, main);
		DeviceSensor hall = zonesOnHost(102).get(1);
		assertEquals("Hall PIR", hall.name);
		// The 24-hour defence choice is expected to show up as line status 1.
		assertEquals(1, hall.getLineStatus());
		// The mask 0x18 keeps bits 3 and 4 of userFlag, and 8 means bit 3 is set and bit 4 clear.
		// Bit 3 is the one the door-chime box is expected to set.
		assertEquals(8, hall.userFlag & 0x18);

		MyAppContext app = MyAppContext.getInstance();
		// Asks for the device list through clientJNI with the logged-in handle, written to
		// devicelist.xml, before row 0 is opened for editing.
		clientJNI.TSV_C_Request_DeviceList(app.hLoginId, 0, Constant.DEVICELIST_FILEPATH + "devicelist.xml");
		Env.idle();
		Env.clickRow(zones, 0);
		edit = Env.next(main, SubDetectorSettingActivity.class);
		type(edit, R.id.ed_detector_name, "Garage");
		Env.click(edit.findViewById(R.id.save));
		Env.back(edit, main);
		DeviceSensor garage = zonesOnHost(102).get(0);
		assertEquals("Garage", garage.name);
		// Command 103 replaces the whole stored entry with what the app sends. So type 126
		// survives only if the app sends back the type it read from the host.
		assertEquals("a wired zone keeps its type", 126, garage.type);

		Env.click(main.findViewById(R.id.addnew));
		SubDetectorSettingActivity cancel = Env.next(main, SubDetectorSettingActivity.class);
		Env.click(cancel.findViewById(R.id.save));
		Env.clickInDialog(R.id.tv_ok);
		assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
		// false means no learning entry is pending on the host after the cancel. Command 163
		// clears it, and so does any earlier signal.
		assertFalse(host.signalLearningSensor());
		Env.back(cancel, main);

		// Command 131 deletes a zone unless a rule watches it (error reason 2), and it also drops
		// any persons kept under the same index.
		Env.longClickRow(zones, 0);
		Env.clickInDialog(R.id.tv_ok);
		assertEquals(1, zonesOnHost(102).size());
		Env.longClickRow(zones, 0);
		// The second deletion goes through tv_middle before tv_ok, and afterwards both the host
		// and the list are empty.
		Env.clickInDialog(R.id.tv_middle);
		Env.clickInDialog(R.id.tv_ok);
		assertEquals(0, zonesOnHost(102).size());
		assertEquals(0, zones.getAdapter().getCount());
	}

	private void clickItem(GridView grid, int item) {
		Env.click(Env.row(grid, item));
	}

	private int config(int i) throws Exception {
		// Command 106 answers [106,[values]], so item 1 of the answer is the settings array. Its
		// defaults are 180,10,20,30,2,2,30,1,1,480,2, which makes config(0) 180 at the start.
		return new JSONArray(host.handle(106, "")).getJSONArray(1).getInt(i);
	}

	@Test
	public void hostSettingsGrid() throws Exception {
		MainActivity main = main(2);
		GridView grid = (GridView) main.findViewById(R.id.gridView);
		assertEquals(9, grid.getAdapter().getCount());
		// Item 1 shows config(0) in minutes, so the default of 180 shows as "3".
		assertEquals("3", ((TextView) Env.row(grid, 1).findViewById(R.id.setting_item_value_tv)).getText().toString());
		// Passes row 0's view as the recycled convertView, which checks that getView rebinds it
		// with item 1's value.
		View recycled = grid.getAdapter().getView(1, Env.row(grid, 0), grid);
		assertEquals("3", ((TextView) recycled.findViewById(R.id.setting_item_value_tv)).getText().toString());

		clickItem(grid, 1);
		Env.pick(5);
		// Picking 5 minutes stores 5 × 60 = 300 seconds.
		assertEquals(300, config(0));
		clickItem(grid, 3);
		Env.pick(45);
		assertEquals(45, config(6));
		clickItem(grid, 7);
		Env.pick(17, 2);
		// 330 minutes is 5 × 60 + 30, which is why the row shows "GMT+05:30". The default of 480
		// would be +08:00.
		assertEquals(330, config(9));
		assertEquals("GMT+05:30", ((TextView) Env.row(grid, 7).findViewById(R.id.setting_item_value_tv)).getText().toString());

		clickItem(grid, 2);
		DelayTimeSetting delays = Env.next(main, DelayTimeSetting.class);
		Env.pickOn(delays, R.id.armDelayPicker, 40);
		Env.click(delays.findViewById(R.id.save));
		Env.returnResult(delays, main);
		assertEquals(40, config(1));
		clickItem(grid, 6);
		EditVolumActivity volume = Env.next(main, EditVolumActivity.class);
		Env.pickOn(volume, R.id.alarmVolunmPicker, 0);
		Env.click(volume.findViewById(R.id.save));
		Env.returnResult(volume, main);
		// Command 107 overwrites each slot the app sends. Checking config(1) again shows that
		// saving the volume did not put back the old delay of 10.
		assertEquals(0, config(4));
		assertEquals(40, config(1));

		clickItem(grid, 8);
		Env.pick(9);
		// Option 9 for item 8 is refused with a toast and changes nothing.
		assertEquals("Not supported yet", ShadowToast.getTextOfLatestToast());
		clickItem(grid, 8);
		Env.pick(2);
		Env.clickInDialog(R.id.tv_ok);
		// Option 2 with confirmation ends as 3 in slot 7. Command 210 writes only that slot, while
		// 107 writes the whole prefix the app sends.
		assertEquals(3, config(7));
		clickItem(grid, 3);
		Env.pick(30);
		// A later change to item 3 keeps slot 7 at 3, so the app's full-array write carries the
		// value set just before.
		assertEquals(3, config(7));

		clickItem(grid, 0);
		assertTrue(Env.started(main, SubPhoneSettingActivity.class));
	}

	@Test
	public void fingerprintLocksAndTheirPersons() throws Exception {
		MainActivity main = main(1);
		Env.click(main.findViewById(R.id.imv_fingerprint));
		FingerPrintLockListActivity locks = Env.next(main, FingerPrintLockListActivity.class);
		ListView list = (ListView) locks.findViewById(R.id.lv_arealist);
		for (String name : new String[] { "Front lock", "Garage lock" }) {
			Env.click(locks.findViewById(R.id.addnew));
			SubDetectorSettingActivity add = Env.next(locks, SubDetectorSettingActivity.class);
			type(add, R.id.ed_detector_name, name);
			Env.click(add.findViewById(R.id.save));
			((EditText) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.content_edittext)).setText("123456");
			Env.clickInDialog(R.id.tv_ok);
			assertTrue(host.signalLearningSensor());
			Env.idle();
			Env.returnResult(add, locks);
		}
		assertEquals(2, list.getAdapter().getCount());
		// The answer is [165,[header, lock, ...]], so getJSONArray(1).getJSONArray(1) is the first
		// lock, and its field 13 is the text typed in the dialog.
		assertEquals("123456", new JSONArray(host.handle(165, "[165,[1,10]]")).getJSONArray(1).getJSONArray(1).getString(13));
		// Locks have type 15, so command 102 leaves them out.
		assertEquals(0, zonesOnHost(102).size());

		// A short touch (50) on the edit button of row 1 opens a rename dialog. Command 166 then
		// replaces the lock entry that has the same index.
		Env.touch(Env.shown(list, 1).findViewById(R.id.bt_edit), 50);
		((EditText) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.content_edittext)).setText("Shed lock");
		Env.clickInDialog(R.id.tv_ok);
		assertEquals("Shed lock", zonesOnHost(165).get(1).name);

		// Enrolls two fingers on lock 1, which become persons 1 and 2 with empty names.
		host.enrollFinger(1);
		host.enrollFinger(1);
		Env.touch(Env.shown(list, 0), 50);
		FPLockPersonNameActivity persons = Env.next(locks, FPLockPersonNameActivity.class);
		ListView names = (ListView) persons.findViewById(R.id.fingerlock_mylistview);
		assertEquals(2, names.getAdapter().getCount());
		Env.click(Env.row(names, 0).findViewById(R.id.bt_edit));
		((EditText) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.content_edittext)).setText("Ann");
		Env.clickInDialog(R.id.tv_ok);
		assertEquals("Done", ShadowToast.getTextOfLatestToast());
		// Command 167 with [lock 1, items 1 to 20] lists that lock's persons, and [1,"Ann"] shows
		// that person 1 was renamed through command 168.
		assertTrue(host.handle(167, "[167,[1,1,20]]").contains("[1,\"Ann\"]"));
		Env.click(persons.findViewById(R.id.backtolast));
		Env.back(persons, locks);

		// A long touch (800) on row 0, unlike the short one, leads to a confirmation that deletes
		// the lock.
		Env.touch(Env.shown(list, 0), 800);
		Env.clickInDialog(R.id.tv_ok);
		assertEquals(1, zonesOnHost(165).size());
		Env.longClickRow(list, 0);
		Env.clickInDialog(R.id.tv_middle);
		Env.clickInDialog(R.id.tv_ok);
		assertEquals(0, zonesOnHost(165).size());
		assertEquals(0, list.getAdapter().getCount());
	}
}
