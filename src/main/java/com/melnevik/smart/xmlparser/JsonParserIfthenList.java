/*
 * Reads a page of rules from the host into Ifthen objects and writes rules back as commands.
 * parseRule and ruleRecord are inverses over the same fifteen positions, so both must change
 * together. The String form of parseRule reads a record kept elsewhere, and the builders wrap
 * either ruleRecord or just the rule index in [cmd,[...]].
 */
package com.melnevik.smart.xmlparser;

import com.melnevik.smart.data.Ifthen;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Rules on the wire: a rule is [index,name,enable,ifType,ifSensorId,ifData,thenType,thenDevId,
 * thenDevNodeId,thenCmdId,thenTimeout,thenTimeoutCmdId,timerHour,timerMinute,timerFlag]; a page
 * is [cmd,[[sum,start,count],rule,...]].
 */
public class JsonParserIfthenList extends JsonParserPage {
	public List<Ifthen> parserXml(String json) throws Exception {
		JSONArray page = page(json);
		List<Ifthen> rules = new ArrayList<Ifthen>();
		// Rules start at page position 1; the header at 0 gives the count.
		for (int i = 1; i <= getCount(); i++)
			rules.add(parseRule(page.getJSONArray(i)));
		return rules;
	}

	/** A stored record; a broken one gives an empty rule. */
	public static Ifthen parseRule(String record) {
		try {
			return parseRule(new JSONArray(record));
		} catch (JSONException e) {
			// A record that is not valid JSON or lacks a field gives a fresh Ifthen instead of an
			// exception.
			return new Ifthen();
		}
	}

	static Ifthen parseRule(JSONArray a) throws JSONException {
		Ifthen r = new Ifthen();
		r.index = a.getInt(0);
		r.name = a.getString(1);
		r.enable = a.getInt(2);
		r.ifType = a.getInt(3);
		r.ifSensorId = a.getInt(4);
		r.ifData = a.getInt(5);
		r.thenType = a.getInt(6);
		r.thenDevId = a.getInt(7);
		r.thenDevNodeId = a.getInt(8);
		r.thenCmdId = a.getInt(9);
		r.thenTimeout = a.getInt(10);
		r.thenTimeoutCmdId = a.getInt(11);
		r.timerHour = a.getInt(12);
		r.timerMinute = a.getInt(13);
		r.timerFlag = a.getInt(14);
		return r;
	}

	public static JSONArray ruleRecord(Ifthen r) {
		return new JSONArray().put(r.index).put(r.name).put(r.enable).put(r.ifType).put(r.ifSensorId).put(r.ifData)
				.put(r.thenType).put(r.thenDevId).put(r.thenDevNodeId).put(r.thenCmdId).put(r.thenTimeout)
				.put(r.thenTimeoutCmdId).put(r.timerHour).put(r.timerMinute).put(r.timerFlag);
	}

	public static String buildAddOrSetIfthen(int cmd, Ifthen rule) {
		// The record is wrapped once more, giving [cmd,[[index,name,...]]]; the same form serves
		// both adding and changing a rule.
		return new JSONArray().put(cmd).put(new JSONArray().put(ruleRecord(rule))).toString();
	}

	public static String buildDelIfthen(int cmd, Ifthen rule) {
		// Deleting sends only the index: [cmd,[index]].
		return new JSONArray().put(cmd).put(new JSONArray().put(rule.index)).toString();
	}
}
