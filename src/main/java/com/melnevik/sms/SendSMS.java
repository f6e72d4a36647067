package com.melnevik.sms;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

/**
 * Sends an SMS command to a host's phone number; the result comes back as the
 * com.melnevik.action.ACTION_SMS_SEND broadcast.
 */
public class SendSMS {
	public static final String ACTION_SMS_SEND = "com.melnevik.action.ACTION_SMS_SEND";
	private final Context context;
	private final String number;

	public SendSMS(Context context, String name, String number, String password) {
		this.context = context;
		this.number = number;
	}

	public void send(String text) {
		Intent sent = new Intent(ACTION_SMS_SEND).setPackage(context.getPackageName());
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, sent, PendingIntent.FLAG_IMMUTABLE);
		SmsManager.getDefault().sendTextMessage(number, null, text, pi, null);
	}
}
