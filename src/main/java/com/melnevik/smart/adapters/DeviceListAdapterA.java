/*
 * Lists DeviceSensor entries as rows with the device's index, its name and an asset image picked
 * by type and subtype, and reports taps on a row's edit control through IOnOffClickedListener.
 * Only the edit control gets a click handler, and its tag carries the row position back to the
 * listener.
 */
package com.melnevik.smart.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.utils.Utils;
import com.melnevik.smarthome.R;

import java.util.List;

public class DeviceListAdapterA extends BaseAdapter implements View.OnClickListener{
	
	List<DeviceSensor> mdata = null;
	public interface IOnOffClickedListener{
		public void onEditClicked(int position, View v);
	}
	IOnOffClickedListener listener = null;
	
	LayoutInflater mInflater;
	
	public DeviceListAdapterA(Context context)
	{
		mInflater = LayoutInflater.from(context);
	}
	
	public void setData(List<DeviceSensor> data)
	{
		mdata = data;
	}
	
	public void setOnOffClickedListener(IOnOffClickedListener _listener)
	{
		 listener =  _listener;
	}
		
	@Override
	public int getCount() {
		return mdata == null ? 0 : mdata.size();
	}


	@Override
	public Object getItem(int position) {
		// Positions at or past the end give null.
		return mdata != null && mdata.size() > position ? mdata.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		LinearLayout item = (LinearLayout)convertView;
		
		// A recycled row is reused, and all of its fields are rebound for the new position.
		if( convertView == null )	{
			item = (LinearLayout)mInflater.inflate(R.layout.device_item_a,null);
		}
		TextView tvname = (TextView)item.findViewById(R.id.tv_device_name);
		ImageView imvimg = (ImageView)item.findViewById(R.id.imv_deviceimg);	
		TextView tvedit = (TextView)item.findViewById(R.id.tv_edit);
		TextView tv_device_id = (TextView) item.findViewById(R.id.tv_device_id);
		
		// The list view asks only for positions below getCount, so getItem returns an entry here.
		DeviceSensor device = (DeviceSensor)getItem(position);		
		
		tv_device_id.setText(""+device.index);
		
		// A null or empty name shows the unname string resource.
		if(device.name == null || device.name.equals("")){
			tvname.setText(mInflater.getContext().getString(R.string.unname));
		}else{
			tvname.setText(device.name);
		}
				
		// The image name comes from the shared device_type_list by type and subtype, and the file
		// is loaded from assets under "img/dev/".
		String fileName = "img/dev/" + MyAppContext.device_type_list.getImgName(device.type, device.subType);
		if(fileName != null){
			imvimg.setImageBitmap(Utils.getImageFromAssetsFile(fileName));
		}

		// The tag is rewritten on each bind, so a recycled edit control reports its current row.
		tvedit.setTag(position);
		tvedit.setOnClickListener(this);
		
		return item;
	}

	@Override
	public void onClick(View v) {
		// Taps are ignored while no listener is set.
		switch(v.getId()){
		case R.id.tv_edit:		
			if(listener != null)
				listener.onEditClicked((Integer)v.getTag(), v);
			break;
		}
	}
}
