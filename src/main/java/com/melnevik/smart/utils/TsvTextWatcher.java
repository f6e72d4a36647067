/*
 * Passes one EditText's text changes on with that EditText attached, so one listener can serve
 * several fields and tell them apart.
 */
package com.melnevik.smart.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

/** A TextWatcher that tells its listener which view the text changed in. */
public class TsvTextWatcher implements TextWatcher {
	private final EditText view;
	private IOnTextChangedListener listener = null;

	public interface IOnTextChangedListener {
		void onTextChanged(View view, CharSequence s, int start, int before, int count);
	}

	public TsvTextWatcher(EditText view) {
		this.view = view;
	}

	public void setOnTextChangedListener(IOnTextChangedListener listener) {
		this.listener = listener;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	/**
	 * Only onTextChanged is forwarded, and changes are dropped while no listener is set. The view
	 * passed on is the one given to the constructor.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (listener != null)
			listener.onTextChanged(view, s, start, before, count);
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
