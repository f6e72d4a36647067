/*
 * Runs the app's main screen: a three-page pager (zone attributes, main, host configuration) with
 * a row of page dots, plus tab images that open other screens or an installed camera app. It
 * registers itself with the NotifyParser singleton for learn results, zone tests, smart-zone
 * errors and upgrade progress, and hands those events to MyHandler as Messages, so the toasts and
 * dialogs run on the thread that made the handler in onCreate. While MyAppContext reports a direct
 * link, a background thread reads UDP datagrams on port 12901 and feeds each one's text to
 * NotifyParser. Link changes start or stop that thread, and onDestroy stops it.
 */
package com.melnevik.smart.activitys;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.igexin.sdk.PushManager;
import com.melnevik.device.NotifyParser;
import com.melnevik.smart.adapters.MyFragmentStatePagerAdapter;
import com.melnevik.smart.fragments.HostConfigFragment;
import com.melnevik.smart.fragments.MainFragment;
import com.melnevik.smart.fragments.ZoneAttrFragment;
import com.melnevik.smart.utils.Utils;
import com.melnevik.smarthome.R;

import gcm.play.android.samples.com.gcmquickstart.RegistrationIntentService;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FragmentActivity implements View.OnClickListener,
		NotifyParser.IOnLearnResult, NotifyParser.IOnTestZone,
		MyAppContext.IOnLinkDirectChange, NotifyParser.IOnSmartZoneErr {

	static final long SAME_MESSAGE_INTER = 1000;
	MyFragmentStatePagerAdapter pagerAdapter;
	private NewViewPager main_content_viewpager;
	private MyAppContext appcontext = null;
	DatagramSocket datagramSocket = null;
	/**
	 * Lets refreshParams skip the host status request the first time page 1 is selected; later
	 * selections of page 1 do send it.
	 */
	boolean bfirstTimeGetConfig = true;
	/**
	 * Order sets the page indexes used throughout: 0 zone attributes, 1 main, 2 host
	 * configuration. refreshParams and the handler's case 0 rely on it.
	 */
	public ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	MyHandler handler = null;
	FragmentManager fragManager = null;
	private MainFragment mainFragment = null;
	private ZoneAttrFragment zoneAttrFragment = null;
	private HostConfigFragment hostconfigFragment = null;
	private ImageView imv_monitor = null;
	private ImageView imv_automation = null;
	private ImageView imv_history = null;
	private ImageView imv_fingerprint = null;
	private ImageView imv_community = null;
	/**
	 * Holds the three page dots, with list index i matching page i, so updateTabBarBackground can
	 * light a dot by page number.
	 */
	List<ImageView> tablist = new ArrayList<ImageView>();
	/**
	 * Volatile because the receive thread reads it in its loop condition. Clearing it ends that
	 * loop within about one 500 ms receive timeout.
	 */
	private volatile boolean bStart = false;
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Private message codes for MyHandler; codes 0 and 1 are also used as plain literals.
	 */
	private static final int MSG_HOST_UPGRADING = 11;
	private static final int MSG_SMARTZONE_ERROR = 12;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The pages are made anew below, so the pages of a saved state are not brought back:
		// they would stand where the fields' pages are meant to be.
		super.onCreate(null);
		setContentView(R.layout.activity_main);

		appcontext = MyAppContext.getInstance();
		appcontext.addActivity(this);
		appcontext.setCurrentActivity(this);
		appcontext.isExit = false;

		// Made before the upgrade listener is registered so its first callback has a handler. The
		// listener reads the field when it fires, so it later uses the replacement made further
		// down.
		handler = new MyHandler(this);
		NotifyParser.GetInstance().setOnDeviceUpgradingListener(
				new NotifyParser.IOnDeviceUpgrading() {

					@Override
					public void onDeviceUpgrading(String devid,
							int upgradeType, int upgrade_status,
							int upgradeProgresss) {
						Message msg = new Message();
						msg.what = MSG_HOST_UPGRADING;
						msg.arg1 = upgradeType;
						msg.arg2 = upgradeProgresss;

						Bundle data = new Bundle();
						data.putInt("upgrade_status", upgrade_status);
						msg.setData(data);
						handler.sendMessage(msg);
					}
				});
		// Clears the stored alarm-center data of the selected node, if one is selected, so this
		// screen starts without stale values.
		if(appcontext.getCurrentNode()!=null){
			appcontext.getCurrentNode().getAlarmCenterParam().resetData();
		}
		
		main_content_viewpager = (NewViewPager) findViewById(R.id.main_content_viewpager);
		main_content_viewpager
				.addOnPageChangeListener(new MyOnPageChangeListener());
		imv_monitor = (ImageView) findViewById(R.id.imv_monitor);
		imv_automation = (ImageView) findViewById(R.id.imv_automation);
		imv_history = (ImageView) findViewById(R.id.imv_history);
		imv_fingerprint = (ImageView) findViewById(R.id.imv_fingerprint);
		imv_community = (ImageView) findViewById(R.id.imv_community);

		ImageView page1_dot = (ImageView) findViewById(R.id.page1_dot_imv);
		ImageView page2_dot = (ImageView) findViewById(R.id.page2_dot_imv);
		ImageView page3_dot = (ImageView) findViewById(R.id.page3_dot_imv);

		imv_monitor.setOnClickListener(this);
		imv_automation.setOnClickListener(this);
		imv_history.setOnClickListener(this);
		imv_fingerprint.setOnClickListener(this);
		imv_community.setOnClickListener(this);

		// Cleared before the three dots are added so that index i is always page i.
		tablist.clear();
		tablist.add(page1_dot);
		tablist.add(page2_dot);
		tablist.add(page3_dot);

		mainFragment = new MainFragment();
		hostconfigFragment = new HostConfigFragment();
		zoneAttrFragment = new ZoneAttrFragment();

		fragManager = getSupportFragmentManager();

		fragments.add(zoneAttrFragment);
		fragments.add(mainFragment);
		fragments.add(hostconfigFragment);

		pagerAdapter = new MyFragmentStatePagerAdapter(fragManager, fragments);
		main_content_viewpager.setAdapter(pagerAdapter);
		// Opens on the middle page (main). The page-change listener is already attached, so this
		// selection can reach refreshParams.
		main_content_viewpager.setCurrentItem(1);
		// 初始化getui
		if (MyAppContext.getInstance().getLanguageCode() == 2) {
			// Language code 2 starts the PushManager push SDK. Any other code registers with GCM,
			// and only after the Play Services check passes.
			PushManager.getInstance().initialize(this.getApplicationContext());
		} else {
			if (checkPlayServices()) {
				Log.i("iwtac", "checkPlayServices ok");
				// Start IntentService to register this application with GCM.
				Intent intent = new Intent(this, RegistrationIntentService.class);
				startService(intent);
			} else {
				Log.i("iwtac", "checkPlayServices failed");
			}
		}

		// Replaces the handler made above. Callbacks read the field at send time, so the earlier
		// instance simply stops being used.
		handler = new MyHandler(this);
		NotifyParser.GetInstance().setOnLearnResultListener(this);
		NotifyParser.GetInstance().setOnTestZoneListener(this);
		NotifyParser.GetInstance().setSmartZonErrListener(this);
		MyAppContext.getInstance().setLinkDirectListener(this);

		// Starts the UDP listener at once when already on a direct link; later changes arrive
		// through onDirectLinkChange.
		if (MyAppContext.getInstance().isLinkDirectly()) {
			start_listen_device_message(true);
		}
	}

	/**
	 * Returns true only on SUCCESS. A user-resolvable error shows the Play Services dialog, and
	 * any other error finishes this activity; both cases return false.
	 */
	private boolean checkPlayServices() {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability
				.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (apiAvailability.isUserResolvableError(resultCode)) {
				apiAvailability.getErrorDialog(this, resultCode,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i("MainActivity", "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		Log.i("iwtrace", "main activity destory");

		// The link listener is cleared before the UDP listener is stopped, so a late link change
		// cannot start a new socket for a destroyed activity.
		MyAppContext.getInstance().isExit = true;
		MyAppContext.getInstance().setLinkDirectListener(null);
		start_listen_device_message(false);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.i("iwtrace", "main activity onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.i("iwtrace", "MainActivity onResume");

		// With no login id and no direct link, the running Alarmservice, if any, is told the login
		// state is 0/false.
		if (MyAppContext.getInstance().hLoginId == 0 && !MyAppContext.getInstance().isLinkDirectly()) {
			if (Alarmservice.getInstance() != null) {
				Alarmservice.getInstance().onLoginSate(0, false);
			}
		}
		// Returning to the main page asks the service for fresh host status.
		if (main_content_viewpager.getCurrentItem() == 1) {
			if (Alarmservice.getInstance() != null) {
				Alarmservice.getInstance().getHostStatus();
			}
		}

		super.onResume();
	}

	public void showNetworkNotice(boolean show) {

	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		int lastPage = 1;

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		/**
		 * Every page change moves the lit dot and reloads that page's data.
		 */
		@Override
		public void onPageSelected(int page) {
			updateTabBarBackground(page);
			refreshParams(page, false);
		}
	}

	@Override
	public void onSmartZoneError(final String szDeviceId, int no, String name) {
		String showMessage = szDeviceId + " "
				+ getString(R.string.need_check_smartzone) + "\r\n"
				+ getString(R.string.zone_no) + no + " " + name;
		Log.i("notify", "onSmartZoneError " + showMessage);
		Message msg = new Message();

		Bundle bundle = new Bundle();
		bundle.putString("message", showMessage);
		msg.what = MSG_SMARTZONE_ERROR;
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	/**
	 * Static and holding only a weak reference, so messages still queued do not keep the activity
	 * in memory.
	 */
	private static class MyHandler extends Handler {

		WeakReference<MainActivity> mActivity;

		MyHandler(MainActivity activity) {
			mActivity = new WeakReference<MainActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			MainActivity theActivity = mActivity.get();
			switch (msg.what) {
			case 0:
				// Moves the pager to the page in arg1 and lights the matching dot.
				theActivity.main_content_viewpager.setCurrentItem(msg.arg1);
				theActivity.updateTabBarBackground(msg.arg1);
				break;
			case 1:
				String szDeviceId = msg.getData().getString("deviceId");
				String name = msg.getData().getString("zoneName");
				int no = msg.getData().getInt("zoneNo");
				// Masks the device id to its first character, "**" and its last four characters,
				// e.g. "AB123456789" becomes "A**6789". An id shorter than four characters makes
				// substring throw.
				String str = szDeviceId.substring(0, 1) + "**"
						+ szDeviceId.substring(szDeviceId.length() - 4);

				String toastMsg = "";
				toastMsg += str + ":" + theActivity.getString(R.string.zone_no)
						+ ":" + no + " " + theActivity.getString(R.string.name)
						+ ":" + name;
				Toast.makeText(theActivity, toastMsg, Toast.LENGTH_SHORT)
						.show();
				break;
			case MSG_HOST_UPGRADING:
				int upgradeType = msg.arg1;
				int upgradeProgress = msg.arg2;
				int upgradeStatus = msg.getData().getInt("upgrade_status");
				// upgradeType indexes this array (0, 1 or 2). Any other type shows nothing.
				int strRes[] = new int[]{
						R.string.upgradefw, R.string.upgradevocie, R.string.upgradegprs
				};
				if (upgradeType >= 0 && upgradeType < strRes.length) {
					// Ongoing gives a toast with the percentage, e.g. type 0 at 40 shows the first
					// string then " : 40%". Fail and disk-full show the same failure dialog,
					// finish shows the done dialog, and other statuses show nothing.
					if(upgradeStatus == NotifyParser.UPGRADE_STS_ONGOING){
						MyAppContext.makeToast(theActivity.getString(strRes[upgradeType]) + " : " + upgradeProgress + "%");
					}else if(upgradeStatus == NotifyParser.UPGRADE_STS_FAIL){
						Utils.showMessage(theActivity, theActivity.getString(strRes[upgradeType]) + 
								theActivity.getString(R.string.fail));
					}else if(upgradeStatus == NotifyParser.UPGRADE_STS_DISK_FULL){
						Utils.showMessage(theActivity, theActivity.getString(strRes[upgradeType]) + 
								theActivity.getString(R.string.fail));
					}else if(upgradeStatus == NotifyParser.UPGRADE_STS_FINISH){
						Utils.showMessage(theActivity, theActivity.getString(strRes[upgradeType]) + 
								theActivity.getString(R.string.done));
					}
				}
				break;
			case MSG_SMARTZONE_ERROR:
				String message = msg.getData().getString("message");
				Utils.showMessage(theActivity, message);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Uses dot_2 for the dot at pageindex and dot_1 for the rest; an index outside 0..2 leaves
	 * every dot as dot_1.
	 */
	private void updateTabBarBackground(int pageindex) {
		for (int i = 0; i < tablist.size(); ++i) {
			if (i == pageindex) {
				tablist.get(i).setImageResource(R.drawable.dot_2);
			} else {
				tablist.get(i).setImageResource(R.drawable.dot_1);
			}
		}
	}

	/**
	 * Page 0 reloads the device list and then asks for the sensor list CRC. Page 1 asks for host
	 * status except on its first selection. Page 2 fetches the host config.
	 */
	private void refreshParams(int page, boolean bforce) {
		switch (page) {
		case 0:
			zoneAttrFragment.initDeviceList();
			zoneAttrFragment.askSensorListCrc();
			break;
		case 1:
			if (!bfirstTimeGetConfig) {
				if (Alarmservice.getInstance() != null)
					Alarmservice.getInstance().getHostStatus();
			} else {
				bfirstTimeGetConfig = false;
			}
			break;
		case 2:
			hostconfigFragment.getConfig();
			break;
		default:
			break;
		}
	}

	/**
	 * Synchronized, and acts only when the requested state differs from bStart, so repeated start
	 * or stop calls do nothing. A start needs active WiFi; if WiFi is off or the socket cannot
	 * open, bStart is reset so a later call can try again.
	 */
	private synchronized void start_listen_device_message(boolean bstart) {
		if (bStart != bstart) {
			bStart = bstart;

			if (bStart) {
				boolean isWifiUsable = MyAppContext.isWiFiActive(appcontext);

				if (!isWifiUsable) {
					bStart = false;
					return;
				}
				if (null == datagramSocket) {
					try {
						// Bound once and kept in the field until a stop. The 500 ms timeout makes
						// receive return regularly so the loop can recheck bStart and the WiFi
						// state.
						datagramSocket = new DatagramSocket(12901);
						datagramSocket.setReuseAddress(false);
						datagramSocket.setSoTimeout(500);

					} catch (SocketException e) {
						e.printStackTrace();
						bStart = false;
						return;
					}

				}

				// Each listener keeps its own socket, which a stop closes at once.
				final DatagramSocket socket = datagramSocket;
				new Thread(new Runnable() {
					@Override
					public void run() {
						Log.i("thread", "enter thread start_listen_device_message");

						// One 1024-byte buffer is reused for every datagram, and longer datagrams
						// are cut to the buffer size.
						byte[] message = new byte[1024];
						DatagramPacket datagramPacket = new DatagramPacket(message, message.length);
						while (bStart && !socket.isClosed()) {
							// While WiFi is down the thread does not receive; it sleeps 50 ms per
							// pass and keeps polling until stopped.
							boolean iswifiusable = MyAppContext.isWiFiActive(appcontext);

							if (iswifiusable) {
								try {
									socket.receive(datagramPacket);
								} catch (IOException e) {
									// receive timed out or failed; poll again
									continue;
								}
								// Decodes only the received length with the platform charset, then
								// trims surrounding whitespace before handing the text to
								// NotifyParser.
								String strMsg = new String(datagramPacket.getData(), 0, datagramPacket.getLength());
								if (strMsg != null) {
									strMsg = strMsg.trim();
									Log.i("thread", "get message:" + strMsg + " message lenght=" + strMsg.length());
									NotifyParser.GetInstance().setOneMessage(strMsg);
								}
							} else {
								try {
									Thread.sleep(50);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}

							}
						}
						// Closes the socket when the loop ended because bStart was cleared rather
						// than because the socket was closed.
						if (!socket.isClosed()) {
							Log.i("thread", "datagramSocket.close()");

							socket.close();
							System.gc();
						}
						Log.i("thread", "leave thread start_listen_device_message");
					}
				}).start();
			} else if (null != datagramSocket) {
				// Closing the socket makes a blocked receive throw, and the loop then sees it
				// closed and exits. The field is nulled so the next start binds a new socket.
				datagramSocket.close();
				datagramSocket = null;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes this screen and stops the app context; returning true skips the default
		// back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();

			MyAppContext.getInstance().stop();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Automation, fingerprint and history each need a selected node whose online flag is not
		// "0". Otherwise a toast explains why, and nothing opens.
		case R.id.imv_automation: {
			if (MyAppContext.getInstance().getCurrentNode() == null) {
				MyAppContext.makeToast(R.string.no_device);
				return;
			} else {
				if (MyAppContext.getInstance().getCurrentNode().getOnline()
						.equals("0")) {
					MyAppContext.makeToast(R.string.offline);
					return;
				}
			}

			Intent i = new Intent(this, DeviceListActivity.class);
			startActivity(i);
			break;
		}
		case R.id.imv_fingerprint: {
			if (MyAppContext.getInstance().getCurrentNode() == null) {
				MyAppContext.makeToast(R.string.no_device);
				return;
			} else {
				if (MyAppContext.getInstance().getCurrentNode().getOnline()
						.equals("0")) {
					MyAppContext.makeToast(R.string.offline);
					return;
				}
			}

			Intent i = new Intent(this, FingerPrintLockListActivity.class);
			startActivity(i);
			break;
		}
		case R.id.imv_history: {
			if (MyAppContext.getInstance().getCurrentNode() == null) {
				MyAppContext.makeToast(R.string.no_device);
				return;
			} else {
				if (MyAppContext.getInstance().getCurrentNode().getOnline()
						.equals("0")) {
					MyAppContext.makeToast(R.string.offline);
					return;
				}
			}

			Intent i = new Intent(this, HistoryActivity.class);
			startActivity(i);
			break;
		}
		case R.id.imv_monitor:

			// With both camera apps present, a chooser is shown; with one, it opens directly; with
			// neither, an install hint appears.
			boolean yooseeInstalled = isAppInstalled(this, "com.yoosee");
			boolean ismseeInstalled = isAppInstalled(this, "ismsee.ipcam");
			if (yooseeInstalled && ismseeInstalled) {
				String[] authorizeOption = { "yoosee", "ismsee" };
				AlertDialog.Builder builder = new AlertDialog.Builder(
						new ContextThemeWrapper(MainActivity.this,
								R.style.AlertDialogCustom));
				builder.setItems(authorizeOption,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Item order in authorizeOption fixes the mapping: 0 opens yoosee,
								// 1 opens ismsee.
								switch (which) {
								case 0:
									startYoosee();
									break;
								case 1:
									startIsmsee();
									break;
								default:
									break;
								}
							}
						});
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			} else {
				if (yooseeInstalled) {
					startYoosee();
				} else if (ismseeInstalled) {
					startIsmsee();
				} else {
					Toast.makeText(MainActivity.this,
							R.string.toast_install_camera, Toast.LENGTH_SHORT)
							.show();
				}
			}
			break;
		case R.id.imv_community:
			// Community info opens without the node checks the other tabs need.
			Intent intent = new Intent(this, ShowCommunityInfoActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * Launches a fixed activity of the camera app by explicit component. Any failure to start it,
	 * such as the app missing, shows the install hint.
	 */
	private void startYoosee() {
		try {
			Intent i = new Intent();
			ComponentName cn = new ComponentName("com.yoosee",
					"com.jwkj.activity.LogoActivity");
			i.setComponent(cn);
			startActivity(i);
		} catch (Exception e) {
			Toast.makeText(MainActivity.this,
					getString(R.string.toast_install_camera),
					Toast.LENGTH_SHORT).show();
		}
	}

	private void startIsmsee() {
		try {
			Intent i = new Intent();
			ComponentName cn = new ComponentName("ismsee.ipcam",
					"hsl.p2pipcam.activity.WelcomeActivity");
			i.setComponent(cn);
			startActivity(i);
		} catch (Exception e) {
			Toast.makeText(MainActivity.this,
					getString(R.string.toast_install_camera),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed, which is
	 * turned into false.
	 */
	private boolean isAppInstalled(Context context, String packagename) {
		PackageInfo packageInfo;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(
					packagename, 0);
		} catch (PackageManager.NameNotFoundException e) {
			packageInfo = null;
			e.printStackTrace();
		}
		if (packageInfo == null) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public void onTestZone(String deviceId, int index, String zoneName) {
		Message msg = new Message();
		msg.what = 1;

		Bundle bundle = new Bundle();
		bundle.putString("zoneName", zoneName);
		bundle.putInt("zoneNo", index);
		bundle.putString("deviceId", deviceId);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	@Override
	public void onLearnResult(String guid, int index, int result, String zoneName) {
		// Acts only on results for the currently selected node; results for other GUIDs are
		// dropped. The zone fragment is updated first with command 2, then the same fields are
		// broadcast as TSV_NEW_ZONE to other receivers.
		if (appcontext.getCurrentNode() != null && guid.equals(appcontext.getCurrentNode().getGUID())) {
			zoneAttrFragment.notifyZoneListChanged(2, guid, index, zoneName,
					result);

			Intent intent = new Intent();
			intent.setAction("com.melnevik.action.TSV_NEW_ZONE");
			intent.putExtra("cmd", 2);
			intent.putExtra("zoneName", zoneName);
			intent.putExtra("zoneNo", index);
			intent.putExtra("deviceId", guid);
			intent.putExtra("status", result);
			this.sendBroadcast(intent);

		}
	}

	@Override
	public void onDirectLinkChange(boolean bdirect) {
		start_listen_device_message(bdirect);
	}

}
