package com.melnevik.smart.wheel.widgets;

/** The items a WheelView offers. */
public interface WheelViewAdapter {
	int getItemsCount();

	String getItemText(int index);
}
