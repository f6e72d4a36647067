package com.melnevik.smart.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The table of device models read from assets config/iwtdev.xml, limited to the models of the
 * app's company. Types below 0x80 are zone sensors, the others are devices; 0x7E (wired sensor)
 * and 0xFE (wired device) are the wired ones, every other type is wireless.
 */
public class DeviceTypes {
	private static final int DEVICE_TYPES = 0x80;
	private static final int WIRED = 0x7E;

	private List<DeviceAttr> all = new ArrayList<DeviceAttr>();
	private int companyFlag = 0;
	/** The models of the app's company, in file order; kept up to date by both setters. */
	private List<DeviceAttr> items = all;

	public DeviceTypes() {
	}

	public void setDeviceTypes(List<DeviceAttr> types) {
		all = types == null ? new ArrayList<DeviceAttr>() : types;
		select();
	}

	public void setCompanyFlag(int flag) {
		companyFlag = flag;
		select();
	}

	private void select() {
		List<DeviceAttr> list = new ArrayList<DeviceAttr>();
		for (DeviceAttr a : all) {
			if (companyFlag == 0 || (a.company & companyFlag) != 0)
				list.add(a);
		}
		items = list;
	}

	private ArrayList<String> typeNames(boolean sensors, boolean wirelessOnly) {
		ArrayList<String> names = new ArrayList<String>();
		for (DeviceAttr a : items) {
			if ((a.type < DEVICE_TYPES) != sensors)
				continue;
			if (wirelessOnly && (a.type & 0x7F) == WIRED)
				continue;
			if (!names.contains(a.name))
				names.add(a.name);
		}
		return names;
	}

	public ArrayList<String> getAllSensorTypeNames() {
		return typeNames(true, false);
	}

	public ArrayList<String> getWirelessSensorTypeNames() {
		return typeNames(true, true);
	}

	public ArrayList<String> getAllDeviceTypeNames() {
		return typeNames(false, false);
	}

	public ArrayList<String> getWirelessDeviceTypeNames() {
		return typeNames(false, true);
	}

	/** The sub type names of the type with this name. */
	public ArrayList<String> getDeviceSensorSubType(String typeName) {
		ArrayList<String> names = new ArrayList<String>();
		for (DeviceAttr a : items) {
			if (a.name.equals(typeName))
				names.add(a.subname);
		}
		return names;
	}

	public ArrayList<String> getDeviceSubTypes(int type) {
		return getDeviceSensorSubType(getNameByType(type));
	}

	/** Names for the sub nodes of a device with count nodes: "1" to count. */
	public ArrayList<String> getDevNodes(int count) {
		ArrayList<String> nodes = new ArrayList<String>();
		for (int i = 1; i <= count; i++)
			nodes.add(String.valueOf(i));
		return nodes;
	}

	public DeviceAttr getItemByType(int type, int subType) {
		for (DeviceAttr a : items) {
			if (a.type == type && a.subtype == subType)
				return a;
		}
		return null;
	}

	public DeviceAttr getItemByNameAndSubname(String name, String subname) {
		for (DeviceAttr a : items) {
			if (a.name.equals(name) && a.subname.equals(subname))
				return a;
		}
		return null;
	}

	/** The type's name, or "" for an unknown type. */
	public String getNameByType(int type) {
		for (DeviceAttr a : items) {
			if (a.type == type)
				return a.name;
		}
		return "";
	}

	public String getSubTypeName(int type, int subType) {
		DeviceAttr a = getItemByType(type, subType);
		return a == null ? "" : a.subname;
	}

	/** The type with this name, or -1. */
	public int getTypeByName(String name) {
		for (DeviceAttr a : items) {
			if (a.name.equals(name))
				return a.type;
		}
		return -1;
	}

	public int getSubTypeByName(String name, String subname) {
		DeviceAttr a = getItemByNameAndSubname(name, subname);
		return a == null ? -1 : a.subtype;
	}

	/** The picture under assets img/dev/; unknown models show "unknown.png". */
	public String getImgName(int type, int subType) {
		DeviceAttr a = getItemByType(type, subType);
		return a == null ? "unknown.png" : a.picname;
	}

	public String getImgName(String name, String subname) {
		DeviceAttr a = getItemByNameAndSubname(name, subname);
		return a == null ? "unknown.png" : a.picname;
	}

	/** The control screen's layout: 1 normal, 2 and 3 keys, 4 relays, 11 curtain. */
	public int getLayoutType(int type, int subType) {
		DeviceAttr a = getItemByType(type, subType);
		return a == null ? 1 : a.layoutType;
	}

	public boolean hasTimeOut(String name, String subname) {
		DeviceAttr a = getItemByNameAndSubname(name, subname);
		return a != null && a.hastimeout != 0;
	}

	public int getDeviceNodeNumber(int type, int subType) {
		DeviceAttr a = getItemByType(type, subType);
		return a == null ? 0 : a.node;
	}

	/** The model's action names, or null for an unknown model. */
	public String[] getCmdTypes(int type, int subType) {
		DeviceAttr a = getItemByType(type, subType);
		return a == null ? null : a.actions;
	}

	public int getActionId(int type, int subType, String actionName) {
		DeviceAttr a = getItemByType(type, subType);
		return a == null ? 0 : a.getActionCmd(actionName);
	}

	/** The position of the action with this command in getCmdTypes, or -1. */
	public int getActionIndex(int type, int subType, int cmd) {
		DeviceAttr a = getItemByType(type, subType);
		if (a != null) {
			for (int i = 0; i < a.actionCmds.length; i++) {
				if (a.actionCmds[i] == cmd)
					return i;
			}
		}
		return -1;
	}

	public String getActionName(int type, int subType, int cmd) {
		DeviceAttr a = getItemByType(type, subType);
		return a == null ? null : a.getActionName(cmd);
	}
}
