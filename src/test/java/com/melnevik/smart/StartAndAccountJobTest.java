/*
 * Walks the start screen and the account screens against a cloud server object. The splash shows
 * its pages and asks for permissions one after another, and it moves to the login screen only
 * after swipes on the last page. With saved credentials, or on a Wi-Fi named for a host, it goes
 * straight to the main screen instead. The other tests log in and out, register, and reset a
 * password. They read each outcome from toasts, started screens, saved preferences and the
 * server's records.
 */
package com.melnevik.smart;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.melnevik.smart.activitys.Alarmservice;
import com.melnevik.smart.activitys.Constant;
import com.melnevik.smart.activitys.ForgotPasswordActivity;
import com.melnevik.smart.activitys.LoginActivity;
import com.melnevik.smart.activitys.MainActivity;
import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.activitys.NewAccountActivity;
import com.melnevik.smart.activitys.SettingActivity;
import com.melnevik.smart.activitys.SplashActivity;
import com.melnevik.smarthome.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.CloudServer;

/** Jobs 1 to 4: the start, logging in and out, a new account and a forgotten password. */
@RunWith(AppTestRunner.class)
public class StartAndAccountJobTest {
	private static void type(android.app.Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** The user answers the permission prompt on screen; the next ones follow (here answered at once). */
	private static void grantNext(SplashActivity splash) {
		// Answers only the latest request: its permissions are granted in the shadow, and the
		// activity gets one grant result of 0, which is PackageManager.PERMISSION_GRANTED, so the
		// splash can move to its next request.
		org.robolectric.shadows.ShadowActivity.PermissionsRequest r = shadowOf(splash).getLastRequestedPermission();
		shadowOf(splash).grantPermissions(r.requestedPermissions);
		splash.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[] { 0 });
	}

