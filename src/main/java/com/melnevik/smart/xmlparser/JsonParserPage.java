package com.melnevik.smart.xmlparser;

import org.json.JSONArray;
import org.json.JSONException;

/** A page the host answers: [cmd,[[sum,start,count],item,...]]; the header of the last page read. */
public class JsonParserPage {
	private int sumNumber = 0;
	private int startNumber = 0;
	private int count = 0;

	/** The page's payload; its items are at 1 to getCount(). */
	protected JSONArray page(String json) throws JSONException {
		JSONArray page = new JSONArray(json).getJSONArray(1);
		JSONArray head = page.getJSONArray(0);
		sumNumber = head.getInt(0);
		startNumber = head.getInt(1);
		count = head.getInt(2);
		return page;
	}

	public int getSumCount() {
		return sumNumber;
	}

	public int getStartIndex() {
		return startNumber;
	}

	public int getCount() {
		return count;
	}
}
