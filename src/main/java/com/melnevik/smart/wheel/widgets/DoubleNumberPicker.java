package com.melnevik.smart.wheel.widgets;

import android.content.Context;


/**
 * Picks two numbers at once, each from a series start, start+step, ... of count values; the
 * listener gets the two values.
 */
public class DoubleNumberPicker extends PickerDialog {
	private final int identify;
	private final Series first;
	private final Series second;
	private final WheelView wheel1;
	private final WheelView wheel2;
	private IDoubleNumberPickerListener listener = null;

	public interface IDoubleNumberPickerListener {
		void onDoubleNumberSet(int identify, int number1, int number2);
	}

	private static class Series implements WheelViewAdapter {
		final int start;
		final int count;
		final int step;

		Series(int start, int count, int step) {
			this.start = start;
			this.count = count;
			this.step = step;
		}

		public int getItemsCount() {
			return count;
		}

		public String getItemText(int index) {
			return String.valueOf(value(index));
		}

		int value(int index) {
			return start + index * step;
		}
	}

	/** Two ranges min to max, starting at the current values. */
	public DoubleNumberPicker(Context context, int identify, int min1, int max1, int current1, int min2, int max2,
			int current2) {
		this(context, identify, min1, max1 - min1 + 1, 1, current1 - min1, min2, max2 - min2 + 1, 1, current2 - min2);
	}

	/** Two series, starting at the positions given. */
	public DoubleNumberPicker(Context context, int identify, int start1, int count1, int step1, int index1,
			int start2, int count2, int step2, int index2) {
		super(context, null);
		this.identify = identify;
		first = new Series(start1, count1, step1);
		second = new Series(start2, count2, step2);
		wheel1 = addWheel(first, index1);
		wheel2 = addWheel(second, index2);
	}

	public void setNumberPickerListener(IDoubleNumberPickerListener listener) {
		this.listener = listener;
	}

	@Override
	void onOk() {
		if (listener != null)
			listener.onDoubleNumberSet(identify, first.value(wheel1.getCurrentItem()), second.value(wheel2.getCurrentItem()));
	}
}
