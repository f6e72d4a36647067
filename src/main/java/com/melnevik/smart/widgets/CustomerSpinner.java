/*
 * Keeps a list of texts beside a plain Spinner; the list is only stored and returned, and nothing
 * here links it to the Spinner's adapter.
 */
package com.melnevik.smart.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A Spinner that also keeps the texts it offers. */
public class CustomerSpinner extends Spinner {
	private List<String> list = new ArrayList<String>();

	public CustomerSpinner(Context context) {
		super(context);
	}

	public CustomerSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setList(List<String> list) {
		// The caller's list itself is kept, so later changes to it show through getList.
		this.list = list;
	}

	public void setList(String[] list) {
		// Copies into an ArrayList, so the stored list can grow, unlike the fixed-size view that
		// Arrays.asList returns.
		this.list = new ArrayList<String>(Arrays.asList(list));
	}

	public List<String> getList() {
		return list;
	}
}
