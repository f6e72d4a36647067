/*
 * Dialog that lists Wi-Fi networks. Each TsvWifiInfo becomes a StringImageHolder with the SSID and
 * a signal icon, shown through ListViewStringImageAdapter. Tapping a row sends its SSID and
 * position to the optional listener and closes the dialog. setData refreshes the rows.
 */
package com.melnevik.smart.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melnevik.smart.adapters.ListViewStringImageAdapter;
import com.melnevik.smart.data.StringImageHolder;
import com.melnevik.smart.data.TsvWifiInfo;
import com.melnevik.smarthome.R;

import java.util.ArrayList;
import java.util.List;

public class WifiPicker extends Dialog implements AdapterView.OnItemClickListener {

	List<StringImageHolder> strImvList = new ArrayList<StringImageHolder>();
	ListViewStringImageAdapter adapters;

	public interface IOnItemChoose {
		public void onPickerItemChoose(String text, int position);
	}

	IOnItemChoose listener = null;

	public WifiPicker(Context context, List<TsvWifiInfo> data) {
		super(context, R.style.spinnerdialog);

		View view = LayoutInflater.from(getContext()).inflate(
				R.layout.formcustomspinner, null);
		ListView listview = (ListView) view
				.findViewById(R.id.formcustomspinner_list);

		for (TsvWifiInfo item : data) {
			StringImageHolder holder = new StringImageHolder();
			holder.name = item.ssid;
			holder.resId = getImvResByStrength(item.strength);
			strImvList.add(holder);
		}

		adapters = new ListViewStringImageAdapter(context, strImvList, true);
		listview.setAdapter(adapters);
		listview.setOnItemClickListener(this);

		// The content is 650 pixels wide and fills the height; touching outside the content closes
		// the dialog.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(650,
				ViewGroup.LayoutParams.MATCH_PARENT);

		this.setCanceledOnTouchOutside(true);
		this.addContentView(view, params);
	}

	/**
	 * Refills the strImvList the adapter was built with and then notifies the adapter, so no new
	 * adapter is needed.
	 */
	public void setData(List<TsvWifiInfo> data) {
		strImvList.clear();
		for (TsvWifiInfo item : data) {
			StringImageHolder holder = new StringImageHolder();
			holder.name = item.ssid;
			holder.resId = getImvResByStrength(item.strength);
			strImvList.add(holder);
		}

		adapters.notifyDataSetChanged();
	}

	public void setIOnItemChooseListener(IOnItemChoose _listener) {
		this.listener = _listener;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes strImvList directly, so the rows must follow its order.
		String text = strImvList.get(position).name;
		if (listener != null) {
			listener.onPickerItemChoose(text, position);
		}
		dismiss();
	}

	private int getImvResByStrength(int strength) {
		// Integer division splits strength into bands of 33: 0 to 32 gives level 1, 50 gives level
		// 2, 66 to 98 give level 3, and 99 to 131 give level 4.
		int level = strength / 33 + 1; // 4个等级区间
		// Any level outside 1 to 4, such as from a strength of -33 or less or 132 or more, keeps
		// this default icon.
		int resId = R.drawable.wifi_signal1;

		switch (level) {
		case 1:
			resId = R.drawable.wifi_signal1;
			break;
		case 2:
			resId = R.drawable.wifi_signal2;
			break;
		case 3:
		case 4: // 3、4级使用同一图标
			resId = R.drawable.wifi_signal3;
			break;
		}
		return resId;
	}
}
