/*
 * Checks the settings screen and incoming pushes from a logged-in session. The first test switches
 * and renames bound hosts in a dialog. It then binds a third host by feeding a QR image to the
 * scanner screen and returning its result, and opens the QR and about views. The second test
 * changes the host status, fires a zone, and feeds in a push broadcast, a registration run and a
 * message service start. Each step is checked through toasts, notifications or the screen that
 * opens.
 */
package com.melnevik.smart;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.igexin.sdk.PushManager;
import com.melnevik.smart.activitys.MainActivity;
import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.activitys.SettingActivity;
import com.melnevik.smart.activitys.ShowNotificationActivity;
import com.melnevik.smart.activitys.ShowQrCodeActivity;
import com.melnevik.smarthome.R;
import com.zxing.activity.CaptureActivity;
import com.zxing.encoding.EncodingHandler;

import gcm.play.android.samples.com.gcmquickstart.MyGcmListenerService;
import gcm.play.android.samples.com.gcmquickstart.RegistrationIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AlarmHost;
import standin.CloudServer;

/** Jobs 17 and 22: the settings screen, and alarm and notice pushes. */
@RunWith(AppTestRunner.class)
public class SettingsAndPushJobTest {
	@Test
	public void switchRenameAddByQrAndShowQr() throws Exception {
		MyAppContext app = Env.loggedIn("13800000001", "G1", "G2");
		// G3 exists on the server but is not bound to this user, so the switch dialog lists only
		// G1 and G2. The camera permission is granted before the add step starts the scanner.
		Env.server().addHost("G3", "Cottage");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		SettingActivity settings = Env.open(SettingActivity.class, new Intent());

		Env.click(settings.findViewById(R.id.fl_switchEquipment));
		ListView devices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.mylist);
		assertEquals(2, devices.getAdapter().getCount());
		// Picking row 1 makes G2 the current host; a long click on row 0 then opens a name editor
		// for G1.
		Env.clickRow(devices, 1);
		assertEquals("G2", app.getCurrentNode().getGUID());
		Env.click(settings.findViewById(R.id.fl_switchEquipment));
		Env.longClickRow((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.mylist), 0);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.content_edittext)).setText("Main house");
		Env.clickInDialog(R.id.tv_ok);
		assertEquals("Main house", app.getNodeByDeviceID("G1").getDeviceName());

		Env.click(settings.findViewById(R.id.fl_addEquipment));
		// The scanner is started for a result; its intent is taken and given a QR image made from
		// the host id.
		Intent scan = shadowOf(settings).getNextStartedActivityForResult().intent;
		// This text carries a trailing space, and binding still succeeds with G3's name from the
		// server.
		scan.putExtra("image", EncodingHandler.createQRCode("G3 ", 300));
		CaptureActivity scanner = Env.open(CaptureActivity.class, scan);
		Env.returnResult(scanner, settings);
		assertEquals("Bound; you are its administrator", ShadowToast.getTextOfLatestToast());
		assertEquals(3, app.getDevList().size());
		assertEquals("Cottage", app.getNodeByDeviceID("G3").getDeviceName());
		Env.click(settings.findViewById(R.id.fl_addEquipment));
		scan = shadowOf(settings).getNextStartedActivityForResult().intent;
		// Scanning G3 again, now without the space, is refused because this user already holds it.
		scanner = Env.open(CaptureActivity.class, scan.putExtra("image", EncodingHandler.createQRCode("G3", 300)));
		Env.returnResult(scanner, settings);
		assertEquals("The device is already bound: 13800000001", ShadowToast.getTextOfLatestToast());

		Env.click(settings.findViewById(R.id.fl_qrcode));
		assertTrue(Env.started(settings, ShowQrCodeActivity.class));
		Env.click(settings.findViewById(R.id.fl_about));
		// Only the start of the about text is fixed; whatever follows the Mcu label is not
		// checked.
		assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.noticedlg_content)).getText().toString()
				.startsWith("App:1.0\r\nMcu:"));
	}

	@Test
	public void alarmAndNoticePushes() throws Exception {
		MyAppContext app = Env.loggedIn("13800000001", "G1");
		AlarmHost host = Env.server().host("G1");
		// One named zone is put on the host and the learning signal is raised before the main
		// screen opens; a dialog on that screen is then confirmed.
		host.handle(156, "[156,[\"Front door\",0,0,1,1,0,0,0,0,0,1,0,0,\"\"]]");
		host.signalLearningSensor();
		MainActivity main = Env.open(MainActivity.class, new Intent());
		Env.clickInDialog(R.id.tv_ok);

		// After this request the host status must read 1 in the app's params, and the away-arm
		// button must use button_2.
		host.handle(101, "[101,[1]]");
		Env.idle();
		assertEquals(1, app.getCurrentNode().getAlarmCenterParam().getHostStatus());
		assertEquals(R.drawable.button_2, shadowOf(main.findViewById(R.id.ll_awayarm).getBackground()).getCreatedFromResId());

		// The fire call must yield the same text, host id then zone name and Open, both in a toast
		// and in the first notification.
		host.fire(1, 1);
		Env.idle();
		assertEquals("G1: Front door Open", ShadowToast.getTextOfLatestToast());
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("G1: Front door Open", n.extras.getString(Notification.EXTRA_TEXT));

		// The broadcast carries action 10001 and a key=value payload joined by semicolons; it must
		// add a second notification.
		Bundle getui = new Bundle();
		getui.putInt("action", 10001);
		getui.putByteArray("payload", "sound=default;msg=The lift is out of order".getBytes());
		main.sendBroadcast(new Intent(PushManager.ACTION).setPackage(main.getPackageName()).putExtras(getui));
		Env.idle();
		assertEquals(2, shadowOf(nm).getAllNotifications().size());

		// Other services may have been started too, so started services are drained until the
		// registration one is found. Running it must leave a token for the user on the server.
		Intent registration = shadowOf(main).getNextStartedService();
		while (registration != null && !registration.getComponent().getClassName().equals(RegistrationIntentService.class.getName()))
			registration = shadowOf(main).getNextStartedService();
		assertNotNull(registration);
		Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().handleIntent();
		assertNotNull(Env.server().token("13800000001"));

		// The message extras go to the service's start command; after the waits, confirming the
		// dialog must start ShowNotificationActivity, whose text names the zone.
		Intent gcm = new Intent(main, MyGcmListenerService.class).putExtra("from", "1234")
				.putExtra("message", "Alarm: Front door").putExtra("sound", "alarm.mp3").putExtra("sp", "1");
		Robolectric.buildService(MyGcmListenerService.class, gcm).create().startCommand(0, 1);
		Thread.sleep(100);
		Env.idle();
		Env.clickInDialog(R.id.tv_ok);
		Intent show = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ShowNotificationActivity.class.getName(), show.getComponent().getClassName());
		ShowNotificationActivity notice = Env.open(ShowNotificationActivity.class, show);
		assertTrue(((TextView) notice.findViewById(R.id.tv_pushcontent)).getText().toString().contains("Front door"));
	}
}
