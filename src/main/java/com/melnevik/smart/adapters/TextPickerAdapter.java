/*
 * Supplies wheel items from a list of strings that can be replaced, empty until setData is called.
 */
package com.melnevik.smart.adapters;

import android.content.Context;

import com.melnevik.smart.wheel.widgets.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/** Texts as wheel items. */
public class TextPickerAdapter implements WheelViewAdapter {
	private List<String> data = new ArrayList<String>();

	public TextPickerAdapter(Context context) {
	}

	public void setData(List<String> data) {
		// Holds the caller's list itself rather than a copy, so later changes to that list show up
		// in the wheel.
		this.data = data;
	}

	@Override
	public int getItemsCount() {
		return data.size();
	}

	@Override
	public String getItemText(int index) {
		return data.get(index);
	}
}
