/*
 * Shows a paged list of community store records fetched from the server. onRefresh clears the list
 * and asks for records from index 0, while onLoad asks for the next page starting at the current
 * record count. Both call requestDataInfo, which downloads and parses one page on a new thread,
 * leaves it in m_tmpdata and m_resultSize, then posts a message code. onHandleMessage reads those
 * shared fields, appends the page to m_data (the list the adapter displays) and tells the list
 * view the load is finished.
 */
package com.melnevik.smart.activitys;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.melnevik.smart.adapters.CommunityStoreInfoAdapter;
import com.melnevik.smart.data.CommunityStoreInfo;
import com.melnevik.smart.widgets.MyListView;
import com.melnevik.smart.xmlparser.JsonParserCommunityStoreInfo;
import com.melnevik.smarthome.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import java.net.HttpURLConnection;

public class ShowCommunityInfoActivity extends BaseActivity implements MyListView.OnRefreshListener,
	AdapterView.OnItemClickListener, MyListView.OnLoadListener, View.OnClickListener{

	CommunityStoreInfoAdapter adapter = null;
	MyListView lv_info = null;
	TextView backtolast = null;
	TextView tv_title = null;
	
	List<CommunityStoreInfo> m_data = new ArrayList<CommunityStoreInfo>();
	/**
	 * Latest page parsed by the worker thread; it is read only in the DOWNLOAD_OK branch, after
	 * the worker has posted that code.
	 */
	List<CommunityStoreInfo> m_tmpdata;
	/**
	 * Offset of the first record requested; onLoad sets it to the current count, so after two full
	 * pages of 10 it is 20.
	 */
	int m_startIndex = 0;//start from 0, which means the first one.
	int PAGE_SIZE = 10;
	/**
	 * Size of the last parsed page, passed to the list view after a successful download.
	 */
	int m_resultSize = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_community_info);
		
		lv_info = (MyListView) findViewById(R.id.lv_info);
		backtolast  = (TextView) findViewById(R.id.backtolast);
		tv_title  = (TextView) findViewById(R.id.tv_title);
		
		lv_info.setPageSize(PAGE_SIZE);
		lv_info.setOnRefreshListener(this);
		lv_info.setOnLoadListener(this);
		lv_info.setOnItemClickListener(this);
		backtolast.setOnClickListener(this);

		adapter = new CommunityStoreInfoAdapter(this);
		// The adapter is given m_data itself, so appending to or clearing m_data and then calling
		// notifyDataSetChanged updates the display.
		adapter.setData(m_data);
		lv_info.setAdapter(adapter);
	}

	/**
	 * 从服务器端下载小区约报信息.
	 */
	private void requestDataInfo() {
		new Thread(new Runnable() {
			public void run() {
				// Without a current device no request is made, and the handler only ends the
				// list's loading state.
				if (MyAppContext.getInstance().getCurrentNode() == null) {
					handler.sendEmptyMessage(CUR_DEV_NULL);
					return;
				}
				// Reset before each request so a page from an earlier download is never appended
				// again.
				m_resultSize = 0;//reset
				m_tmpdata = null;
		
				String retStr;
				String devGUID = MyAppContext.getInstance()
						.getCurrentNode().getGUID();
				String askrange = JsonParserCommunityStoreInfo.BuildAskCommunityStoreInfoJson
						(m_startIndex, PAGE_SIZE, devGUID);//收小区超市数据

				// The JSON query built above is placed as the value of the json parameter.
				String strUrl = "http://" + Constant.SERVER_ADDR
						+ "/getinfor.php?json=" + askrange;

				retStr = downloadJson(strUrl);
				// downloadJson returns the text it collected, empty if nothing was read, so an
				// exception while parsing or sizing the result is what sends DOWNLOAD_FAIL.
				if (retStr != null) {
					JsonParserCommunityStoreInfo parser = new JsonParserCommunityStoreInfo();
					try {
						m_tmpdata = parser.getCommunityStoreInfo(retStr);
						m_resultSize = m_tmpdata.size();
						handler.sendEmptyMessage(DOWNLOAD_OK);
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(DOWNLOAD_FAIL);
					}
				}
			}
		}).start();
	}
	/**
	 * 下载url,取得返回字串.
	 * 
	 * @param urlStr
	 * @return 返回字串
	 */
	public String downloadJson(String urlStr) {
		// Lines are joined without separators, so the whole response becomes one string.
		StringBuffer sb = new StringBuffer();
		String line = null;
		BufferedReader buffer = null;
		try {

			// 创建一个url对象
			URL url = new URL(urlStr);
			// 创建一个Http连接
			HttpURLConnection urlConn = (HttpURLConnection) url
					.openConnection();
			// 使用IO流读取数据
			InputStream inputStream = urlConn.getInputStream();
			buffer = new BufferedReader(new InputStreamReader(inputStream));
			Log.i("http", "buffer:  " + buffer.toString());
			while ((line = buffer.readLine()) != null) {
				sb.append(line);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				buffer.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// On an exception this returns whatever was read before it, possibly an empty string.
		return sb.toString();
	}
	
	@Override
	public void onSendCmdAnswer(int errorCode, String deviceId,
			String extraData, short cmdId, short cmdIdx) {
		
	}

	private static final int CUR_DEV_NULL = 0;
	private static final int DOWNLOAD_FAIL = 1;
	private static final int DOWNLOAD_OK = 2;
	@Override
	public void onHandleMessage(Message msg) {
		switch (msg.what) {	
				case CUR_DEV_NULL:
					MyAppContext.makeToast(R.string.no_device);
					lv_info.onLoadComplete();
					break;
				case DOWNLOAD_FAIL:
					MyAppContext.makeToast(R.string.fail);
					lv_info.onLoadComplete();
					lv_info.setResultSize(PAGE_SIZE);
					break;
				// The new page is appended to the records already shown; onRefresh empties them
				// first. For example, a page of 7 records gives setResultSize(7), while a full
				// page gives 10.
				case DOWNLOAD_OK:
					MyAppContext.makeToast(R.string.ok);

					//追加与清空模式
					m_data.addAll(m_tmpdata);

					adapter.notifyDataSetChanged();
					lv_info.onLoadComplete();
					lv_info.setResultSize(m_resultSize);
					break;
			}
	}

	@Override
	public void onLoad() {
		// The current count is the index of the next record to fetch, e.g. 10 records shown means
		// the request starts at 10.
		m_startIndex = m_data.size();//当前数量即下一个将被插入的.
		requestDataInfo();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
	}

	@Override
	public void onRefresh() {
		//清空模式为刷新.
		m_data.clear();
		// The list is cleared and redrawn at once, before the new first page arrives.
		adapter.notifyDataSetChanged();
		m_startIndex = 0;//清空模式,从头开始.
		requestDataInfo();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.backtolast:
			finish();
			break;
		}
	}


}
