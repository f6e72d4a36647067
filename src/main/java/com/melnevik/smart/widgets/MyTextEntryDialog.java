/*
 * Dialog for editing one piece of text. It opens with a title and a starting text. The ok button
 * passes the entered text, tagged with the caller's identify value, to an optional listener and
 * then closes; cancel closes without any callback.
 */
package com.melnevik.smart.widgets;

import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melnevik.smarthome.R;

public class MyTextEntryDialog extends Dialog implements View.OnClickListener {
	private EditText et_content = null;
	private TextView title_prompt_textview = null;
	private TextView tv_cancel;
	private TextView tv_ok;
	private TextView tv_describe;

	/**
	 * A tag chosen by the caller and returned unchanged with the result, so one listener can tell
	 * several dialogs apart.
	 */
	private int identify;
	
	public interface IOnTextSetListener {
		public void onTextSet(int identify, String text);
	}

	private IOnTextSetListener _listener =  null;

	public MyTextEntryDialog(Context context, int _identify, String title,
			String content) {
		super(context, R.style.pickerdialog);
		LayoutInflater mInflater = getLayoutInflater();

		identify = _identify;
		View text_layout = mInflater.inflate(R.layout.layout_textentry,
				null);
		et_content = (EditText) text_layout.findViewById(R.id.content_edittext);
		title_prompt_textview = (TextView) text_layout
				.findViewById(R.id.title_prompt_textview);

		tv_cancel = (TextView) text_layout
				.findViewById(R.id.tv_cancel);
		tv_ok = (TextView) text_layout.findViewById(R.id.tv_ok);
		tv_describe = (TextView) text_layout.findViewById(R.id.tv_describe);
		tv_describe.setVisibility(View.GONE);
		
		tv_cancel.setOnClickListener(this);
		tv_ok.setOnClickListener(this);
		
		et_content.setText(content);
		// content must not be null, since its length is read; the cursor is placed after its last
		// character.
		et_content.setSelection(content.length());
		title_prompt_textview.setText(title);
		setContentView(text_layout);
	}

	/**
	 * The description line starts hidden and appears only once a text is set here.
	 */
	public void setDescription(String desc) {
		tv_describe.setText(desc);
		tv_describe.setVisibility(View.VISIBLE);
	}
	
	public void setTextMode(int inputType) {
		et_content.setInputType(inputType);
	}
	
	/**
	 * Replaces every input filter on the field with a single length limit.
	 */
	public void setTextMaxLength(int length) {
		et_content.setFilters( new InputFilter[] { new InputFilter.LengthFilter(length) });
	}

	public void setOnTextSetListener(IOnTextSetListener listener) {
		_listener = listener;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_cancel:
			dismiss();
			break;
		case R.id.tv_ok:
			String content = et_content.getText().toString();
			if (_listener != null) {
				_listener.onTextSet(identify, content);
			}
			dismiss();
			break;
		}
	}
}
