/*
 * Shows a list inside an AlertDialog whose window content is swapped for a custom layout. Item
 * taps and long presses are routed to the CallbackUtil singleton using each item's adapter id. The
 * constructor shows the dialog at once, setAdapter fills the list, and the back text view or
 * dismiss() closes it.
 */
package com.melnevik.smart.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melnevik.smart.utils.CallbackUtil;
import com.melnevik.smarthome.R;

public class MyAlertDialog implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
														 View.OnClickListener {
    private ListView listView;
	private AlertDialog dialog;
	private LinearLayout mainDlgLinearLayout;
	private LinearLayout listLinearLayout;
	private TextView backtolast;
	private CallbackUtil mBridge;
	
	void log(String s) {
		Log.i("MyAlertDialog", s);
	}
	
	public MyAlertDialog(Context context) {
		
        // The dialog is shown before its window content is set, because AlertDialog installs its
        // own content when first shown; setting the layout earlier would let that default content
        // replace it.
        dialog =  new AlertDialog.Builder(context).create();
        dialog.show();
        
        View view = LayoutInflater.from(context).inflate(R.layout.my_alertdialog_layout, null);
		dialog.getWindow().setContentView(view); 
		
		listView = (ListView)view.findViewById(R.id.mylist);
		
		mainDlgLinearLayout = (LinearLayout)view.findViewById(R.id.mainDlgLinearLayout);
		listLinearLayout = (LinearLayout)view.findViewById(R.id.listLinearLayout);
		backtolast = (TextView)view.findViewById(R.id.backtolast);
		backtolast.setOnClickListener(this);
	}
	
	/**
	 * Both containers are switched to wrap their content before the adapter is attached. This
	 * object is registered for taps and long presses, and it is returned so calls can be chained.
	 */
	public MyAlertDialog setAdapter(ListAdapter adapter) {
		ViewGroup.LayoutParams params = mainDlgLinearLayout.getLayoutParams();
		params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		mainDlgLinearLayout.setLayoutParams(params);
		
		params = listLinearLayout.getLayoutParams();
		params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		listLinearLayout.setLayoutParams(params);
		
	    listView.setAdapter(adapter);
		
	    listView.setOnItemClickListener(this);
	    listView.setOnItemLongClickListener(this);
		return this;
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The item id, not its position, is cast to int and passed on, so the adapter must report
		// ids that mean something to the callback; an id outside int range is truncated by the
		// cast.
		mBridge = CallbackUtil.getInstance();
		mBridge.invokeMethod((int)id);
	}
	
	public void dismiss() {
		dialog.dismiss();
	}


	/**
	 * Returning true consumes the long press, so the item's normal click is not delivered as well.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		mBridge = CallbackUtil.getInstance();
		mBridge.invokeLongPressMethod((int)id);
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.backtolast:
				dismiss();
				break;
		}
	}
}
