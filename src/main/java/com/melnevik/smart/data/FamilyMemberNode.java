package com.melnevik.smart.data;

/**
 * A member of a device's group: the user, the group (the device GUID), whether the user is the
 * admin ("1") or not ("0"), the relation text and the phone number.
 */
public class FamilyMemberNode {
	private String userName = "";
	private String groupName = "";
	private String isAdmin = "0";
	private String relation = "";
	private String cellphone = "";

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getIsAdmin() {
		return isAdmin;
	}

	public void setIsAdmin(String isAdmin) {
		this.isAdmin = isAdmin;
	}

	public String getRelation() {
		return relation;
	}

	public void setRelation(String relation) {
		this.relation = relation;
	}

	public String getCellphone() {
		return cellphone;
	}

	public void setCellphone(String cellphone) {
		this.cellphone = cellphone;
	}
}
