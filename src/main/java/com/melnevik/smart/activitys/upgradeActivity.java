/*
 * Downloads an upgrade package from a URL given in the launching Intent, shows its progress, and
 * hands the saved file to the system installer. onCreate reads the URL and file name, binds the
 * progress views and starts a worker thread. That thread streams the response into a "download"
 * folder on external storage and reports through MyHandler, which runs on the main thread to
 * update the bar, show failure toasts or start installation. The worker and the activity share
 * progress, mSavePath and cancelUpdate; the cancel button and onDestroy set cancelUpdate, which
 * the worker checks after each chunk.
 */
package com.melnevik.smart.activitys;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melnevik.smarthome.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class upgradeActivity extends Activity implements View.OnClickListener{
	
	
	private void log(String info)
	{
		Log.i("upgradeActivity", info);
	}	
	
	/**
	 * Compares canonical paths, which resolve "." and "..", so a name such as "../x.apk" under
	 * "/sdcard/download" becomes "/sdcard/x.apk" and is rejected. The added separator stops a
	 * sibling such as "/sdcard/download2/x.apk" from matching by prefix, and an IOException while
	 * resolving counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File child)
	{
		try {
			String base = folder.getCanonicalPath();
			String path = child.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Values of Message.what that the download thread posts and MyHandler.handleMessage dispatches
	 * on.
	 */
	private static final int DOWNLOAD = 5;	
	
	private static final int XMLWRONGFORMAT = 2;
	private static final int APKWRONGPATH = 3;
	private static final int NONEEDUPGRADE = 4;
	private static final int DOWNLOAD_FINISH = 6;
	
	private static final int CANCEL_DOWNLOAD = 7;
	/**
	 * Percentage from 0 to 100, written by the worker thread and read on the main thread when a
	 * DOWNLOAD message is handled, so the bar may show a value newer than the one current when the
	 * message was posted.
	 */
	private int progress;
	
	private boolean cancelUpdate = false;
	
	Activity fContext;
	MyAppContext appContext = null;
	
	private ProgressBar update_progressbar;
	private TextView download_process_textview;
	private Button cancel_button;
	private String mSavePath ;
	
	MyHandler handler = null;

	String downloadUrl = null;
	String downloadFileName = null;
	
	/**
	 * Holds the activity weakly, so queued messages do not keep a finished activity alive; once it
	 * is collected, messages are dropped. It is created in onCreate on the main thread and handles
	 * messages there. CANCEL_DOWNLOAD reaches the default branch and does nothing.
	 */
	private static class MyHandler extends Handler{
		WeakReference<upgradeActivity> mActivity;
		MyHandler(upgradeActivity activity){
			mActivity = new WeakReference<upgradeActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg){
			upgradeActivity theActivity = mActivity.get();
			if (theActivity == null)
				return;
			 switch (msg.what) {
             case NONEEDUPGRADE:
                 Toast.makeText(theActivity, R.string.soft_update_no, Toast.LENGTH_LONG).show();
                 break;
             case DOWNLOAD:
                 theActivity.update_progressbar.setProgress(theActivity.progress);
                 theActivity.download_process_textview.setText(theActivity.progress+"%");
                 break;
             case DOWNLOAD_FINISH:
                 theActivity.installApk();
                 break;
             case XMLWRONGFORMAT:
             case APKWRONGPATH:
                 Toast.makeText(theActivity, R.string.fail, Toast.LENGTH_LONG).show();
                 break;
             default:
                 break;         
			 }
			 super.handleMessage(msg);
		}
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fContext = this;
        appContext = MyAppContext.getInstance();
        handler = new MyHandler(this);
        ((MyAppContext)getApplication()).setCurrentActivity(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.update_progress_activity_layout);
		
		// Without an intent, or with either extra missing, the layout shows but no download starts
		// and the cancel button gets no listener.
		Intent intent = getIntent();
		if (intent == null)
			return;
		
		String upgradeFileUrl = intent.getStringExtra("upgradeFileUrl");		
		String upgradeFileName = intent.getStringExtra("upgradeFileName");
		if (upgradeFileUrl == null || upgradeFileName == null)
			return;
		
		downloadUrl = upgradeFileUrl;
		downloadFileName = upgradeFileName;
		log("downloadUrl:"+downloadUrl + " downloadFileName:"+downloadFileName);
		
		showDownloadDialog();
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// A download still running stops, and installs nothing.
		cancelUpdate = true;
	}
	
	/**
	 * Must run after setContentView, because it looks its views up in that layout.
	 */
	private void showDownloadDialog()
	{
		update_progressbar = (ProgressBar)findViewById(R.id.update_progressbar);
		download_process_textview = (TextView)findViewById(R.id.download_process_textview);		
		cancel_button = (Button)findViewById(R.id.cancel_button);		
		cancel_button.setOnClickListener(this);
		
		downloadApk();		
	}
	@Override
	public void onClick(View v)
	{
        switch (v.getId()) {
	       case R.id.cancel_button:           
	    	   cancelUpdate = true;	    	   
	           finish();	
	           break;
	       default:
	           break;
        }
	}
	
	
	private class downloadApkThread extends Thread{
		   private String durl;
		   private String filename;
		   
		   public void setSource(String url, String name)
		   {
			   durl = url;
			   filename = name;
		   }
		   public void run()
		   {
			   try{
		            // When external storage is not mounted, nothing is downloaded and no message
		            // is sent.
		            if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		            {
		                String sdpath = Environment.getExternalStorageDirectory() + "/";
		                mSavePath = sdpath + "download";

		                // The file name comes from the Intent, so it must resolve inside the
		                // download folder before any connection is made; otherwise APKWRONGPATH
		                // shows the failure toast.
		                if(filename == null || !isInsideFolder(new File(mSavePath), new File(mSavePath, filename))){
		                	handler.sendEmptyMessage(APKWRONGPATH);
		                	return;
		                }

		                URL url = new URL(durl);	                
		                if(url == null || true == url.equals("")){
		                	handler.sendEmptyMessage(XMLWRONGFORMAT);
		                	return;
		                }
	                
		                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		                conn.connect();	                
		                // Is -1 when the server sends no length; progress then stays at 0.
		                int length = conn.getContentLength();	                
		                InputStream is = conn.getInputStream();

		                File file = new File(mSavePath);
		                if(!file.exists()){
		                    file.mkdir();
		                }
		                File apkFile = new File(mSavePath, filename);
		                FileOutputStream fos = new FileOutputStream(apkFile);
		                int count = 0;
		                byte buf[] = new byte[1024];                
		                // Example: with length 2048, the first 1024-byte read gives count 1024 and
		                // progress 50. At end of stream read returns -1; Math.max keeps count from
		                // dropping, and DOWNLOAD_FINISH is posted before the loop breaks. A cancel
		                // seen after a chunk ends the loop without that message, so nothing is
		                // installed.
		                do{   	
			                int numread = is.read(buf);
			                count += Math.max(numread, 0);		                
			                progress = length > 0 ? (int)(((float)count / length) * 100) : 0;		                
			                handler.sendEmptyMessage(DOWNLOAD);		                
			                
			                if(numread <= 0){				                
			                	handler.sendEmptyMessage(DOWNLOAD_FINISH);				                
			                	break;				                	
			                }				                
			                fos.write(buf,0,numread);	                
		                } while(!cancelUpdate);
	                
		                fos.close();
		                is.close();			                
		            }
			   } catch(MalformedURLException e){
		            handler.sendEmptyMessage(APKWRONGPATH);			   
		            e.printStackTrace();
		            return;
		   } catch(IOException e){
		            handler.sendEmptyMessage(APKWRONGPATH);			   
		            e.printStackTrace();
		            return;
		   }
		   
		   if(true == cancelUpdate)
		   {			
			   handler.sendEmptyMessage(CANCEL_DOWNLOAD);			   
		   }			   
		   }
		}

	
	/** 
	 * update application 
	 */	
	private void downloadApk(){
		downloadApkThread dapk = new downloadApkThread();	
		dapk.setSource(downloadUrl, downloadFileName);
	    dapk.start();
	}	
			
	private void installApk(){
		File apkfile = new File(mSavePath, downloadFileName);
		if(!apkfile.exists()){
			return;
		}
		if(!isInsideFolder(new File(mSavePath), apkfile)){
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");
		fContext.startActivity(i);
	}
}
