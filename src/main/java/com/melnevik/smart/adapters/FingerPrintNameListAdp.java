/*
 * Lists fingerprint entries with their name and index, and passes edit and save button presses to
 * one IOnButtonClick listener. getView binds each row through a ViewHolder kept as the row's tag,
 * and it tags both buttons with the row position. onClick reads that position back. For a save, it
 * first copies the typed text into the FingerPrintName in the list, so the listener and later
 * redraws see the new name.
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

import com.melnevik.smart.data.FingerPrintName;
import com.melnevik.smarthome.R;

import java.util.List;

public class FingerPrintNameListAdp extends BaseAdapter implements
		View.OnClickListener {
	List<FingerPrintName> data = null;
	IOnButtonClick listener = null;
	int editIndex = -1;
	LayoutInflater mInflater;
	/**
	 * Controls whether every row shows the submenu icon. It is fixed at construction.
	 */
	boolean m_showSubmenu;

	public FingerPrintNameListAdp(Context context, boolean showSubmenu) {
		mInflater = LayoutInflater.from(context);
		m_showSubmenu = showSubmenu;
	}

	/**
	 * Returns this so that construction and data can be chained. It does not call
	 * notifyDataSetChanged.
	 */
	public FingerPrintNameListAdp setData(List<FingerPrintName> data) {
		this.data = data;
		return this;
	}

	public void setListener(IOnButtonClick _listener) {
		listener = _listener;
	}

	@Override
	public int getCount() {

		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {

		return data != null && data.size() > position ? data.get(position)
				: null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.fingerprint_lock_item, null);
			// the holder attaches itself to the view as its tag
			new ViewHolder(convertView);
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();

		// This is set on every bind because a recycled row keeps whatever visibility it had
		// before.
		if (m_showSubmenu) {
			holder.imv_showsubmenu.setVisibility(View.VISIBLE);
		} else {
			holder.imv_showsubmenu.setVisibility(View.GONE);
		}
		FingerPrintName fingerp = data.get(position);
		holder.ed_fp_name.setText(fingerp.name);
		holder.ed_fp_name.setTag(position);
		holder.tv_fp_index.setText("" + fingerp.index);

		// onClick uses this position tag to find the entry, so it must be set again on each bind
		// of a recycled row.
		holder.bt_edit.setTag(position);
		holder.bt_edit.setOnClickListener(this);
		holder.bt_save.setTag(position);
		holder.bt_save.setOnClickListener(this);
		return convertView;
	}

	public interface IOnButtonClick {
		public void onEditClicked(int index);

		public void onSaveClicked(int index, String newName);
	}

	@Override
	public void onClick(View v) {

		// Both buttons share this adapter as their listener, so the view id picks the action.
		switch (v.getId()) {
		case R.id.bt_edit:
			int position = (Integer) v.getTag();
			if (listener != null) {
				listener.onEditClicked(position);
			}
			break;

		case R.id.bt_save:
			int position1 = (Integer) v.getTag();
			// The name field is looked up among the descendants of the save button's parent, so
			// the layout must keep that field inside the button's parent.
			TextView ed = (TextView) ((ViewGroup) v.getParent())
					.findViewById(R.id.ed_fp_name);
			// The entry is changed in place before the callback runs. The callback therefore
			// receives the saved text, and the shared list now holds it.
			data.get(position1).name = ed.getText().toString();
			if (listener != null) {
				listener.onSaveClicked(position1, data.get(position1).name);
			}

			break;

		}

	}

	class ViewHolder {

		ImageView imv_showsubmenu;
		TextView ed_fp_name;
		TextView tv_fp_index;
		Button bt_edit;
		Button bt_save;

		public ViewHolder(View v) {
			imv_showsubmenu = (ImageView) v.findViewById(R.id.imv_showsubmenu);
			ed_fp_name = (TextView) v.findViewById(R.id.ed_fp_name);
			tv_fp_index = (TextView) v.findViewById(R.id.tv_fp_index);
			bt_edit = (Button) v.findViewById(R.id.bt_edit);
			bt_save = (Button) v.findViewById(R.id.bt_save);
			v.setTag(this);
		}
	}
}
