/*
 * Builds each row as a plain TextView with the item's drawable beside its text, and reuses a
 * recycled view when that view is a TextView.
 */
package com.melnevik.smart.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melnevik.smart.data.StringImageHolder;

import java.util.List;

/** Rows of a text with its picture, the picture after the text or, when imageLeft, before it. */
public class ListViewStringImageAdapter extends BaseAdapter {
	private final Context context;
	private final List<StringImageHolder> data;
	private final boolean imageLeft;

	public ListViewStringImageAdapter(Context context, List<StringImageHolder> data, boolean imageLeft) {
		this.context = context;
		this.data = data;
		this.imageLeft = imageLeft;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids follow the order of the list and not the items
		// themselves.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view of any other kind is dropped and a new TextView is made.
		TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		StringImageHolder item = data.get(position);
		row.setText(item.name);
		row.setPadding(20, 20, 20, 20);
		row.setCompoundDrawablePadding(20);
		// The drawable is set again on every call, so a reused row never keeps the previous item's
		// picture; a resId of 0 shows no picture.
		if (imageLeft)
			row.setCompoundDrawablesWithIntrinsicBounds(item.resId, 0, 0, 0);
		else
			row.setCompoundDrawablesWithIntrinsicBounds(0, 0, item.resId, 0);
		return row;
	}
}
