/*
 * Builds the requests that read a range of a lock's person names or rename one person. It also
 * turns the host's answer page into FingerPrintName objects, using the header that JsonParserPage
 * reads.
 */
package com.melnevik.smart.xmlparser;

import com.melnevik.smart.data.FingerPrintName;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/** The persons of a fingerprint lock: [cmd,[[sum,start,count],[index,name],...]]. */
public class JsonParserFingerPrintLock extends JsonParserPage {
	public static String buildGetFPLockPersonName(int cmd, int lock, int start, int end) {
		// The arguments go as [lock,start,end] inside [cmd,...].
		return new JSONArray().put(cmd).put(new JSONArray().put(lock).put(start).put(end)).toString();
	}

	public static String buildSetFPLockPersonName(int cmd, int lock, int person, String name) {
		return new JSONArray().put(cmd).put(new JSONArray().put(lock).put(person).put(name)).toString();
	}

	public List<FingerPrintName> getFPLockNameList(String json) throws Exception {
		JSONArray page = page(json);
		List<FingerPrintName> names = new ArrayList<FingerPrintName>();
		// Entries sit at 1 to the header's count, after the header at 0; a count larger than the
		// entries present makes getJSONArray throw.
		for (int i = 1; i <= getCount(); i++) {
			FingerPrintName n = new FingerPrintName();
			n.index = page.getJSONArray(i).getInt(0);
			n.name = page.getJSONArray(i).getString(1);
			names.add(n);
		}
		return names;
	}
}
