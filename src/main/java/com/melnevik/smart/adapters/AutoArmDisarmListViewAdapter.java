/*
 * Lists timed alarm entries, each with two times, a set of days and an on/off check box, and edits
 * them in place. Each row's views are tagged with its position. A click on a time or on the row
 * stores that position in curModifyIndex and opens a time or week picker, whose callback writes
 * the chosen value to the entry at curModifyIndex and refreshes the list. Times are minutes since
 * midnight, and bit 0x80 of flag is the check box state. Edits change the entries of the list
 * given to setData, which getData returns.
 */
package com.melnevik.smart.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnevik.smart.utils.TsvUtil;
import com.melnevik.smart.wheel.widgets.DoubleNumberPicker;
import com.melnevik.smart.widgets.MyWeekPicker;
import com.melnevik.smart.xmlparser.AlarmCenterConfig;
import com.melnevik.smarthome.R;

import java.util.List;

public class AutoArmDisarmListViewAdapter extends BaseAdapter implements  
								View.OnClickListener,
								DoubleNumberPicker.IDoubleNumberPickerListener, 
								MyWeekPicker.OnWeekDaySetListener,
								CompoundButton.OnCheckedChangeListener{
	List<AlarmCenterConfig.Timeralm> timerAlarms = null;
	LayoutInflater mInflater;
	 
	Context context = null;
	/**
	 * The row being edited, set when a picker opens or a check box changes and read when a picker
	 * reports, so each picker callback applies to the row last touched.
	 */
	private int curModifyIndex;
	
	public AutoArmDisarmListViewAdapter(Context context){
		
		mInflater = LayoutInflater.from(context);
		
		this.context = context;
		
	}
	
	public void setData(List<AlarmCenterConfig.Timeralm> _timerAlarms)
	{
		timerAlarms = _timerAlarms;
	}
	
	public List<AlarmCenterConfig.Timeralm> getData()
	{
		return timerAlarms;
	}
	
	@Override
	public int getCount() {
		return timerAlarms == null ?  0 : timerAlarms.size();
	}

	@Override
	public Object getItem(int position) {		
		return timerAlarms == null ? null : timerAlarms.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		RelativeLayout view = (RelativeLayout) convertView;
		if(convertView == null){
			view = (RelativeLayout) mInflater.inflate(R.layout.autoarm_item,
					null);
		}
		TextView time1 = (TextView)view.findViewById(R.id.tv_time1);
		TextView time2 = (TextView)view.findViewById(R.id.tv_time2);
		TextView date = (TextView)view.findViewById(R.id.tv_dateinweek);
		CheckBox open = (CheckBox)view.findViewById(R.id.cb_autoarm);
		
		// Tags are set before setChecked, so a check-change callback fired on a recycled row reads
		// this row's position and writes its own bit back unchanged.
		time1.setTag(position);
		time2.setTag(position);
		
		open.setTag(position);
		view.setTag(position);
		
		time1.setOnClickListener(this);
		time2.setOnClickListener(this);
		view.setOnClickListener(this);
		
		// Example: 545 minutes gives 9 and 5, shown as "09:05", and 1410 gives "23:30"; values
		// under 10 get a leading zero.
		int hour1 = timerAlarms.get(position).time1 / 60;
		int minute1 = timerAlarms.get(position).time1 % 60;
		int hour2 = timerAlarms.get(position).time2 / 60;
		int minute2 = timerAlarms.get(position).time2 % 60;
		
		time1.setText( "" + ( hour1>9 ? (hour1%24) : ("0"+hour1) )+":"+( minute1>9 ? (minute1%60) : ("0"+minute1) ));
		time2.setText( "" + ( hour2>9 ? (hour2%24) : ("0"+hour2) )+":"+( minute2>9 ? (minute2%60) : ("0"+minute2) ));
		
		date.setText(TsvUtil.getStringFromDateFlag(timerAlarms.get(position).flag));		
		
		open.setChecked((timerAlarms.get(position).flag & 0x80) != 0);
		
		open.setOnCheckedChangeListener(this);
		
		return view;
	}

	/**
	 * Passed into each picker and handed back in its callback, so the callback knows which field
	 * to set.
	 */
	private final int IDENTIFY_ID_TIME1 = 0;
	private final int IDENTIFY_ID_TIME2 = 1;
	private final int IDENTIFY_ID_DATE = 3;
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.tv_time1:
			
			TextView tv = (TextView)v;
			// The picker starts from the time shown in the row, parsed back from its "HH:MM" text.
			String[] hm = tv.getText().toString().split(":");
			int curHour = Integer.parseInt( hm[0] );
			int curMin = Integer.parseInt( hm[1] );
			
			curModifyIndex = (Integer) v.getTag();
			
			DoubleNumberPicker picker = new DoubleNumberPicker(context, IDENTIFY_ID_TIME1,
					   0, 23, curHour,
					   0, 59, curMin
					);
			picker.setNumberPickerListener(this);
			picker.show();
			
			break;
		case R.id.tv_time2:			
						
			TextView tv2 = (TextView)v;
			String[] _hm = tv2.getText().toString().split(":");
			int _curHour = Integer.parseInt( _hm[0] );
			int _curMin = Integer.parseInt( _hm[1] );
			
			curModifyIndex = (Integer) v.getTag();
			
			DoubleNumberPicker picker2 = new DoubleNumberPicker(context, IDENTIFY_ID_TIME2,
					   0, 23, _curHour,
					   0, 59, _curMin
					);
			picker2.setNumberPickerListener(this);
			picker2.show();
			
			break;
			
		case R.id.rl_autoarm:
			
			curModifyIndex = (Integer) v.getTag();
			
			// The week picker starts from the entry's whole flag, including the on/off bit.
			MyWeekPicker mWeekPicker = new MyWeekPicker(context, IDENTIFY_ID_DATE, timerAlarms.get(curModifyIndex).flag);
			mWeekPicker.setWeekDaySetListener(this);
			mWeekPicker.show();
			
			break;	
			
		default:
			break;
		}
	}

	@Override
	public void onDoubleNumberSet(int identify, int hour, int minute) {
		switch(identify){
		case IDENTIFY_ID_TIME1:
			
			// Example: hour 7 and minute 30 are stored as 450.
			timerAlarms.get(curModifyIndex).time1 = hour * 60 + minute;
			notifyDataSetChanged();
			break;
		case IDENTIFY_ID_TIME2:
			
			timerAlarms.get(curModifyIndex).time2 = hour * 60 + minute;
			notifyDataSetChanged();
			break;
		}
	}

	@Override
	public void onDateSet(int identify, int flag) {
		switch(identify){
		case IDENTIFY_ID_DATE:
			// The weekdays change; the timer's on/off bit stays as the check box set it.
			timerAlarms.get(curModifyIndex).flag = (timerAlarms.get(curModifyIndex).flag & 0x80) | flag;
			notifyDataSetChanged();
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton v, boolean checked) {
		
		curModifyIndex = (Integer) v.getTag();
		// Only bit 0x80 changes and the day bits are kept. The check box already shows the new
		// state, so the list is not refreshed.
		if(checked){
			timerAlarms.get(curModifyIndex).flag |= 0x80;
		}else{
			timerAlarms.get(curModifyIndex).flag &= ~0x80;
		}
	}
	
	
}
