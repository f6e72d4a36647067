/*
 * Robolectric tests drive the host settings screens through Env and then check what the server's
 * AlarmHost holds, read back with host.handle and compared as JSON text. Each test first logs in
 * to a single host, G1, through host(), so the screens and the assertions use the same host.
 * Several screens are reopened after saving, which shows that their fields are loaded back from
 * the host.
 */
package com.melnevik.smart;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melnevik.smart.activitys.AlarmReceiptChooseActivity;
import com.melnevik.smart.activitys.CIDSettingActivity;
import com.melnevik.smart.activitys.HistoryActivity;
import com.melnevik.smart.activitys.SIASettingActivity;
import com.melnevik.smart.activitys.SubAutoArmSettingActivity;
import com.melnevik.smart.activitys.SubPhoneSettingActivity;
import com.melnevik.smart.activitys.SubSmsSettingActivity;
import com.melnevik.smarthome.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import standin.AlarmHost;

/** Jobs 10, 11, 16 and 23: the host's phones, SMS alert, timers, history and alarm centres. */
@RunWith(AppTestRunner.class)
public class HostSettingsJobTest {
	/**
	 * Logs in as a user bound to G1 and returns that host, so assertions query the same object the
	 * screens write to.
	 */
	private AlarmHost host() {
		Env.loggedIn("13800000001", "G1");
		return Env.server().host("G1");
	}

