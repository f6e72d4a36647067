/*
 * Shows a QR code of the current device's GUID along with its name, and offers a button to unbind
 * that device from the user. onCreate finishes at once if there is no current device or its GUID
 * is null or empty. Unbinding runs a native call on a new thread with a progress dialog showing.
 * The result code is posted as message 0 to a static handler that holds the activity weakly. The
 * handler dismisses the dialog, shows a toast, removes the device from the app's list for code 0
 * or 0xE112, and finishes the screen.
 */
package com.melnevik.smart.activitys;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.WriterException;
import com.melnevik.smart.data.DeviceNode;
import com.melnevik.smart.widgets.MyProgressDialog;
import com.melnevik.smarthome.R;
import com.zxing.encoding.EncodingHandler;

import java.lang.ref.WeakReference;

import weltaRia.pkg.clientJNI;

public class ShowQrCodeActivity extends Activity implements View.OnClickListener{
	/**
	 * 打印LOG
	 */
	private void log(String message) {
		Log.i("ShowQrCodeFragment", message);
	}

	/**
	 * Set only once the layout is shown; the toasts in the handler use it.
	 */
	Context context = null;
	MyAppContext appcontext;
	LayoutInflater mInflater;
	MyHandler handler = null;
	ImageView qrcode_show_imageview = null;
	TextView qrcode_show_contents_textview = null;
	Button release_binding_button = null;
	TextView tv_backtolast = null;
	
	MyProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appcontext = (MyAppContext) getApplication();
		handler = new MyHandler(this);
		
		// On either early exit, finish() is called before setContentView, so the view fields stay
		// null.
		DeviceNode curNode = appcontext.getCurrentNode();
		if (curNode == null) {
			Toast.makeText(this,getString(R.string.no_device), Toast.LENGTH_SHORT).show(); 
			finish();
		}else{
			String contentString = curNode.getGUID();
			if (null == contentString
					|| contentString.equals("")) {
				log("null == contentString ||  contentString.equals ");
				Toast.makeText(this,getString(R.string.toast_device_id_empty), Toast.LENGTH_SHORT).show(); 
				finish();
			}else{
				context = this;
				setContentView(R.layout.qrcode_show_layout);

				qrcode_show_imageview = (ImageView) findViewById(R.id.qrcode_show_imageview);
				qrcode_show_contents_textview  = (TextView) findViewById(R.id.qrcode_show_contents_textview);	
				tv_backtolast = (TextView) findViewById(R.id.backtolast);
				tv_backtolast.setOnClickListener(this);
				release_binding_button = (Button) findViewById(R.id.release_binding_button);
				release_binding_button.setOnClickListener(this);
				try {
					// If encoding throws WriterException, the image stays empty and the name is
					// not set either, since setText is inside the same try.
					Bitmap qrCodeBitmap = EncodingHandler.createQRCode(
						contentString, 350);
					qrcode_show_imageview.setImageBitmap(qrCodeBitmap);
					qrcode_show_contents_textview.setText(MyAppContext.getInstance()
							.getCurrentNode().getDeviceName());
				} catch (WriterException e) {
					e.printStackTrace();
				}
				log("onCreate");
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.backtolast:
			finish();
			break;
		case R.id.release_binding_button:
			// The timeout listener shows a timeout toast and dismisses the dialog it receives, if
			// that dialog is not null.
			progressDialog = MyProgressDialog.createProgressDialog(this, false, 5000L,
					new MyProgressDialog.OnTimeOutListener() {
						@Override
						public void onTimeOut(MyProgressDialog progressDialog) {

							if (progressDialog != null) {
								Toast.makeText(MyAppContext.getInstance(), getString(R.string.timeout),Toast.LENGTH_SHORT).show();
								progressDialog.dismiss();
							}
						}
					});
			new Thread(new Runnable() {
				@Override
				public void run() {
					//当前没有选择设备
					if(appcontext.getCurrentNode() == null){
						Toast.makeText(context, getString(R.string.no_device), Toast.LENGTH_SHORT).show();
					}else{
						// Passes the login handle, device GUID, user id, 1 if the user is admin of
						// the device or 0 otherwise, and 5000; the returned int is the result code
						// the handler checks.
						int ret = clientJNI.TSV_C_UnBindDeviceFromUser(
								appcontext.hLoginId,
								appcontext.getCurrentNode().getGUID(),
								appcontext.getUserId_2(),
								(appcontext.isAdminOfCurrentDev() ? 1 : 0), 5000);

						// what 0 selects the handler's only case; arg1 carries the native result
						// code, and the bundle holds the device GUID under "deviceId".
						Message msg = new Message();
						msg.what = 0;
						msg.arg1 = ret;

						Bundle data = new Bundle();
						data.putString("deviceId", 
								appcontext.getCurrentNode().getGUID());
						msg.setData(data);

						handler.sendMessage(msg);
					}
					
				}
			}).start();			
			break;
		}
	}
	
	/**
	 * 封装Handler，解决内存泄露问题.
	 */
    private static class MyHandler extends Handler { 
        /**
         * Held weakly so a pending message does not keep the activity alive; get() returns null
         * once the activity has been collected.
         */
        WeakReference<ShowQrCodeActivity> mActivity; 

        MyHandler(ShowQrCodeActivity activity) { 
            mActivity = new WeakReference<ShowQrCodeActivity>(activity); 
        } 

        @Override
        public void handleMessage(Message msg) { 
        	ShowQrCodeActivity theActivity = mActivity.get(); 
            switch (msg.what) 
            {
                case 0:
                	theActivity.progressDialog.dismiss();
                	// Both this code and 0 remove the current device from the app's list by its
                	// GUID; any other code leaves the list as it is.
                	if(msg.arg1 == 0xE112){//E112为设备未绑定的错误码。
                		Toast.makeText(theActivity.context, 
                				theActivity.getString(R.string.toast_device_not_bind), Toast.LENGTH_SHORT).show();
                		theActivity.appcontext.removeDevNodeFromList(
                				theActivity.appcontext.getCurrentNode().getGUID());
                	}else if(msg.arg1 == 0){//解绑成功。
                		Toast.makeText(theActivity.context, 
                				theActivity.getString(R.string.ok), Toast.LENGTH_SHORT).show();                       		
                		theActivity.appcontext.removeDevNodeFromList(
                				theActivity.appcontext.getCurrentNode().getGUID());
                	}else{
                		Toast.makeText(theActivity.context, 
                				theActivity.getString(R.string.fail), Toast.LENGTH_SHORT).show();                          		
                	}

                	// The screen closes after every result, whether it succeeded or failed.
                	theActivity.finish();
                break;
            }
            // Passes the message on to the base Handler after the case is handled.
            super.handleMessage(msg); 
        } 
    } 
}
