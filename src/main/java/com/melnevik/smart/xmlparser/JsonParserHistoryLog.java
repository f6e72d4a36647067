/*
 * Builds the request for a range of log entries and reads an answer page into HistoryLog objects,
 * remembering after each page whether the log has been read to its end.
 */
package com.melnevik.smart.xmlparser;

import com.melnevik.smart.data.HistoryLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/** A page of a host's log: [cmd,[[sum,start,count],[type,p1,p2,p3,sensorName,time],...]], newest first. */
public class JsonParserHistoryLog extends JsonParserPage {
	private boolean downloadAll = false;

	public static String buildAskHistory(int cmd, int start, int end) {
		// Asks with the same [cmd,...] range form as the peripheral list.
		return JsonParserPeripheralList.buildAskPeripheralList(cmd, start, end);
	}

	public List<HistoryLog> getLogList(String json) throws Exception {
		JSONArray page = page(json);
		int count = getCount();
		List<HistoryLog> logs = new ArrayList<HistoryLog>();
		for (int i = 1; i <= count; i++) {
			JSONArray e = page.getJSONArray(i);
			HistoryLog log = new HistoryLog();
			log.type = e.getInt(0);
			log.param1 = e.getInt(1);
			log.param2 = e.getInt(2);
			log.param3 = e.getInt(3);
			log.sensorName = e.getString(4);
			log.timeSince1970 = e.getLong(5);
			logs.add(log);
		}
		// Set only after every entry is read, so a page that fails to parse leaves the previous
		// value. With sum 25, start 21 and count 5, 26 > 25 gives true; start 11 and count 10 give
		// 21, which is false.
		downloadAll = getStartIndex() + count > getSumCount();
		return logs;
	}

	/** Whether the last page read reached the end of the log. */
	public boolean isDownloadAll() {
		return downloadAll;
	}
}
