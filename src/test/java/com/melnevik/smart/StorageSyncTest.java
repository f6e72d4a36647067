/*
 * Checks the local SQL stores and the host sync. Each store is made for one user and read per host
 * id, and the tests expect rows of another user or host to stay apart. The first two tests write,
 * overwrite and delete through the stores. The third fills a host and reads its five checksums. It
 * then runs SyncDataFromHost with them, expecting each kind whose checksum differs to be fetched
 * and stored, and nothing to run when all match.
 */
package com.melnevik.smart;

import static org.junit.Assert.*;

import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.data.Ifthen;
import com.melnevik.smart.data.Scene;
import com.melnevik.smart.data.SceneAction;
import com.melnevik.smart.sql.SqlFeatureValue;
import com.melnevik.smart.sql.SqlIfthen;
import com.melnevik.smart.sql.SqlPeripheral;
import com.melnevik.smart.sql.SqlScene;
import com.melnevik.smart.sql.SqlSensor;
import com.melnevik.smart.xmlparser.JsonParserPeripheralList;
import com.melnevik.tasks.SyncDataFromHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;

import standin.AlarmHost;

@RunWith(AppTestRunner.class)
public class StorageSyncTest {
	private final MyAppContext app = MyAppContext.getInstance();

	/**
	 * Builds a sensor with only index, name and type 1 set; the checks below go by index and name.
	 */
	private static DeviceSensor sensor(int index, String name) {
		DeviceSensor s = new DeviceSensor();
		s.index = index;
		s.name = name;
		s.type = 1;
		return s;
	}

	@Test
	public void listsAreKeptPerUserAndHost() {
		SqlSensor ann = new SqlSensor(app, "ann");
		// Given in index order 2, 1, the list reads back with Door, index 1, first, so reads come
		// ordered by index.
		ann.resetSensors(Arrays.asList(sensor(2, "Hall"), sensor(1, "Door")), "G1");
		ann.resetSensors(Arrays.asList(sensor(1, "Garage")), "G2");
		new SqlSensor(app, "bob").resetSensors(Arrays.asList(sensor(1, "Bob's door")), "G1");
		new SqlPeripheral(app, "ann").resetPeripherals(Arrays.asList(sensor(1, "Lamp")), "G1");
		List<DeviceSensor> zones = ann.getSensors("G1");
		assertEquals(2, zones.size());
		assertEquals("Door", zones.get(0).name);
		assertEquals("Garage", ann.getSensors("G2").get(0).name);
		// A reset replaces the host's whole list, so two rows become one.
		ann.resetSensors(Arrays.asList(sensor(3, "Attic")), "G1");
		assertEquals(1, ann.getSensors("G1").size());
		// Deletion matches by index: the different name still removes the index 3 row.
		ann.deleteSensor(sensor(3, "other name"), "G1");
		assertTrue(ann.getSensors("G1").isEmpty());
		// The second user's row and the peripheral store are untouched by all of this.
		assertEquals("Bob's door", new SqlSensor(app, "bob").getSensors("G1").get(0).name);
		assertEquals("Lamp", new SqlPeripheral(app, "ann").getPeripherals("G1").get(0).name);
	}

	@Test
	public void scenesRulesAndCrcs() {
		SqlScene scenes = new SqlScene(app, "ann");
		Scene s = new Scene();
		s.index = 4;
		s.name = "Night";
		s.actions.add(new SceneAction(2, 1, 0, 30, 2));
		// Inserting again with the same index replaces the scene, so one row remains, with the new
		// name and the action's timeout of 30.
		scenes.insertScene(s, "G1");
		s.name = "Late night";
		scenes.insertScene(s, "G1");
		List<Scene> stored = scenes.getScenes("G1");
		assertEquals(1, stored.size());
		assertEquals("Late night", stored.get(0).name);
		assertEquals(30, stored.get(0).actions.get(0).timeout);
		SqlIfthen rules = new SqlIfthen(app, "ann");
		Ifthen r = new Ifthen();
		r.index = 1;
		r.ifType = 2;
		// The timer flag must come back exactly as stored, 0x41.
		r.timerFlag = 0x41;
		rules.insertIfttt(r, "G1");
		assertEquals(0x41, rules.getIfttts("G1").get(0).timerFlag);
		rules.deleteIfthen(r, "G1");
		assertTrue(rules.getIfttts("G1").isEmpty());
		SqlFeatureValue crcs = new SqlFeatureValue(app, "ann");
		// A checksum not yet set reads as empty; updateValue overwrites the old value, and each
		// user keeps a separate value.
		assertEquals("", crcs.getValue("G1", SqlFeatureValue.SCENE_VALUE));
		crcs.updateValue("G1", SqlFeatureValue.SCENE_VALUE, "ab12");
		crcs.updateValue("G1", SqlFeatureValue.SCENE_VALUE, "cd34");
		assertEquals("cd34", crcs.getValue("G1", SqlFeatureValue.SCENE_VALUE));
		assertEquals("", new SqlFeatureValue(app, "bob").getValue("G1", SqlFeatureValue.SCENE_VALUE));
	}

