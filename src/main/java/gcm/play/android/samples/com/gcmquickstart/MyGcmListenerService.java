/*
 * Receives GCM push messages and shows each one as a dialog raised from the service itself.
 * onMessageReceived reads the text, sound name and "sp" code, keeps the text and code in fields,
 * and posts the text and sound to a handler made in onCreate. That handler calls showNotification,
 * which reuses one dialog, picks vibration or an alarm sound from the ringer mode, and on OK may
 * open a detail activity.
 */
package gcm.play.android.samples.com.gcmquickstart;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.WindowManager;

import com.google.android.gms.gcm.GcmListenerService;
import com.melnevik.smart.activitys.Alarmservice;
import com.melnevik.smart.activitys.ShowNotificationActivity;
import com.melnevik.smart.widgets.MyNoticeDialog;
import com.melnevik.smarthome.R;

import java.lang.ref.WeakReference;

/**
 * Service to handle Google Cloud Messaging (GCM) messages.
 *
 **/
public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";
    /**
     * A single dialog is created lazily and reused for every push; content, buttons, listener and
     * sometimes the title are set again on each show.
     */
    private MyNoticeDialog notice = null;
    MyHandler handler = null;

    /**
     * Code from the "sp" key; any non-zero value makes OK open ShowNotificationActivity with it.
     */
    int m_specialpush = 0;
    String m_message = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // The handler binds to the thread running onCreate, so the dialog is built and shown there
        // rather than on the thread that delivers messages.
        if(handler == null){
            handler = new MyHandler(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        m_message = data.getString("message");
        // GCM data values are strings; a missing "sp" reads as 0, which means OK opens no extra activity.
        m_specialpush = Integer.parseInt(data.getString("sp", "0"));
        // May be null; only the exact value "alarm.mp3" selects the alarm title and sound.
        String sound = data.getString("sound");

        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + m_message);

        if (from.startsWith("/topics/")) {
            // message received from some topic.
        } else {
            // normal downstream message.
        }
        Message msg = new Message();
        Bundle payload = new Bundle();
        payload.putString("message",m_message);
        payload.putString("sound",sound);

        msg.setData(payload);
        // Code 0 is the only one handleMessage acts on.
        msg.what = 0;
        handler.sendMessage(msg);
    }

    /**
     * 显示提示对话框
     */
    private void showNotification(String message, String sound) {
        if(notice == null){
            notice = new MyNoticeDialog(getApplicationContext());
        }
        notice.setContent(message);
        notice.setOnlyOkButton();
        notice.setOnResultGet(new MyNoticeDialog.IOnResultListener() {
            @Override
            public void onOkClicked() {
                // These fields are read when OK is clicked, not when the dialog opened, so a newer
                // push changes what an older dialog passes on.
                if(m_specialpush != 0){
                    Intent intent = new Intent(MyGcmListenerService.this,ShowNotificationActivity.class);
                    intent.putExtra("specialtype",m_specialpush);
                    intent.putExtra("message",m_message);
                    // Needed because the start comes from a service context, which has no activity
                    // task to join.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MyGcmListenerService.this.startActivity(intent);
                }
                if(Alarmservice.getInstance() != null) {
                    Alarmservice.getInstance().stopVoicePrompt();
                }
            }

            @Override
            public void onCancelClicked() {

            }

            @Override
            public void onMiddleClicked() {

            }
        });
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int RingerMode = audio.getRingerMode();
        // In silent or vibrate mode the phone vibrates for 5000 ms, no sound plays and the title
        // is left as before.
        if (AudioManager.RINGER_MODE_SILENT == RingerMode|| AudioManager.RINGER_MODE_VIBRATE == RingerMode) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(5000);
        } else {
            // Without an Alarmservice instance the title is not set and keeps its earlier value.
            if(Alarmservice.getInstance() != null) {
                if("alarm.mp3".equals(sound)){
                    notice.setTitle(getString(R.string.alarm));
                    Alarmservice.getInstance().voicePrompt(R.raw.alarm);
                }else{
                    notice.setTitle(getString(R.string.notice));
                }
            }
        }
        // The window type is set so the dialog can appear without an activity window behind it.
        notice.getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
        notice.show();
    }

    private static class MyHandler extends Handler {
        /**
         * Weak so queued messages do not keep a destroyed service alive; such messages are
         * dropped.
         */
        WeakReference<MyGcmListenerService> mService;
        MyHandler(MyGcmListenerService service){
            mService = new WeakReference<MyGcmListenerService>(service);
        }
        @Override
        public void handleMessage(Message msg) {
            MyGcmListenerService theService = mService.get();
            if (theService == null) {
                // the service has already been released
                return;
            }
            switch (msg.what){
                case 0:
                    String message = msg.getData().getString("message");
                    String sound = msg.getData().getString("sound");
                    theService.showNotification(message, sound);
                    break;
            }
        }
    }
}
