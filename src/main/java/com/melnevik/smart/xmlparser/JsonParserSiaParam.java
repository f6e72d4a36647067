/*
 * Converts SIA reporting settings between the host's nine-field array and a SiaParam, using one
 * fixed order for both reading and writing.
 */
package com.melnevik.smart.xmlparser;

import com.melnevik.smart.data.SiaParam;

import org.json.JSONArray;

/** SIA settings: [cmd,[enable,encryption,ip,port,account,receiver,prefix,aesKey,eventFlag]]. */
public class JsonParserSiaParam {
	public SiaParam getSiaParam(String json) throws Exception {
		JSONArray a = new JSONArray(json).getJSONArray(1);
		SiaParam p = new SiaParam();
		// The two switches are true only for 1; the port is read as a number, and the other fields
		// stay text.
		p.enable = a.getInt(0) == 1;
		p.enableEncryption = a.getInt(1) == 1;
		p.CSR_IP_Addr = a.getString(2);
		p.CSR_port = a.getInt(3);
		p.account = a.getString(4);
		p.receiver = a.getString(5);
		p.prefix = a.getString(6);
		p.aeskey = a.getString(7);
		p.eventFlag = a.getString(8);
		return p;
	}

	public static String buildSiaParamJson(int cmd, SiaParam p) {
		// Writes the switches as 1 or 0, so getSiaParam reads the same values back.
		JSONArray a = new JSONArray().put(p.enable ? 1 : 0).put(p.enableEncryption ? 1 : 0).put(p.CSR_IP_Addr)
				.put(p.CSR_port).put(p.account).put(p.receiver).put(p.prefix).put(p.aeskey).put(p.eventFlag);
		return new JSONArray().put(cmd).put(a).toString();
	}
}
