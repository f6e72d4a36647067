/*
 * Shows the list's texts on one wheel and, on OK, gives the listener the text at the wheel's
 * position together with that position and the identify value.
 */
package com.melnevik.smart.wheel.widgets;

import android.content.Context;

import com.melnevik.smart.adapters.TextPickerAdapter;

import java.util.List;

/** Picks one text of a list; the listener gets the text and its position. */
public class TextPickerDialog extends PickerDialog {
	private final int identify;
	private final List<String> texts;
	private final WheelView wheel;
	private ITextSetListener listener = null;

	public interface ITextSetListener {
		void onTextSet(int identify, String text, int index);
	}

	public TextPickerDialog(Context context, int identify, List<String> texts, int current) {
		super(context, null);
		this.identify = identify;
		// Keeps the caller's list itself, so the text handed back is read from it at OK time.
		this.texts = texts;
		TextPickerAdapter adapter = new TextPickerAdapter(context);
		adapter.setData(texts);
		wheel = addWheel(adapter, current);
	}

	public void setTextSetListener(ITextSetListener listener) {
		this.listener = listener;
	}

	@Override
	void onOk() {
		int index = wheel.getCurrentItem();
		// The size check keeps a position past the list's end from reaching texts.get, for example
		// the blank item WheelView adds when its adapter is empty.
		if (listener != null && index < texts.size())
			listener.onTextSet(identify, texts.get(index), index);
	}
}
