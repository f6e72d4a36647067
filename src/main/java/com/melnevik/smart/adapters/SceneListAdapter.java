/*
 * Lists scenes by name with a trigger text on each row, and reports trigger taps by row position
 * to one listener. The scene image view in the row is always hidden.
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

import com.melnevik.smart.data.Scene;
import com.melnevik.smarthome.R;

import java.util.List;

public class SceneListAdapter extends BaseAdapter implements View.OnClickListener {

	List<Scene> mdata = null;
	IOnTriggerClickedListener listener = null;
	LayoutInflater mInflater;

	public SceneListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Replaces the list without calling notifyDataSetChanged.
	 */
	public void setData(List<Scene> data) {
		mdata = data;
	}

	public void setOnTriggerListener(IOnTriggerClickedListener _listener) {
		listener = _listener;
	}

	@Override
	public int getCount() {

		return mdata == null ? 0 : mdata.size();
	}

	@Override
	public Object getItem(int position) {

		return mdata != null && mdata.size() > position ? mdata.get(position)
				: null;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LinearLayout item = (LinearLayout) convertView;
		if (convertView == null) {
			item = (LinearLayout) mInflater.inflate(
					R.layout.scene_item_a, null);
		}

		Scene scene = (Scene) getItem(position);

		TextView tv_name = (TextView) item.findViewById(R.id.tv_scene_name);
		ImageView imv_scene = (ImageView) item.findViewById(R.id.imv_sceneimg);
		TextView tv_trigger = (TextView) item.findViewById(R.id.tv_trigger);

		imv_scene.setVisibility(View.GONE);
		tv_name.setText(scene.name);
		// The position tag lets onClick tell which scene was triggered. It is refreshed on each
		// bind of a recycled row.
		tv_trigger.setTag(position);
		tv_trigger.setOnClickListener(this);
		return item;

	}

	@Override
	public void onClick(View v) {

		// The trigger text is the only view given this listener, so its id is the only case
		// handled.
		switch (v.getId()) {

		case R.id.tv_trigger:
			int position = (Integer) v.getTag();
			if (listener != null) {
				listener.onTriggered(position);
			}
			break;
		}

	}

	public interface IOnTriggerClickedListener {
		public void onTriggered(int position);
	}


}
