/*
 * Base screen that sends one command at a time to the current gateway node and waits for its
 * answer behind a progress dialog. sendXmlCmd chooses a LAN route or a server route, then shows
 * the dialog. The answer comes back through the text-answer listener, which is registered only
 * between onResume and onPause, and is handed to the subclass's onSendCmdAnswer. Subclasses post a
 * Message to handler. MyHandler dismisses the dialog on the main thread before calling
 * onHandleMessage.
 */
package com.melnevik.smart.activitys;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.melnevik.smart.widgets.MyProgressDialog;
import com.melnevik.smarthome.R;
import com.weltaria.ipc.WifiIpc;

import java.lang.ref.WeakReference;

import weltaRia.pkg.clientJNI;

public abstract class BaseActivity extends FragmentActivity implements  clientJNI.IDispatchTextAnswerListener{

	MyProgressDialog progressdialog;
	MyAppContext appcontext;
	/**
	 * Command code of the last send. The timeout message carries it in arg1, so the subclass can
	 * tell which request went unanswered.
	 */
	private int mCmd = 0; 
	MyHandler handler = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appcontext = MyAppContext.getInstance();
		handler = new MyHandler(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A wait dialog still showing goes with the screen, and its timeout with it.
		dismissProcess();
	}

	@Override
	protected void onPause() {
		super.onPause();
		clientJNI.removeDispatchTextAnswerListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		clientJNI.addDispatchTextAnswerListener(this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.i("tag","onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}
	
	void waitForProcess(){
		// The dialog is not cancelable (false) and times out after 8000 ms. On timeout a fail
		// toast is shown and a message with what 255 goes through handler. The handler dismisses
		// this dialog and passes the message to onHandleMessage.
		progressdialog = MyProgressDialog.createProgressDialog(this, false, 8000L, new MyProgressDialog.OnTimeOutListener(){
			@Override
			public void onTimeOut(MyProgressDialog dialog) {
				if(dialog!=null){
					MyAppContext.makeToast(R.string.fail);
					Message msg = new Message();
					msg.what = 255;
					msg.arg1 = mCmd;
					handler.sendMessage(msg);
				}
			}	
		});
		progressdialog.setMessage("");
		progressdialog.show();
	}
	
	void dismissProcess(){
		Log.i("JNI_CB","dismissProcess");
		if(progressdialog!=null){
			progressdialog.dismiss();
		}
	}
	
	/**
	 * Returns 0 when the command was handed off and the wait dialog is up. Any nonzero value means
	 * no answer is awaited: -1 with no current node, -1 with a toast when the node's online flag
	 * is "0", or the send's own failure code. Example: node online, lanIpaddr null, DispatchText
	 * returns 0, so the dialog is shown and 0 is returned.
	 */
	int sendXmlCmd(int cmd,int cmdIdx,String content){
		int ret = -1;
		if (appcontext.getCurrentNode()==null) {
			return -1;
		}
		if(MyAppContext.getInstance().getCurrentNode().getOnline().equals("0")){
			MyAppContext.makeToast(R.string.offline);
			return ret;
		}
		Log.i("jsoncmd", "sendXmlCmd content=:"+content);
		String lanip = null; 
		// lanIpaddr is shared with other threads, so it is read once under its lock and that copy
		// decides the route.
		synchronized(MyAppContext.lanIpLock){
			lanip = MyAppContext.lanIpaddr;
		} 
		mCmd=cmd;
		if(lanip!=null){
			ret = IPC_DispatchText(lanip, cmd, cmdIdx, content);
		}else{
			ret = MyAppContext.DispatchText(MyAppContext.getInstance().getCurrentNode().getGUID(),cmd, cmdIdx, content);
		}
		if(0!=ret){
			MyAppContext.makeToast(R.string.fail);
			return ret;
		}
		
		waitForProcess();
		return ret;
	}
	
	
	@Override
	public void onDispatchTextAnswer(int ret, final String WifiGWSN, final String content, final short cmd, final short cmdIdx) {
		onSendCmdAnswer(ret, WifiGWSN, content, cmd, cmdIdx);
	}
	
	/**
	 * Always returns 0. The real result arrives later, on the worker thread, through the answer
	 * listeners as a server's answer does, so only a screen in the foreground takes it; a null or
	 * "fail" answer becomes ret -1.
	 */
	private int IPC_DispatchText(final String ipaddr, final int cmd, final int cmdIdx,final String content) {
		new Thread(new Runnable(){
			@Override
			public void run() {
				String answer = WifiIpc.TSV_C_SendXmlCommand(ipaddr, 12368, cmd, cmdIdx, content);
				int ret = 0;
				Log.i("IPC_DispatchText", " answer:"+answer);
				if(answer == null || answer.equals("fail"))
					ret = -1;
				clientJNI.JNICB_DispatchText_Answer_proc(MyAppContext.getInstance().getCurrentNode().getGUID(), answer, ret, (short)cmd, (short)cmdIdx);
			}
		}).start();
		return 0;
	}
	
	/**
	 * Holds the activity weakly so queued messages don't keep a finished screen alive. Messages
	 * that arrive after it is collected are dropped.
	 */
	static class MyHandler extends Handler{
		WeakReference<BaseActivity> mActivity;
		MyHandler(BaseActivity activity){
			mActivity=new WeakReference<BaseActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			BaseActivity theActivity = mActivity.get();
			if(theActivity==null){
				return;
			}
			if(theActivity.progressdialog!=null){
				theActivity.progressdialog.dismiss();
			}
			theActivity.onHandleMessage(msg);
		};
	}
	public abstract void onSendCmdAnswer(int ret, final String WifiGWSN, final String content, final short cmd, final short cmdIdx);
	public abstract void onHandleMessage(Message msg);
}
