/*
 * Turns the host's three-number error array into an OperationError.
 */
package com.melnevik.smart.xmlparser;

import com.melnevik.smart.data.OperationError;

import org.json.JSONArray;
import org.json.JSONException;

/** A host's refusal, the text after "error": [reason,type,number]. */
public class JsonParserError {
	public static OperationError getErrMessage(String json) throws JSONException {
		// A missing or non-numeric entry makes getInt throw JSONException, which passes to the
		// caller.
		JSONArray a = new JSONArray(json);
		OperationError err = new OperationError();
		err.nReason = a.getInt(0);
		err.nType = a.getInt(1);
		err.nNumber = a.getInt(2);
		return err;
	}
}
