/*
 * Lists if-then rules, each as one line of text with an icon for the condition, an icon for the
 * action and an enable checkbox. A condition is either a timer (ifType 2) or a sensor (ifType 1),
 * and an action is either a scene (thenType 2) or a device (thenType 1). Sensor, device and scene
 * names come from the lists given to setDataEx, matched by their index field. Type images and
 * action names come from MyAppContext.device_type_list. A checkbox click reports the row position
 * and the new checked state to one listener.
 */
package com.melnevik.smart.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.data.Ifthen;
import com.melnevik.smart.data.Scene;
import com.melnevik.smart.utils.TsvUtil;
import com.melnevik.smart.utils.Utils;
import com.melnevik.smarthome.R;

import java.util.List;

public class IfthenListAdapter extends BaseAdapter implements View.OnClickListener {
	/**
	 * Holds the rules. The other three lists only serve to look up the ids that the rules refer
	 * to.
	 */
	List<Ifthen> mdata;
	List<Scene> msceneList;
	List<DeviceSensor> mdevList;
	List<DeviceSensor> msensorList;

	IOnEnableChangedListener listener = null;
	LayoutInflater mInflater;
	Context mcontext;

	public IfthenListAdapter(Context context) {
		mcontext = context;
		mInflater = LayoutInflater.from(context);
	}

	public void setDataEx(List<Ifthen> data, List<Scene> scenelist,
			List<DeviceSensor> devlist, List<DeviceSensor> sensorList) {
		mdata = data;
		msceneList = scenelist;
		mdevList = devlist;
		msensorList = sensorList;
	}

	/**
	 * Changes only the rules. The lookup lists from an earlier setDataEx stay in use.
	 */
	public void setData(List<Ifthen> data) {
		mdata = data;
	}

	public void setOnEnableChangedListener(IOnEnableChangedListener _listener) {
		listener = _listener;
	}

	@Override
	public int getCount() {

		return mdata == null ? 0 : mdata.size();
	}

	@Override
	public Object getItem(int position) {

		return mdata != null && mdata.size() > position ? mdata.get(position)
				: null;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.adapter_ifthen_item, null);
			new ViewHolder(convertView);
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();
		Ifthen data = (Ifthen) getItem(position);

		String content = "";

		// For a timer condition, the time and date rows are shown and filled, and the icon is the
		// timer image. If ifType is neither 1 nor 2, the text starts empty and those rows keep the
		// visibility of the recycled view.
		if (data.ifType == 2) {
			content = TsvUtil.transSecondToTimeStr(data.timerHour,
					data.timerMinute);
			Bitmap ifImage = Utils.getImageFromAssetsFile("img/dev/timer.png");
			holder.ll_ifthen_date.setVisibility(View.VISIBLE);
			holder.ll_ifthen_time.setVisibility(View.VISIBLE);
			holder.tv_timer.setText(content);
			holder.tv_date.setText(TsvUtil.getStringFromDateFlag(data.timerFlag));
			holder.imv_iftype.setImageBitmap(ifImage);
		} else if (data.ifType == 1) {
			// For a sensor condition, the timer rows are hidden and the icon is cleared first. A
			// sensor missing from the sensor list therefore leaves no condition text and no image.
			DeviceSensor sensor = getSensor(data.ifSensorId);
			holder.ll_ifthen_date.setVisibility(View.GONE);
			holder.ll_ifthen_time.setVisibility(View.GONE);
			holder.imv_iftype.setImageBitmap(null);
			if (sensor != null) {
				content = sensor.name;
				// For example, a sensor named Door whose action name is Open gives "Door (Open)".
				content += " (" + getSensorActionName(sensor.type,sensor.subType,data.ifData)+ ")";
				Bitmap ifImage = Utils.getImageFromAssetsFile("img/dev/"
						+ MyAppContext.device_type_list.getImgName(sensor.type,sensor.subType));
				holder.imv_iftype.setImageBitmap(ifImage);
			}
		}

