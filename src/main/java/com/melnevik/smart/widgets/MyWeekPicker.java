/*
 * Weekday picker dialog in which seven day boxes map to the bits of an int, and "work day" and
 * "weekend" boxes follow them. The constructor checks days from the passed flag. The click handler
 * keeps the group boxes and the day boxes in step in both directions. The ok button packs the day
 * boxes into a new flag for the listener.
 */
package com.melnevik.smart.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.melnevik.config.FontsManager;
import com.melnevik.smarthome.R;

public class MyWeekPicker extends Dialog implements CompoundButton.OnCheckedChangeListener, View.OnClickListener{

	OnWeekDaySetListener _listener = null;
	/**
	 * Index i holds the box for bit i of the flag: index 0 is Sunday (week_7), and indices 1 to 6
	 * are week_1 to week_6.
	 */
	CheckBox cb_dateList[] = new CheckBox[7];
	CheckBox cb_workDay = null;
	CheckBox cb_weekend = null;
	private TextView tv_ok = null;
	private TextView tv_cancel = null;
	
	private int identify;
	public interface OnWeekDaySetListener{
		public void onDateSet(int identify, int datemap);
	}
	
	public MyWeekPicker(Context context,int _identify, int flag) {
		super(context,R.style.pickerdialog);
		identify = _identify;
		View ly_validity = getLayoutInflater().inflate(R.layout.layout_validity, null);
		cb_dateList[1] = (CheckBox)ly_validity.findViewById(R.id.zone_validity_week_1);
		cb_dateList[2] = (CheckBox)ly_validity.findViewById(R.id.zone_validity_week_2);
		cb_dateList[3] = (CheckBox)ly_validity.findViewById(R.id.zone_validity_week_3);
		cb_dateList[4] = (CheckBox)ly_validity.findViewById(R.id.zone_validity_week_4);
		cb_dateList[5] = (CheckBox)ly_validity.findViewById(R.id.zone_validity_week_5);
		cb_dateList[6] = (CheckBox)ly_validity.findViewById(R.id.zone_validity_week_6);
		cb_dateList[0] = (CheckBox)ly_validity.findViewById(R.id.zone_validity_week_7);
		cb_workDay = (CheckBox)ly_validity.findViewById(R.id.zone_validity_work);
		cb_weekend = (CheckBox)ly_validity.findViewById(R.id.zone_validity_weekend);
		tv_cancel = (TextView)ly_validity.findViewById(R.id.tv_cancel);
		tv_ok = (TextView)ly_validity.findViewById(R.id.tv_ok);
		
		// Example: flag 62 (binary 0111110) checks indices 1 to 5 and leaves 0 and 6 clear.
		for (int i=0; i<7; i++) {
			//周日在数组首位，对应flag的第0位
			cb_dateList[i].setChecked(((flag>>i) & 0x00000001)==1?true:false); 
			cb_dateList[i].setOnClickListener(this);
			cb_dateList[i].setTypeface(FontsManager.getMyriadPro());
		}
		cb_workDay.setOnClickListener(this);
		cb_weekend.setOnClickListener(this);
		tv_cancel.setOnClickListener(this);
		tv_ok.setOnClickListener(this);
		
		//刷新复选框选项的初始状态
		onClick(cb_dateList[0]);
		// With the call above, this runs the click handler once for a weekend day and once for a
		// work day, so the group boxes start out matching the initial days. With flag 62, work day
		// ends up checked and weekend unchecked.
		onClick(cb_dateList[1]);
		
		setContentView(ly_validity);
	}
	
	public void setWeekDaySetListener(OnWeekDaySetListener listener) {
		_listener = listener;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton view, boolean ischecked) {
		switch (view.getId()) {
		case R.id.zone_validity_week_1:
		case R.id.zone_validity_week_6:
			if (cb_dateList[0].isChecked() && cb_dateList[6].isChecked()) { //周日与周六都选中
				cb_workDay.setChecked(true);
			}else {
				cb_workDay.setChecked(false);
			}
			break;
		case R.id.zone_validity_week_2:
		case R.id.zone_validity_week_3:
		case R.id.zone_validity_week_4:
		case R.id.zone_validity_week_5:
		case R.id.zone_validity_week_7:
			//1.工作日已选定，情况下，只要有一个未选中，则取消工作日选定
			if (cb_workDay.isChecked()) {
				if (!ischecked) {
					cb_workDay.setChecked(false);
				}
			}else { //2.工作日当前未选定，周一~周五都全选
				int checkedNum = 0;
				for (int i=1; i<6; i++) {
					if (cb_dateList[i].isChecked()) {
						checkedNum ++;
					}				
				}
				if (checkedNum == 5) {
					cb_workDay.setChecked(true);
				}
			}
			break;

		case R.id.zone_validity_work:
			for (int i=0; i<5; i++) {
				cb_dateList[i].setChecked(ischecked);
			}
			break;
		case R.id.zone_validity_weekend:
			for (int i=5; i<7; i++) {
				cb_dateList[i].setChecked(ischecked);
			}
			break;
		}
	}

	/**
	 * The group boxes are synced only here, on clicks; setChecked does not fire click listeners,
	 * so the updates below do not cascade into further onClick calls.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tv_cancel:
			this.dismiss();
			break;
		case R.id.tv_ok:
			// Reverses the constructor's decoding: box i sets bit i. Checking Monday to Friday
			// gives 62, and adding Sunday gives 63.
			int flag = 0;
			for (int i=0; i<7; i++) {
				flag |= cb_dateList[i].isChecked()?(1<<i):0;
			}
			if (_listener != null) {
				// identify is the tag given to the constructor, passed back unchanged.
				_listener.onDateSet(identify, flag);
			}
			this.dismiss();
			break;
		case R.id.zone_validity_week_6:
		case R.id.zone_validity_week_7:
			// Weekend is checked exactly when both Sunday (index 0) and Saturday (index 6) are
			// checked.
			if (cb_dateList[0].isChecked() && cb_dateList[6].isChecked()) { //周日与周六都选中
				cb_weekend.setChecked(true);
			}else {
				cb_weekend.setChecked(false);
			}
			break;
		case R.id.zone_validity_week_1:
		case R.id.zone_validity_week_2:
		case R.id.zone_validity_week_3:
		case R.id.zone_validity_week_4:
		case R.id.zone_validity_week_5:
			//1.工作日已选定，情况下，只要有一个未选中，则取消工作日选定
			int index = view.getId() - 2131624491;
			if (cb_workDay.isChecked()) {
				if (!cb_dateList[index].isChecked()) {
					cb_workDay.setChecked(false);
				}
			}else { //2.工作日当前未选定，周一~周五都全选
				// Work day is currently clear, so it becomes checked once every one of indices 1
				// to 5 is checked.
				int checkedNum = 0;
				for (int i=1; i<6; i++) {
					if (cb_dateList[i].isChecked()) {
						checkedNum ++;
					}				
				}
				if (checkedNum == 5) {
					cb_workDay.setChecked(true);
				}
			}
			break;
		case R.id.zone_validity_work: //不论勾选或反勾，周一~周五全部同步
			for (int i=1; i<6; i++) {
				cb_dateList[i].setChecked(cb_workDay.isChecked());
			}
			break;
		// Sunday and Saturday both follow the weekend box, whether it was just checked or
		// unchecked.
		case R.id.zone_validity_weekend:
			cb_dateList[0].setChecked(cb_weekend.isChecked());
			cb_dateList[6].setChecked(cb_weekend.isChecked()); 
			break;
		}
	}
}
