package com.melnevik.smart.data;

/** A person enrolled on a fingerprint lock: the lock's number for the person and the name. */
public class FingerPrintName {
	public int index;
	public String name = "";
}
