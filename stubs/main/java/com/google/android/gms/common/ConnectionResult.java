package com.google.android.gms.common;

/** Stand-in for Play services' result codes (no Play services here): the one code the app reads. */
public class ConnectionResult {
	public static final int SUCCESS = 0;
}