	/** The sync fetches every page of what changed on the host and skips what did not. */
	@Test
	public void syncStoresWhatDiffersAndSkipsWhatMatches() throws Exception {
		Env.loggedIn("13800000001", "G1");
		AlarmHost host = Env.server().host("G1");
		// Twelve devices, one scene and one rule are put on the host so each stored list can be
		// checked after the sync.
		for (int i = 1; i <= 12; i++)
			host.handle(134, "[134,[\"Lamp " + i + "\",0,0,129,1,0,0,0,0,0,1,0,0,\"\"]]");
		host.handle(143, "[143,[\"Away\",[[1,0,0,0,1]]]]");
		host.handle(150, "[150,[[0,\"Night\",1,2,1,0,2,1,0,0,0,0,22,30,127]]]");
		// The reply is split into five checksums and passed to syncAll in order; none is stored
		// locally yet, so kinds 1 to 5 are each updated.
		String[] crcs = new JsonParserPeripheralList().parserCrcs(host.handle(160, ""));
		assertEquals(Arrays.asList(1, 2, 3, 4, 5), sync(crcs));
		assertEquals(12, new SqlPeripheral(app, "13800000001").getPeripherals("G1").size());
		assertEquals("Lamp 12", new SqlPeripheral(app, "13800000001").getPeripherals("G1").get(11).name);
		assertEquals("Away", new SqlScene(app, "13800000001").getScenes("G1").get(0).name);
		assertEquals(22, new SqlIfthen(app, "13800000001").getIfttts("G1").get(0).timerHour);
		// The second checksum ends up stored under DEVICE_VALUE.
		assertEquals(crcs[1], new SqlFeatureValue(app, "13800000001").getValue("G1", SqlFeatureValue.DEVICE_VALUE));

		SyncDataFromHost again = new SyncDataFromHost(app, "G1", "13800000001");
		// With every stored checksum matching, syncAll returns false.
		assertFalse(again.syncAll(crcs[0], crcs[1], crcs[2], crcs[3], crcs[4]));
		host.handle(136, "[136,[3]]");
		crcs = new JsonParserPeripheralList().parserCrcs(host.handle(160, ""));
		// After this request the host holds one device fewer; only kind 1 is synced, with a null
		// fifth checksum, and eleven devices remain stored.
		assertEquals(Arrays.asList(1), sync(new String[] { crcs[0], crcs[1], crcs[2], crcs[3], null }));
		assertEquals(11, new SqlPeripheral(app, "13800000001").getPeripherals("G1").size());
	}

	/** Runs a sync to its end; answers the kinds it updated. */
	private List<Integer> sync(String[] crcs) throws Exception {
		// err starts at -2, so the last check passes only if the end callback sets it to 0.
		final List<Integer> updated = new ArrayList<Integer>();
		final CountDownLatch done = new CountDownLatch(1);
		final int[] err = { -2 };
		SyncDataFromHost sync = new SyncDataFromHost(app, "G1", "13800000001");
		assertTrue(sync.syncAll(crcs[0], crcs[1], crcs[2], crcs[3], crcs[4]));
		// syncAll must return true before start; the listener is set in between and records each
		// finished kind.
		sync.setOnProcessedListener(new SyncDataFromHost.IOnProcessedListener() {
			public void onProcess(boolean start, int e) {
				if (!start) {
					err[0] = e;
					done.countDown();
				}
			}

			public void isUpdatingFor(int type) {
			}

			public void onUpdateFinish(int type, String crc, Object data) {
				updated.add(type);
			}
		});
		sync.start();
		// The main looper is idled up to 100 times, stopping once the end callback has counted
		// down.
		for (int i = 0; i < 100 && done.getCount() > 0; i++)
			Env.idle();
		assertEquals(0, done.getCount());
		assertEquals(0, err[0]);
		return updated;
	}
}
