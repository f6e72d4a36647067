package com.melnevik.smart.data;

import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smarthome.R;

/**
 * A refusal from the host: why (nReason: 1 the list changed, 2 in use, 3 open), what kind of item (nType: 1
 * device, 2 sensor, 3 room, 4 scene, 5 ifttt) and which one (nNumber).
 */
public class OperationError {
	public int nReason;
	public int nType;
	public int nNumber;

	private static final int[] TYPE_NAMES = { R.string.err_type_unknown, R.string.err_type_device,
			R.string.err_type_sensor, R.string.err_type_room, R.string.err_type_scene,
			R.string.err_type_ifttt };
	private static final int[] REASONS = { R.string.err_reason_unknown, R.string.err_reason_sync,
			R.string.err_reason_inuse, R.string.err_reason_open };

	@Override
	public String toString() {
		int type = nType >= 0 && nType < TYPE_NAMES.length ? TYPE_NAMES[nType] : TYPE_NAMES[0];
		int reason = nReason >= 0 && nReason < REASONS.length ? REASONS[nReason] : REASONS[0];
		MyAppContext app = MyAppContext.getInstance();
		return app.getString(reason, app.getString(type), nNumber);
	}
}
