/*
 * Layout widget that inflates remote_wheel_layout into itself as its children. All three
 * constructors do the same inflation, so the widget looks the same whether it is built in code or
 * from XML.
 */
package com.melnevik.smart.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.melnevik.smarthome.R;

public class RemoteWheel extends RelativeLayout {

	public RemoteWheel(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.remote_wheel_layout, this);
	}

	public RemoteWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.remote_wheel_layout, this);
	}

	public RemoteWheel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater.from(context).inflate(R.layout.remote_wheel_layout, this);
	}

}
