package com.melnevik.smart.data;

/** A list row: a text and a picture resource. */
public class StringImageHolder {
	public String name = "";
	public int resId;
}
