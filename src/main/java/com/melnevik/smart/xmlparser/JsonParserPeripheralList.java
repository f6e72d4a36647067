/*
 * Converts peripheral device messages between JSON arrays and DeviceSensor objects. Incoming
 * messages put their payload at outer element 1. For the device list, the payload starts with a
 * header of total, start and count, and the device entries follow it. The getters return the
 * header values saved by the last parse. The static builders produce outgoing messages as the
 * command id followed by a payload array.
 */
package com.melnevik.smart.xmlparser;

import android.util.Log;

import com.melnevik.smart.data.DeviceSensor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonParserPeripheralList {
   
	int  sumNumber=0;
	int startNumber=0;
	int count=0;
	/**
	 * Created once per parser and only ever appended to, so parsing twice with the same instance
	 * returns devices from both calls.
	 */
	List<DeviceSensor>  mdevicelist=new ArrayList<DeviceSensor>();
 
	public List<DeviceSensor> parserPeripheralList(String json) throws Exception {
		Log.i("json", "getAreaList " + json);
		JSONArray arr = new JSONArray(json);
		JSONArray carr = arr.getJSONArray(1);
		sumNumber=carr.getJSONArray(0).getInt(0);
		startNumber=carr.getJSONArray(0).getInt(1);
		count=carr.getJSONArray(0).getInt(2);
		// Entries sit at payload positions 1 to count, each an eleven-element array in the order
		// read below; count comes from the header, not from the array length.
		for (int i = 1; i < count+1; i++) {
			JSONArray node = carr.getJSONArray(i);
			DeviceSensor unit = new DeviceSensor();
			unit.name = node.getString(0);
			unit.index = node.getInt(1);
			unit.RoomID = node.getInt(2);
			unit.type = node.getInt(3);
			unit.subType =  node.getInt(4);
			unit.timeout =  node.getInt(5);
			unit.userFlag =  node.getInt(6);
			unit.baudrate =  node.getInt(7);
			unit.protocol = node.getInt(8);
			unit.reserv =  node.getInt(9);
			unit.node =  node.getInt(10);
			mdevicelist.add(unit);
		}
		return mdevicelist;
	}
	/**
	 * crcType is the payload index to read. The method returns null if the text is not valid JSON
	 * or the index is missing, since the exception is caught and only printed.
	 */
	public String parserCrc(String json,int crcType) {
		Log.i("json", json);
		String value=null;
		try {
			JSONArray arr = new JSONArray(json);
			JSONArray carr = arr.getJSONArray(1);
			value=carr.getString(crcType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}
	public String[] parserCrcs(String json) {
		Log.i("json", json);
		String value[]=new String[5];
		try {
			JSONArray arr = new JSONArray(json);
			JSONArray carr = arr.getJSONArray(1);
			// On a failure partway through, the earlier slots keep their values and the later ones
			// stay null.
			value[0]=carr.getString(0);
			value[1]=carr.getString(1);
			value[2]=carr.getString(2);
			value[3]=carr.getString(3);
			value[4]=carr.getString(4);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}
	/**
	 * Returns 0 both for a reported status of 0 and when parsing fails.
	 */
	public static int getDeviceStatus(String json) {
		int status=0;
		try {
			JSONArray arr = new JSONArray(json);
			JSONArray carr = arr.getJSONArray(1);
			status=carr.getInt(0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return status;
	}
	public int getSumCount(){
		return sumNumber;
	}
	public int getCount(){
		
		return count;
	}
	public int getStartIndex(){
		
		
		return startNumber;
	}
	public static String buildControlDevice(int cmdId,
			int aid, int dnum, int data){
	    JSONArray arr = new JSONArray();
	    arr.put(cmdId);
        JSONArray idarr = new JSONArray();
        // The payload order is aid, data, dnum, which is not the parameter order.
        idarr.put(aid);
        idarr.put(data);
        idarr.put(dnum);

        arr.put(idarr);
	    return arr.toString();
     }
	public static String buildGetDeviceStatus(int cmdId,int did){
		JSONArray arr = new JSONArray();
		arr.put(cmdId);
		JSONArray idarr = new JSONArray();
		idarr.put(did);
		arr.put(idarr);
		return arr.toString();
	}
	public static String buildAskPeripheralList(int cmdId,int startNum, int endNumer){
		    JSONArray arr = new JSONArray();
			arr.put(cmdId);
	        JSONArray idarr = new JSONArray();
	        idarr.put(startNum);
	        idarr.put(endNumer);
	        arr.put(idarr);
		    return arr.toString();
	}

	public static String buildAddDeviceJson(int cmdId,
			DeviceSensor mdevice){
	    JSONArray arr = new JSONArray();
	    arr.put(cmdId);
	    // The first eleven elements match the order parserPeripheralList reads, followed by rx, tx
	    // and priv, fourteen in all.
	    JSONArray subarr = new JSONArray();
	    subarr.put(mdevice.name);
	    subarr.put(mdevice.index);
	    subarr.put(mdevice.RoomID);
	    subarr.put(mdevice.type);
	    subarr.put(mdevice.subType);
	    subarr.put(mdevice.timeout);
	    subarr.put(mdevice.userFlag);
	    subarr.put(mdevice.baudrate);
	    subarr.put(mdevice.protocol);
	    subarr.put(mdevice.reserv);
	    subarr.put(mdevice.node);
	    subarr.put(mdevice.rx);
	    subarr.put(mdevice.tx);
	    subarr.put(mdevice.priv);
	    arr.put(subarr);
	    return arr.toString();	
	}
	public static String buildSetSingleDeviceJson(int cmdId,DeviceSensor mdevice){
		JSONArray arr = new JSONArray();
		arr.put(cmdId);
		// Same fourteen-element layout as buildAddDeviceJson; only the command id distinguishes
		// the two.
		JSONArray subarr = new JSONArray();
		subarr.put(mdevice.name);
		subarr.put(mdevice.index);
		subarr.put(mdevice.RoomID);
		subarr.put(mdevice.type);
		subarr.put(mdevice.subType);
		subarr.put(mdevice.timeout);
		subarr.put(mdevice.userFlag);
		subarr.put(mdevice.baudrate);
		subarr.put(mdevice.protocol);
		subarr.put(mdevice.reserv);
		subarr.put(mdevice.node);
		subarr.put(mdevice.rx);
		subarr.put(mdevice.tx);
		subarr.put(mdevice.priv);
	    arr.put(subarr);
		return arr.toString();	
	
	}
	public static String buildRegisterDeviceResult(int cmdId,int registerNumber){
		JSONArray arr = new JSONArray();
		arr.put(cmdId);
		JSONArray subarr = new JSONArray();
		subarr.put(registerNumber);
		arr.put(subarr);
		return arr.toString();		
	}
	public static String buildDelSingleDeviceJson(int cmdId,DeviceSensor mdevice){
		JSONArray arr = new JSONArray();
		arr.put(cmdId);
		// Only the device index is sent to identify the device to delete.
		JSONArray subarr = new JSONArray();
		subarr.put(mdevice.index);
		arr.put(subarr);
		return arr.toString();	
	}
}
