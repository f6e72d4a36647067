/*
 * Wraps the platform NumberPicker. setViewAdapter copies the adapter's texts into the picker's
 * displayed values, so positions 0 to count-1 map to adapter items, and setCurrentItem and
 * getCurrentItem work in those positions. A title above the picker and a unit text to its right
 * are set separately.
 */
package com.melnevik.smart.wheel.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

/**
 * A titled wheel of the items of a WheelViewAdapter, with a unit beside it; the current item is
 * a position in the adapter.
 */
public class WheelView extends LinearLayout {
	private final TextView title;
	private final NumberPicker wheel;
	private final TextView unit;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		title = new TextView(context);
		addView(title);
		LinearLayout row = new LinearLayout(context);
		row.setGravity(Gravity.CENTER_VERTICAL);
		wheel = new NumberPicker(context);
		// Blocking descendant focus keeps the picker's text field from taking focus and opening
		// the keyboard, so values are chosen only by scrolling.
		wheel.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		row.addView(wheel);
		unit = new TextView(context);
		row.addView(unit);
		addView(row);
	}

	public void setTitle(String text) {
		title.setText(text);
	}

	public void setUnit(String text) {
		unit.setText(text);
	}

	public void setViewAdapter(WheelViewAdapter adapter) {
		// At least one entry is built because the picker needs a non-empty range; an adapter with
		// no items gives a single blank entry at position 0.
		String[] items = new String[Math.max(1, adapter.getItemsCount())];
		for (int i = 0; i < items.length; i++)
			items[i] = i < adapter.getItemsCount() ? adapter.getItemText(i) : "";
		// Clearing the old displayed values first keeps the picker from checking or indexing an
		// old, shorter array against the new range while min and max change.
		wheel.setDisplayedValues(null);
		wheel.setMinValue(0);
		wheel.setMaxValue(items.length - 1);
		wheel.setDisplayedValues(items);
	}

	public void setCurrentItem(int index) {
		// Clamps into the picker's range: with 10 items, an index of 12 becomes 9 and -3 becomes
		// 0.
		wheel.setValue(Math.max(wheel.getMinValue(), Math.min(index, wheel.getMaxValue())));
	}

	public int getCurrentItem() {
		return wheel.getValue();
	}

	/** The number of items in sight; the platform wheel always shows three. */
	public void setVisibleItems(int count) {
	}

	public void setCyclic(boolean cyclic) {
		// Cyclic here means the picker wraps from the last item back to the first.
		wheel.setWrapSelectorWheel(cyclic);
	}
}
