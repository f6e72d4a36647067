/*
 * Shows the family members linked to the current device and lets its admin grant the device to
 * another user ID, either typed into a text dialog or taken from a phone contact. Both entry paths
 * set curNumber and call doAuthorizeDevFromUserID. That method runs the clientJNI bind call on a
 * new thread and posts the result to MyHandler, which dismisses the progress dialog, shows a toast
 * and refreshes the group. Member list changes reported by MyAppContext are also posted to the
 * handler, so the list is redrawn on the main thread. The activity registers for those reports in
 * onCreate and unregisters in onDestroy.
 */
package com.melnevik.smart.activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnevik.smart.adapters.FamilyMemberAdapter;
import com.melnevik.smart.adapters.MyAlertDialogAdapter;
import com.melnevik.smart.data.DeviceNode;
import com.melnevik.smart.utils.CallbackUtil;
import com.melnevik.smart.widgets.MyAlertDialog;
import com.melnevik.smart.widgets.MyListView;
import com.melnevik.smart.widgets.MyProgressDialog;
import com.melnevik.smart.widgets.MyTextEntryDialog;
import com.melnevik.smarthome.R;

import java.lang.ref.WeakReference;
import java.util.List;

import weltaRia.pkg.clientJNI;

public class AuthorizationActivity extends Activity implements View.OnClickListener, CallbackUtil.OnMethodCallback, MyAppContext.IAPPUserListChangedListener, MyListView.OnRefreshListener,MyTextEntryDialog.IOnTextSetListener{
	/**
	 * Identify values of the two text entry dialogs, which onTextSet tells apart.
	 */
	static final int TXP_CHANGE_DEV_NAME = 1;
	static final int TXP_AUTHORIZETION_ID = 2;
	/**
	 * Message what codes for MyHandler; ON_MODIFY_DEVNAME is also passed to ModifyDeviceName so
	 * the rename reply comes back to this handler under that code.
	 */
	static final int ON_MODIFY_DEVNAME = 7;
	static final int ON_AUTHORIZE_DEV_TO_USER = 8;
	static final int ON_USER_FAMILY_CHANGED = 9;
	/**
	 * Request code for the contact picker; onActivityResult ignores any other code, and any result
	 * other than RESULT_OK.
	 */
	static final int AUTHORIZE_DEV_TO_USER = 105;
	
	LinearLayout family_member_switch_llayout;
	TextView	 family_member_nickname_textview;
	Button	 family_member_authorize_button;
	MyListView  family_menber_mylistview;
	
	FamilyMemberAdapter adapter;
	
	Context context;
	/**
	 * Created in onCreate and used by the worker thread and the MyAppContext callbacks to bring
	 * work back onto the main thread.
	 */
	MyHandler handler;
	private CallbackUtil mBridge;
	private MyProgressDialog progressDialog;
	private MyAlertDialog switchDeviceDialog;// 切换设备选择框
	/**
	 * GUID of the device long-pressed in the switch dialog, kept until the rename dialog returns
	 * through onTextSet.
	 */
	private String toChangeDeviceId = null;
	
	private TextView tv_backtolast = null;
	
	String numberList[] = null; //联系人保存的号码
	String curNumber = null;	//将要申请的绑定号
	
