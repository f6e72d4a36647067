/*
 * Builds DeviceAttr objects from a device-type XML table, one for each <device> element in
 * document order. Numeric attributes go through num, and the trimmed texts of each element's
 * <action> children become its actions array.
 */
package com.melnevik.smart.xmlparser;

import com.melnevik.smart.data.DeviceAttr;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the device-type table (assets config/iwtdev.xml): one <device> element a model, its
 * codes as attributes and its actions as <action>Name=cmd</action> children.
 */
public class XmlParserDeviceConfigDoc {

	public XmlParserDeviceConfigDoc() {
	}

	public List<DeviceAttr> parserDeviceConfigDoc(InputStream is) throws IOException {
		List<DeviceAttr> list = new ArrayList<DeviceAttr>();
		NodeList devices;
		try {
			// Any parser failure, malformed XML included, is rethrown as IOException, so callers
			// handle a single exception type.
			devices = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is)
					.getElementsByTagName("device");
		} catch (Exception e) {
			throw new IOException(e);
		}
		for (int i = 0; i < devices.getLength(); i++) {
			Element d = (Element) devices.item(i);
			// Collects <action> elements at any depth under this device, in document order.
			NodeList acts = d.getElementsByTagName("action");
			String[] actions = new String[acts.getLength()];
			for (int j = 0; j < actions.length; j++)
				actions[j] = acts.item(j).getTextContent().trim();
			list.add(new DeviceAttr(d.getAttribute("company"), num(d, "type"), num(d, "subtype"),
					num(d, "layout"), num(d, "baudrate"), num(d, "protocol"), num(d, "node"),
					num(d, "readwrite"), num(d, "comparemode"), d.getAttribute("name"),
					d.getAttribute("subname"), d.getAttribute("pic"), d.getAttribute("priv"),
					num(d, "rx"), num(d, "tx"), num(d, "hastimeout"), actions));
		}
		return list;
	}

	/** An absent attribute counts as 0. */
	private static int num(Element e, String name) {
		String v = e.getAttribute(name);
		// Integer.decode accepts prefixes, so type="0x84" gives 132. Text it cannot read throws
		// NumberFormatException, which is not wrapped.
		return v.isEmpty() ? 0 : Integer.decode(v);
	}
}
