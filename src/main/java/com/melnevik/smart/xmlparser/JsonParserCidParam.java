/*
 * Converts Contact ID settings between the host's JSON array and a CidParam, reading and writing
 * the five fields in the same order.
 */
package com.melnevik.smart.xmlparser;

import com.melnevik.smart.data.CidParam;

import org.json.JSONArray;

/** Contact ID settings: [cmd,[enable,phone1,phone2,account,eventFlag]]. */
public class JsonParserCidParam {
	public CidParam getCidParam(String json) throws Exception {
		JSONArray a = new JSONArray(json).getJSONArray(1);
		CidParam p = new CidParam();
		// Only 1 means enabled; 0 or any other number reads as false.
		p.enable = a.getInt(0) == 1;
		p.phone1 = a.getString(1);
		p.phone2 = a.getString(2);
		p.account = a.getString(3);
		p.eventFlag = a.getString(4);
		return p;
	}

	public static String buildCidParam(int cmd, CidParam p) {
		// Writes enable back as 1 or 0, the form getCidParam reads.
		JSONArray a = new JSONArray().put(p.enable ? 1 : 0).put(p.phone1).put(p.phone2).put(p.account).put(p.eventFlag);
		return new JSONArray().put(cmd).put(a).toString();
	}
}
