/*
 * Robolectric tests for the host's QR code and unbinding, family members, Wi-Fi and hotspot setup
 * over a direct LAN link, community notices, and the upgrade download. Screens that work on
 * background threads or timers are checked with waitFor, which keeps idling the main looper until
 * a condition holds or ten seconds pass. Results are read from the server and host, from toasts
 * and dialogs, or from the file the screen writes.
 */
package com.melnevik.smart;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.melnevik.smart.activitys.AuthorizationActivity;
import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.activitys.SetUpHotspotActivity;
import com.melnevik.smart.activitys.SetUpWifiActivity;
import com.melnevik.smart.activitys.ShowCommunityInfoActivity;
import com.melnevik.smart.activitys.ShowQrCodeActivity;
import com.melnevik.smart.activitys.upgradeActivity;
import com.melnevik.smarthome.R;

import java.io.File;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.AlarmHost;
import standin.CloudServer;

/** Jobs 17 (QR code), 18, 19, 20, 21 and 24. */
@RunWith(AppTestRunner.class)
public class MembersAndHostNetworkJobTest {
	private static void type(android.app.Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Copies the ImageView's bitmap into an ARGB pixel array and runs the ZXing QR reader over it,
	 * so the code drawn on screen is compared by its text. decode throws if it finds no QR code.
	 */
	private static String decode(ImageView v) throws Exception {
		Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px))))
				.getText();
	}

	@Test
	public void deviceQrCodeAndReleasingTheBinding() throws Exception {
		MyAppContext app = Env.loggedIn("13800000001", "G1", "G2");
		ShowQrCodeActivity qr = Env.open(ShowQrCodeActivity.class, new Intent());
		assertEquals("G1", decode((ImageView) qr.findViewById(R.id.qrcode_show_imageview)));
		assertEquals("Host G1", ((TextView) qr.findViewById(R.id.qrcode_show_contents_textview)).getText().toString());
		assertEquals("Unbind", ((TextView) qr.findViewById(R.id.release_binding_button)).getText().toString());
		// Unbinding G1 leaves G2 as the only host and the current one. A second unbind of the same
		// pair then gets NOT_BOUND from the server.
		Env.click(qr.findViewById(R.id.release_binding_button));
		assertEquals(1, app.getDevList().size());
		assertEquals("G2", app.getCurrentNode().getGUID());
		assertEquals(CloudServer.NOT_BOUND, Env.server().unbind(app.hLoginId, "G1", "13800000001"));
	}

	@Test
	public void membersAreAuthorizedRelatedAndUnbound() {
		CloudServer server = Env.server();
		// A second user is registered so it can be authorized. At first the list holds only the
		// logged-in member.
		server.applyNewUser(server.address(), "13800000002", "secret2", "b@b.cn");
		MyAppContext app = Env.loggedIn("13800000001", "G1");
		AuthorizationActivity members = Env.open(AuthorizationActivity.class, new Intent());
		ListView list = (ListView) members.findViewById(R.id.family_menber_mylistview);
		assertEquals(1, list.getAdapter().getCount());
		// OK with an empty phone field adds no one.
		Env.click(members.findViewById(R.id.family_member_authorize_button));
		Env.clickInDialog(R.id.tv_ok);
		assertEquals(1, list.getAdapter().getCount());
		Env.click(members.findViewById(R.id.family_member_authorize_button));
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.content_edittext)).setText("13800000002");
		Env.clickInDialog(R.id.tv_ok);
		assertEquals(2, list.getAdapter().getCount());

		// Row 0's button asks for a relation, which is stored on the member as Dad.
		Env.click(Env.row(list, 0).findViewById(R.id.family_member_power_button));
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.content_edittext)).setText("Dad");
		Env.clickInDialog(R.id.tv_ok);
		assertEquals("Dad", app.getCurFamilyMemberList().get(0).getRelation());

		// Row 1's button removes the new member at once: from the list, from the app, and on the
		// server.
		Env.click(Env.row(list, 1).findViewById(R.id.family_member_power_button));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(1, app.getCurFamilyMemberList().size());
		assertEquals(CloudServer.NOT_BOUND, server.unbind(app.hLoginId, "G1", "13800000002"));
	}

	/** Waits up to ten seconds for what a screen's timers bring. */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// 200 rounds of 50 ms make the ten seconds. The final assert turns a timeout into a
		// failure.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(50);
			Env.idle();
		}
		assertTrue(condition.call());
	}

	private static AlarmHost directToHost() {
		CloudServer server = Env.server();
		AlarmHost host = server.addHost("G9", "IWTAC_G9");
		server.placeOnLan("10.10.10.250", "G9");
		MyAppContext.getInstance().setDirectMode("G9");
		return host;
	}

	@Test
	public void hostJoinsARouterInApMode() throws Exception {
		final AlarmHost host = directToHost();
		host.addRouter("Neighbour", 30, "nothere1");
		host.addRouter("HomeNet", 80, "wifipass1");
		SetUpWifiActivity wifi = Env.open(SetUpWifiActivity.class, new Intent());
		// The router list arrives later in a dialog, so the test waits for it.
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.formcustomspinner_list) != null);
		ListView routers = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.formcustomspinner_list);
		assertEquals(2, routers.getAdapter().getCount());
		Env.clickRow(routers, 1);
		// Picking row 1 fills the SSID with HomeNet. A wrong password is reported by toast, and
		// only the matching password makes the host join.
		assertEquals("HomeNet", ((EditText) wifi.findViewById(R.id.wifi_ssid)).getText().toString());
		type(wifi, R.id.wifi_pwd, "wifipass2");
		Env.click(wifi.findViewById(R.id.setup_server_ok_button));
		waitFor(() -> "Wrong Wi-Fi password".equals(ShadowToast.getTextOfLatestToast()));
		type(wifi, R.id.wifi_pwd, "wifipass1");
		Env.click(wifi.findViewById(R.id.setup_server_ok_button));
		waitFor(() -> "HomeNet".equals(host.joinedSsid()));
		waitFor(() -> "The host joined the Wi-Fi".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void hotspotApnAndGprsTest() throws Exception {
		final AlarmHost host = directToHost();
		SetUpHotspotActivity hotspot = Env.open(SetUpHotspotActivity.class, new Intent());
		// A four-character password is refused, so the stored password stays empty.
		type(hotspot, R.id.ed_hotspot_pass, "pass");
		Env.click(hotspot.findViewById(R.id.bt_sethotspot));
		assertEquals("", new JSONArray(host.handle(212, "")).getJSONArray(1).getString(0));
		type(hotspot, R.id.ed_hotspot_pass, "12345678");
		Env.click(hotspot.findViewById(R.id.cb_enable_gsmnet));
		type(hotspot, R.id.ed_apn_name, "internet");
		Env.click(hotspot.findViewById(R.id.bt_sethotspot));
		// Index 0 holds the password, index 3 the mobile-data switch and index 4 the APN name.
		JSONArray stored = new JSONArray(host.handle(212, "")).getJSONArray(1);
		assertEquals("12345678", stored.getString(0));
		assertEquals(1, stored.getInt(3));
		assertEquals("internet", stored.getString(4));
		// The hotspot checkbox is written at once and sets index 1 without pressing set.
		Env.click(hotspot.findViewById(R.id.cb_enable_hotspot));
		assertEquals(1, new JSONArray(host.handle(212, "")).getJSONArray(1).getInt(1));
		Env.click(hotspot.findViewById(R.id.bt_startgprstest));
		waitFor(() -> "Done".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void communityNoticesPageByPage() throws Exception {
		// Thirteen notices make one full page of ten and a second page of three.
		for (int i = 1; i <= 13; i++)
			Env.server().web().addNotice("Notice " + i, "2026-12-" + (10 + i), i % 2);
		ShowCommunityInfoActivity notices = Env.open(ShowCommunityInfoActivity.class, new Intent());
		final ListView list = (ListView) notices.findViewById(R.id.lv_info);
		assertEquals(0, list.getAdapter().getCount());
		// Without a login, the pull ends in a toast instead of a page.
		pull(list);
		waitFor(() -> "There is no device".equals(ShadowToast.getTextOfLatestToast()));
		Env.loggedIn("13800000001", "G1");
		pull(list);
		waitFor(() -> list.getAdapter().getCount() == 10 && "Notice 1".equals(((com.melnevik.smart.data.CommunityStoreInfo) list.getAdapter().getItem(0)).content));
		// Reaching row 9, the last row of the first page, loads the next page.
		Env.row(list, 9);
		waitFor(() -> list.getAdapter().getCount() == 13);
		assertEquals("Notice 13", ((TextView) Env.row(list, 12).findViewById(R.id.tv_store_content)).getText().toString());
	}

	/**
	 * Drags 390 px down the list in 100 ms, from y 10 to y 400, which refreshes it.
	 */
	private static void pull(ListView list) {
		long t = android.os.SystemClock.uptimeMillis();
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, 10, 400, 0));
	}

	@Test
	public void upgradeFileIsDownloaded() throws Exception {
		// External storage is marked mounted so that the screen can save the download there.
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		Env.loggedIn("13800000001", "G1");
		Intent missing = new Intent().putExtra("upgradeFileUrl", "http://" + Env.server().address() + "/download/none.apk")
				.putExtra("upgradeFileName", "none.apk");
		// A URL the server has no file for ends in a Failed toast, and no install intent is
		// started.
		final upgradeActivity failed = Env.open(upgradeActivity.class, missing);
		waitFor(() -> "Failed".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(failed).peekNextStartedActivity());
		// Each byte is i cast to a byte, a repeating ramp, so a short or wrong file fails the
		// length check.
		byte[] file = new byte[200000];
		for (int i = 0; i < file.length; i++)
			file[i] = (byte) i;
		Env.server().web().putFile("smarthome.apk", file);
		Intent intent = new Intent().putExtra("upgradeFileUrl", "http://" + Env.server().address() + "/download/smarthome.apk")
				.putExtra("upgradeFileName", "smarthome.apk");
		final upgradeActivity upgrade = Env.open(upgradeActivity.class, intent);
		final File saved = new File(android.os.Environment.getExternalStorageDirectory(), "download/smarthome.apk");
		// The file must reach full length and the progress must read 100%; then an ACTION_VIEW
		// install intent for the saved file starts.
		waitFor(() -> saved.length() == 200000);
		waitFor(() -> "100%".equals(((TextView) upgrade.findViewById(R.id.download_process_textview)).getText().toString()));
		waitFor(() -> shadowOf(upgrade).peekNextStartedActivity() != null);
		Intent install = shadowOf(upgrade).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertTrue(install.getDataString().endsWith("download/smarthome.apk"));
	}
}
