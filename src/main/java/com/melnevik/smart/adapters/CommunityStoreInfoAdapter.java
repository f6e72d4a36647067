/*
 * Shows store notices, each row with its text, update time and a marker dot chosen by whether
 * validDay is positive. Rows keep their child views in a ViewHolder stored as the view's tag, so
 * recycled rows skip the lookups.
 */
package com.melnevik.smart.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnevik.smart.data.CommunityStoreInfo;
import com.melnevik.smarthome.R;

import java.util.List;

public class CommunityStoreInfoAdapter extends BaseAdapter{
	List<CommunityStoreInfo> m_data;
	Context mcontext;
	
	LayoutInflater mInflater;
	
	public CommunityStoreInfoAdapter(Context context)
	{
		mcontext = context;
		
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return m_data == null ? 0 : m_data.size();
	}

	@Override
	public Object getItem(int position) {
		return m_data == null ? null : m_data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.adp_community_store_info, null);
			holder = new ViewHolder(convertView);
		}
		// The ViewHolder constructor stores itself as the tag, so this read works for a new row
		// and for a recycled one.
		holder = (ViewHolder) convertView.getTag();
		CommunityStoreInfo data = m_data.get(position);
		
		holder.tv_store_content.setText( data.content );
		holder.tv_updatetime.setText( data.time );

		// A validDay above 0 shows dot_1; 0 or below shows dot_2.
		if(data.validDay > 0)
			holder.imv_mark.setImageResource(R.drawable.dot_1);
		else holder.imv_mark.setImageResource(R.drawable.dot_2);
		
		return convertView;
	}
	
	public void setData(List<CommunityStoreInfo> data)
	{
		m_data = data;
	}
	
	/**
	 * Caches the row's three child views; creating it attaches it to the row as its tag.
	 */
	class ViewHolder{
		ImageView imv_mark;
		TextView tv_store_content;
		TextView tv_updatetime;
		
		public ViewHolder(View v)
		{
			imv_mark = (ImageView)v.findViewById(R.id.imv_mark);
			tv_store_content = (TextView)v.findViewById(R.id.tv_store_content);
			tv_updatetime = (TextView)v.findViewById(R.id.tv_updatetime);
			
			v.setTag(this);
		}
	}
}
