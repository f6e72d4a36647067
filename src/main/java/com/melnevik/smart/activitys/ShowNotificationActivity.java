/*
 * Shows a push notification text taken from the launching intent, with buttons to go back, open a
 * camera app, open the home screen or compose an SMS. onCreate reads the extras 'specialtype' and
 * 'message', hides the SMS button when specialtype is 0 and inserts a line break after the last
 * colon of the message. The SMS button prefills a reply built from the last seven characters of
 * that changed message. enterCamera checks which of two external camera packages are installed and
 * either launches the only one present or lets the user choose.
 */
package com.melnevik.smart.activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melnevik.smarthome.R;

public class ShowNotificationActivity extends Activity implements View.OnClickListener{
	
	ImageView backtolast = null;	
	TextView tv_pushcontent = null;
	Button bt_entercamera = null;
	int specialType = 0;
	/**
	 * Holds the message after the line break is inserted; the SMS button reads it.
	 */
	String message = null;
	Button bt_sendmessage = null;
	Button bt_entermain = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_show_notification);
		
		backtolast = (ImageView) findViewById(R.id.backtolast);
		tv_pushcontent = (TextView) findViewById(R.id.tv_pushcontent);
		bt_entercamera = (Button) findViewById(R.id.bt_entercamera);
		bt_entermain = (Button) findViewById(R.id.bt_entermain);
		bt_sendmessage = (Button) findViewById(R.id.bt_sendmessage);
		
		backtolast.setOnClickListener(this);
		bt_entercamera.setOnClickListener(this);
		bt_sendmessage.setOnClickListener(this);
		bt_entermain.setOnClickListener(this);
		
		//载入数据
		Intent intent = this.getIntent();
		// Bundle.getInt returns 0 for a missing key, so an intent without 'specialtype' also hides
		// the SMS button.
		Bundle data = intent.getExtras();
		//解析Bundle中的数据
		specialType = data.getInt("specialtype");
		if(0 == specialType){//等于0就隐藏发送短信按钮.
			// INVISIBLE keeps the button's space in the layout while hiding it.
			bt_sendmessage.setVisibility(View.INVISIBLE);
		}
		message = data.getString("message");
		Log.i("ShowNotificationActivity", "message="+message);
		//先修改特定符号以故事发送短信的按钮正常
		if(message != null){
			// Example: "Code:123" has its last colon at 4, so '\n' goes in at 5, giving "Code:"
			// and "123" on two lines; with no colon pos is -1 and the break goes at the very
			// start.
			int pos = message.lastIndexOf(":");
			StringBuffer stringBuffer = new StringBuffer(message);
			stringBuffer.insert(pos+1, '\n');
			message = stringBuffer.toString();
			tv_pushcontent.setText(message);
		}

	}

	/**
	 * 控件按下事件入口.
	 * 回退事件，
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.backtolast:
			finish();
			break;
		/**
		 * 进入摄像头.
		 */
		case R.id.bt_entercamera:
			enterCamera();
			break;
		case R.id.bt_entermain:
			enterHomePage();
			break;
		case R.id.bt_sendmessage:
			//调用系统中的发送短信的模块编辑短信,模拟按下短信按钮时短信的回复内容.
			Uri smsToUri = Uri.parse("smsto:");
			// An smsto: URI without a number opens the SMS composer with an empty recipient, and
			// the sms_body extra prefills the text.
			Intent mIntent = new Intent(Intent.ACTION_SENDTO,smsToUri);
			//取出消息最后七个字符作为密码.
			mIntent.putExtra("sms_body", getString(R.string.requirepasss)+":"+
					message.substring(message.length()-7, message.length()));  
			// The body is the requirepasss string, a colon, and the last seven characters, e.g.
			// "...:\nAB12345" gives "AB12345"; the inserted line break counts as a character if it
			// falls within those seven.
			startActivity(mIntent);  
			break;
		}
	}
	
	private void enterCamera(){
		boolean yooseeInstalled = this.isAppInstalled(this, "com.yoosee");
		boolean ismseeInstalled = this.isAppInstalled(this, "ismsee.ipcam");
		// With both packages installed a dialog lists two options, and which is the index in
		// authorizeOption: 0 starts the first app, 1 the second.
		if(yooseeInstalled && ismseeInstalled){
			String [] authorizeOption = {"yoosee", "ismsee"};
			AlertDialog authorizeDialog = new  AlertDialog.Builder(
					new  ContextThemeWrapper(this,R.style.AlertDialogCustom))
				.setItems(authorizeOption,  new  DialogInterface.OnClickListener()  {  
					@Override
					public  void  onClick(DialogInterface  dialog,  int  which)  {  
						switch(which){
						case 0:
							startYoosee();
							break;
						case 1:
							startIsmsee();
							break;
						}
					}  
					}) 
				.create();
			authorizeDialog.show();
		}else if(yooseeInstalled){
			startYoosee();
		}else if(ismseeInstalled){
			startIsmsee();
		}else{
			//都没安装，则什么也不做，只提示一下.
			Toast.makeText(this, "Please install camera component first", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	private void startYoosee(){
		try {  
		       Intent intent = new Intent();  
		       // An explicit component targets one activity in another package; if it cannot be
		       // started, the exception is caught and the install hint is shown.
		       ComponentName componentName = new ComponentName("com.yoosee", "com.jwkj.activity.LogoActivity");  
		    	intent.setComponent(componentName);  
		        startActivity(intent);  
		} catch (Exception e) {  
			Toast.makeText(this,getString(R.string.toast_install_camera), Toast.LENGTH_SHORT).show();
		}  
	}
	
	private void startIsmsee(){
		try {  
		       Intent intent = new Intent();  
		       ComponentName componentName = new ComponentName("ismsee.ipcam", "hsl.p2pipcam.activity.WelcomeActivity");  
		    	intent.setComponent(componentName);  
		        startActivity(intent);  
		} catch (Exception e) {  
			Toast.makeText(this,getString(R.string.toast_install_camera), Toast.LENGTH_SHORT).show();
		}  
	}
	
	/**检测app是否安装.
	 * @param context
	 * @param packagename 包名（Package name）是一台设备/一个app 上应用程序的唯一标识。
	 * @return 已安装返回true
	 */
	private  boolean isAppInstalled(Context context, String packagename) {   
		    PackageInfo packageInfo;   
		    try {   
		        // getPackageInfo throws NameNotFoundException when the package is absent, which
		        // leaves packageInfo null and makes this return false.
		        packageInfo = context.getPackageManager().getPackageInfo(packagename, 0);   
		    } catch (PackageManager.NameNotFoundException e) {   
		        packageInfo = null;   
		        e.printStackTrace();   
		    }   
		    if(packageInfo ==null){   
		        return false;   
		    }else{   
		        return true;   
		    }   
	}
	
	private void enterHomePage(){
		// A logged-in user goes to MainActivity; otherwise SplashActivity is started with
		// FLAG_ACTIVITY_CLEAR_TOP. Both paths finish this screen.
		if(MyAppContext.getInstance().isLogin()){
			Intent intent = new Intent(this,MainActivity.class);
			this.startActivity(intent);
			this.finish();
		}else{
			Intent intent = new Intent(this,SplashActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//清除之前的.
			this.startActivity(intent);
			this.finish();
		}
	}
}
