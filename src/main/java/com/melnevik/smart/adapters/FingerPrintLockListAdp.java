/*
 * Lists fingerprint entries as rows showing a name and an index, with edit and save buttons. One
 * flag set at construction controls whether each row's submenu icon shows. Edit clicks pass the
 * row position to the listener. Save clicks first copy the row's name text into the matching
 * DeviceSensor and then pass the position and name to the listener.
 */
package com.melnevik.smart.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smarthome.R;

import java.util.List;

public class FingerPrintLockListAdp extends BaseAdapter implements View.OnClickListener{

	List<DeviceSensor> data=null;
	LayoutInflater mInflater=null;
	IOnButtonClick listener=null;
	/**
	 * When false, the submenu icon is INVISIBLE rather than GONE, so rows keep the same layout
	 * either way.
	 */
	boolean	m_showSubmenu;
	int editIndex=-1;
	
	public FingerPrintLockListAdp(Context context,boolean showsubmenu){
		mInflater = LayoutInflater.from(context);
		m_showSubmenu=showsubmenu;
	}
	public FingerPrintLockListAdp setData(List<DeviceSensor> data){
		this.data=data;
		return this;
	}
	
	public void setListener(IOnButtonClick _listener){
		listener=_listener;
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
	 * Looks up the row's child views once and stores itself as the row's tag, so recycled rows
	 * skip findViewById.
	 */
	class ViewHolder{
		ImageView imv_showsubmenu=null;
		TextView ed_fp_name=null;
		TextView tv_fp_index=null;
		Button bt_edit=null;
		Button bt_save=null;
		
		public ViewHolder(View v){
			imv_showsubmenu=(ImageView)v.findViewById(R.id.imv_showsubmenu);
			ed_fp_name=(TextView)v.findViewById(R.id.ed_fp_name);
			tv_fp_index=(TextView)v.findViewById(R.id.tv_fp_index);
			bt_edit=(Button) v.findViewById(R.id.bt_edit);
			bt_save=(Button) v.findViewById(R.id.bt_save);
			v.setTag(this);
		}
		
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView==null){
			convertView=mInflater.inflate(R.layout.fingerprint_lock_item, null);
			new ViewHolder(convertView);
		}
		ViewHolder holder=(ViewHolder) convertView.getTag();
		if(m_showSubmenu){
			holder.imv_showsubmenu.setVisibility(View.VISIBLE);
		}else{
			holder.imv_showsubmenu.setVisibility(View.INVISIBLE);
		}
		DeviceSensor fingerp=data.get(position);
		holder.ed_fp_name.setText(fingerp.name);
		// Each control carries its row position, because the adapter itself is the single click
		// listener for all rows.
		holder.ed_fp_name.setTag(Integer.valueOf(position));
		holder.tv_fp_index.setText(""+fingerp.index);
		holder.bt_edit.setTag(Integer.valueOf(position));
		holder.bt_edit.setOnClickListener(this);
		holder.bt_save.setTag(Integer.valueOf(position));
		holder.bt_save.setOnClickListener(this);
		return convertView;
	}

	@Override
	public void onClick(View v) {
		int position;
		switch(v.getId()){
		case R.id.bt_edit:
			position=(Integer) v.getTag();
			
			
			if(listener!=null){
				listener.onEditClicked(position);
			}
			break;
		case R.id.bt_save:
			position=(Integer) v.getTag();
			
			// The name field is found through the button's parent, so the text saved is the one in
			// the clicked row. It is written into the data before the listener runs, so the list
			// already holds the new name.
			ViewGroup vg=(ViewGroup) v.getParent();
			TextView ed=(TextView)vg.findViewById(R.id.ed_fp_name);
			data.get(position).name=ed.getText().toString();
			if(listener!=null){
				listener.onSaveClicked(position,data.get(position).name);
			}
			break;
		}
	}
	
	public interface IOnButtonClick{
		public void onEditClicked(int index);
		public void onSaveClicked(int index,String name);
	}
	
}
