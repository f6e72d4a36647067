/*
 * Drives the scene screens against an alarm host object: two scenes are built through the edit
 * screen, one is triggered, one renamed, and both are deleted. After each change the list adapter
 * and the host's own scene list must agree. The host field is set at the start of the test, and
 * scenesOnHost reads through it, so that helper works only after that.
 */
package com.melnevik.smart;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.melnevik.smart.activitys.EditSceneActivity;
import com.melnevik.smart.activitys.SceneListActivity;
import com.melnevik.smart.xmlparser.JsonParserSceneList;
import com.melnevik.smarthome.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import standin.AlarmHost;

/** Job 13: scenes are listed, added, run, edited and deleted from their screens. */
@RunWith(AppTestRunner.class)
public class SceneJobTest {
	private AlarmHost host;

	/** Adds a scene of the devices at the given rows, each with the action at the given position. */
	private void addScene(SceneListActivity list, String name, int... rowsAndActions) {
		Env.click(list.findViewById(R.id.addnew));
		EditSceneActivity edit = Env.next(list, EditSceneActivity.class);
		((EditText) edit.findViewById(R.id.ed_scenename)).setText(name);
		ListView candidates = (ListView) edit.findViewById(R.id.lv_devicelisttojoin);
		ListView joined = (ListView) edit.findViewById(R.id.lv_devicelistjoined);
		// rowsAndActions holds pairs of candidate row, then spinner position. For 0, 0, 1, 2 the
		// loop joins candidate row 0 as joined item 0 with action 0, then candidate row 1 as
		// joined item 1 with action 2.
		for (int i = 0; i < rowsAndActions.length; i += 2) {
			Env.click(Env.row(candidates, rowsAndActions[i]).findViewById(R.id.bt_join));
			// Selecting the new joined item first brings it into the joined list's shown rows
			// before its spinner is looked up.
			joined.setSelection(i / 2);
			((Spinner) Env.shown(joined, i / 2).findViewById(R.id.spinner_devaction2)).setSelection(rowsAndActions[i + 1]);
			Env.idle();
		}
		Env.click(edit.findViewById(R.id.save));
		// Saving must finish the edit screen; its result is then handed back to the list screen,
		// which the later count checks read.
		assertTrue(edit.isFinishing());
		Env.returnResult(edit, list);
	}

	private int scenesOnHost() throws Exception {
		// Parses the host's reply to a 146 request as a scene list and returns its total count.
		JsonParserSceneList p = new JsonParserSceneList();
		p.parserXml(host.handle(146, "[146,[1,10]]"));
		return p.getSumCount();
	}

	@Test
	public void addRunEditAndDeleteScenes() throws Exception {
		Env.loggedIn("13800000001", "G1");
		host = Env.server().host("G1");
		// Two named devices are put on the host first; addScene picks candidate rows 0 and 1, so
		// both are needed.
		host.handle(134, "[134,[\"Lamp\",0,0,129,1,0,0,0,0,0,1,0,0,\"\"]]");
		host.handle(134, "[134,[\"Curtain\",0,0,133,1,0,0,0,0,0,1,0,0,\"\"]]");
		SceneListActivity list = Env.open(SceneListActivity.class, new Intent());
		ListView scenes = (ListView) list.findViewById(R.id.lv_devicelist);

		addScene(list, "Away", 0, 0, 1, 2);
		addScene(list, "Home", 0, 1);
		assertEquals(2, scenes.getAdapter().getCount());
		assertEquals(2, scenesOnHost());

		// Triggering row 0 is followed by two direct requests that the host must answer unchanged.
		Env.click(Env.row(scenes, 0).findViewById(R.id.tv_trigger));
		assertEquals("[224,[1]]", host.handle(224, "[224,[1]]"));
		assertEquals("[224,[2]]", host.handle(224, "[224,[2]]"));

		// Row 1 is the second scene added; its new name must show up in the host's reply.
		Env.clickRow(scenes, 1);
		EditSceneActivity edit = Env.next(list, EditSceneActivity.class);
		((EditText) edit.findViewById(R.id.ed_scenename)).setText("Back home");
		Env.click(edit.findViewById(R.id.save));
		Env.returnResult(edit, list);
		assertTrue(host.handle(146, "[146,[1,10]]").contains("Back home"));

		// The first deletion needs only the dialog's OK, while the second clicks tv_middle before
		// OK. Each must drop the count by one both on screen and on the host.
		Env.longClickRow(scenes, 0);
		Env.clickInDialog(R.id.tv_ok);
		assertEquals(1, scenes.getAdapter().getCount());
		assertEquals(1, scenesOnHost());

		Env.longClickRow(scenes, 0);
		Env.clickInDialog(R.id.tv_middle);
		Env.clickInDialog(R.id.tv_ok);
		assertEquals(0, scenes.getAdapter().getCount());
		assertEquals(0, scenesOnHost());
	}
}
