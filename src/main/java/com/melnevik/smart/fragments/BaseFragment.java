/*
 * A base fragment that sends text commands to the current device node and passes each answer to
 * subclasses. sendXmlCmd goes over the LAN through WifiIpc on a new thread when a LAN address is
 * known, and through MyAppContext.DispatchText otherwise. After a successful send it shows a
 * progress dialog that times out after 8000 ms. Answers from clientJNI arrive through
 * onDispatchTextAnswer, but only while the fragment is resumed. Both paths end in onSendCmdAnswer,
 * which subclasses override. Subclasses then post to MyHandler, which dismisses the dialog and
 * calls onHandleMessage on the handler's thread.
 */
package com.melnevik.smart.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.widgets.MyProgressDialog;
import com.melnevik.smarthome.R;
import com.weltaria.ipc.WifiIpc;

import java.lang.ref.WeakReference;

import weltaRia.pkg.clientJNI;

public abstract class BaseFragment extends Fragment implements clientJNI.IDispatchTextAnswerListener {
	
	
	boolean isPaused = false;
	MyHandler handler = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// Handler() binds to the Looper of the thread running onCreate, so onHandleMessage runs on
		// that thread even when answers come from a worker.
		handler = new MyHandler(this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onPause(){
		isPaused = true;
		// The fragment is unregistered here and registered again in onResume, so JNI answers that
		// arrive while it is paused are not delivered to it.
		clientJNI.removeDispatchTextAnswerListener(this);
		super.onPause();
	}
	
	@Override
	public void onResume(){
		isPaused = false;
		clientJNI.addDispatchTextAnswerListener(this);
		super.onResume();
	}
	
	@Override
	public void onDestroyView(){
	
		super.onDestroyView();
	
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
	MyProgressDialog progressdialog;
	/**
	 * Shows the progress dialog only when the fragment is attached. If no answer dismisses the
	 * dialog within 8 s, the timeout shows a fail toast and posts what = 255 through the handler.
	 */
	void waitForProcess(){
		if(getContext() != null){
			progressdialog = MyProgressDialog.createProgressDialog(getContext(), false, 8000L,
					new MyProgressDialog.OnTimeOutListener() {
						
						@Override
						public void onTimeOut(MyProgressDialog dialog) {
							if(dialog != null){
								MyAppContext.makeToast(R.string.fail);
								handler.sendEmptyMessage(255);
							}
						}
					});
			progressdialog.setMessage("");
			progressdialog.show();
		}
	}
	
	void dismissProcess(){
		if(progressdialog != null)
			progressdialog.dismiss();
	}
	
	
	/**
	 * Returns -1 and sends nothing when there is no current node or its online flag is "0".
	 * Otherwise it returns the dispatch result, where 0 means the command was sent and the wait
	 * dialog is shown.
	 */
	int sendXmlCmd(int cmdId, int cmdIdx, String commandData){
		int ret = -1;
		if(MyAppContext.getInstance().getCurrentNode() != null){
			if(MyAppContext.getInstance().getCurrentNode().getOnline().equals("0")){
				MyAppContext.makeToast(R.string.offline);
			}else{
				String lanip = null;
				// Reads the shared LAN address under MyAppContext.lanIpLock, then uses the local
				// copy so the choice of path cannot change between the check and the call.
				synchronized(MyAppContext.lanIpLock){
					lanip = MyAppContext.lanIpaddr;
				}
				if(lanip != null){
					ret = IPC_DispatchText(lanip, cmdId, cmdIdx, commandData);
				}else{
					ret = MyAppContext.DispatchText(MyAppContext.getInstance().getCurrentNode().getGUID(),
							cmdId, cmdIdx, commandData);
				}
				
				if (ret != 0){
					MyAppContext.makeToast(R.string.fail);
						
				}else{
					waitForProcess();
				}
			}
		}
		return ret;
	}
	
	@Override
	public void onDispatchTextAnswer(int ret, String GUID, String answerString,
			short cmdId, short cmdIdx) {
		// An answer of "fail" is treated as an error even when ret is 0.
		if(answerString != null && answerString.equals("fail"))
			ret = -1;
		if(answerString != null )
			Log.i("control_ret", answerString);
		onSendCmdAnswer(ret, GUID, answerString, cmdId, cmdIdx);
	}
	
	/**
	 * Always returns 0 at once. The real result is reported later through onSendCmdAnswer on the
	 * worker thread, with ret set to -1 for a null or "fail" reply.
	 */
	private int IPC_DispatchText(final String ipaddr,final int cmdId, final int cmdIdx, final String commandData) {
		new Thread(new Runnable() {
			int ret = 0;
			
			@Override
			public void run() {
				String str = WifiIpc.TSV_C_SendXmlCommand(ipaddr, 12368, cmdId, cmdIdx, commandData);
				if( str == null || str.equals("fail"))
					ret = -1;
				if(str != null)
					Log.i("ipc", str);
				// cmdId and cmdIdx are passed on cast to short.
				onSendCmdAnswer(ret, MyAppContext.getInstance().getCurrentNode().getGUID(), str, (short)cmdId, (short)cmdIdx);
			}
		}).start();
		return 0;
	}
	
	public void onSendCmdAnswer(int result, String deviceId, String answer,
			short cmdId, short cmdIdx) {
		Log.i("BaseFragment", "BaseFragment.onSendCmdAnswer："+answer);
	}

	public void onHandleMessage(Message msg){
		Log.i("BaseFragment", "BaseFragment.onHandleMessage");
	}
	
	/**
	 * Holds the fragment weakly so that queued messages do not keep it alive. It dismisses the
	 * base-class progress dialog before handing the message on.
	 */
	static class MyHandler extends Handler{
		WeakReference<BaseFragment> mFragment;
		MyHandler(BaseFragment fragment) {
			mFragment = new WeakReference<BaseFragment>(fragment);
		}
		@Override
		public void handleMessage(Message msg) {
			BaseFragment theFragment = mFragment.get();
			// the fragment may already have been collected
			if(theFragment == null)
				return;
			if(theFragment.progressdialog != null)
				theFragment.progressdialog.dismiss();
			theFragment.onHandleMessage(msg);
		}
	};

}
