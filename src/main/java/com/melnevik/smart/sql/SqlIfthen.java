/*
 * Converts each Ifthen to JSON text with JsonParserIfthenList.ruleRecord for the rules table and
 * back with parseRule on read, keyed by the rule's index.
 */
package com.melnevik.smart.sql;

import android.content.Context;

import com.melnevik.smart.data.Ifthen;
import com.melnevik.smart.xmlparser.JsonParserIfthenList;

import java.util.ArrayList;
import java.util.List;

/** The stored if-then rules of a user's hosts. */
public class SqlIfthen {
	private final RecordTable table;

	public SqlIfthen(Context context, String userId) {
		table = new RecordTable(context, "rules", userId);
	}

	public List<Ifthen> getIfttts(String guid) {
		List<Ifthen> rules = new ArrayList<Ifthen>();
		for (String record : table.get(guid))
			rules.add(JsonParserIfthenList.parseRule(record));
		return rules;
	}

	/**
	 * Replaces every stored rule of the host in one transaction. Each rule's index goes into idx,
	 * so a later read returns the rules in index order.
	 */
	public void resetIfthenList(List<Ifthen> rules, String guid) {
		List<String> records = new ArrayList<String>();
		List<Integer> indexes = new ArrayList<Integer>();
		for (Ifthen r : rules) {
			records.add(JsonParserIfthenList.ruleRecord(r).toString());
			indexes.add(r.index);
		}
		table.reset(records, indexes, guid);
	}

	/**
	 * Replaces any stored rule with the same index.
	 */
	public void insertIfttt(Ifthen rule, String guid) {
		table.insert(rule.index, JsonParserIfthenList.ruleRecord(rule).toString(), guid);
	}

	/**
	 * Only rule.index picks the row.
	 */
	public void deleteIfthen(Ifthen rule, String guid) {
		table.delete(rule.index, guid);
	}
}
