/*
 * Binds a list of DeviceSensor entries to "areaitem" rows, each showing an asset image picked by
 * sensor type and subtype, the sensor's index and its name. setData replaces the list and returns
 * the adapter for chaining; it does not notify the view.
 */
package com.melnevik.smart.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnevik.config.FontsManager;
import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.utils.Utils;
import com.melnevik.smarthome.R;

import java.util.List;

public class AreaListViewAdapter  extends BaseAdapter{
	
	List<DeviceSensor> data = null;
	int index =0;
	
	LayoutInflater mInflater;
	
	public AreaListViewAdapter(Context context){
		mInflater = LayoutInflater.from(context);
	}
	
	public AreaListViewAdapter setData(List<DeviceSensor> data)
	{
		this.data = data;
		return this;
	}
	
	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}


	@Override
	public Object getItem(int position) {
		// Returns null for positions at or past the end instead of throwing.
		return data != null && data.size() > position ? data.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused and every view in it is rebound, so nothing from its old
		// position remains.
		FrameLayout item = (FrameLayout)convertView;
		if(convertView == null){			
			item = (FrameLayout)mInflater.inflate(R.layout.areaitem, null);
		}
		
		ImageView imv_sensor_type = (ImageView)item.findViewById(R.id.imv_sensor_type);
		TextView tv_sensor_name = (TextView)item.findViewById(R.id.tv_sensor_name);
		TextView tv_sensor_number = (TextView)item.findViewById(R.id.tv_sensor_number);
		
		DeviceSensor areadata = data.get(position);		
		
		// The image name comes from the shared device_type_list for the sensor's type and subtype,
		// and the file is loaded from assets under "img/dev/".
		String fileName = "img/dev/" + MyAppContext.device_type_list.getImgName(areadata.type, areadata.subType);
		if (fileName != null)
			imv_sensor_type.setImageBitmap(Utils.getImageFromAssetsFile(fileName));
		tv_sensor_number.setTypeface(FontsManager.getSegoeWp());
		tv_sensor_name.setTypeface(FontsManager.getSegoeWp());
		tv_sensor_number.setText(""+areadata.index);	
		// A null or empty name shows the unname string resource.
		if(areadata.name == null || areadata.name.equals("")){
			tv_sensor_name.setText(mInflater.getContext().getString(R.string.unname));
		}else{
			tv_sensor_name.setText( areadata.name );
		}
		return item;
	}
	
	boolean isDependentArea(int flag)
	{
		// True when bit 0x10 is set; for example, 0x12 gives true and 0x02 gives false.
		return (flag & 0x10) == 0x10;		
	}
}
