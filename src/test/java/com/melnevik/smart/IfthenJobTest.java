/*
 * Robolectric test that builds if-then rules through the rule list and edit screens, and after
 * each step checks the rules the host returns. rulesOnHost parses the host's rule list with
 * JsonParserIfthenList. add opens the edit screen from the list and names the rule, select changes
 * a spinner, and save closes the edit screen and hands its result back so the list refreshes.
 * Before the rule screens open, the host is given zones, a lamp and a scene, and the device list
 * screen is opened.
 */
package com.melnevik.smart;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melnevik.smart.activitys.DeviceListActivity;
import com.melnevik.smart.activitys.EditIfthenActivity;
import com.melnevik.smart.activitys.IfthenActivity;
import com.melnevik.smart.data.Ifthen;
import com.melnevik.smart.xmlparser.JsonParserIfthenList;
import com.melnevik.smarthome.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import standin.AlarmHost;

/** Job 14: if-then rules are listed, added, enabled, edited and deleted from their screens. */
@RunWith(AppTestRunner.class)
public class IfthenJobTest {
	/**
	 * Set by each test after login, so that rulesOnHost asks the right host.
	 */
	private AlarmHost host;

	private List<Ifthen> rulesOnHost() throws Exception {
		// Parses the host's reply to a list request into Ifthen records; the tests check the count
		// and fields of what comes back.
		return new JsonParserIfthenList().parserXml(host.handle(152, "[152,[1,20]]"));
	}

	private static void select(EditIfthenActivity edit, int spinner, int position) {
		((Spinner) edit.findViewById(spinner)).setSelection(position);
		// Spinner selection callbacks are posted to the main looper. Idling lets the edit screen
		// react to a choice before the next step.
		Env.idle();
	}

	private EditIfthenActivity add(IfthenActivity list, String name) {
		Env.click(list.findViewById(R.id.addnew));
		EditIfthenActivity edit = Env.next(list, EditIfthenActivity.class);
		((EditText) edit.findViewById(R.id.ed_name)).setText(name);
		return edit;
	}

	private void save(EditIfthenActivity edit, IfthenActivity list) {
		Env.click(edit.findViewById(R.id.save));
		// A valid save finishes the edit screen. returnResult then delivers its result to the list
		// screen, which rebuilds its rows.
		assertTrue(edit.isFinishing());
		Env.returnResult(edit, list);
	}

	private static String row(ListView rules, int position) {
		return ((TextView) Env.row(rules, position).findViewById(R.id.tv_content)).getText().toString();
	}

