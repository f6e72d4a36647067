package com.melnevik.smart.xmlparser;

import org.json.JSONArray;

/** The index a host gives a new item: [cmd,[index]]. */
public class JsonParserReturnIndex {
	/** The index, or -1 when the answer holds none. */
	public static int getIndex(String json) {
		try {
			return new JSONArray(json).getJSONArray(1).getInt(0);
		} catch (Exception e) {
			return -1;
		}
	}
}