	private static void fling(SplashActivity splash) {
		// Sends down, two moves and up, 10 ms apart, with x falling from 400 to 100 at y 300, a
		// leftward swipe of 300 pixels; the looper is then idled so the swipe is handled.
		long t = SystemClock.uptimeMillis();
		float[] xs = { 400, 320, 200, 100 };
		for (int i = 0; i < xs.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			splash.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, xs[i], 300, 0));
		}
		Env.idle();
	}

	/** Job 1: the first start shows what is new and asks for each permission, then the login screen. */
	@Test
	public void firstStartThenLoginScreenThenAutoLogin() {
		CloudServer server = Env.server();
		server.addHost("G1", "Home");
		SplashActivity splash = Env.open(SplashActivity.class, new Intent());
		ViewPager pages = (ViewPager) splash.findViewById(R.id.whatsnew_viewpager);
		assertEquals(4, pages.getAdapter().getCount());
		// Storage is asked for first; once it is granted the camera is asked for, and the login
		// screen has still not started.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
		grantNext(splash);
		assertEquals(Manifest.permission.CAMERA, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
		assertFalse(Env.started(splash, LoginActivity.class));
		// From the last of the four pages two swipes are made; the login screen must start, and
		// the second check confirms it did not start again.
		pages.setCurrentItem(3);
		fling(splash);
		fling(splash);
		assertTrue(Env.started(splash, LoginActivity.class));
		assertFalse("a second fling logs in no more", Env.started(splash, LoginActivity.class));

		Env.server().applyNewUser(Constant.SERVER_ADDR, "13800000001", "secret1", "a@b.cn");
		MyAppContext app = MyAppContext.getInstance();
		// Saved credentials with autologin, plus permissions granted up front, let a fresh splash
		// go to MainActivity and log in as the saved user.
		app.getSharedPreferences("iwt_login_set", 0).edit().putString("username", "13800000001")
				.putString("password", "secret1").putBoolean("autologin", true).commit();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
		splash = Env.open(SplashActivity.class, new Intent());
		assertTrue(Env.started(splash, MainActivity.class));
		assertTrue(app.isLogin());
		assertEquals("13800000001", app.getUserId_2());
	}

	/** Job 1: on the host's own Wi-Fi the app talks to it directly. */
	@Test
	public void onTheHostsWifiTheStartGoesDirect() {
		ShadowWifiInfo.newInstance();
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		android.net.wifi.WifiInfo info = ShadowWifiInfo.newInstance();
		// WifiInfo reports SSIDs inside double quotes; the text after the IWTAC_ prefix becomes
		// the current host id, here G9.
		shadowOf(info).setSSID("\"IWTAC_G9\"");
		shadowOf(wifi).setConnectionInfo(info);
		SplashActivity splash = Env.open(SplashActivity.class, new Intent());
		assertTrue(Env.started(splash, MainActivity.class));
		assertTrue(MyAppContext.getInstance().isLinkDirectly());
		assertEquals("G9", MyAppContext.getInstance().getCurrentNode().getGUID());
		assertEquals("2", MyAppContext.getInstance().getCurrentNode().getOnline());
	}

	/** Job 2: a wrong password, an unreachable server, then a login that is remembered, and a logout. */
	@Test
	public void logInRememberAndLogOut() {
		CloudServer server = Env.server();
		server.addHost("G1", "Home");
		// The user is registered, logs in to get a handle in h[0], binds G1 with that handle and
		// logs out, so G1 is bound before the app logs in.
		server.applyNewUser(server.address(), "13800000001", "secret1", "a@b.cn");
		int[] h = new int[1];
		server.login(server.address(), "13800000001", "secret1", h);
		server.bind(h[0], "G1", "13800000001", 1);
		server.logout(h[0]);
		Robolectric.buildService(Alarmservice.class).create();
		LoginActivity login = Env.open(LoginActivity.class, new Intent());
		type(login, R.id.login_edit_account, "13800000001");
		type(login, R.id.login_edit_password, "wrong1");
		Env.click(login.findViewById(R.id.bt_login));
		assertEquals("Wrong account or password", ShadowToast.getTextOfLatestToast());
		// SERVER_ADDR is static, so it is saved and restored around the unreachable-server step;
		// without that, the later login and other tests would use the wrong address.
		String address = Constant.SERVER_ADDR;
		Constant.SERVER_ADDR = "host-a.example";
		type(login, R.id.login_edit_password, "secret1");
		Env.click(login.findViewById(R.id.bt_login));
		assertEquals("The server cannot be reached", ShadowToast.getTextOfLatestToast());
		Constant.SERVER_ADDR = address;
		Env.click(login.findViewById(R.id.rememberme));
		// The main looper is advanced in 10 ms steps until the login starts a screen.
		login.findViewById(R.id.bt_login).performClick();
		while (shadowOf(login).peekNextStartedActivity() == null)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		MainActivity main = Env.next(login, MainActivity.class); // the device list comes after the main screen
		assertEquals(R.drawable.button_2, shadowOf(main.findViewById(R.id.ll_disarm).getBackground()).getCreatedFromResId());
		MyAppContext app = MyAppContext.getInstance();
		assertTrue(app.isLogin());
		// Remember me must store autologin and the password in the same preferences the auto-login
		// test fills.
		assertTrue(app.getSharedPreferences("iwt_login_set", 0).getBoolean("autologin", false));
		assertEquals("secret1", app.getSharedPreferences("iwt_login_set", 0).getString("password", ""));

		main.startActivity(new Intent(main, SettingActivity.class));
		SettingActivity settings = Env.next(main, SettingActivity.class);
		Env.click(settings.findViewById(R.id.fl_logout));
		assertTrue(Env.started(settings, LoginActivity.class));
		// Logout must reset the login handle to 0 and make server.isValid(1) false.
		assertEquals(0, app.hLoginId);
		assertFalse(server.isValid(1));
	}

	/** Job 3: a new account, once with passwords that differ. */
	@Test
	public void registerAnAccount() {
		CloudServer server = Env.server();
		NewAccountActivity register = Env.open(NewAccountActivity.class, new Intent());
		type(register, R.id.ed_phone, "13800000002");
		type(register, R.id.ed_mailaddr, "bo@mail.example");
		type(register, R.id.ed_password, "secret2");
		type(register, R.id.ed_password2, "secret3");
		// Differing passwords are refused and no account is made; once they match the account is
		// made, and sending the same form again is refused as a taken id.
		Env.click(register.findViewById(R.id.tv_confirm));
		assertEquals("The two passwords differ", ShadowToast.getTextOfLatestToast());
		assertNull(server.account("13800000002"));
		type(register, R.id.ed_password2, "secret2");
		Env.click(register.findViewById(R.id.tv_confirm));
		assertEquals("Account made, please log in", ShadowToast.getTextOfLatestToast());
		assertEquals("bo@mail.example", server.account("13800000002")[1]);
		Env.click(register.findViewById(R.id.tv_confirm));
		assertEquals("This id is taken", ShadowToast.getTextOfLatestToast());
	}

	/** Job 4: a reset code, a wrong code, then the new password. */
	@Test
	public void resetAForgottenPassword() {
		CloudServer server = Env.server();
		server.applyNewUser(server.address(), "13800000001", "secret1", "a@b.cn");
		ForgotPasswordActivity forgot = Env.open(ForgotPasswordActivity.class, new Intent());
		type(forgot, R.id.new_account_tel_num_edittext, "13800000001");
		Env.click(forgot.findViewById(R.id.resend_sms_code_textview));
		int code = server.resetCode("13800000001");
		// A wrong code is built from the real one as code plus one, with 999999 wrapping to 100000
		// so it keeps six digits; 123456 would become 123457. With it, the password must stay
		// unchanged.
		type(forgot, R.id.sms_verify_code_edittext, String.valueOf(code == 999999 ? 100000 : code + 1));
		type(forgot, R.id.new_password_edittext, "newsecret");
		Env.click(forgot.findViewById(R.id.reset_password_button));
		assertEquals("secret1", server.account("13800000001")[0]);
		type(forgot, R.id.sms_verify_code_edittext, String.valueOf(code));
		// The right code sets the new password, starts the login screen and finishes this one.
		Env.click(forgot.findViewById(R.id.reset_password_button));
		assertEquals("newsecret", server.account("13800000001")[0]);
		assertTrue(Env.started(forgot, LoginActivity.class));
		assertTrue(forgot.isFinishing());
	}
}
