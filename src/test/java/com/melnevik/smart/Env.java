package com.melnevik.smart;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.NumberPicker;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.melnevik.smart.activitys.Alarmservice;
import com.melnevik.smart.activitys.Constant;
import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.utils.TsvUtil;
import com.melnevik.smart.wheel.widgets.WheelView;
import com.melnevik.smarthome.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.CloudServer;
import weltaRia.pkg.clientJNI;

/** What the tests share: the stand-in server, and waiting for its callbacks to reach the app. */
public final class Env {
	private Env() {
	}

	/** The app's saved relay server points at the stand-in server on this machine. */
	public static CloudServer server() {
		CloudServer s = CloudServer.get();
		MyAppContext.getInstance().syncRelayServer(s.address());
		return s;
	}

	/**
	 * A user with an account, logged in, with the hosts given bound to him (each made if new) and
	 * the device list loaded, as after a login; the first host, if any, is current.
	 */
	public static MyAppContext loggedIn(String user, String... guids) {
		CloudServer s = server();
		MyAppContext app = MyAppContext.getInstance();
		int[] h = new int[1];
		clientJNI.TSV_C_ApplyNewUser(Constant.SERVER_ADDR, Constant.SERVER_PORT, user, "secret1", user + "@mail.example", h, 5000);
		if (clientJNI.TSV_C_Login(Constant.SERVER_ADDR, Constant.SERVER_PORT, user, "secret1", h, 5000, new long[1]) != 0)
			throw new IllegalStateException("login refused");
		app.hLoginId = h[0];
		app.setUserId(user);
		app.setLogin(true);
		for (String guid : guids) {
			try {
				s.host(guid);
			} catch (NullPointerException e) {
				s.addHost(guid, "Host " + guid);
			}
			clientJNI.TSV_C_BindDeviceToUser(h[0], guid, user, 1, 5000);
		}
		if (Alarmservice.getInstance() == null)
			Robolectric.buildService(Alarmservice.class).create();
		app.getSharedPreferences("DevInfo", 0).edit().putString("current_dev", guids.length > 0 ? guids[0] : "0").commit();
		clientJNI.TSV_C_Request_DeviceList(h[0], 0, Constant.DEVICELIST_FILEPATH + "devicelist.xml");
		idle();
		return app;
	}

	private static final Map<Activity, ActivityController<? extends Activity>> screens = new HashMap<Activity, ActivityController<? extends Activity>>();

	/** Opens a screen as the app's intent does, and lets its first commands be answered. */
	public static <T extends Activity> T open(Class<T> screen, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(screen,
				intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup();
		screens.put(c.get(), c);
		idle();
		return c.get();
	}

	/** The screen is made anew from its saved state, as Android does when the phone is turned. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T recreate(T screen) {
		ActivityController<T> c = (ActivityController<T>) screens.remove(screen);
		c.recreate();
		screens.put(c.get(), c);
		idle();
		return c.get();
	}

	/** Whether from has asked Android for this screen since the last look (other requests pass by). */
	public static boolean started(Activity from, Class<? extends Activity> screen) {
		for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null;)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName()))
				return true;
		return false;
	}

	/** Opens the screen that from asked for last on top of it, as Android would. */
	public static <T extends Activity> T next(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(screen.getName()))
			throw new AssertionError("did not start " + screen.getSimpleName() + ": " + intent);
		screens.get(from).pause().stop();
		return open(screen, intent);
	}

	/** A finished screen goes away and hands its result to the one below it. */
	public static void returnResult(Activity from, Activity to) {
		screens.get(from).pause();
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		back(from, to);
	}

	/** A finished screen goes away and the one below it shows again. */
	public static void back(Activity from, Activity to) {
		screens.get(from).pause();
		screens.get(to).restart().start().resume();
		screens.remove(from).stop().destroy();
		idle();
	}

	/** The view of a list row, laid out as on screen. */
	public static View row(AbsListView list, int position) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	public static void clickRow(AbsListView list, int position) {
		list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
		idle();
	}

	public static void longClickRow(AbsListView list, int position) {
		row(list, position);
		AdapterView.OnItemLongClickListener l = list.getOnItemLongClickListener();
		l.onItemLongClick(list, row(list, position), position, position);
		idle();
	}

	/**
	 * A finger on the middle of the view as the window shows it, lifted after the time given:
	 * Android decides what the touch reaches, as on a phone.
	 */
	public static void touch(View view, long millis) {
		idle();
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		idle();
	}

	/** The view of a list row as the window shows it. */
	public static View shown(AbsListView list, int position) {
		idle();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	public static void click(View view) {
		assertTrue("not clickable: " + view, view.performClick() || view instanceof CompoundButton);
		idle();
	}

	/** Clicks a view of the dialog that shows last. */
	public static void clickInDialog(int id) {
		Dialog d = ShadowDialog.getLatestDialog();
		click(d.findViewById(id));
	}

	/** Turns the wheels of the picker that shows last to the positions given, then confirms. */
	public static void pick(int... positions) {
		Dialog d = ShadowDialog.getLatestDialog();
		List<View> wheels = TsvUtil.getViewAllControls((ViewGroup) d.getWindow().getDecorView(), NumberPicker.class.getName());
		for (int i = 0; i < positions.length; i++)
			((NumberPicker) wheels.get(i)).setValue(positions[i]);
		clickInDialog(R.id.tv_ok);
	}

	/** Turns the wheel with this id on a screen to a position. */
	public static void pickOn(Activity screen, int wheel, int position) {
		((WheelView) screen.findViewById(wheel)).setCurrentItem(position);
	}

	/**
	 * Runs what the server and the app's threads have queued, until nothing has happened for a
	 * while.
	 */
	public static void idle() {
		for (int round = 0, quiet = 0; round < 500 && quiet < 5; round++) {
			int before = CloudServer.get().queued();
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
			CloudServer.get().drain();
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			quiet = busy || CloudServer.get().queued() != before ? 0 : quiet + 1;
		}
	}
}
