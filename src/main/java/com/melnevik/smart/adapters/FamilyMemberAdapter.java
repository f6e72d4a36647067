/*
 * Shows a device's family members, each with a role icon, relation and phone number, plus one
 * button whose role depends on who is viewing. The current user's own row offers relationship
 * editing, which goes through a text entry dialog. Admins see an unbind button on the other rows,
 * and non-admins see no button there. Both network calls run on worker threads and post their
 * results to MyHandler, which updates the list, the toasts and the app-wide group state.
 */
package com.melnevik.smart.adapters;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.data.FamilyMemberNode;
import com.melnevik.smart.widgets.MyProgressDialog;
import com.melnevik.smart.widgets.MyTextEntryDialog;
import com.melnevik.smarthome.R;

import java.lang.ref.WeakReference;
import java.util.List;

import weltaRia.pkg.clientJNI;

public class FamilyMemberAdapter extends BaseAdapter implements MyTextEntryDialog.IOnTextSetListener{

	List<FamilyMemberNode> data;
	LayoutInflater mInflater;
	/**
	 * Passed as the text entry dialog's identifier; onTextSet does not check it.
	 */
	final int IDENTIFY_EDIT_RELATION=1;
	String unBindUser=null,newRelation=null;
	Context fcontext=null;

	public FamilyMemberAdapter(Context context){
		mInflater = LayoutInflater.from(context);
		fcontext=context;
		handler=new MyHandler(this);
		// The shared progress dialog closes itself after 5000 ms with a timeout toast, which
		// matches the 5000 ms timeout passed to both native calls.
		progressDialog=MyProgressDialog.createProgressDialog(fcontext, false, 5000L, new MyProgressDialog.OnTimeOutListener(){
			@Override
			public void onTimeOut(MyProgressDialog dialog) {
				if(dialog!=null){
					MyAppContext.makeToast(R.string.timeout);
					dialog.dismiss();
				}	
			}
		});
	}
	
	public FamilyMemberAdapter setData(List<FamilyMemberNode> data){
		this.data=data;
		return this;
	}
	
	@Override
	public int getCount() {
		return (data==null)?0:data.size();
	}

