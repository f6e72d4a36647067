/*
 * Tests of the app's JSON and XML parsers and builders, mostly as round trips in which a record is
 * built or parsed and then read back field by field. Host messages are arrays of a message number
 * and a body. List bodies start with a header of three numbers, whose last number matches the
 * count of records that follow. Server XML goes through XmlParserBySax, and DeviceSensor's flag
 * packing and Parcelable support are checked alongside.
 */
package com.melnevik.smart;

import static org.junit.Assert.*;

import android.os.Parcel;

import com.melnevik.smart.data.CommunityStoreInfo;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.data.FamilyMemberNode;
import com.melnevik.smart.data.FingerPrintName;
import com.melnevik.smart.data.Hotspot;
import com.melnevik.smart.data.Ifthen;
import com.melnevik.smart.data.OperationError;
import com.melnevik.smart.data.Scene;
import com.melnevik.smart.data.SceneAction;
import com.melnevik.smart.xmlparser.AlarmCenterConfig;
import com.melnevik.smart.xmlparser.JsonParserCenterConfig;
import com.melnevik.smart.xmlparser.JsonParserCommunityStoreInfo;
import com.melnevik.smart.xmlparser.JsonParserError;
import com.melnevik.smart.xmlparser.JsonParserFingerPrintLock;
import com.melnevik.smart.xmlparser.JsonParserHistoryLog;
import com.melnevik.smart.xmlparser.JsonParserHotspot;
import com.melnevik.smart.xmlparser.JsonParserIfthenList;
import com.melnevik.smart.xmlparser.JsonParserPeripheralList;
import com.melnevik.smart.xmlparser.JsonParserReturnIndex;
import com.melnevik.smart.xmlparser.JsonParserSceneList;
import com.melnevik.smart.xmlparser.XmlParserBySax;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class ParserRulesTest {
	/**
	 * Wraps the string's bytes, in the platform charset, as the stream the SAX parser reads.
	 */
	private static ByteArrayInputStream in(String s) {
		return new ByteArrayInputStream(s.getBytes());
	}

	@Test
	public void configAndAutoArmRoundTrip() throws Exception {
		JsonParserCenterConfig p = new JsonParserCenterConfig();
		// Body positions 1, 2, 3, 6 and 9 hold arm delay, alarm delay, backlight time, ring time
		// and time zone; the time zone may be negative.
		AlarmCenterConfig c = p.getConfig("[106,[180,10,20,30,2,1,45,3,0,-60,2]]");
		assertEquals(10, c.getArmDelay());
		assertEquals(20, c.getAlarmDelay());
		assertEquals(30, c.getbklTime());
		assertEquals(45, c.getCallInRingTime());
		assertEquals(-60, c.getTimezone());
		// Building with another number keeps the body and replaces only the leading number.
		assertEquals("[107,[180,10,20,30,2,1,45,3,0,-60,2]]", JsonParserCenterConfig.buildConfigXml(107, c));
		List<AlarmCenterConfig.Timeralm> t = p.getAutoArm("[115,[[129,7,30,22,5],[0,0,0,0,0],[0,0,0,0,0]]]");
		// time1 is in minutes: 7 * 60 + 30 = 450.
		assertEquals(450, t.get(0).time1);
		assertEquals("[109,[[129,7,30,22,5],[0,0,0,0,0],[0,0,0,0,0]]]", JsonParserCenterConfig.buildAutoArm(109, t));
		assertEquals(Integer.valueOf(1), JsonParserCenterConfig.getNoticeFlag(JsonParserCenterConfig.buildNoticeFlagXml(113, 1)));
	}

	@Test
	public void peripheralPagesCrcsAndCommands() throws Exception {
		JsonParserPeripheralList p = new JsonParserPeripheralList();
		List<DeviceSensor> list = p.parserPeripheralList(
				"[138,[[12,11,2],[\"Lamp\",11,0,129,1,5,0,0,0,0,1],[\"Fan\",12,0,130,2,0,0,0,0,0,2]]]");
		assertEquals(2, list.size());
		// The header [12,11,2] gives a total of 12 and a start index of 11, followed by two
		// records.
		assertEquals(12, p.getSumCount());
		assertEquals(11, p.getStartIndex());
		assertEquals("Fan", list.get(1).name);
		assertEquals(130, list.get(1).type);
		assertEquals(2, list.get(1).node);
		// parserCrc returns the string at the given index and null past the end. parserCrcs leaves
		// missing slots null.
		assertEquals("b", p.parserCrc("[160,[\"a\",\"b\",\"c\",\"d\",\"e\",\"f\"]]", 1));
		assertNull(p.parserCrc("[160,[\"a\"]]", 5));
		assertNull(p.parserCrcs("[160,[\"a\",\"b\"]]")[2]);
		// The arguments (4, 2, 1) come out as [4,1,2], with the last two swapped.
		assertEquals("[137,[4,1,2]]", JsonParserPeripheralList.buildControlDevice(137, 4, 2, 1));
		DeviceSensor d = list.get(0);
		d.rx = 3;
		d.priv = "p";
		// The record is the eleven parsed fields, then rx, a 0, and priv.
		assertEquals("[140,[\"Lamp\",11,0,129,1,5,0,0,0,0,1,3,0,\"p\"]]", JsonParserPeripheralList.buildSetSingleDeviceJson(140, d));
	}

	@Test
	public void deviceSensorKeepsLineStatusBesideFlagsAndCrossesAParcel() {
		DeviceSensor s = new DeviceSensor();
		s.userFlag = 0x10 | 0x200;
		// Line status sits in bits 5 and 6 (mask 0x60). Setting 2 after 3 replaces the field
		// rather than adding to it, and the other bits, 0x210, are left as they were.
		s.setLineStatus(3);
		s.setLineStatus(2);
		assertEquals(2, s.getLineStatus());
		assertEquals(0x210, s.userFlag & ~0x60);
		s.name = "Hall";
		s.index = 7;
		// Rewinding to position 0 before reading through CREATOR makes the read start at the
		// written data.
		Parcel parcel = Parcel.obtain();
		s.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		DeviceSensor back = DeviceSensor.CREATOR.createFromParcel(parcel);
		assertEquals("Hall", back.name);
		assertEquals(7, back.index);
		assertEquals(s.userFlag, back.userFlag);
	}

	@Test
	public void serverXmlForDevicesAndMembers() {
		XmlParserBySax x = new XmlParserBySax();
		List<FamilyMemberNode> m = x.parseFamilyList(in(
				"<group name=\"G1\"><user name=\"a&amp;b\" admin=\"1\" relation=\"dad\" phone=\"139\"/><user name=\"c\" admin=\"0\"/></group>"));
		assertEquals(2, m.size());
		assertEquals("G1", m.get(1).getGroupName());
		assertEquals("a&b", m.get(0).getUserName());
		assertEquals("1", m.get(0).getIsAdmin());
		assertEquals("0", m.get(1).getIsAdmin());
		assertEquals("", m.get(1).getRelation());
		assertEquals("G7", x.parseOneDeviceXml(in("<device id=\"G7\" name=\"Flat\" online=\"0\"/>")).getGUID());
		assertEquals("0", x.parseOneDeviceXml(in("<device id=\"G7\" name=\"Flat\" online=\"0\"/>")).getOnline());
		assertNull(x.parseFamilyList(in("<group>")));
		assertTrue(x.parseDeviceList(in("<devices></devices>")).isEmpty());
	}

	@Test
	public void hostRecordsBuiltAndReadBack() throws Exception {
		Scene scene = new Scene();
		scene.index = 3;
		scene.name = "Night";
		scene.actions.add(new SceneAction(2, 1, 0, 30, 1));
		String set = JsonParserSceneList.buildSetSceneXml(148, scene);
		JsonParserSceneList scenes = new JsonParserSceneList();
		// The built scene's body is placed after the header [4,3,1], so parsing recovers the scene
		// and a total of 4.
		Scene back = scenes.parserXml("[146,[[4,3,1]," + new org.json.JSONArray(set).getJSONArray(1) + "]]").get(0);
		assertEquals("Night", back.name);
		assertEquals(1, back.actionNum);
		assertEquals(30, back.actions.get(0).timeout);
		assertEquals(4, scenes.getSumCount());
		Ifthen rule = new Ifthen();
		rule.ifType = 2;
		rule.timerHour = 22;
		rule.timerFlag = 0x41;
		Ifthen ruleBack = JsonParserIfthenList.parseRule(JsonParserIfthenList.ruleRecord(rule).toString());
		assertEquals(22, ruleBack.timerHour);
		assertEquals(0x41, ruleBack.timerFlag);
		// A new rule's index is 0, so its delete message is [151,[0]].
		assertEquals("[151,[0]]", JsonParserIfthenList.buildDelIfthen(151, rule));
		// Header [2,1,2] is followed by two records; the second record's index is 3 even though
		// its name is empty.
		List<FingerPrintName> persons = new JsonParserFingerPrintLock().getFPLockNameList("[167,[[2,1,2],[1,\"Ann\"],[3,\"\"]]]");
		assertEquals(3, persons.get(1).index);
		assertEquals("[168,[5,3,\"Bo\"]]", JsonParserFingerPrintLock.buildSetFPLockPersonName(168, 5, 3, "Bo"));
		OperationError err = JsonParserError.getErrMessage("[2,1,7]");
		assertEquals(7, err.nNumber);
		assertEquals(9, JsonParserReturnIndex.getIndex("[134,[9]]"));
		// An empty reply gives -1.
		assertEquals(-1, JsonParserReturnIndex.getIndex(""));
		Hotspot h = new Hotspot();
		h.password = "12345678";
		h.gprson = true;
		h.apnauth = 2;
		Hotspot hBack = new JsonParserHotspot().getHotspot(JsonParserHotspot.buildSetHotspot(213, h));
		assertTrue(hBack.gprson);
		// Flags left unset stay false through the round trip, and flags that were set stay true.
		assertFalse(hBack.open);
		assertEquals(2, hBack.apnauth);
		JsonParserHistoryLog history = new JsonParserHistoryLog();
		history.getLogList("[200,[[13,13,1],[2,0,0,1,\"\",1765000000]]]");
		// isDownloadAll is true after header [13,13,1] and false after [13,1,1].
		assertTrue(history.isDownloadAll());
		history.getLogList("[200,[[13,1,1],[2,0,0,1,\"\",1765000000]]]");
		assertFalse(history.isDownloadAll());
	}

	@Test
	public void communityPageAndHostRefusalText() throws Exception {
		JsonParserCommunityStoreInfo p = new JsonParserCommunityStoreInfo();
		List<CommunityStoreInfo> list = p.getCommunityStoreInfo("[0,[[3,2,1],[\"Water off\",\"2026-12-01\",0]]]");
		assertEquals(1, list.size());
		assertEquals("Water off", list.get(0).content);
		// The host id comes first, so the arguments (0, 10, G1) give [G1,0,10].
		assertEquals("[\"G1\",0,10]", JsonParserCommunityStoreInfo.BuildAskCommunityStoreInfoJson(0, 10, "G1"));
		OperationError e = new OperationError();
		e.nReason = 2;
		e.nType = 4;
		e.nNumber = 3;
		// With reason 2, type 4 names a scene. Type 9 gives text that starts with Item and the
		// number.
		assertEquals("Scene 3 is in use", e.toString());
		e.nType = 9;
		assertTrue(e.toString().startsWith("Item 3"));
	}
}