	private static void type(android.app.Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void alarmPhonesAndSmsAlert() {
		AlarmHost host = host();
		SubPhoneSettingActivity phones = Env.open(SubPhoneSettingActivity.class, new Intent());
		type(phones, R.id.ed_phone1, "13900000001");
		type(phones, R.id.ed_phone2, "12ab");
		Env.click(phones.findViewById(R.id.save));
		// The entry 12ab is refused with a toast and nothing is written, so the host's phone list
		// stays empty.
		assertEquals("Not a valid number", ShadowToast.getTextOfLatestToast());
		assertEquals("[104,[]]", host.handle(104, ""));
		type(phones, R.id.ed_phone2, "+8613900000002");
		Env.click(phones.findViewById(R.id.save));
		// The saved list always has five slots, with empty strings for the ones left blank; a
		// number with a leading plus is accepted.
		assertEquals("[104,[\"13900000001\",\"+8613900000002\",\"\",\"\",\"\"]]", host.handle(104, ""));
		phones = Env.open(SubPhoneSettingActivity.class, new Intent());
		assertEquals("+8613900000002", ((EditText) phones.findViewById(R.id.ed_phone2)).getText().toString());

		SubSmsSettingActivity sms = Env.open(SubSmsSettingActivity.class, new Intent());
		// SMS alert starts off. One click turns it on, and after saving the host holds 1 for it.
		assertFalse(((CheckBox) sms.findViewById(R.id.cb_sms_alert)).isChecked());
		Env.click(sms.findViewById(R.id.cb_sms_alert));
		Env.click(sms.findViewById(R.id.save));
		assertEquals("[112,[1]]", host.handle(112, ""));
		sms = Env.open(SubSmsSettingActivity.class, new Intent());
		assertTrue(((CheckBox) sms.findViewById(R.id.cb_sms_alert)).isChecked());
	}

	@Test
	public void autoArmTimersKeepTheirSwitchWhenTheirDaysChange() {
		AlarmHost host = host();
		SubAutoArmSettingActivity timers = Env.open(SubAutoArmSettingActivity.class, new Intent());
		ListView list = (ListView) timers.findViewById(R.id.lv_autoarm);
		// Three timer rows are shown. Only row 1 is changed, so rows 0 and 2 must stay all zeros.
		assertEquals(3, list.getAdapter().getCount());
		Env.click(Env.row(list, 1).findViewById(R.id.cb_autoarm));
		Env.click(Env.row(list, 1).findViewById(R.id.tv_time1));
		Env.pick(7, 30);
		Env.click(Env.row(list, 1).findViewById(R.id.tv_time2));
		Env.pick(22, 5);
		Env.click(Env.row(list, 1));
		Env.clickInDialog(R.id.zone_validity_work);
		Env.clickInDialog(R.id.tv_ok);
		assertEquals("Mon Tue Wed Thu Fri", ((TextView) Env.row(list, 1).findViewById(R.id.tv_dateinweek)).getText().toString());
		Env.click(timers.findViewById(R.id.save));
		// Row 1 becomes [190,7,30,22,5]: the start time is 7:30 and the end time is 22:05. 190 is
		// 128 plus 62, and 62 sets bits 1 to 5, one bit for each of the five work days picked. The
		// 128 bit stays set after the days change, following the switch clicked first.
		assertEquals("[115,[[0,0,0,0,0],[190,7,30,22,5],[0,0,0,0,0]]]", host.handle(115, ""));
	}

	@Test
	public void historyPagesUntilTheLastEvent() throws Exception {
		AlarmHost host = host();
		// One learned zone, twelve alternating arm commands, a trip of zone 1 and one last command
		// together give fourteen history events.
		host.handle(156, "[156,[\"Front door\",0,0,1,1,0,0,0,0,0,1,0,0,\"\"]]");
		host.signalLearningSensor();
		for (int i = 0; i < 12; i++)
			host.handle(101, "[101,[" + (i % 2 == 0 ? 1 : 3) + "]]");
		host.fire(1, 1);
		host.handle(101, "[101,[2]]");
		HistoryActivity history = Env.open(HistoryActivity.class, new Intent());
		ListView list = (ListView) history.findViewById(R.id.lv_history);
		// The first load shows a page of twelve. Reaching row 0 with the looper idle fetches the
		// two remaining events.
		assertEquals(12, list.getAdapter().getCount());
		Env.row(list, 0);
		Env.idle();
		assertEquals(14, list.getAdapter().getCount());
		// Newest events come first. The last command, 2, reads as Stay arm, and the zone trip just
		// before it reads as Front door Open.
		assertEquals("Host G1: Stay arm", ((TextView) Env.row(list, 0).findViewById(R.id.tv_eventdesc)).getText().toString());
		assertEquals("Host G1: Front door Open", ((TextView) Env.row(list, 1).findViewById(R.id.tv_eventdesc)).getText().toString());
		// Once every event is loaded, reaching the top again loads nothing more.
		Env.row(list, 0);
		Env.idle();
		assertEquals(14, list.getAdapter().getCount());
	}

	@Test
	public void siaAndCidAlarmCentres() {
		AlarmHost host = host();
		AlarmReceiptChooseActivity choose = Env.open(AlarmReceiptChooseActivity.class, new Intent());
		Env.click(choose.findViewById(R.id.ll_sia_center_setting));
		SIASettingActivity sia = Env.next(choose, SIASettingActivity.class);
		Env.click(sia.findViewById(R.id.cb_enable_sia));
		// The last octet, 300, is over 255, so the save is refused with a toast.
		type(sia, R.id.ed_sia_csr, "198.51.100.300");
		type(sia, R.id.ed_sia_port, "7000");
		type(sia, R.id.ed_sia_account, "1234");
		Env.click(sia.findViewById(R.id.save));
		assertEquals("Not a valid IP address", ShadowToast.getTextOfLatestToast());
		type(sia, R.id.ed_sia_csr, "198.51.100.30");
		Env.click(sia.findViewById(R.id.save));
		// The record starts with 1 from the enable checkbox and then carries the address, port and
		// account as typed.
		assertEquals("[230,[1,0,\"198.51.100.30\",7000,\"1234\",\"\",\"\",\"\",\"FFFFFFFF\"]]", host.handle(230, ""));
		Env.click(sia.findViewById(R.id.backtolast));
		Env.back(sia, choose);

		// The host goes offline before the CID screen opens and comes back online before saving;
		// the save must still reach it.
		Env.server().setOnline("G1", false);
		Env.idle();
		Env.click(choose.findViewById(R.id.ll_cid_center_setting));
		CIDSettingActivity cid = Env.next(choose, CIDSettingActivity.class);
		Env.server().setOnline("G1", true);
		Env.idle();
		type(cid, R.id.ed_cid_phone1, "4000000001");
		type(cid, R.id.ed_account, "5678");
		Env.click(cid.findViewById(R.id.cb_enable_cid));
		Env.click(cid.findViewById(R.id.save));
		assertEquals("[232,[1,\"4000000001\",\"\",\"5678\",\"FFFF\"]]", host.handle(232, ""));
	}
}
