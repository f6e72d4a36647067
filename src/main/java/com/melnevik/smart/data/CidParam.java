package com.melnevik.smart.data;

/** The host's Contact ID alarm-centre settings. */
public class CidParam {
	public boolean enable;
	public String phone1 = "";
	public String phone2 = "";
	public String account = "";
	public String eventFlag = "";
}