	void log(String info){
		Log.i("Authorization",info);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.family_member_layout);		
		this.context = this;
		this.handler = new MyHandler(this);
		this.family_menber_mylistview = (MyListView) this.findViewById(R.id.family_menber_mylistview);
		this.adapter = new FamilyMemberAdapter(this);	
		this.family_menber_mylistview.setAdapter(adapter);
		this.family_menber_mylistview.setLoadEnable(false);
		this.family_menber_mylistview.setOnRefreshListener(this);
		this.tv_backtolast = (TextView) this.findViewById(R.id.backtolast);
		this.family_member_switch_llayout = (LinearLayout)this.findViewById(R.id.family_member_switch_llayout);
		this.family_member_nickname_textview = (TextView)this.findViewById(R.id.family_member_nickname_textview);
		this.family_member_authorize_button = (Button)this.findViewById(R.id.family_member_authorize_button);
		this.family_member_switch_llayout.setOnClickListener(this);
		this.family_member_authorize_button.setOnClickListener(this);
		tv_backtolast.setOnClickListener(this);
		// The view is filled from the cached list first. A group refresh is requested only when
		// that list is null or empty, and its outcome arrives later through onUserListChanged.
		updateView();
		if(MyAppContext.getInstance().getCurFamilyMemberList() == null || MyAppContext.getInstance().getCurFamilyMemberList().isEmpty() ){
			MyAppContext.getInstance().refreshGroupList();
		}
		MyAppContext.getInstance().addUserListChangedListener(this);		
	}
	/**
	 * Does nothing when no device is current. For non-admins the authorize button is hidden with
	 * INVISIBLE rather than GONE, so the layout keeps its space.
	 */
	private void updateView(){
		DeviceNode node = MyAppContext.getInstance().getCurrentNode();
		if(node!=null){
			this.adapter.setData(MyAppContext.getInstance().getCurFamilyMemberList());//update family member list
			this.adapter.notifyDataSetChanged();
			
			this.family_member_nickname_textview.setText(node.getDeviceName());
			this.family_member_authorize_button.setVisibility(MyAppContext.getInstance().isAdminOfCurrentDev() ?View.VISIBLE : View.INVISIBLE);
		}
	}
	@Override
	protected void onDestroy() {
		// Unregistering before teardown stops MyAppContext from calling onUserListChanged on a
		// destroyed activity.
		MyAppContext.getInstance().removeUserListChangedListener(this);
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.backtolast:
			this.finish();
			break;
		case R.id.family_member_switch_llayout:
			this.doSwitchDevice();
			break;
		case R.id.family_member_authorize_button:
			this.doAuthorize();
			break;
		}
	}
	
	/**
	 * Builds the device choice dialog from MyAppContext's device names. It also makes this
	 * activity the CallbackUtil callback, through which doPressMethod and doLongPressMethod
	 * receive the chosen index.
	 */
	protected void doSwitchDevice() {
		List<String> mylist = MyAppContext.getInstance().getDeviceList();
		MyAlertDialogAdapter adapter = new MyAlertDialogAdapter(this,	mylist);
		switchDeviceDialog = new MyAlertDialog(this);
		switchDeviceDialog.setAdapter(adapter);
		mBridge = CallbackUtil.getInstance();
		mBridge.setOnMethodCallback(this);
	}
	/**
	 * which is used as an index into MyAppContext's nodes; the view is redrawn and the dialog
	 * closed whether or not the switch succeeded.
	 */
	@Override
	public void doPressMethod(int which) {
		DeviceNode currentNode = MyAppContext.getInstance().getNodeByIndex(which);
		if(currentNode!=null&&MyAppContext.getInstance().setCurrentNode(currentNode.getGUID())){
		}
		updateView();
		switchDeviceDialog.dismiss();
	}
	/**
	 * Assumes which maps to an existing node. Its GUID is stored so the rename can still target it
	 * after the dialog closes, and the current name is the dialog's starting text.
	 */
	@Override
	public void doLongPressMethod(int which) {
		DeviceNode node = MyAppContext.getInstance().getNodeByIndex(which);
		toChangeDeviceId = node.getGUID(); 
		MyTextEntryDialog pick = new MyTextEntryDialog(this, TXP_CHANGE_DEV_NAME , getString(R.string.title_changedevname),node.getDeviceName());
		pick.setOnTextSetListener(this);
		pick.show();
	}
	
	/**
	 * Opens an empty ID entry dialog; onTextSet then stores the text in curNumber and starts the
	 * bind.
	 */
	private void doAuthorize() {
		MyTextEntryDialog	pick = new MyTextEntryDialog(this.context,TXP_AUTHORIZETION_ID, getString(R.string.title_enter_userid) , "");
		pick.setOnTextSetListener(this);
		pick.show();		
	}
	
	/**
	 * Lets the user pick a contact instead of typing an ID; the chosen phone number comes back
	 * through onActivityResult.
	 */
	protected void doAuthorizeDevFromContacts(){
		Intent intent = new Intent();
		intent.setAction("android.intent.action.PICK");
		intent.setData(ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(intent,AUTHORIZE_DEV_TO_USER);
	}
	
	/**
	 * react to startActivityForResult()
	 */
	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent data){
		 if (requestCode == AUTHORIZE_DEV_TO_USER && resultCode == RESULT_OK) {
	            if (data != null) {
	                ContentResolver contentResolver = getContentResolver();
	                Uri contactData = data.getData();
	                @SuppressWarnings("deprecation")
					Cursor cursor = managedQuery(contactData, null, null, null, null);
	                // Only the first row is read; its _ID selects all the phone rows of that
	                // contact in the query below.
	                cursor.moveToFirst();
	                //获取id
	                String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID)); 
	                //取所有电话号码(含手机，家庭，单位等多个电话)
	                Cursor phone = contentResolver.query(
	                		ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
	                        null, 
	                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", 
	                        new String[]{contactId}, 
	                        null);
	              
	                // A contact with no numbers ends here with no bind attempt. For example, a
	                // contact with three numbers shows a chooser and the tapped number is bound,
	                // while a contact with one number is bound at once.
	                if (phone.getCount() > 0) {
	                    int i = 0;
	                    numberList = new String[phone.getCount()];
	                    while (phone.moveToNext()) {
	                        numberList[i] = 
	                        		phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
	                        log(numberList[i]);
	                        i++;
	                    }
	                    phone.close();
	                    if (i > 1) {
	                        new AlertDialog.Builder(this)
	                                .setItems(numberList,
	                                        new DialogInterface.OnClickListener() {
	
	                                            @Override
	                                            public void onClick(DialogInterface dialog,
	                                                    int which) {
	                                            	curNumber = numberList[which];
	                                                log(curNumber);
	                                                doAuthorizeDevFromUserID();	                                                
	                                            }
	                                        }).create().show();
	                    } else {
	                    	curNumber = numberList[0];
	                        doAuthorizeDevFromUserID();
	                    }
	                }
	            }
	     }
	}
	
	/**
	 * Starts a progress dialog with an 8000 timeout that shows a timeout toast and closes itself
	 * unless a result dismisses it first. It then runs the bind call, with 5000 passed to
	 * clientJNI, on a new thread.
	 */
	protected void doAuthorizeDevFromUserID(){
		progressDialog = MyProgressDialog.createProgressDialog(this, false, 8000L, new MyProgressDialog.OnTimeOutListener(){
			@Override
			public void onTimeOut(MyProgressDialog dialog) {
				if(dialog != null){
					Toast.makeText(context, getString(R.string.toast_operation_timeout), Toast.LENGTH_SHORT).show();
					dialog.dismiss();
				}
			}			
		});
		progressDialog.show();
		Runnable runnable = new Runnable(){
			@Override
			public void run() {
				// If the server check fails or no device is current, no message is posted, so only
				// the progress dialog's timeout ends the wait.
				if(MyAppContext.isConnectedToServer(true)){
					// login_handle
					// gdid
					// target gUserId
					// isMaster 1 --> master 0-->slave
					DeviceNode curDev = MyAppContext.getInstance().getCurrentNode();
					if(curDev != null){
						int ret = clientJNI
								   .TSV_C_BindDeviceToUser(MyAppContext.getInstance().hLoginId, 
									MyAppContext.getInstance().getCurrentNode().getGUID(),
									curNumber ,
									0,
									5000);
						// The return text is fetched right after the call and sent in the message
						// bundle along with the result code and the bound ID.
						String returnStr = clientJNI.TSV_C_GetBindReturnStr();
						Message msg = new Message();
						msg.what = ON_AUTHORIZE_DEV_TO_USER;
						msg.arg1 = ret;
						Bundle data = new Bundle();
						data.putString("returnstr", returnStr);
						data.putString("curNumber", curNumber);
						msg.setData(data);
						handler.sendMessage(msg);
					}
				}
			}		
		};	
		new Thread(runnable).start();	
	}
	
	
	/**
	 * Forwards the change to the handler instead of touching views here, so the redraw happens on
	 * the main thread.
	 */
	@Override
	public void onUserListChanged(String groupName) {	//GroupName = devID
		Message msg = new Message();
		msg.what = ON_USER_FAMILY_CHANGED;
		Bundle data = new Bundle();
		data.putString("groupname", groupName);
		msg.setData(data);
		handler.sendMessage(msg);
	}
	
	/**
	 * Pull-to-refresh asks MyAppContext to reload the current device's group; the list's refresh
	 * indicator is cleared when ON_USER_FAMILY_CHANGED is handled.
	 */
	@Override
	public void onRefresh() {
		DeviceNode node = MyAppContext.getInstance().getCurrentNode();
		if(node != null){
			MyAppContext.getInstance().refreshGroup(node.getGUID());
		}
	}

	/**
	 * Static and holding the activity only through a weak reference, so pending messages do not
	 * keep a finished activity in memory.
	 */
	static class MyHandler extends Handler {
		WeakReference<AuthorizationActivity> mActivity;

		MyHandler(AuthorizationActivity activity) {
			mActivity = new WeakReference<AuthorizationActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			AuthorizationActivity theActivity = mActivity.get();
			switch (msg.what) {
			case ON_MODIFY_DEVNAME:
				List<String> mylist = MyAppContext.getInstance().getDeviceList();
				MyAlertDialogAdapter adapter = new MyAlertDialogAdapter(theActivity,	mylist);
				// Rebuilds the switch dialog's adapter after a rename so the new name appears in
				// the list.
				theActivity.switchDeviceDialog.setAdapter(adapter);
				break;
			case ON_AUTHORIZE_DEV_TO_USER:{
				if(theActivity.progressDialog != null){
					theActivity.progressDialog.dismiss();					
				}
				int ret = msg.arg1;
				String authPromptStr;
				// Both 0x0000E113 and 0 count as success and reload the group so the newly bound
				// member shows; any other code gives the failure toast.
				if(0x0000E113 == ret){
					authPromptStr = theActivity.getString(R.string.toast_bind_ok);
					MyAppContext.getInstance().refreshGroup(MyAppContext.getInstance().getCurrentNode().getGUID());
				}else if(msg.arg1 == 0){
					authPromptStr = theActivity.getString(R.string.toast_bind_ok);
					MyAppContext.getInstance().refreshGroup(MyAppContext.getInstance().getCurrentNode().getGUID());
				}
				else{
					authPromptStr = theActivity.getString(R.string.toast_bind_ng);
				}
				Toast.makeText(theActivity.context, authPromptStr, Toast.LENGTH_SHORT)
				.show();
			}
				break;
			case ON_USER_FAMILY_CHANGED:
				theActivity.family_member_authorize_button.setVisibility(MyAppContext.getInstance().isAdminOfCurrentDev() ?View.VISIBLE : View.INVISIBLE);
				theActivity.adapter.setData(MyAppContext.getInstance().getCurFamilyMemberList());
				theActivity.adapter.notifyDataSetChanged();
				// Clears the pull-to-refresh indicator started in onRefresh.
				theActivity.family_menber_mylistview.onRefreshComplete();
			default:
				break;
			}			
		}
	}
	/**
	 * identify tells which dialog produced the text: a rename applies it to toChangeDeviceId,
	 * while an ID entry becomes curNumber and starts the bind.
	 */
	@Override
	public void onTextSet(int identify, String content) {
		switch (identify) {
		case TXP_CHANGE_DEV_NAME:
			MyAppContext.getInstance().ModifyDeviceName(toChangeDeviceId, content, this.handler, ON_MODIFY_DEVNAME);
			break;
		case TXP_AUTHORIZETION_ID:
			this.curNumber = content;
			this.doAuthorizeDevFromUserID();
			break;
		}

	}
}
