package com.melnevik.smart;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.melnevik.smart.activitys.Constant;
import com.melnevik.smart.activitys.MyAppContext;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.CloudServer;

/**
 * The start: Robolectric plays Android for the app, with the stand-ins of stubs/. It launches the
 * manifest's launcher activity twice, as a first start and a later one, creates each service and
 * activity the app asks for, and saves a picture of each screen under target/screens/. The world
 * it starts in: the stand-in server with account 13800000001 (password secret1) owning host G1,
 * and that login saved with remember-me on this phone, whose user granted the app's permissions.
 * Run: mvn -B test -Dtest=AppHost
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
	private int shots = 0;

	@Test
	public void start() throws Exception {
		CloudServer server = Env.server();
		server.applyNewUser(server.address(), "13800000001", "secret1", "owner@mail.example");
		server.addHost("G1", "Home");
		int[] h = new int[1];
		server.login(server.address(), "13800000001", "secret1", h);
		server.bind(h[0], "G1", "13800000001", 1);
		server.logout(h[0]);
		MyAppContext app = MyAppContext.getInstance();
		app.getSharedPreferences(Constant.LOGIN_SET, 0).edit().putString(Constant.USERNAME, "13800000001")
				.putString(Constant.PASSWORD, "secret1").putBoolean(Constant.AUTOLOGIN, true).commit();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		run(new Intent(launcher), 0);
		run(new Intent(launcher), 0);
	}

	/** Shows the screen, as Android would, then what it asks for. */
	private void run(Intent intent, int depth) throws Exception {
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity a = Env.open(screen, intent);
		startServices();
		shot(a.getWindow().getDecorView(), screen.getSimpleName());
		for (Intent next; depth < 5 && (next = shadowOf(a).getNextStartedActivity()) != null;) {
			if (next.getComponent() != null && next.getComponent().getPackageName().equals(a.getPackageName())) {
				run(next, depth + 1);
				return;
			}
		}
	}

	private static void startServices() throws Exception {
		for (Intent s; (s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			Class<? extends Service> c = Class.forName(s.getComponent().getClassName()).asSubclass(Service.class);
			Robolectric.buildService(c, s).create().startCommand(0, 1);
		}
		Env.idle();
	}

	private void shot(View root, String name) throws Exception {
		Bitmap bm = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		root.draw(new Canvas(bm));
		new File("target/screens").mkdirs();
		FileOutputStream out = new FileOutputStream(String.format("target/screens/%02d-%s.png", ++shots, name));
		bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen: " + name);
	}
}
