/*
 * Shows each integer from min to max as a wheel item, building the text when it is asked for
 * instead of storing a list.
 */
package com.melnevik.smart.adapters;

import android.content.Context;

import com.melnevik.smart.wheel.widgets.WheelViewAdapter;

/** The numbers min to max, as wheel items. */
public class DateNumericAdapter implements WheelViewAdapter {
	private final int min;
	private final int max;

	public DateNumericAdapter(Context context, int min, int max) {
		this.min = min;
		this.max = max;
	}

	@Override
	public int getItemsCount() {
		// Both ends count: min 1 and max 12 give 12 items.
		return max - min + 1;
	}

	@Override
	public String getItemText(int index) {
		return String.valueOf(min + index);
	}
}
