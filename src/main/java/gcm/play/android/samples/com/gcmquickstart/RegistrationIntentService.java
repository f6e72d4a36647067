package gcm.play.android.samples.com.gcmquickstart;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.melnevik.smart.activitys.Constant;
import com.melnevik.smart.activitys.MyAppContext;

import weltaRia.pkg.clientJNI;

/**
 * Gets the app's GCM token and reports it to the server, so that alarms reach this phone as GCM
 * messages (MyGcmListenerService).
 */
public class RegistrationIntentService extends IntentService {
	private static final String TAG = "RegIntentService";

	public RegistrationIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		MyAppContext app = MyAppContext.getInstance();
		String token = InstanceID.getInstance(this).getToken(getPackageName(), "GCM");
		Log.i(TAG, "GCM token: " + token);
		if (app.hLoginId != 0)
			clientJNI.TSV_C_ReportToken(app.hLoginId, Constant.PHONE_TYPE_ANDROID_GCM, app.getLanguageCode(),
					Constant.AppType.APP_SMARTHOME1_OVERSEA, token, 0);
	}
}
