/*
 * Describes one device type: numeric type codes, settings such as baudrate, protocol, node, rx and
 * tx, picture and extra parameter strings, and its actions with their command numbers. The
 * constructor packs the read/write and compare modes into interfaceReserv, turns a '|'-separated
 * company list into a bit mask, and swaps known English type and action names for localized
 * strings from MyAppContext resources, keeping the given text when no entry matches. getActionName
 * and getActionCmd then map between command numbers and those display names through the parallel
 * actions and actionCmds arrays.
 */
package com.melnevik.smart.data;

import android.util.Log;

import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smarthome.R;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DeviceAttr implements Serializable{
	private static final long serialVersionUID = 1L;
	public int type;
	public int subtype;
	public int baudrate;
	public int layoutType;
	public int node;
	public int interfaceReserv;
	public String name;
	public String subname;
	public String picname;
	public int company;	
	public int tx;
	public int rx;
	public int hastimeout;
	public String priv;					//extend parameter
	/**
	 * Parallel with actionCmds: index i holds the display name of the action whose command number
	 * is actionCmds[i].
	 */
	public String actions[];			//action name
	public int    actionCmds[];

	/**
	 * Built per instance in the constructor, mapping English action keys to localized labels; the
	 * type map below does the same for type and subtype names.
	 */
	private Map<String,String> mapActionName = new HashMap<String,String>();
	private Map<String,String> mapTypeName = new HashMap<String,String>();
	/**
	 * Array position sets the company bit: "GS" is bit 0 (value 1) and "HZX" bit 1 (value 2), so
	 * reordering changes every mask built from it.
	 */
	public static final String[] COM_BITS = {"GS", "HZX"};
	
	public int protocol;
	
	public DeviceAttr( String companyName, int _type,int _subtype,int _layoutType,int _baudrate,int _protocol,
			int _node,int _readwrite,int _comparemode, String _name, String _subname,String _pic,String _priv, int _rx,int _tx,int _hastimeout, String[] _actions )
	{
		type = _type;
		subtype = _subtype;
		baudrate = _baudrate;
		protocol = _protocol;
		node = _node;
		// Puts comparemode from bit 4 up and readwrite in the low bits: comparemode 2 with
		// readwrite 1 gives 0x21, i.e. 33; readwrite has to stay within 0–15 to keep the two
		// apart.
		interfaceReserv = (_comparemode <<4) | (_readwrite);
		layoutType      = _layoutType;

		picname = _pic;
		priv    = _priv;
		rx = _rx;
		tx = _tx;

		hastimeout = _hastimeout;
		
		company = 0;
		// The pipe is escaped because split takes a regex; "GS|HZX" sets bits 0 and 1 for a mask
		// of 3, unknown names add nothing, and repeated names leave the mask unchanged.
		String[] coms = companyName.split("\\|");
		for(String com: coms){
			for( int i = 0; i < COM_BITS.length; i++ ){
				if( com.equals(COM_BITS[i]) ){
					company |= (1<<i);
					break;
				}
			}
		}
		
		// Every label comes from MyAppContext.getInstance() resources, so an instance can only be
		// built once that context exists, and labels use its configured language at construction
		// time.
		mapActionName.put("Arm", MyAppContext.getInstance().getString(R.string.awayarm) );
		mapActionName.put("Disarm", MyAppContext.getInstance().getString(R.string.disarm) );
		mapActionName.put("HomeArm", MyAppContext.getInstance().getString(R.string.stayarm) );
		mapActionName.put("Open", MyAppContext.getInstance().getString(R.string.open) );
		mapActionName.put("Close", MyAppContext.getInstance().getString(R.string.close) );
		mapActionName.put("Pause", MyAppContext.getInstance().getString(R.string.pause) );
		mapActionName.put("Alarm", MyAppContext.getInstance().getString(R.string.alarm) );
		mapActionName.put("Stop", MyAppContext.getInstance().getString(R.string.stop) );
		mapActionName.put("Trigger", MyAppContext.getInstance().getString(R.string.trigger) );
		mapActionName.put("SOS", MyAppContext.getInstance().getString(R.string.sos) );
		mapActionName.put("LowPower", MyAppContext.getInstance().getString(R.string.lowvolt) );
		mapActionName.put("Tamper", MyAppContext.getInstance().getString(R.string.tamper) );
		mapActionName.put("Move", MyAppContext.getInstance().getString(R.string.detect_move) );
		
		mapActionName.put("Bell", MyAppContext.getInstance().getString(R.string.bell) );
		mapActionName.put("ID1", MyAppContext.getInstance().getString(R.string.ID1) );
		mapActionName.put("ID2", MyAppContext.getInstance().getString(R.string.ID2) );
		mapActionName.put("ID3", MyAppContext.getInstance().getString(R.string.ID3) );
		mapActionName.put("ID4", MyAppContext.getInstance().getString(R.string.ID4) );
		mapActionName.put("IDn", MyAppContext.getInstance().getString(R.string.IDn) );
		mapActionName.put("Button1", MyAppContext.getInstance().getString(R.string.button1) );
		mapActionName.put("Button2", MyAppContext.getInstance().getString(R.string.button2) );
		mapActionName.put("Button3", MyAppContext.getInstance().getString(R.string.button3) );
		
		// Keys match the raw names exactly and case-sensitively, and several keys share one label,
		// such as "Door Sensor" and "Door Sensor-normal", or "Socket" and "POWER SOCKET".
		mapTypeName.put("Cord-Sensor", MyAppContext.getInstance().getString(R.string.cord_sensor) );
		mapTypeName.put("Cord-Device", MyAppContext.getInstance().getString(R.string.cord_device) );		
		mapTypeName.put("Door Sensor", MyAppContext.getInstance().getString(R.string.detector_door) );
		mapTypeName.put( "Roller Shutter Sensor", MyAppContext.getInstance().getString( R.string.roller_shutter_sensor) );
		mapTypeName.put( "Smart Door Sensor", MyAppContext.getInstance().getString( R.string.smart_door ) );
		mapTypeName.put( "Door Sensor-normal", MyAppContext.getInstance().getString( R.string.detector_door ) );
		mapTypeName.put("Gas Detector", MyAppContext.getInstance().getString(R.string.detector_gas) );
		mapTypeName.put("Water Detector", MyAppContext.getInstance().getString(R.string.detector_water) );
		mapTypeName.put("Glass Break Sensor", MyAppContext.getInstance().getString(R.string.detector_glass));
		mapTypeName.put("Smoke Detector", MyAppContext.getInstance().getString(R.string.detector_smoke) );
		mapTypeName.put("Panic Button", MyAppContext.getInstance().getString(R.string.detector_sos) );
		mapTypeName.put("Shock Sensor", MyAppContext.getInstance().getString(R.string.detector_vib) );
		mapTypeName.put("PIR motion sensor", MyAppContext.getInstance().getString(R.string.detector_infrared) );
		mapTypeName.put("PIR Ceiling", MyAppContext.getInstance().getString(R.string.detector_infrared_ceiling) );
		
		mapTypeName.put("Remote", MyAppContext.getInstance().getString(R.string.detector_remote) );
		// This label is the remote label with " 08" appended rather than a resource of its own.
		mapTypeName.put("Remote08", MyAppContext.getInstance().getString(R.string.detector_remote) + " 08" );
		
		mapTypeName.put("RFID", MyAppContext.getInstance().getString(R.string.detector_rfid) );
		mapTypeName.put("Beams", MyAppContext.getInstance().getString(R.string.detector_infrared_beam) );
		mapTypeName.put("Door Bell", MyAppContext.getInstance().getString(R.string.door_bell) );

		mapTypeName.put("TouchID Detector", MyAppContext.getInstance().getString(R.string.buttonId) );
		mapTypeName.put("Fingerprint Lock", MyAppContext.getInstance().getString(R.string.fingerprint_lock) );
		mapTypeName.put("Socket", MyAppContext.getInstance().getString(R.string.socket) );
		mapTypeName.put("Siren", MyAppContext.getInstance().getString(R.string.SIREN) );
		mapTypeName.put("Curtain", MyAppContext.getInstance().getString(R.string.curtain) );
		mapTypeName.put("Rolling curtain", MyAppContext.getInstance().getString(R.string.curtainrolling) );	
		
		mapTypeName.put("Push Window", MyAppContext.getInstance().getString(R.string.pushwindow) );	
		mapTypeName.put("Sliding window", MyAppContext.getInstance().getString(R.string.slidingwindow) );	
		
		mapTypeName.put("TYPE-1", MyAppContext.getInstance().getString(R.string.type1) );	
		mapTypeName.put("TYPE-2", MyAppContext.getInstance().getString(R.string.type2) );	
		mapTypeName.put("TV", MyAppContext.getInstance().getString(R.string.tv) );	
		mapTypeName.put("Air Conditioner", MyAppContext.getInstance().getString(R.string.airconditioner) );	
		mapTypeName.put("Out-door Siren", MyAppContext.getInstance().getString(R.string.outdoorsiren) );	
		mapTypeName.put("IN-DOOR SIREN", MyAppContext.getInstance().getString(R.string.indoorsiren) );	
		mapTypeName.put( "Relay-4Line", MyAppContext.getInstance().getString(R.string.relay4) );	
		mapTypeName.put( "Relay-1Line", MyAppContext.getInstance().getString(R.string.relay1) );			
		mapTypeName.put( "Switch", MyAppContext.getInstance().getString(R.string.switch1) );
		mapTypeName.put( "Switch-3", MyAppContext.getInstance().getString(R.string.switch3) );
		mapTypeName.put( "Switch-4", MyAppContext.getInstance().getString(R.string.switch4) );	
		mapTypeName.put( "POWER SWITCH", MyAppContext.getInstance().getString(R.string.powersw1) );
		mapTypeName.put( "POWER SWITCH2", MyAppContext.getInstance().getString(R.string.powersw2) );		
		mapTypeName.put( "SOS Watch", MyAppContext.getInstance().getString(R.string.soswatch) );		
		mapTypeName.put( "POWER SOCKET", MyAppContext.getInstance().getString(R.string.socket) );	
		mapTypeName.put( "POWER SWITCH-4", MyAppContext.getInstance().getString(R.string.socket4) );
		mapTypeName.put( "Light", MyAppContext.getInstance().getString(R.string.light) );
		mapTypeName.put( "Night Light", MyAppContext.getInstance().getString(R.string.nightlight) );
		mapTypeName.put( "type A", MyAppContext.getInstance().getString(R.string.type_a) );
		mapTypeName.put( "type B", MyAppContext.getInstance().getString(R.string.type_b) );
		mapTypeName.put( "solar", MyAppContext.getInstance().getString(R.string.solar) );
		
		mapTypeName.put( "RMC08", MyAppContext.getInstance().getString(R.string.rmc08) );
		mapTypeName.put( "RMC07", MyAppContext.getInstance().getString(R.string.rmc07) );
		mapTypeName.put( "RMC02", MyAppContext.getInstance().getString(R.string.rmc02) );		
		
		mapTypeName.put( "WDS07", MyAppContext.getInstance().getString(R.string.wds07) );	
		mapTypeName.put( "WRDS01", MyAppContext.getInstance().getString(R.string.wrds01) );	
		mapTypeName.put( "SS08", MyAppContext.getInstance().getString(R.string.ss08) );
		mapTypeName.put( "SS08S", MyAppContext.getInstance().getString(R.string.ss08s) );
		mapTypeName.put( "SS07A", MyAppContext.getInstance().getString(R.string.ss07a) );
		mapTypeName.put( "SS02B", MyAppContext.getInstance().getString(R.string.ss02b) );	
		mapTypeName.put( "SS04", MyAppContext.getInstance().getString(R.string.ss04) );		
		mapTypeName.put( "LSTC02", MyAppContext.getInstance().getString(R.string.lstc02) );	
		mapTypeName.put( "LSTC01", MyAppContext.getInstance().getString(R.string.lstc01) );		
		
		mapTypeName.put( "WMS08", MyAppContext.getInstance().getString(R.string.wms08) );
		mapTypeName.put( "ODPIR", MyAppContext.getInstance().getString(R.string.odpir) );
		mapTypeName.put( "N650", MyAppContext.getInstance().getString(R.string.n650) );		
		mapTypeName.put( "WPD02", MyAppContext.getInstance().getString(R.string.wpd02) );		
		mapTypeName.put( "WCMS02", MyAppContext.getInstance().getString(R.string.wcms02) );
		mapTypeName.put( "CWMS01", MyAppContext.getInstance().getString(R.string.cwms01) );	
		mapTypeName.put( "WMS07", MyAppContext.getInstance().getString(R.string.wms07) );	
		
		mapTypeName.put( "JDQ", MyAppContext.getInstance().getString(R.string.jdq) );			
		
		mapTypeName.put( "S07", MyAppContext.getInstance().getString(R.string.s07) );	

		// A name or subname with no map entry is kept as given: "Gas Detector" becomes the
		// localized gas detector label, while an unlisted "Thermostat" stays "Thermostat".
		name = mapTypeName.get(_name);
		subname = mapTypeName.get(_subname);
		
		if( name == null )				
			name = _name;
		if( subname == null )
			subname = _subname;

		
		// Each action entry is "Name=cmd": "Open=1" stores the localized open label with command
		// 1, and "Custom=7" keeps "Custom" with 7. An entry without '=' throws
		// ArrayIndexOutOfBoundsException and a non-numeric cmd throws NumberFormatException, so
		// construction fails on either; text after a second '=' is ignored.
		int number = _actions.length;
		this.actions = new String[number];
		actionCmds = new int[number];
		int index = 0;
		for( String action: _actions){
			String[] item = action.split( "=" );

			this.actions[index] = ( mapActionName.get(item[0])!=null ) ? mapActionName.get(item[0]) : item[0]; 
			this.actionCmds[index] = Integer.parseInt( item[1] );
			index++;
		}
	}
	
	/**
	 * Computes the same mask the constructor stores in company, so the result can be ANDed with
	 * company to test for a shared company bit.
	 */
	public static int getCompanyFlag(String companyNames){
		int comanyFlag = 0; 
		String[] coms = companyNames.split("\\|");
		for(String com: coms){
			for( int i = 0; i < COM_BITS.length; i++ ){
				if( com.equals(COM_BITS[i]) ){
					comanyFlag |= (1<<i);
					break;
				}
			}
		}
		return comanyFlag;
	}
	
	/**
	 * Scans in array order and returns the name of the first action with this command, or null
	 * when none has it.
	 */
	public String getActionName(int cmd){
		int index = 0;
		for(int cmdi: this.actionCmds){
			if( cmdi == cmd ){
				return this.actions[index] ;
			}
			index++;
		}
		return null;
	}
	
	/**
	 * Matches against the stored names, which are already localized wherever a map entry existed,
	 * so callers pass the displayed name; returns 0 when nothing matches, which cannot be told
	 * apart from an action whose command is 0.
	 */
	public int getActionCmd(String actionName){
		int cmd = 0;
		int found = 0;
		for( String action: this.actions ){
			if( action.equals(actionName)){
				cmd = this.actionCmds[found];
				Log.i("ifttt","find action cmd="+this.actionCmds[found]+" ;index="+found );
				break;
			}
			found++;
		}
		return cmd;
	}
}