	@Test
	public void addEnableEditAndDeleteRules() throws Exception {
		Env.loggedIn("13800000001", "G1");
		host = Env.server().host("G1");
		host.handle(156, "[156,[\"Front door\",0,0,1,1,0,0,0,0,0,1,0,0,\"\"]]");
		host.signalLearningSensor();
		host.handle(156, "[156,[\"Hall\",0,0,2,1,0,0,0,0,0,1,0,0,\"\"]]");
		host.signalLearningSensor();
		host.handle(134, "[134,[\"Lamp\",0,0,129,1,0,0,0,0,0,1,0,0,\"\"]]");
		host.handle(143, "[143,[\"Away\",[[1,0,0,0,2]]]]");
		Env.open(DeviceListActivity.class, new Intent());
		IfthenActivity list = Env.open(IfthenActivity.class, new Intent());
		ListView rules = (ListView) list.findViewById(R.id.lv_ifthenlist);

		// Door lamp uses the second if-data choice on the first zone and the first command on the
		// lamp. Row 0 shows this as Front door (Close) and Lamp (Open).
		EditIfthenActivity edit = add(list, "Door lamp");
		select(edit, R.id.spinner_ifdata, 1);
		select(edit, R.id.spinner_thencmdid, 0);
		save(edit, list);
		// Night is a time rule. If-type position 1 is stored as ifType 2, and then-type position 1
		// is stored as thenType 2.
		edit = add(list, "Night");
		select(edit, R.id.spinner_iftype, 1);
		Env.touch(edit.findViewById(R.id.tv_time), 50);
		Env.pick(22, 30);
		Env.touch(edit.findViewById(R.id.tv_dateflag), 50);
		Env.clickInDialog(R.id.zone_validity_weekend);
		Env.clickInDialog(R.id.tv_ok);
		select(edit, R.id.spinner_thentype, 1);
		save(edit, list);
		save(add(list, "Spare"), list);
		assertEquals(3, rules.getAdapter().getCount());
		assertEquals("Front door (Close)  Lamp (Open) ", row(rules, 0));
		List<Ifthen> stored = rulesOnHost();
		assertEquals(3, stored.size());
		assertEquals(2, stored.get(1).ifType);
		// For a time rule, ifSensorId holds the timer the host handed out, here 1.
		assertEquals(1, stored.get(1).ifSensorId);
		assertEquals(22, stored.get(1).timerHour);
		// Weekend gives timer flag 0x41, which is bits 0 and 6. None of these overlap the 62 that
		// the five work days give in the timer test.
		assertEquals(0x41, stored.get(1).timerFlag);
		assertEquals(2, stored.get(1).thenType);

		// The enable checkbox writes to the host at once, without a save; rules start enabled.
		Env.click(Env.row(rules, 0).findViewById(R.id.cb_ifthenenable));
		assertEquals(0, rulesOnHost().get(0).enable);

		Env.clickRow(rules, 0);
		edit = Env.next(list, EditIfthenActivity.class);
		// Reopening rule 0 restores its then-device spinner to the lamp.
		assertEquals("01:Lamp", ((Spinner) edit.findViewById(R.id.spinner_thenid)).getSelectedItem());
		Env.click(edit.findViewById(R.id.backtolast));
		Env.back(edit, list);
		Env.clickRow(rules, 1);
		edit = Env.next(list, EditIfthenActivity.class);
		// Turning Night into a zone rule on the second zone stores ifType 1 and ifSensorId 2,
		// which is Hall.
		select(edit, R.id.spinner_iftype, 0);
		select(edit, R.id.spinner_ifsensorid, 1);
		save(edit, list);
		assertEquals(1, rulesOnHost().get(1).ifType);
		assertEquals(2, rulesOnHost().get(1).ifSensorId);

		// The list is left and reopened twice, so the checks that follow run on a freshly built
		// list.
		for (int i = 0; i < 2; i++) {
			Env.click(list.findViewById(R.id.backtolast));
			list = Env.open(IfthenActivity.class, new Intent());
		}
		rules = (ListView) list.findViewById(R.id.lv_ifthenlist);
		// A long press followed by OK deletes only the pressed rule, Door lamp, so Night moves up
		// to row 0.
		Env.longClickRow(rules, 0);
		Env.clickInDialog(R.id.tv_ok);
		assertEquals(2, rulesOnHost().size());
		Env.clickRow(rules, 0);
		edit = Env.next(list, EditIfthenActivity.class);
		assertEquals("Night", ((EditText) edit.findViewById(R.id.ed_name)).getText().toString());
		Env.click(edit.findViewById(R.id.backtolast));
		Env.back(edit, list);

		Env.longClickRow(rules, 0);
		// Choosing the middle option before OK removes both remaining rules, on the host and in
		// the list.
		Env.clickInDialog(R.id.tv_middle);
		Env.clickInDialog(R.id.tv_ok);
		assertEquals(0, rulesOnHost().size());
		assertEquals(0, rules.getAdapter().getCount());
	}

	/** A time rule asks the host for a timer again after the host had none free. */
	@Test
	public void aTimerIsAskedForAgainAfterNoneWasFree() throws Exception {
		Env.loggedIn("13800000001", "G1");
		host = Env.server().host("G1");
		host.handle(134, "[134,[\"Lamp\",0,0,129,1,0,0,0,0,0,1,0,0,\"\"]]");
		// Sixteen 164 calls leave the host with no free timer, so choosing a time rule snaps the
		// spinner back to position 0. After the 205 call the same choice sticks, and the saved
		// rule gets timer 1.
		for (int i = 0; i < 16; i++)
			host.handle(164, "");
		Env.open(DeviceListActivity.class, new Intent());
		IfthenActivity list = Env.open(IfthenActivity.class, new Intent());
		EditIfthenActivity edit = add(list, "Night");
		select(edit, R.id.spinner_iftype, 1);
		assertEquals(0, ((Spinner) edit.findViewById(R.id.spinner_iftype)).getSelectedItemPosition());
		host.handle(205, "");
		select(edit, R.id.spinner_iftype, 1);
		save(edit, list);
		assertEquals(1, rulesOnHost().get(0).ifSensorId);
	}
}
