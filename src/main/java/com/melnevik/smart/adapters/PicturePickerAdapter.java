/*
 * Shows pictures, each with a caption and an optional chosen mark, built from maps keyed by the
 * row's view id names. It extends SimpleAdapter but binds rows itself in getView. Each row view
 * carries its position as a tag, so the click and long-click handlers can report it to two
 * separate listeners.
 */
package com.melnevik.smart.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.melnevik.smarthome.R;

import java.util.List;
import java.util.Map;

public class PicturePickerAdapter extends SimpleAdapter implements
		View.OnClickListener, View.OnLongClickListener {

	List<? extends Map<String, ?>> mdata = null;

	private IOnItemClickListener listener = null;
	private IOnItemLongClickListener long_listener = null;
	/**
	 * setViewMode changes this value, but each mode inflates the same layout.
	 */
	private int m_mode = MODE_PICK_SENSOR;
	LayoutInflater mInflater;
	public static final int MODE_PICK_SENSOR = 1;
	public static final int MODE_PICK_ROOM_SCENE = 2;

	public PicturePickerAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		// The maps are also kept here because getView reads them directly rather than through
		// SimpleAdapter's from/to binding.
		super(context, data, resource, from, to);
		mdata = data;
		mInflater = LayoutInflater.from(context);
	}

	public void setViewMode(int mode) {
		m_mode = mode;
	}

	public void setItemClickListener(IOnItemClickListener _listener) {
		listener = _listener;
	}

	public void setItemLongClickListener(IOnItemLongClickListener _listener) {
		long_listener = _listener;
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

		View item = convertView;
		if (convertView == null) {
			switch (m_mode) {
			case MODE_PICK_SENSOR:
				item = mInflater.inflate(
						R.layout.picturepicker_item, null);
				break;
			case MODE_PICK_ROOM_SCENE:
				item = mInflater.inflate(
						R.layout.picturepicker_item, null);
				break;
			default:
				item = mInflater.inflate(
						R.layout.picturepicker_item, null);
				break;
			}
		}

		ImageView imv_pic = (ImageView) item
				.findViewById(R.id.picture_picker_imv);
		ImageView imv_choose = (ImageView) item
				.findViewById(R.id.picture_picker_choose_imv);
		TextView tv_name = (TextView) item
				.findViewById(R.id.picture_picker_tv);
		// Each map must hold an Integer drawable id under "picture_picker_imv", an Integer under
		// "picture_picker_choose_imv" and a String under "picture_picker_tv". A missing Integer
		// fails when it is unboxed.
		Map<String, ?> datamap = mdata.get(position);
		int resId = (Integer) datamap.get("picture_picker_imv");
		imv_pic.setImageResource(resId);

		// Only the value 1 shows the chosen mark; 0 or any other value hides it.
		imv_choose.setVisibility(((Integer) datamap
				.get("picture_picker_choose_imv")).intValue() == 1 ? View.VISIBLE
				: View.GONE);

		String value = (String) datamap.get("picture_picker_tv");
		tv_name.setText(value);

		// The tag is set again on every bind so that a recycled row reports its new position.
		item.setTag(position);
		item.setOnClickListener(this);
		item.setOnLongClickListener(this);
		return item;
	}

	@Override
	public void onClick(View view) {
		// The tag set in getView gives the row position.
		int index = (Integer) view.getTag();
		if (listener != null) {
			listener.onItemClicked(index, view);
		}
	}

	public interface IOnItemClickListener {
		public void onItemClicked(int index, View view);
	}

	public interface IOnItemLongClickListener {
		public void onItemLongClicked(int index, View view);
	}

	@Override
	public boolean onLongClick(View view) {
		int index = (Integer) view.getTag();
		if (long_listener != null) {
			long_listener.onItemLongClicked(index, view);
		}
		// A long press that reached its listener is consumed, so lifting the finger delivers no
		// onClick.
		return long_listener != null;
	}

}
