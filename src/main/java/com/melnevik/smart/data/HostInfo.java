package com.melnevik.smart.data;

/** A host as arming by SMS sees it: its name, SIM number and SMS password. */
public class HostInfo {
	private final String name;
	private final String number;
	private final String password;

	public HostInfo(String name, String number, String password) {
		this.name = name;
		this.number = number;
		this.password = password;
	}

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}

	public String getPassword() {
		return password;
	}
}
