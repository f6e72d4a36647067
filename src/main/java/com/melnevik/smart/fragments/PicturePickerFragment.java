/*
 * Shows a grid of picture items built from a list of key/value maps and passes item clicks and
 * long clicks to outside listeners. The data can arrive before or after the view exists: setData
 * with a context refreshes the grid when it already exists, and onCreateView fills it when the
 * list is not empty. Every callback passes this fragment and its identify value along with the
 * item index, so a single listener can tell several pickers apart.
 */
package com.melnevik.smart.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.melnevik.smart.adapters.PicturePickerAdapter;
import com.melnevik.smarthome.R;

import java.util.List;
import java.util.Map;

public class PicturePickerFragment extends Fragment implements
		PicturePickerAdapter.IOnItemClickListener,PicturePickerAdapter.IOnItemLongClickListener {

	LayoutInflater mInflater;
	View picturePicker_layout = null;
	GridView gridView;
	Context context;// 上下文
	/**
	 * Each map supplies values under the three keys that updateView binds to the item views.
	 */
	List<? extends Map<String, Object>> datas = null;
	/**
	 * Tag passed back with every click, set by the three-argument setData.
	 */
	private int identify = 0;// 为该fragment做一个标识

	/**
	 * Unlike the three-argument form, this one only stores the list and does not refresh a grid
	 * that is already shown.
	 */
	public void setData(
			List<? extends Map<String, Object>> data) {
		datas = data;
	}

	public List<? extends Map<String, Object>> getData() {
		return datas;
	}

	/**
	 * 为PicturePickerFragment设置数据
	 * 
	 * @param _context
	 *            上下文
	 * @param _data
	 *            传递的数据
	 * @param _identify
	 *            标识符
	 */
	public void setData(Context _context,
			List<? extends Map<String, Object>> _data, int _identify) {
		context = _context;
		datas = _data;
		identify = _identify;
		if (gridView != null) {// 视图已创建时刷新视图
			updateView();
		}
	}

	/***
	* 绑定点击监听器
	 */
	private IonItemClickedListener _listener = null;
	public void setOnItemClickListener(IonItemClickedListener listener) {
		_listener = listener;
	}
	/***
	* 绑定长按监听器
	 */
	private IonItemLongClickListener long_listener = null;
	public void setOnItemLongClickListener(
			IonItemLongClickListener listener) {
		long_listener = listener;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Defaults the adapter context to the host activity; a later three-argument setData can
		// replace it.
		context = this.getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInflater = inflater;
		picturePicker_layout = inflater.inflate(
				R.layout.picturepicker_fragment_layout, null);
		gridView = (GridView) picturePicker_layout
				.findViewById(R.id.picturepicker_gridView);

		// An empty or missing list leaves the grid with no adapter until setData is called after
		// the view exists.
		if (datas != null && datas.size() > 0) {
			updateView();
		}

		return picturePicker_layout;
	}

	/***
	* 更新GridView的视图
	 */
	public void updateView() {
		// The key array and the id array pair by position, so each map value goes to the view with
		// the same index; gridView must already exist.
		PicturePickerAdapter adp = new PicturePickerAdapter(
				context,
				datas,
				R.layout.picturepicker_item,
				new String[] { "picture_picker_imv",
						"picture_picker_choose_imv",
						"picture_picker_tv" }, new int[] {
						R.id.picture_picker_imv,
						R.id.picture_picker_choose_imv,R.id.picture_picker_tv});

		adp.setViewMode(PicturePickerAdapter.MODE_PICK_ROOM_SCENE);

		gridView.setAdapter(adp);
		adp.setItemClickListener(this);
		adp.setItemLongClickListener(this);
		adp.notifyDataSetChanged();
	}

	
	/*
	 * 点击时把被点击的条目分派给监听器
	 */
	@Override
	public void onItemClicked(int index, View arg) {
		if (_listener != null) {
			// Clicks are dropped while no listener is set.
			_listener.onItemClicked(this, index, identify);
		}
	}

	/*
	 * 长按时把被长按的条目分派给监听器
	 */
	@Override
	public void onItemLongClicked(int index, View arg) {
		if (long_listener != null) {
			long_listener.onItemLongClicked(this, index, identify);
		}

	}

	/***
	 * 条目点击监听器
	 * 
	 */
	public interface IonItemClickedListener
	{
		void onItemClicked(Fragment fragment, int index, int identify);
	}
	public interface IonItemLongClickListener{
		void onItemLongClicked(Fragment fragment, int index, int identify);
	}
}