		// The action text follows two spaces. A sensor rule that runs a scene named Night reads
		// "Door (Open)  Night", then the excute string.
		if (data.thenType == 2) {
			Scene scene = getScene(data.thenDevId);
			if (scene != null) {
				content += "  " + scene.name;
				content += " " + mcontext.getString(R.string.excute);
			}
			Bitmap thenImage = Utils
					.getImageFromAssetsFile("img/dev/scene.png");
			holder.imv_thentype.setImageBitmap(thenImage);
		} else if (data.thenType == 1) {
			DeviceSensor dev = getDevice(data.thenDevId);
			// The icon is cleared first, so a missing device leaves no image behind from a
			// recycled row.
			holder.imv_thentype.setImageBitmap(null);
			if (dev != null) {
				content += "  " + dev.name;
				content += " (" + getDeviceActionName(dev.type,dev.subType, data.thenCmdId)+ ") ";
				Bitmap thenImage = Utils.getImageFromAssetsFile("img/dev/"
						+ MyAppContext.device_type_list.getImgName(dev.type,dev.subType));
				holder.imv_thentype.setImageBitmap(thenImage);
			}
		}

		holder.tv_content.setText(content);
		
		// The checkbox is drawn from the stored enable value, which the click handler does not
		// change. It goes back to that value on the next redraw unless the listener updates the
		// rule.
		holder.cb_ifthenenable.setChecked(data.enable == 1);
		holder.cb_ifthenenable.setTag(position);
		holder.cb_ifthenenable.setOnClickListener(this);
		return convertView;
	}

	/**
	 * Searches linearly by the index field and returns null when no sensor matches. msensorList
	 * must have been set by setDataEx before this runs.
	 */
	private DeviceSensor getSensor(int ifSensorId) {
		for (DeviceSensor sensor : msensorList) {
			if (ifSensorId == sensor.index) {
				return sensor;
			}
		}
		return null;
	}

	private DeviceSensor getDevice(int devId) {
		for (DeviceSensor sensor : mdevList) {
			if (devId == sensor.index) {
				return sensor;
			}
		}
		return null;
	}

	private Scene getScene(int thenDevId) {
		for (Scene scene : msceneList) {
			if (thenDevId == scene.index) {
				return scene;
			}
		}
		return null;
	}
	
	/**
	 * Device and sensor action names come from the same table lookup, keyed by type, subtype and
	 * action id.
	 */
	private String getDeviceActionName(int devtype, int subtype,int actionId) {	
		return MyAppContext.device_type_list.getActionName(devtype,subtype,
				actionId);
	}

	private String getSensorActionName(int sensorType, int subtype,int actionId) {
		return MyAppContext.device_type_list.getActionName(sensorType,subtype,actionId);
		
	}

	public interface IOnEnableChangedListener {
		public void onEnableChanged(int index, boolean enabled);
	}

	/**
	 * A CheckBox toggles before its click listener runs, so isChecked here is the new state.
	 */
	@Override
	public void onClick(View view) {
		int index = (Integer) view.getTag();
		CheckBox cb = (CheckBox) view;
		if (listener != null) {
			listener.onEnableChanged(index, cb.isChecked());
		}
	}

	class ViewHolder {
		TextView tv_content;
		CheckBox cb_ifthenenable;
		ImageView imv_iftype;
		ImageView imv_thentype;

		LinearLayout ll_ifthen_time;
		LinearLayout ll_ifthen_date;
		TextView tv_timer;
		TextView tv_date;

		public ViewHolder(View v) {
			tv_content = (TextView) v.findViewById(R.id.tv_content);
			cb_ifthenenable = (CheckBox) v.findViewById(R.id.cb_ifthenenable);

			imv_iftype = (ImageView) v.findViewById(R.id.imv_iftype);
			imv_thentype = (ImageView) v.findViewById(R.id.imv_thentype);
			ll_ifthen_time = (LinearLayout) v.findViewById(R.id.ll_ifthen_time);
			ll_ifthen_date = (LinearLayout) v.findViewById(R.id.ll_ifthen_date);
			tv_timer = (TextView) v.findViewById(R.id.tv_timer);
			tv_date = (TextView) v.findViewById(R.id.tv_date);
			v.setTag(this);
		}
	}
}
