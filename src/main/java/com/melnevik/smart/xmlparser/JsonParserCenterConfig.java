/*
 * Converts between JSON array messages and alarm center objects. Every message is an outer array
 * whose element 0 is a command id and whose element 1 is a positional payload array. The get*
 * methods read the payload into a new AlarmCenterConfig, a phone list or three Timeralm entries,
 * and keep the result in an instance field. The static build* methods write the same payload
 * positions, so a parsed object can be sent back unchanged.
 */
package com.melnevik.smart.xmlparser;

import android.util.Log;

import com.melnevik.smart.xmlparser.AlarmCenterConfig.Timeralm;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class JsonParserCenterConfig {
	static void log(String text) {
		Log.i("xml", text);
	}
	
	/**
	 * Each get* call replaces its own field with a newly built result, so these hold only the most
	 * recent parse.
	 */
	private AlarmCenterConfig config = null;
	private List<String> almphones = null;
	private List<Timeralm> timers = null;
	public AlarmCenterConfig getConfig(String json) throws Exception {
		config = new AlarmCenterConfig();
		JSONArray arr = new JSONArray(json);
		// Payload positions differ from field order: 0 ring, 1 arm delay, 2 alarm delay, 3 bkl, 4
		// alarm volume, 5 speech, 6 call-in ring, 7 language, 8 key tone, 9 timezone, optional 10
		// gsm. A payload shorter than ten elements throws.
		JSONArray infoarr = arr.getJSONArray(1);
		config.ringTime = infoarr.getInt(0);
		config.alarmDelay = infoarr.getInt(2);
		config.armDelay = infoarr.getInt(1);
		config.bklTime = infoarr.getInt(3);
		config.alarmVol = infoarr.getInt(4);
		config.callInRingTime = infoarr.getInt(6);
		config.keyToneVolume = infoarr.getInt(8);
		config.language = infoarr.getInt(7);
		config.speechVol=infoarr.getInt(5); //alarm telephone speech volume.
	
		config.timezone=infoarr.getInt(9);
		// the gsm volume is only present in the 11-element form
		if(infoarr.length()==11){
			config.gsmVol=infoarr.getInt(10);
		}
		log("after parse, config=" + config);
		return config;
	}
	
	public List<String> getPhones(String json) throws Exception {
		JSONArray arr = new JSONArray(json);
		JSONArray phonearr = arr.getJSONArray(1);
		almphones = new ArrayList<String>();
		for (int i = 0; i < phonearr.length(); i++) {
			almphones.add( phonearr.getString(i));
		}
		log("after parse, almphones.size=" + almphones.size());
		return almphones;
	}
	
	public List<Timeralm> getAutoArm(String json) throws Exception {
		JSONArray arr = new JSONArray(json);
		JSONArray timerarr = arr.getJSONArray(1);
	
		timers = new ArrayList<Timeralm>();
		// Exactly three timers are read; fewer in the payload throws. Each entry is [flag, h1, m1,
		// h2, m2]; for example [1,7,30,18,0] gives time1 450 and time2 1080.
		for (int i = 0; i < 3; i++) {
			Timeralm t = new Timeralm();
			JSONArray one = timerarr.getJSONArray(i);
			t.flag = one.getInt(0);
			t.time1 = one.getInt(1) * 60 + one.getInt(2);
			t.time2 = one.getInt(3) * 60 + one.getInt(4);
			timers.add(t);
		}
		log("after parse, timers.size=" + timers.size());
		return timers;
	}
	public static Integer getNoticeFlag(String  json) throws Exception{
		JSONArray arr = new JSONArray(json);
		JSONArray payload = arr.getJSONArray(1);
		// The value is cast, so the first payload element must be a JSON integer.
		return (Integer) payload.get(0);
	}
	public static String buildConfigXml(int cmdId, 
			int ringtime, int bkltime, int armDelay, int alarmDelay, int telRingTime,
			int volume,int timezone,
			int alarmvol,
			 int speechvol, 
			int language,int gsmVol) {
		JSONArray arr = new JSONArray();
		arr.put(cmdId); //cmd id.

		// Writes the same positions getConfig reads, always eleven elements, so gsm volume is
		// always sent.
		JSONArray cfgArr = new JSONArray();
		cfgArr.put(ringtime);
		cfgArr.put(armDelay);
		cfgArr.put(alarmDelay);
		cfgArr.put(bkltime);
		cfgArr.put(alarmvol);
		cfgArr.put(speechvol);
		cfgArr.put(telRingTime);
		cfgArr.put(language);
		cfgArr.put(volume);
		cfgArr.put(timezone);
		cfgArr.put(gsmVol);
		arr.put(cfgArr);
		Log.i("json", arr.toString());
		return arr.toString();
	}
	
	public static String buildConfigXml(int cmdId, AlarmCenterConfig  cfg) {
		return buildConfigXml(cmdId,
				cfg.ringTime,cfg.bklTime, cfg.armDelay, cfg.alarmDelay, cfg.callInRingTime,
				cfg.keyToneVolume,cfg.timezone, cfg.alarmVol,
				cfg.speechVol,
				cfg.language,cfg.gsmVol);
	}
	
	public static String buildPhoneXml(int cmdId,   List<String> almphones) {
		JSONArray arr = new JSONArray();
		arr.put(cmdId); //cmd id.
		JSONArray phonearr = new JSONArray();
		for (int i = 0; i < almphones.size(); i++) {
			phonearr.put(almphones.get(i));
		}
		arr.put(phonearr);
		log(arr.toString());
		return arr.toString();
	}
	
	public static String buildAutoArm(int cmdId, List<Timeralm>  timers) {
		JSONArray arr = new JSONArray();
		arr.put(cmdId); //cmd id.
		JSONArray timerarr = new JSONArray();
		// The list must hold at least three timers. Minutes are split back into hours and minutes;
		// for example 450 becomes 7 and 30.
		for (int i = 0; i < 3; i++) {
			JSONArray one = new JSONArray();
			one.put(timers.get(i).flag);
			one.put(timers.get(i).time1 / 60);
			one.put(timers.get(i).time1 % 60);
			one.put(timers.get(i).time2 / 60);
			one.put(timers.get(i).time2 % 60);
			timerarr.put(one);
		}
		arr.put(timerarr);
		log(arr.toString());
		return arr.toString();
	}
	public static String buildNoticeFlagXml(int cmdId, int enabled) {
		JSONArray arr = new JSONArray();
		arr.put(cmdId); //cmd id.
		JSONArray flagarr = new JSONArray();
		flagarr.put(enabled);
		arr.put(flagarr);
		return arr.toString();
	}
}
