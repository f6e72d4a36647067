/*
 * Shows history entries as a time column, a date column and an event text. Entries come either as
 * HistoryRecord objects from setData, or from setDataEx. setDataEx turns raw HistoryLog entries
 * into records whose text is built by Alarmservice.buildNotificationMessage with the given device
 * name. getView splits each timestamp into weekday, time, month and day through Utils, then looks
 * up the weekday and month names in string resources.
 */
package com.melnevik.smart.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnevik.smart.activitys.Alarmservice;
import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.data.HistoryLog;
import com.melnevik.smart.data.HistoryRecord;
import com.melnevik.smart.utils.Utils;
import com.melnevik.smarthome.R;

import java.util.ArrayList;
import java.util.List;

public class HistoryRecordAdapter extends BaseAdapter {
	List<HistoryRecord> data = null;
	LayoutInflater mInflater;

	public HistoryRecordAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {

		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {

		return data != null && data.size() > position ? data.get(position)
				: null;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Resources rs = MyAppContext.getInstance().getResources();
		HistoryRecord record = (HistoryRecord) getItem(position);
		// A recycled row is reused as it is, and its three text views are looked up again on each
		// bind.
		LinearLayout item = (LinearLayout) convertView;
		if (convertView == null) {
			item = (LinearLayout) mInflater.inflate(
					R.layout.history_listitem, null);

		}
		TextView tv_historytime = (TextView) item
				.findViewById(R.id.tv_historytime);
		TextView tv_historydate = (TextView) item
				.findViewById(R.id.tv_historydate);
		TextView tv_eventdesc = (TextView) item.findViewById(R.id.tv_eventdesc);

		tv_historytime
				.setText(Utils.getFormatTime(record.timeSince1970));
		int year = Utils.getYear(record.timeSince1970);
		int month = Utils.getMonth(record.timeSince1970);
		int day = Utils.getDay(record.timeSince1970);
		int week = Utils.getDayInWeek(record.timeSince1970);
		String time = Utils.getHourMinute(record.timeSince1970);
		
		// This array is indexed directly by the month value, so month must be 0 to 11; for
		// example, 0 gives January.
		int dateStringRes[]={R.string.January,R.string.February,R.string.March,
							R.string.April,R.string.May,R.string.June,R.string.July,
							R.string.Augest,R.string.September,R.string.October,
							R.string.November,R.string.December,};
		// This array is indexed by week minus one, so week must be 1 to 7, where 1 gives sun and 7
		// gives sat.
		int dayInWeekRes[]={R.string.sun,R.string.mon,R.string.tue,R.string.wed,
				R.string.thu,R.string.fri,R.string.sat};
		
		// Timestamps whose year is before 1980 show "??" in both columns. Otherwise the weekday
		// and the hour and minute are stacked on two lines.
		tv_historytime.setText(year < 1980 ? "??" : rs.getString(dayInWeekRes[week-1]) +"\r\n"+ time);
		tv_historydate.setText(year < 1980 ? "??" : rs.getString(dateStringRes[month]) +"\r\n"+ day);
		tv_historytime.setTextColor(rs.getColor(R.color.color_white));
		tv_eventdesc.setTextColor(rs.getColor(R.color.color_white));
		tv_eventdesc.setText(record.record);
		return item;
	}



	/**
	 * Replaces the list reference and then redraws through notifyDataSetChanged.
	 */
	public void setData(List<HistoryRecord> recordList) {
		this.data = recordList;
		this.notifyDataSetChanged();
	}

	/**
	 * Builds a new list in which every entry is marked as read and keeps its log timestamp, and
	 * devName is passed to each message. It does not call notifyDataSetChanged.
	 */
	public void setDataEx(List<HistoryLog> logList, String devName) {

		data = new ArrayList<HistoryRecord>();
		for (HistoryLog log : logList) {
			HistoryRecord record = new HistoryRecord();
			record.isRead = true;
			record.timeSince1970 = log.timeSince1970;
			record.record = Alarmservice.buildNotificationMessage(log.type,
					log.param1, log.param2, log.param3,log.sensorName, devName);
			data.add(record);
		}
	}
}
