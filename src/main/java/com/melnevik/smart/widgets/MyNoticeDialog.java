/*
 * Notice dialog with a title, a message and up to three buttons, all taken from one inflated
 * layout. Setters change the texts and which buttons show. Each button closes the dialog and then
 * tells the optional IOnResultListener which one was pressed.
 */
package com.melnevik.smart.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnevik.smarthome.R;

public class MyNoticeDialog extends Dialog implements View.OnClickListener
{
	private TextView tv_ok, tv_middle, tv_cancel;
	private TextView tv_title, tv_content;
	private LinearLayout ll_buttons;

	public interface IOnResultListener {
		//对应dialog的操作选择结果回调接口
		public void onOkClicked();
		public void onMiddleClicked();
		public void onCancelClicked();
	}
	
	public MyNoticeDialog(Context context) {
		super(context, R.style.pickerdialog);
		View view_dialog = getLayoutInflater().inflate(
				R.layout.notice_dialog, null);
		
		tv_cancel = (TextView) view_dialog
				.findViewById(R.id.tv_cancel);
		tv_ok = (TextView) view_dialog
				.findViewById(R.id.tv_ok);
		tv_middle = (TextView) view_dialog
				.findViewById(R.id.tv_middle);
		tv_title = (TextView) view_dialog
				.findViewById(R.id.noticedlg_title);
		tv_content = (TextView) view_dialog
				.findViewById(R.id.noticedlg_content);

		tv_cancel.setOnClickListener(this);
		tv_ok.setOnClickListener(this);
		tv_middle.setOnClickListener(this);
		ll_buttons = (LinearLayout)view_dialog.findViewById(R.id.ll_buttons);
		
		setContentView(view_dialog);
		// Because the dialog is not cancelable, the back key cannot close it; only a button or an
		// explicit dismiss() does.
		setCancelable(false);
	}

	public void setTitle(String title) {
		tv_title.setText(title);
	}
	
	public void setContent(String content) {
		tv_content.setText(content);
	}

	/**
	 * The first text goes on the ok button and the second on the cancel button.
	 */
	public void setButtonText(String button1, String button2) {
		tv_ok.setText(button1);
		tv_cancel.setText(button2);
	}
	
	public void setOnResultGet(IOnResultListener _listener) {
		this._Listener = _listener;
	}
	
	public void setOnlyOkButton() {
		tv_cancel.setVisibility(View.GONE);
	}
	
	
	/**
	 * Sets all three button texts and makes the middle button visible.
	 */
	public void setThreeButtons(String ok, String middle, String cancel) {
		tv_ok.setText(ok);
		tv_cancel.setText(cancel);
		tv_middle.setVisibility(View.VISIBLE);
		tv_middle.setText(middle);
	}
	
	/**
	 * Hides the whole button row; since the dialog is also not cancelable, the caller must then
	 * close it with dismiss().
	 */
	public void setNoButton() {
		ll_buttons.setVisibility(View.GONE);
	}
	
	private IOnResultListener _Listener;

	/**
	 * The dialog is dismissed before the listener runs, so the callback happens after the close
	 * request. With no listener set, a tap only closes the dialog.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tv_cancel:
			this.dismiss();
			if (_Listener != null) {
				_Listener.onCancelClicked();
			}
			break;
		case R.id.tv_ok:
			this.dismiss();
			if (_Listener != null) {
				_Listener.onOkClicked();
			}
			break;
		case R.id.tv_middle:
			this.dismiss();
			if (_Listener != null) {
				_Listener.onMiddleClicked();
			}
			break;
		}
	}
}
