/*
 * Caches what the app has loaded about the host: status, parsed AlarmCenterConfig, host number,
 * MCU and Wi-Fi version strings and zone attributes, plus the scenes, devices and automations the
 * logged-in user may access. Loaded values are paired with flags that callers set once a load
 * succeeds and check before reuse. resetData clears the config, the zone list and all four flags,
 * but keeps hostStatus, the number, both versions and the three public lists.
 */
package com.melnevik.smart.data;

import com.melnevik.smart.xmlparser.AlarmCenterConfig;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class AlarmCenterParams {
	int hostStatus = 0; //NONE = 0,Home, Away, disarm
	boolean bGetHostStatus = false;

	AlarmCenterConfig configalm = null;
	boolean bGetConfigSuc = false;

	String hostNumber = "";
	String mcuVersion = "";
	String wifiVersion = "";

	//防区属性的缓存
	List<DeviceSensor> areaListData = new ArrayList<DeviceSensor>();
	boolean bGetZoneAttrSuc = false;
	
	//全局防区属性的缓存
	boolean bLoadAll = false; //是否加载过全部防区
	
		
	//当前登录用户拥有权限的场景
	public List<Scene> sceneList = new LinkedList<Scene>();
	//当前登录用户拥有权限的设备
	public List<DeviceSensor> deviceList = new LinkedList<DeviceSensor>();
	//当前登录用户拥有权限的自动化
    public List<Ifthen> iftttList = new LinkedList<Ifthen>();
	
	public AlarmCenterParams(){
		
	}
	
 
	public void resetData(){
		bGetHostStatus = false;
		configalm = null;
		bGetConfigSuc = false;

		// Clears in place, so if setAreaList stored a caller's list, that caller's list is emptied
		// too.
		areaListData.clear();
		bGetZoneAttrSuc = false;
		
		bLoadAll = false;
	}
	
	public AlarmCenterConfig getHostConfig(){
		return configalm;
	}
	
	public void setHostConfig( AlarmCenterConfig config ){
		configalm = config;
	}

	
	public boolean isGetConfigSuc(){
		return bGetConfigSuc;
	}
	
	public void setGetConfigSuc( boolean suc ){
		bGetConfigSuc = suc;
	}
	
	public void setHostNum( String num ){
		hostNumber = num;		
	}
	
	public String getHostNum(){
		return hostNumber;
	}

	public void setMcuVersion( String ver ){
		mcuVersion = ver;
	}
	
	public String getMcuVersion(){
		return mcuVersion;
	}

	public void setWifiVersion( String ver ){
		wifiVersion = ver;
	}
	
	public String getWifiVersion(){
		return wifiVersion;
	}
	
	
	
	public List<DeviceSensor> getAreaList(){
		return areaListData;
	}
	
	/**
	 * Appends after any cached entries, so loading the same zones twice without resetData or
	 * setAreaList duplicates them.
	 */
	public void addAreaList(List<DeviceSensor> areaList){
		areaListData.addAll(areaList);
	}
	
	/**
	 * Keeps the given list itself, so later addAreaList, resetData and getAreaList all act on the
	 * caller's object.
	 */
	public void setAreaList(List<DeviceSensor> areaList){
		areaListData = areaList;
	}
	
	public boolean isLoadAllAreaList(){
		return bLoadAll;
	}
	
	public void setLoadAllAreaList( boolean loadAll ){
		bLoadAll = loadAll;
	}

	public boolean isGetZoneAttrSuc(){
		return bGetZoneAttrSuc;
	}
	
	public void setGetZoneAttrSuc( boolean suc ){
		bGetZoneAttrSuc = suc;		
	}

	
	public int getHostStatus(){
		return hostStatus;
	}
	
	public void setHostStatus( int status ){
		hostStatus = status;
	}
	
	public void setGetHostStatusSuc(boolean b) {
		bGetHostStatus = b;
	}	
	
	/**
	 * True only when the flag is set and hostStatus is 1, 2 or 3, the three states after NONE in
	 * the field comment; a status of 0 or 4 returns false even with the flag set.
	 */
	public boolean isGetHostStatusSuc(){
		return bGetHostStatus && (hostStatus > 0) && hostStatus<4;
	}
	
	
	
}