	@Override
	public Object getItem(int position) {
		return (data!=null && data.size()>position)?data.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Removes the first member whose phone number equals number. The loop breaks right after the
	 * removal, because carrying on with the for-each iterator after the list changed would throw
	 * ConcurrentModificationException.
	 */
	public boolean removeItemByNum(String number){
		boolean found=false;
		for(FamilyMemberNode node:data){
			if(node.getCellphone().equals(number)){
				found=true;
				data.remove(node);
				notifyDataSetChanged();
				break;
			}
		}
		return found;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RelativeLayout item=(RelativeLayout)convertView;
		if(convertView==null){
			item=(RelativeLayout) mInflater.inflate(R.layout.family_member_item, null);
		}
		ImageView family_member_role_imageview = (ImageView)item.findViewById(R.id.family_member_role_imageview);
		TextView family_member_name_textview = (TextView)item.findViewById(R.id.family_member_name_textview);
		TextView family_member_phone_textview = (TextView)item.findViewById(R.id.family_member_phone_textview);			
		Button family_member_power_button = (Button)item.findViewById(R.id.family_member_power_button);
		
		family_member_role_imageview.setImageResource(data.get(position).getIsAdmin().equals("1") ? R.drawable.ic_admin : R.drawable.ic_user);
		family_member_name_textview.setText(data.get(position).getRelation());
		family_member_phone_textview.setText(data.get(position).getCellphone());
		// The first branch matches the logged-in user's own row. Of the other rows, only an
		// admin's view gets an unbind button; for a non-admin the button is INVISIBLE, so the
		// layout keeps its space.
		if(data.get(position).getCellphone().equals(MyAppContext.getInstance().getUserId_2())){
			family_member_power_button.setVisibility(View.VISIBLE);
			family_member_power_button.setText(R.string.relationship);
			family_member_power_button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					editRelationship();
				}
			});
		} else if (!MyAppContext.getInstance().isAdminOfCurrentDev()){
			family_member_power_button.setVisibility(View.INVISIBLE);
		} else {
			family_member_power_button.setClickable(true);
			family_member_power_button.setText(R.string.unbind);
			family_member_power_button.setVisibility(View.VISIBLE);
			family_member_power_button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The phone number is read from the clicked row's text view instead of by
					// position, so it always matches what that row currently shows.
					RelativeLayout parent = (RelativeLayout) v.getParent();
					TextView family_member_phone_textview = (TextView)parent.findViewById(R.id.family_member_phone_textview);
					final String unBindUser=family_member_phone_textview.getText().toString();
					Log.i("FamilyFragment", "unbind user="+unBindUser);
					progressDialog.show();
					new Thread(
							new Runnable(){
								@Override
								public void run() {
									// This blocking native call runs off the UI thread, and its
									// result code and number reach the handler through a Message
									// with what=0.
									int ret=clientJNI.TSV_C_UnBindDeviceFromUser(MyAppContext.getInstance().hLoginId,MyAppContext.getInstance().getCurrentNode().getGUID(),unBindUser,0,5000);
									Bundle data = new Bundle();  
									data.putString("unBindUser", unBindUser); 
									Message msg=new Message();
									msg.what=0;
									msg.arg1=ret;
									msg.setData(data);
									handler.sendMessage(msg);
								}
							}
							).start();	
				}				
			});	
		}
		return item;
	}
	private void editRelationship() {
		MyTextEntryDialog textEntry=new MyTextEntryDialog(fcontext,IDENTIFY_EDIT_RELATION,fcontext.getString(R.string.relationship),"");
		textEntry.setTextMode(InputType.TYPE_CLASS_TEXT);
		textEntry.setOnTextSetListener(FamilyMemberAdapter.this);
		textEntry.show();
	}
	
	/**
	 * The relation is stored in a field, and the worker thread sends it on in the Bundle so the
	 * handler can apply the same value.
	 */
	private void processModifyRelation(final String relation) {
		newRelation=relation;
    	new Thread(
				new Runnable(){
					@Override
					public void run() {
						int ret=clientJNI.TSV_C_ModifyDevItem(MyAppContext.getInstance().hLoginId, MyAppContext.getInstance().getCurrentNode().getGUID(),clientJNI.MODIFY_DEV_RELATION,newRelation,5000);	
						Message msg=new Message();
						msg.what=1;
						msg.arg1=ret;
						Bundle data = new Bundle(); 
						data.putString("newRelation", newRelation); 
						msg.setData(data);
						handler.sendMessage(msg);
					}
				}
				).start();
	}

	@Override
	public void onTextSet(int identify, String content) {
		processModifyRelation(content);
	}
	MyProgressDialog progressDialog=null;
	MyHandler  handler;
	
	/**
	 * Handles results on the thread the adapter was created on. It holds the adapter only weakly,
	 * so a pending message does not keep the adapter alive.
	 */
	static class   MyHandler   extends  Handler  
	{
		WeakReference<FamilyMemberAdapter>   mAdapter;  
	
		MyHandler(FamilyMemberAdapter adapter){
			 mAdapter=new WeakReference<FamilyMemberAdapter>(adapter);  
		}
		
		@Override 
		 public  void   handleMessage(Message msg)  
		 {
			FamilyMemberAdapter theAdapter=mAdapter.get();
			switch(msg.what){
			case 0://TSV_C_UnBindDeviceFromUser
				theAdapter.progressDialog.dismiss();
				// Result code 0xe112 is handled like success apart from its toast: the member is
				// removed and the group is refreshed. 0xe190 shows the timeout toast, and any
				// other code shows a failure toast.
				if(msg.arg1==0xe112){
					MyAppContext.makeToast(R.string.toast_device_not_bind);
					String unBindUser=msg.getData().getString("unBindUser");
					theAdapter.removeItemByNum(unBindUser);
					MyAppContext.getInstance().refreshGroup(MyAppContext.getInstance().getCurrentNode().getGUID());
					}
				else if(msg.arg1==0){
					MyAppContext.makeToast(R.string.ok);
					String unBindUser=msg.getData().getString("unBindUser");
					theAdapter.removeItemByNum(unBindUser);
					MyAppContext.getInstance().refreshGroup(MyAppContext.getInstance().getCurrentNode().getGUID());
				}
				else if(msg.arg1==0xe190){
					MyAppContext.makeToast(R.string.timeout);
				}
				else{
					MyAppContext.makeToast(R.string.fail);
				}
				break;
			case 1://TSV_C_ModifyDevItem
				theAdapter.progressDialog.dismiss();
				if(msg.arg1==0){
					String strRelation=msg.getData().getString("newRelation"); 
					MyAppContext.makeToast(R.string.ok);
					// After a successful change, the app-wide group record is updated first. Then
					// every row with the user's phone number gets the new relation before the list
					// redraws.
					MyAppContext.getInstance().syncUserGroupRelation(MyAppContext.getInstance().getCurrentNode().getGUID(), MyAppContext.getInstance().getUserId_2(), strRelation);
					for(FamilyMemberNode node:theAdapter.data){
						if(node.getCellphone().equals(MyAppContext.getInstance().getUserId_2())){
							node.setRelation(strRelation);
						}
					}
					theAdapter.notifyDataSetChanged();
				}
				else{
					MyAppContext.makeToast(R.string.fail);
				}
				break;
			}
			super.handleMessage(msg);
		}
	}
}
