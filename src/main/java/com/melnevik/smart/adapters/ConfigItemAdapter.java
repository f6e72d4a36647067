/*
 * Shows a fixed list of setting rows built from maps that hold an icon resource, a label and a
 * value string, and reports row clicks through IOnItemClickListener. It extends SimpleAdapter but
 * builds every row itself from the constructor's maps, and some rows' layout depends on their
 * position.
 */
package com.melnevik.smart.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.melnevik.smarthome.R;

import java.util.List;
import java.util.Map;

public class ConfigItemAdapter  extends SimpleAdapter implements View.OnClickListener{
	/**
	 * The same list given to the superclass; getView reads its maps by the keys setting_item_imv,
	 * setting_item_tv and setting_item_value_tv.
	 */
	List<? extends Map<String, ?>> mdata = null;

	public interface IOnItemClickListener{
		public void onItemClicked(int position, View v);
	}
	
	private IOnItemClickListener listener = null;
	
	LayoutInflater mInflater;
	
	public ConfigItemAdapter(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		mdata = data;
		
		mInflater = LayoutInflater.from(context);
	}
	
	public void setItemClickListener(IOnItemClickListener _listener){
		listener =  _listener;
	}
	
	@Override
    public int getCount() {
        return  mdata == null ? 0 : mdata.size();
    }

    @Override
    public Object getItem(int position) {
        return mdata != null && mdata.size() > position ? mdata.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		FrameLayout item = (FrameLayout)convertView;
		// A row is built for its own position: one recycled from another position is built anew.
        if(item == null || !Integer.valueOf(position).equals(item.getTag())){
			item = (FrameLayout) mInflater.inflate(R.layout.alarm_setting_item,
					null);
			TextView vtv = (TextView) item.findViewById(R.id.setting_item_value_tv);
			ImageView imv = (ImageView) item.findViewById(R.id.setting_item_imv);
			TextView tv =  (TextView) item.findViewById(R.id.setting_item_tv);
			// Rows 0, 2, 4, 5, 6 and 8 hide their value text, and row 7 shows it in smaller type;
			// these looks are tied to positions, so reordering the list moves them.
			if( position == 0 || position == 2 || 
				position == 4 || position == 5 || 
				position == 6 || position == 8){
				vtv.setVisibility(View.GONE);
			}
			if( position == 7 ){
				vtv.setTextSize(7.0f);
			}
			Map<String, ?> datamap = mdata.get(position);
			// The icon entry must be an Integer resource id, because a missing entry fails when it
			// is unboxed.
			int resId = (Integer)datamap.get("setting_item_imv");
			imv.setImageResource(resId);
			String text = (String)datamap.get("setting_item_tv");
			tv.setText( text );
			
			String value = (String)datamap.get("setting_item_value_tv");
			vtv.setText(value);			
        }
		
		// The tag serves both the position check above and the index passed to the listener on
		// click.
		item.setTag(position);
		
		item.setOnClickListener(this);
        return item;
    }
    


	@Override
	public void onClick(View v) {
		// A listener must be set before any row is clicked, since it is called without a null
		// check.
		int index = (Integer) v.getTag();		
		listener.onItemClicked(index, v);		
	}
}
