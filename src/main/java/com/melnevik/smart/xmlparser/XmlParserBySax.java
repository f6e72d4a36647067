/*
 * Each public method runs a SAX parse with its own handler, which fills a list from element
 * attributes, and parse reports whether the text was read through. parseOneDeviceXml reuses the
 * device-list parse and keeps only the first device. A failed parse returns null even when some
 * items were already collected.
 */
package com.melnevik.smart.xmlparser;

import android.util.Log;

import com.melnevik.smart.data.DeviceNode;
import com.melnevik.smart.data.FamilyMemberNode;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads what the cloud server sends as XML: the device list (<devices><device id name
 * online/>...</devices>), one device (the bind answer, a single <device/>) and a device's members
 * (<group name="GUID"><user name admin relation phone/>...</group>). A text that does not parse
 * gives null.
 */
public class XmlParserBySax {

	public XmlParserBySax() {
	}

	public List<DeviceNode> parseDeviceList(InputStream in) {
		final List<DeviceNode> list = new ArrayList<DeviceNode>();
		boolean ok = parse(in, new DefaultHandler() {
			@Override
			public void startElement(String uri, String local, String qName, Attributes a) {
				// Matches device elements at any depth; qName is the element name as written
				// because the default factory is not namespace-aware.
				if (qName.equals("device")) {
					DeviceNode node = new DeviceNode();
					// The id is taken as given and can be null when missing, unlike the other
					// attributes, which fall back to an empty string.
					node.setGUID(a.getValue("id"));
					node.setDeviceName(value(a, "name"));
					// Only "1" counts as online; a missing or other value becomes "0".
					node.setOnline(value(a, "online").equals("1") ? "1" : "0");
					list.add(node);
				}
			}
		});
		return ok ? list : null;
	}

	public DeviceNode parseOneDeviceXml(InputStream in) {
		List<DeviceNode> list = parseDeviceList(in);
		// Null both when the text did not parse and when it held no device.
		return list == null || list.isEmpty() ? null : list.get(0);
	}

	public List<FamilyMemberNode> parseFamilyList(InputStream in) {
		final List<FamilyMemberNode> list = new ArrayList<FamilyMemberNode>();
		boolean ok = parse(in, new DefaultHandler() {
			// The group name carries over to every user that follows until the next group; users
			// before any group get "".
			String group = "";

			@Override
			public void startElement(String uri, String local, String qName, Attributes a) {
				if (qName.equals("group")) {
					group = value(a, "name");
				} else if (qName.equals("user")) {
					FamilyMemberNode m = new FamilyMemberNode();
					m.setGroupName(group);
					m.setUserName(value(a, "name"));
					// Only "1" marks an admin; a missing or other value becomes "0".
					m.setIsAdmin(value(a, "admin").equals("1") ? "1" : "0");
					m.setRelation(value(a, "relation"));
					m.setCellphone(value(a, "phone"));
					list.add(m);
				}
			}
		});
		return ok ? list : null;
	}

	private static String value(Attributes a, String name) {
		String v = a.getValue(name);
		// Missing attributes become "", so callers can use equals without a null check.
		return v == null ? "" : v;
	}

	private static boolean parse(InputStream in, DefaultHandler handler) {
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(in, handler);
			return true;
		} catch (Exception e) {
			// Any parser or stream error is logged and reported as false rather than thrown.
			Log.i("xml", "parse failed: " + e);
			return false;
		}
	}
}
