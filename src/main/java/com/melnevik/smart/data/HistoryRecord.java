package com.melnevik.smart.data;

/** A history row as shown: its text, its time (seconds since 1970) and whether it was read. */
public class HistoryRecord {
	public boolean isRead;
	public long timeSince1970;
	public String record = "";
}
