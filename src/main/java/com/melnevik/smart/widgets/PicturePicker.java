/*
 * Bottom-docked dialog that shows a grid of pictures built from a list of maps. It reports the
 * tapped index, together with the identify value given at construction, to an optional listener.
 * The grid is created and filled in onCreate, which runs the first time the dialog is shown; the
 * cancel text closes it.
 */
package com.melnevik.smart.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.TextView;

import com.melnevik.smart.adapters.PicturePickerAdapter;
import com.melnevik.smarthome.R;

import java.util.List;
import java.util.Map;

public class PicturePicker extends AlertDialog implements View.OnClickListener, PicturePickerAdapter.IOnItemClickListener{
	//这是一个通用图片选择控件
	
	private GridView gridView;
	private TextView tv_cancel = null;
	Context context;
	private int identify = 0;

	public interface IonItemClickedListener {
		public void onItemClicked(AlertDialog dialog, int index, int identify);
	}

	List<? extends Map<String, Object>> datas = null;
	
	private IonItemClickedListener _listener = null;
	
	public PicturePicker(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * The constructor that stores the context, the items and identify, which updateView and
	 * onItemClicked later read.
	 */
	public PicturePicker(Context context, List<? extends Map<String, Object>> items, int _identify) {
		super(context, R.style.pickerdialog);
		this.context = context;
		datas = items;
		identify = _identify;
	}

	public PicturePicker(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}
	
	public void setOnItemClickListener(IonItemClickedListener listener) {
		_listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picturepicker_layout);
		tv_cancel = (TextView) findViewById(R.id.picture_picker_cancel);
		gridView = (GridView) findViewById(R.id.picture_picker_gridview);
		tv_cancel.setOnClickListener(this);
		// Stretches the window to full width, wraps its height and docks it to the bottom of the
		// screen.
		Window win = getWindow();
		WindowManager.LayoutParams params = win.getAttributes();
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.gravity = Gravity.BOTTOM;
		win.setAttributes(params);
		updateView();
	}

	private void updateView() {
		// The key array and the view id array are given in matching order, with each key beside
		// the id of the same name.
		PicturePickerAdapter adp = new PicturePickerAdapter(context, datas,
				R.layout.picturepicker_item, new String[] {
						"picture_picker_imv", "picture_picker_choose_imv",
						"picture_picker_tv" }, new int[] {
						R.id.picture_picker_imv,
						R.id.picture_picker_choose_imv, R.id.picture_picker_tv });
		gridView.setAdapter(adp);
		adp.setItemClickListener(this);
		gridView.invalidate();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.picture_picker_cancel: {
			dismiss();
		}
			break;

		}
	}
	
	/**
	 * Leaves the dialog open and hands it to the listener, which can dismiss it.
	 */
	@Override
	public void onItemClicked(int index, View view) {
		if (_listener != null) {
			_listener.onItemClicked(this, index, identify);
		}
	}
}
