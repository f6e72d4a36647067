/*
 * Builds a white vertical layout holding an optional title, a row of wheels, and Cancel and OK
 * buttons. Subclasses add wheels through addWheel in their constructors and implement onOk to read
 * the chosen positions. Cancel only dismisses; OK runs onOk first and then dismisses.
 */
package com.melnevik.smart.wheel.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnevik.smarthome.R;

/** A dialog of wheels with OK and Cancel; OK calls onOk, then closes. */
abstract class PickerDialog extends Dialog {
	protected final LinearLayout wheels;

	PickerDialog(Context context, String title) {
		super(context, R.style.pickerdialog);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(0xFFFFFFFF);
		root.setPadding(20, 20, 20, 20);
		// A null title adds no text view at all, so the wheels row comes first.
		if (title != null) {
			TextView text = new TextView(context);
			text.setText(title);
			root.addView(text);
		}
		// The wheels row keeps LinearLayout's default horizontal orientation, so each added wheel
		// sits to the right of the one before.
		wheels = new LinearLayout(context);
		root.addView(wheels);
		LinearLayout buttons = new LinearLayout(context);
		Button cancel = new Button(context);
		cancel.setId(R.id.tv_cancel);
		cancel.setText(R.string.cancel);
		Button ok = new Button(context);
		ok.setId(R.id.tv_ok);
		ok.setText(R.string.ok);
		buttons.addView(cancel);
		buttons.addView(ok);
		root.addView(buttons);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// onOk comes first so the result is delivered before the dialog closes.
				onOk();
				dismiss();
			}
		});
		setContentView(root);
	}

	protected WheelView addWheel(WheelViewAdapter adapter, int current) {
		WheelView wheel = new WheelView(getContext());
		wheel.setViewAdapter(adapter);
		// The adapter is set before the position because setCurrentItem clamps to the range that
		// setViewAdapter creates.
		wheel.setCurrentItem(current);
		wheels.addView(wheel);
		return wheel;
	}

	abstract void onOk();
}
