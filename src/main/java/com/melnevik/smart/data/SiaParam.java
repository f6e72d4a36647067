/*
 * Holds the host's SIA alarm-centre settings as plain public fields that default to false, zero or
 * an empty string.
 */
package com.melnevik.smart.data;

/** The host's SIA IP alarm-centre settings. */
public class SiaParam {
	public boolean enable;
	public boolean enableEncryption;
	public String CSR_IP_Addr = "";
	public int CSR_port;
	public String account = "";
	public String receiver = "";
	public String prefix = "";
	public String aeskey = "";
	public String eventFlag = "";
}
