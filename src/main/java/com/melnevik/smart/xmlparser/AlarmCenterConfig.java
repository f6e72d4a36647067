/*
 * Holds an alarm center's settings as plain int fields, which the parser in this package fills and
 * reads directly. It also offers accessors, two lookups that turn stored codes into localized text
 * or string resource ids, and a field-by-field copy. The nested Timeralm holds one auto-arm timer.
 */
package com.melnevik.smart.xmlparser;

import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smarthome.R;

import java.io.Serializable;

public class AlarmCenterConfig implements Cloneable, Serializable {
	private static final long serialVersionUID = 4569840714210342538L;
	int timezone;
	int ringTime;
	int bklTime;
	int armDelay;
	int alarmDelay;
	int callInRingTime; //电话等待响应时间
	int keyToneVolume; //key tone volume: 0 mute, 1 low, 2 loud
	int alarmVol; //alarm volume
    int speechVol; // speech volume.
	int gsmVol; //gsm volume.
	
	int language;
	public int getringTime() { 
		return ringTime;
	}
	public void setringTime(int time) {
		this.ringTime = time;
	}
	
	public int getbklTime() { return bklTime;}
	public void setbklTime(int time) { this.bklTime = time;}
	public int getArmDelay() { return armDelay;}
	public void setArmDelay(int armDelay) { this.armDelay = armDelay;}
	
	public int getAlarmDelay() { return alarmDelay;}
	public void setAlarmDelay(int alarmDelay) { this.alarmDelay = alarmDelay;}
	public int getCallInRingTime() { return callInRingTime;}
	public void setCallInRingTime(int CallInRingTime) { this.callInRingTime = CallInRingTime;}
	
	public void setAlarmVolume(int alarmv) { alarmVol = alarmv; }
	public int getAlarmVolume() { return alarmVol; }
	
	public void setMessageVolume(int speechvol) { speechVol = speechvol; }
	public int getMessageVol() { return speechVol; }
	
	public void setGsmVol(int gsmvol) { gsmVol = gsmvol; }
	public int getGsmVol() { return gsmVol; }
	
	public int getvolume() { return keyToneVolume; }
	/**
	 * Maps the key tone code to localized text through the application context; any code other
	 * than 0 or 1, including negative ones, yields the same text as 2.
	 */
	public String getVolumeText() {
		String volume = null;
		switch (keyToneVolume) {
		case 0: 
			volume =  MyAppContext.getInstance().getString(R.string.mute);
			break;
		case 1: 
			volume = MyAppContext.getInstance().getString(R.string.low);
			break;
		case 2:
			volume = MyAppContext.getInstance().getString(R.string.loud);
			break;
		default:
			volume = MyAppContext.getInstance().getString(R.string.loud);
			break;
		}
		return volume;
	}
	
	public void setvolume(int volume) { this.keyToneVolume = volume;}
	public int getTimezone() {
		return timezone;
	}
	public void setTimezone(int timezone) {
		this.timezone = timezone;
	}
	
	/**
	 * The 1-based language code picks from eighteen resources paired female then male per
	 * language. For example, 3 gives chinese_female and 4 gives chinese_male. A code of 0 or less,
	 * or above 18, returns 0 instead of indexing out of range.
	 */
	public int getLanguageStrResId() {
		int languageStrResids[] = {
			   R.string.english_female,  R.string.english_male,
				R.string.chinese_female, R.string.chinese_male,
				R.string.german_female, R.string.german_male,
				R.string.spanish_female, R.string.spanish_male,
				R.string.dutch_female, R.string.dutch_male,
				R.string.sweden_female, R.string.sweden_male,
				R.string.franch_female, R.string.franch_male,
				R.string.turkey_female, R.string.turkey_male,
				R.string.russia_female, R.string.russia_male
	    };
		if (language <=0 || language > languageStrResids.length) {
			return 0;
		}
		return languageStrResids[language - 1];
	}
	
	public int getLanguage() { return language;}
	
	/**
	 * One auto-arm timer. JsonParserCenterConfig stores time1 and time2 as minutes since midnight,
	 * computed as hours * 60 + minutes, and splits them back when building messages.
	 */
	public static class Timeralm {
		public int flag;
		public int time1;
		public int time2;
	    @Override
		public Timeralm clone() {
			Timeralm t = new Timeralm();
			t.flag = flag;
			t.time1 = time1;
			t.time2 = time2;
			return t;
		}
	}
	@Override
	public AlarmCenterConfig clone() {
		AlarmCenterConfig configalm = new AlarmCenterConfig();
		configalm.ringTime = ringTime;
		configalm.bklTime = bklTime;
		configalm.armDelay = armDelay;
		configalm.alarmDelay = alarmDelay;
		configalm.callInRingTime = callInRingTime;
		configalm.keyToneVolume = keyToneVolume;
		configalm.timezone = timezone;
		configalm.alarmVol = alarmVol; 
		configalm.speechVol = speechVol;
		configalm.gsmVol = gsmVol;
		configalm.language = language;
		return configalm;
	}
	
	/**
	 * Only some fields appear here, so the parse log in JsonParserCenterConfig omits timezone,
	 * language and the volume fields other than the key tone.
	 */
	public String toString() {
		String sysconfigText = "ringTime:" + ringTime + " bklTime:" + bklTime
							+" cutAlm: bfDelay" + armDelay + " cfDelay telRingTime" + callInRingTime
							+ " keyToneVolume:" + keyToneVolume +" pwdKey:";
		return sysconfigText;
	}
}
