/*
 * Shows one wheel whose position i stands for the number min + i, and on OK hands that number and
 * the caller's identify value to the listener.
 */
package com.melnevik.smart.wheel.widgets;

import android.content.Context;

import com.melnevik.smart.adapters.DateNumericAdapter;

/** Picks one number from min to max; the listener gets the number. */
public class NumberPickerDialog extends PickerDialog {
	private final int identify;
	private final int min;
	private final WheelView wheel;
	private INumberPickerListener listener = null;

	public interface INumberPickerListener {
		void onNumberSet(int identify, int number);
	}

	public NumberPickerDialog(Context context, String unit, String title, int identify, int min, int max, int current) {
		super(context, title);
		this.identify = identify;
		this.min = min;
		// The wheel opens at position current - min: with min 5 and current 8 it opens on position
		// 3. A start outside the range is clamped by WheelView.setCurrentItem.
		wheel = addWheel(new DateNumericAdapter(context, min, max), current - min);
		wheel.setUnit(unit);
	}

	public void setNumberPickerListener(INumberPickerListener listener) {
		this.listener = listener;
	}

	@Override
	void onOk() {
		// Without a listener, OK only closes the dialog.
		if (listener != null)
			listener.onNumberSet(identify, min + wheel.getCurrentItem());
	}
}
