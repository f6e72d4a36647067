/*
 * Binds each device in a scene to an editable action row: a command spinner, a sub-node spinner
 * (shown only for devices with more than one node), a timeout field and an unjoin button. Rows are
 * indexed by position into both the device list and the scene's action list, so the two lists set
 * through setData must stay in the same order and length. Spinner selections, timeout edits and
 * focus loss write straight back into the matching scene action. Unjoin clicks are passed by row
 * index to the registered listener.
 */
package com.melnevik.smart.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.data.Scene;
import com.melnevik.smart.utils.TsvTextWatcher;
import com.melnevik.smart.utils.Utils;
import com.melnevik.smart.widgets.CustomerSpinner;
import com.melnevik.smarthome.R;

import java.util.ArrayList;
import java.util.List;

public class EditSceneActionsAdapter extends BaseAdapter 
			implements View.OnClickListener,AdapterView.OnItemSelectedListener ,View.OnFocusChangeListener{
	
	/**
	 * Caches the row's child views and stores itself as the row's tag, so getView can read it back
	 * from a recycled row.
	 */
	class ViewHolder{
		
		CustomerSpinner sp_action2=null;
		CustomerSpinner sp_subnode=null;
		EditText ed_timeout=null;
		/**
		 * The text watcher currently attached to ed_timeout, kept so the next binding of this
		 * recycled row can detach it before adding its own.
		 */
		TsvTextWatcher watcher=null;
		
		TextView  tv_name=null;
		TextView  bt_unjoin=null;
		
		public ViewHolder(View v){
			sp_action2=(CustomerSpinner)v.findViewById(R.id.spinner_devaction2);
			sp_subnode=(CustomerSpinner)v.findViewById(R.id.spinner_subnode);
			ed_timeout=(EditText)v.findViewById(R.id.ed_timeout);
			
			tv_name=(TextView)v.findViewById(R.id.tv_devicename);
			bt_unjoin=(TextView)v.findViewById(R.id.bt_unjoin);
			
			v.setTag(this);
		}
	}
	
	
	

	List<DeviceSensor> mdata=null;
	Scene mscene;
	LayoutInflater mInflater;
	IOnActionButtonClicked	listener=null;
	/**
	 * Holds the row whose timeout field was last released after a touch, or -1; getView gives that
	 * field focus when the row is bound again, then resets it.
	 */
	int mcurrentEditPosition=-1;
	Context mcontext;
	int touchedPosition=-1;
	public EditSceneActionsAdapter(Context context){
		mcontext=context;
		mInflater = LayoutInflater.from(context);
	}
	/**
	 * Both lists are read by row position, so actions.get(i) must be the action for data.get(i).
	 */
	public void setData(List<DeviceSensor> data ,Scene scene){
		mdata=data;
		mscene=scene;
	}

	public void seOnActionButtonClickedListener(IOnActionButtonClicked	_listener){
		this.listener=_listener;
	}
	
	@Override
	public int getCount() {
		return (mdata==null)?0:mdata.size();
	}

	@Override
	public Object getItem(int position) {
		return (mdata!=null && mdata.size()>position)?mdata.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LinearLayout item=(LinearLayout)convertView;
		DeviceSensor device=(DeviceSensor)getItem(position);
		if(convertView==null){
			item=(LinearLayout) mInflater.inflate(R.layout.item_tv_edit_scene_actionlist, null);
			new ViewHolder(item);
		}
		// The holder is always present here, because a fresh row gets one above and a recycled row
		// already carries one.
		ViewHolder holder=(ViewHolder) item.getTag();
		//----------------
		String[] cmdtypes=MyAppContext.device_type_list.getCmdTypes(device.type ,device.subType);
		ArrayAdapter<String> adapter=new ArrayAdapter<String>(mcontext, android.R.layout.simple_spinner_item,cmdtypes);
		holder.sp_action2.setList(cmdtypes);
		holder.sp_action2.setAdapter(adapter);
		// The row position is kept on each spinner and field so that the shared listeners can find
		// the scene action to update.
		holder.sp_action2.setTag(Integer.valueOf(position));
		
		// The stored command id is mapped back to its place in cmdtypes; if it is not found,
		// setSelectionSafe leaves the spinner unchanged.
		int index=MyAppContext.device_type_list.getActionIndex(device.type, device.subType,mscene.actions.get(position).timeoutCmdId);
		setSelectionSafe(holder.sp_action2, index);
		
		ArrayList<String> devnodes=MyAppContext.device_type_list.getDevNodes(device.node);
		ArrayAdapter<String> adapter1=new ArrayAdapter<String>(mcontext, android.R.layout.simple_spinner_item,devnodes);
		holder.sp_subnode.setList(devnodes);
		holder.sp_subnode.setAdapter(adapter1);
		holder.sp_subnode.setTag(Integer.valueOf(position));
		// nodeId doubles as the sub-node spinner index; onItemSelected writes the selected
		// position back into it.
		setSelectionSafe(holder.sp_subnode, mscene.actions.get(position).nodeId);
		
		holder.sp_action2.setOnItemSelectedListener(this);
		holder.sp_subnode.setOnItemSelectedListener(this);
		if(device.node<=1){// device with a single node
			holder.sp_subnode.setVisibility(View.GONE);
		}else{
			holder.sp_subnode.setVisibility(View.VISIBLE);
		}
		
		holder.tv_name.setText(device.name);
		holder.bt_unjoin.setTag(Integer.valueOf(position));
		holder.bt_unjoin.setOnClickListener(this);
		
		holder.ed_timeout.setTag(Integer.valueOf(position));
		holder.ed_timeout.setText(""+mscene.actions.get(position).timeout);
        Log.i("scene","ed_timeout.setText="+mscene.actions.get(position).timeout);
		// The watcher of the row's last binding goes, so that one watcher follows the field.
		holder.ed_timeout.removeTextChangedListener(holder.watcher);
		TsvTextWatcher watcher=new TsvTextWatcher(holder.ed_timeout);
		holder.watcher=watcher;
		watcher.setOnTextChangedListener(new TsvTextWatcher.IOnTextChangedListener() {
			
			@Override
			public void onTextChanged(View v,CharSequence s, int start, int before, int count) {
				int position=(Integer) v.getTag();
				try{
					int timeout= Integer.parseInt(s.toString());
					mscene.actions.get(position).timeout=timeout;
				}catch(Exception e){
					mscene.actions.get(position).timeout= 0;
				}
			}
		});
		holder.ed_timeout.addTextChangedListener(watcher);
		holder.ed_timeout.setOnFocusChangeListener(this);
		holder.ed_timeout.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_UP){
					touchedPosition=position;
				}
				return false;
			}
		});
		// Only the row whose field was tapped gets focus, and the marker is cleared so later
		// bindings leave focus alone.
		if(touchedPosition!=-1 ){
			if(touchedPosition==position ){
				holder.ed_timeout.requestFocus();
				touchedPosition=-1;
			}
		}
		return item;
	}
	
	@Override
	public void onClick(View view) {
		int index=(Integer) view.getTag();
		switch(view.getId()){
		case R.id.bt_unjoin:
			if(listener!=null){
				listener.onUnJoinClicked(index);
			}
			break;
		}
		
	}
	
	public int getKeyId(int index){
		return mscene.actions.get(index).keyId;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		String cmdname;
		DeviceSensor dev;
		int index=(Integer) parent.getTag();
		switch(parent.getId()){
		case R.id.spinner_devaction2:
			dev=mdata.get(index);
			cmdname=(String) parent.getAdapter().getItem(position);
			mscene.actions.get(index).timeoutCmdId=MyAppContext.device_type_list.getActionId(dev.type,dev.subType,cmdname);
			break;
		case R.id.spinner_subnode:
			mscene.actions.get(index).nodeId=position;
			break;
		}
	}
	@Override
	public void onNothingSelected(AdapterView<?> parent) {	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		int position=(Integer) v.getTag();
		if(!hasFocus){
			try{
				int timeout= Integer.parseInt(((EditText)v).getText().toString());
				mscene.actions.get(position).timeout=timeout;
			}catch(Exception e){
				Utils.showMessage(mcontext,mcontext.getString(R.string.invalidnumber));
			}
		}
		
	}
	
	/**
	 * Ignores indexes outside the spinner's range; for example -1, or 3 on a two-entry list, keeps
	 * the current selection.
	 */
	private void setSelectionSafe(Spinner spinner,int index){
		if(index<spinner.getCount() && index>=0){
			spinner.setSelection(index);
		}
	}
	
	public interface IOnActionButtonClicked{
		public void onUnJoinClicked(int index);
	}

}
