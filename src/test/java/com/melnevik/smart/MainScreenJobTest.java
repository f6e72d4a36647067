/*
 * Robolectric tests of the main screen against the cloud server and AlarmHost. They cover arming
 * over the network, the same buttons sending SMS in SMS mode, calling the host's SIM, recording a
 * voice message, and a direct UDP link to the host. Button state is read through background():
 * button_2 marks the button for the host's current state and button_1 marks the others.
 * MyAppContext holds the device list and the current node, and the buttons follow that node's host
 * status.
 */
package com.melnevik.smart;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import com.melnevik.smart.activitys.MainActivity;
import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smarthome.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AlarmHost;

/** Jobs 5, 6 and 7: the main screen, arming by net and by SMS, calling the host, a voice message. */
@RunWith(AppTestRunner.class)
public class MainScreenJobTest {
	/**
	 * Robolectric's drawable shadow reports the resource the background came from, so highlighted
	 * buttons can be told apart by id.
	 */
	private static int background(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	/**
	 * Sends one touch event of the given action at (10, 10), with down time equal to event time. A
	 * DOWN followed by an UP makes a press and a release.
	 */
	private static void press(View v, int action) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, 10, 0));
	}

	@Test
	public void mainScreenArmsByNetAndSmsAndSendsAVoiceMessage() throws Exception {
		Env.loggedIn("13800000001", "G1", "G2");
		AlarmHost host = Env.server().host("G1");
		host.setSim("13912345678", "1234");
		// Robolectric grants none of these runtime permissions until told to.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS,
				Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO);
		MainActivity main = Env.open(MainActivity.class, new Intent());
		MyAppContext app = MyAppContext.getInstance();
		ViewPager pages = (ViewPager) main.findViewById(R.id.main_content_viewpager);
		// Three pages, opening on the middle one.
		assertEquals(3, pages.getAdapter().getCount());
		assertEquals(1, pages.getCurrentItem());
		assertEquals(2, app.getDevList().size());
		assertEquals("G1", app.getCurrentNode().getGUID());
		// The host starts at status 3, shown by the highlighted disarm button. After the screen is
		// recreated, the highlight comes back from the same state.
		assertEquals(3, app.getCurrentNode().getAlarmCenterParam().getHostStatus());
		assertEquals(R.drawable.button_2, background(main.findViewById(R.id.ll_disarm)));
		main = Env.recreate(main);
		assertEquals(R.drawable.button_2, background(main.findViewById(R.id.ll_disarm)));
		assertEquals("showing the screen again commands nothing", "[200,[[0,1,0]]]", host.handle(200, "[200,[1,20]]"));


		Env.click(main.findViewById(R.id.ll_awayarm));
		// After away arm, the host's 206 reply begins with 1, and the highlight moves from disarm
		// to away.
		assertEquals("[206,[1,", host.handle(206, "").substring(0, 8));
		assertEquals(R.drawable.button_2, background(main.findViewById(R.id.ll_awayarm)));
		assertEquals(R.drawable.button_1, background(main.findViewById(R.id.ll_disarm)));
		Env.click(main.findViewById(R.id.ll_stayarm));
		// Stay arm sets status 2. Away arm, further down, ends at status 1.
		assertEquals(2, app.getCurrentNode().getAlarmCenterParam().getHostStatus());

		Env.click(main.findViewById(R.id.ll_disarm));
		// Learning a zone while the screen is shown raises a notice dialog once the looper runs.
		host.handle(156, "[156,[\"Front door\",0,0,1,1,0,0,0,0,0,1,0,0,\"\"]]");
		host.signalLearningSensor();
		Env.idle();
		assertEquals("A new zone was learned", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.noticedlg_content)).getText());
		// With zone 1 open, away arm first asks for confirmation. OK arms anyway, shows exactly
		// one Done toast and sets status 1.
		host.setZoneOpen(1, true);
		Env.click(main.findViewById(R.id.ll_awayarm));
		assertEquals("Zone 1 is open", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.noticedlg_content)).getText());
		int toasts = ShadowToast.shownToastCount();
		Env.clickInDialog(R.id.tv_ok);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals("Done", ShadowToast.getTextOfLatestToast());
		assertEquals(1, app.getCurrentNode().getAlarmCenterParam().getHostStatus());
		assertEquals("[206,[1,", host.handle(206, "").substring(0, 8));

		// The command-mode toggle followed by OK switches the buttons to SMS. Disarm then texts #,
		// the password given to setSim, and disarm# to the SIM number. The second toggle switches
		// back.
		Env.click(main.findViewById(R.id.imv_cmd_mode));
		Env.clickInDialog(R.id.tv_ok);
		Env.click(main.findViewById(R.id.ll_disarm));
		assertEquals("13912345678", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("#1234disarm#", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		Env.click(main.findViewById(R.id.imv_cmd_mode));
		Env.clickInDialog(R.id.tv_ok);

		Env.click(main.findViewById(R.id.callhost));
		// The call button starts an ACTION_CALL intent to the SIM number.
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13912345678", call.getDataString());

		View record = main.findViewById(R.id.imv_message);
		// Pressing and releasing the message icon records a clip. After idling, OK in the confirm
		// dialog sends it, and the host keeps the bytes, which begin with the AMR file header
		// #!AMR.
		press(record, MotionEvent.ACTION_DOWN);
		press(record, MotionEvent.ACTION_UP);
		Env.idle();
		Env.clickInDialog(R.id.tv_ok);
		assertEquals(1, host.voiceMessages.size());
		assertTrue(new String(host.voiceMessages.get(0)).startsWith("#!AMR"));
		assertEquals("The host received the voice message", ShadowToast.getTextOfLatestToast());
	}

	/** Job 6 by SMS with no host yet: the user is told, nothing is sent. */
	@Test
	public void smsWithoutAHostTellsTheUser() {
		// With no host bound, the current node is null, and an SMS command ends in a toast.
		Env.loggedIn("13800000001");
		MainActivity main = Env.open(MainActivity.class, new Intent());
		assertNull(MyAppContext.getInstance().getCurrentNode());
		Env.click(main.findViewById(R.id.imv_cmd_mode));
		Env.clickInDialog(R.id.tv_ok);
		Env.click(main.findViewById(R.id.ll_disarm));
		assertEquals("There is no device", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Linked directly to the host, the main screen listens for the host's messages on UDP port
	 * 12901; a start that found the port taken is tried again at the next link.
	 */
	@Test
	public void directLinkListensForTheHostsMessages() throws Exception {
		Env.loggedIn("13800000001", "G1");
		MainActivity main = Env.open(MainActivity.class, new Intent());
		MyAppContext app = MyAppContext.getInstance();
		// Holding port 12901 makes the first setDirectMode fail to bind. Once the port is freed,
		// the second call has to bind it.
		DatagramSocket busy = new DatagramSocket(12901);
		app.setDirectMode("G1");
		busy.close();
		app.setDirectMode("G1");
		byte[] status = "[170,[1,[1]]]".getBytes();
		DatagramSocket host = new DatagramSocket();
		// UDP sent to a port not yet bound is dropped. The status record is therefore resent every
		// 100 ms, up to 50 times (about five seconds), until the host status reads 1.
		for (int i = 0; i < 50 && app.getCurrentNode().getAlarmCenterParam().getHostStatus() != 1; i++) {
			host.send(new DatagramPacket(status, status.length, InetAddress.getLoopbackAddress(), 12901));
			Thread.sleep(100);
			Env.idle();
		}
		host.close();
		// Leaving direct mode ends the link. Status 1 shows as the away button highlighted.
		app.setDirectMode(null);
		assertEquals(R.drawable.button_2, background(main.findViewById(R.id.ll_awayarm)));
	}
}
