/*
 * Lists device ids as rows that show an online or offline icon, the device name, and a mark on the
 * row of the current device. Each id is resolved to a DeviceNode through MyAppContext on every
 * bind.
 */
package com.melnevik.smart.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.data.DeviceNode;
import com.melnevik.smarthome.R;

import java.util.List;

public class MyAlertDialogAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Context context;
	private List<String> items;

	public MyAlertDialogAdapter(Context context, List<String> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Unlike getCount, this does not check for a null list.
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call, and convertView is not reused.
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		DeviceNode node = MyAppContext.getInstance().getNodeByDeviceID(items.get(position));
		DeviceNode curnode = MyAppContext.getInstance().getCurrentNode();
		convertView = inflater.inflate(R.layout.my_alertdialog_item, null);
		ImageView myad_headicon_imageview = (ImageView) convertView.findViewById(R.id.myad_headicon_imageview);
		TextView myad_nickname_textview = (TextView) convertView.findViewById(R.id.myad_nickname_textview);
		ImageView myad_betrack_imageview = (ImageView) convertView.findViewById(R.id.myad_betrack_imageview);
		// If the id has no node or there is no current node, the row keeps the layout's default
		// icon, text and mark.
		if (node != null && curnode != null) {
			Drawable drawable;
			// Only the value "0" counts as offline. Any other value shows the online icon.
			if (node.getOnline().equals("0")) {
				drawable = context.getResources().getDrawable(R.drawable.ic_offline);
			} else {
				drawable = context.getResources().getDrawable(R.drawable.ic_online);
			}
			myad_headicon_imageview.setImageDrawable(drawable);

			String deviceName = node.getDeviceName();
			myad_nickname_textview.setText(deviceName);

			// Nodes are matched by GUID, so only the row whose node has the current node's GUID
			// shows the mark.
			if (curnode.getGUID().equals(node.getGUID())) {
				myad_betrack_imageview.setVisibility(View.VISIBLE);
			} else {
				myad_betrack_imageview.setVisibility(View.GONE);
			}
		}
		return convertView;
	}

}
