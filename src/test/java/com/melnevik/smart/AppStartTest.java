/*
 * Checks the app's state after start-up under AppTestRunner. The first test checks the device-type
 * table loaded into MyAppContext.device_type_list. The second logs in through clientJNI against
 * CloudServer and checks the device list, the current device restored from the DevInfo preference,
 * and the current host's online and status values as the server changes them.
 */
package com.melnevik.smart;

import static org.junit.Assert.*;

import com.melnevik.smart.activitys.Alarmservice;
import com.melnevik.smart.activitys.Constant;
import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.data.DeviceNode;
import com.melnevik.smart.data.DeviceTypes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import standin.AlarmHost;
import standin.CloudServer;
import weltaRia.pkg.clientJNI;

@RunWith(AppTestRunner.class)
public class AppStartTest {
	@Test
	public void applicationStartsWithTheDeviceTypeTable() {
		MyAppContext app = MyAppContext.getInstance();
		assertNotNull(app);
		DeviceTypes types = MyAppContext.device_type_list;
		// Wired sensor is among all sensor names but not the wireless ones, so the two name lists
		// are filtered differently.
		assertTrue(types.getAllSensorTypeNames().contains("Wired sensor"));
		assertFalse(types.getWirelessSensorTypeNames().contains("Wired sensor"));
		assertTrue(types.getWirelessSensorTypeNames().contains("Door sensor"));
		assertFalse(types.getWirelessSensorTypeNames().contains("Socket"));
		assertTrue(types.getWirelessDeviceTypeNames().contains("Curtain"));
		assertEquals(11, types.getLayoutType(0x85, 1));
		assertEquals(2, types.getActionIndex(0x85, 1, 2));
		assertEquals("Stop", types.getActionName(0x85, 1, 2));
		// An action index with no entry gives -1, and an unlisted type gives null.
		assertEquals(-1, types.getActionIndex(0x85, 1, 9));
		assertNull(types.getCmdTypes(0x99, 1));
	}

	/** After a login the server's device list becomes the app's, with the saved current device. */
	@Test
	public void deviceListAfterLoginAndHostStatusWhenTheHostComesOnline() {
		CloudServer server = Env.server();
		MyAppContext app = MyAppContext.getInstance();
		// Alarmservice is created before the login, as Env.loggedIn also does when none exists.
		Robolectric.buildService(Alarmservice.class).create();
		AlarmHost host = server.addHost("G1", "Home");
		server.addHost("G2", "Shop");
		int[] h = new int[1];
		long[] type = new long[1];
		assertEquals(0, clientJNI.TSV_C_ApplyNewUser(Constant.SERVER_ADDR, Constant.SERVER_PORT, "13800000001", "secret1", "a@b.c", h, 5000));
		assertEquals(0, clientJNI.TSV_C_Login(Constant.SERVER_ADDR, Constant.SERVER_PORT, "13800000001", "secret1", h, 5000, type));
		app.hLoginId = h[0];
		app.setUserId("13800000001");
		app.setLogin(true);
		assertEquals(0, clientJNI.TSV_C_BindDeviceToUser(h[0], "G1", "13800000001", 1, 5000));
		assertEquals(0, clientJNI.TSV_C_BindDeviceToUser(h[0], "G2", "13800000001", 1, 5000));
		// The saved current_dev is G2, not the first host bound, and it must become the current
		// node once the list loads.
		app.getSharedPreferences("DevInfo", 0).edit().putString("current_dev", "G2").commit();
		// The device-list answer arrives through queued callbacks, so Env.idle must run before the
		// list is checked.
		clientJNI.TSV_C_Request_DeviceList(h[0], 0, Constant.DEVICELIST_FILEPATH + "devicelist.xml");
		Env.idle();
		assertEquals(2, app.getDevList().size());
		assertEquals("G2", app.getCurrentNode().getGUID());
		assertTrue(app.isAdminOfCurrentDev());

		app.setCurrentNode("G1");
		// The host is given this 101 record before the offline and online cycle, and the status
		// asserted at the end is 1.
		host.handle(101, "[101,[1]]");
		// Each server change needs Env.idle before the app sees it. Going offline must clear the
		// current device's online state.
		server.setOnline("G1", false);
		Env.idle();
		assertFalse(app.isCurDevOnline());
		server.setOnline("G1", true);
		Env.idle();
		DeviceNode node = app.getCurrentNode();
		assertEquals("1", node.getOnline());
		assertTrue(node.getAlarmCenterParam().isGetHostStatusSuc());
		assertEquals(1, node.getAlarmCenterParam().getHostStatus());
	}
}
