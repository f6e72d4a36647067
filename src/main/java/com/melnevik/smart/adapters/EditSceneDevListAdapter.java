/*
 * Lists devices that can be added to a scene, with an image, a name and a join button per row. The
 * image is loaded from assets under img/dev/, using the name the device type list gives for the
 * device's type and subtype. The join button keeps its row position as a tag, and a click hands
 * that position to the registered IOnJoinClicked listener.
 */
package com.melnevik.smart.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.utils.Utils;
import com.melnevik.smarthome.R;

import java.util.List;

public class EditSceneDevListAdapter extends BaseAdapter implements View.OnClickListener{
	
	
	List<DeviceSensor> mdata=null;
	LayoutInflater mInflater=null;

	IOnJoinClicked listener=null;
	
	public EditSceneDevListAdapter(Context context){
		mInflater = LayoutInflater.from(context);
	}
	
	/**
	 * Only the reference is kept, so later changes to the list show up once the adapter is told to
	 * refresh.
	 */
	public void setData(List<DeviceSensor> data){
		mdata=data;
	}
	
	public void setOnJoinClickedListener(IOnJoinClicked _listener){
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
	
	/**
	 * Row views are looked up again on every call, because this adapter does not keep a view
	 * holder.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout item=(LinearLayout)convertView;
		DeviceSensor device=(DeviceSensor)getItem(position);
		if(convertView==null){
			item=(LinearLayout) mInflater.inflate(R.layout.item_edit_scene_devlist, null);
		}
		
		
		TextView tvname =(TextView)item.findViewById(R.id.tv_devicename);
		
		ImageView imv_dev=(ImageView) item.findViewById(R.id.imv_dev);
		Button bt_join=(Button) item.findViewById(R.id.bt_join);
		
		String fileName;
		//---show image
		fileName="img/dev/"+MyAppContext.device_type_list.getImgName(device.type, device.subType);
		if(fileName!=null)imv_dev.setImageBitmap(Utils.getImageFromAssetsFile(fileName));
		
		tvname.setText(device.name);
		bt_join.setTag(Integer.valueOf(position));
		bt_join.setOnClickListener(this);
		
		return item;
	}
	
	
	@Override
	public void onClick(View view ) {
		switch(view.getId()){
		case R.id.bt_join:
			int index=(Integer) view.getTag();
			if(listener!=null){
				listener.onJoinClicked(index);
			}
			break;
		}
	}

	
	
	public interface IOnJoinClicked{
		public void	onJoinClicked(int index);
	}
	
}
