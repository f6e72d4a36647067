/*
 * Edits one if-then rule, whose condition is a sensor or a timer and whose action is a device
 * command or a scene. The form edits the working copy m_ifthentmp. Saving sends command 150 (add)
 * or 154 (edit), built by JsonParserIfthenList. The device's answer comes back through
 * onSendCmdAnswer as a message code that onHandleMessage acts on, and only then is the copy cloned
 * into m_ifthen and returned as the activity result. Picking a timer condition first asks the
 * device for a timer id with command 164. Throughout, ifType 1 is sensor and 2 is time, thenType 1
 * is device and 2 is scene, and each type spinner's position equals the type minus one.
 */
package com.melnevik.smart.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.data.Ifthen;
import com.melnevik.smart.data.Scene;
import com.melnevik.smart.sql.SqlIfthen;
import com.melnevik.smart.sql.SqlPeripheral;
import com.melnevik.smart.sql.SqlScene;
import com.melnevik.smart.sql.SqlSensor;
import com.melnevik.smart.utils.TsvUtil;
import com.melnevik.smart.utils.Utils;
import com.melnevik.smart.wheel.widgets.DoubleNumberPicker;
import com.melnevik.smart.widgets.CustomerSpinner;
import com.melnevik.smart.widgets.MyWeekPicker;
import com.melnevik.smart.xmlparser.JsonParserIfthenList;
import com.melnevik.smart.xmlparser.JsonParserReturnIndex;
import com.melnevik.smarthome.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class EditIfthenActivity extends BaseActivity implements View.OnClickListener, 
AdapterView.OnItemSelectedListener, DoubleNumberPicker.IDoubleNumberPickerListener, MyWeekPicker.OnWeekDaySetListener{

    /**
     * Message codes that onSendCmdAnswer posts and onHandleMessage switches on; PCIKER_ID_TIMER
     * and IDENTIFY_ID_DATE instead tag the picker dialogs so their callbacks can tell them apart.
     */
    private static final int OPERATION_OK = 0;
    private static final int OPERATION_FAIL = 1;
    private static final int PCIKER_ID_TIMER = 2;
    private static final int IDENTIFY_ID_DATE = 3;
    private static final int APPLY_TIMER_OK = 4;
    private static final int APPLY_TIMER_FAIL = 5;

    /**
     * Timer id value treated as the device having no free timer; onIftypeChanged asks for a timer
     * again while timerId holds it.
     */
    private static final int TIME_RESOURCE_LACK = 0xFFFF;
    
    /**
     * Intent extra "mode"; the code acts only on "ADD_MODE" and "EDIT_MODE".
     */
    private String m_mode;
	private TextView tv_backtolast = null;
	private TextView tv_add = null;
	private TextView tv_title = null;
	private TextView tv_time = null;
	private TextView tv_dateflag = null;
	private EditText ed_name;
	/**
	 * Each of these lists also feeds the matching spinner's adapter in the same order, so
	 * onItemSelected can index them by spinner position; the refresh methods replace them with
	 * fresh database reads.
	 */
	private List<DeviceSensor> msensors;
	private List<DeviceSensor> mdevices;
	private List<Scene> mscenes;
    /**
     * Timer id for a time condition: -1 means none is held. It is set from the 164 answer, or from
     * ifSensorId when editing a time rule, and it is copied into ifSensorId on save when the time
     * condition is chosen.
     */
    private int timerId = -1;
    /**
     * m_ifthen is the rule handed back on success (in edit mode, the cached list entry itself).
     * m_ifthentmp is the working copy the widgets edit, and it is only copied into m_ifthen after
     * the device confirms.
     */
    private Ifthen m_ifthen;
    private Ifthen m_ifthentmp = new Ifthen();

	CustomerSpinner spinner_iftype = null;
	CustomerSpinner spinner_ifsensorid = null;
	CustomerSpinner spinner_ifdata = null;
	CustomerSpinner spinner_thentype = null;
	CustomerSpinner spinner_thenid = null;
	CustomerSpinner spinner_thenondeid = null;
	CustomerSpinner spinner_thencmdid = null;
	CustomerSpinner spinner_thentimeoutcmdid = null;
	EditText ed_thentimeout = null;

	LinearLayout ll_ifsensorid = null;
	LinearLayout ll_timerflag = null;
	LinearLayout ll_timer = null;
	LinearLayout ll_ifdata = null;
	LinearLayout ll_thennodeid = null;
	LinearLayout ll_thencmdid = null;
	LinearLayout ll_thentimeout = null;
	LinearLayout ll_thentimeoutcmdid = null;

    /**
     * GUID of the current node, used as the key for every database read below.
     */
    private String cur_device_id;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_ifthen);
		tv_backtolast = (TextView) findViewById(R.id.backtolast);
		tv_add = (TextView) findViewById(R.id.save);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_dateflag = (TextView) findViewById(R.id.tv_dateflag);
		ed_name = (EditText) findViewById(R.id.ed_name);
    	
		tv_backtolast.setOnClickListener(this);
		tv_add.setOnClickListener(this);

    	m_mode = getIntent().getStringExtra("mode");
    	
    	// Without a current node nothing can be loaded, so the screen closes and initGUI never
    	// runs.
    	if(MyAppContext.getInstance().getCurrentNode() == null)
    	{
    		finish();
    	}
    	else
    	{
    		cur_device_id = MyAppContext.getInstance().getCurrentNode().getGUID();
    		msensors = MyAppContext.getInstance().getCurrentNode().getAlarmCenterParam().getAreaList();
    		mdevices = MyAppContext.getInstance().getCurrentNode().getAlarmCenterParam().deviceList;
    		mscenes = MyAppContext.getInstance().getCurrentNode().getAlarmCenterParam().sceneList;
    		initGUI();
    	}
    }

    private void initGUI() 
    {
		spinner_iftype = (CustomerSpinner)findViewById(R.id.spinner_iftype);
		spinner_ifsensorid = (CustomerSpinner)findViewById(R.id.spinner_ifsensorid);
		spinner_ifdata = (CustomerSpinner)findViewById(R.id.spinner_ifdata);
		spinner_thentype = (CustomerSpinner)findViewById(R.id.spinner_thentype);
		spinner_thenid = (CustomerSpinner)findViewById(R.id.spinner_thenid);
		spinner_thenondeid = (CustomerSpinner)findViewById(R.id.spinner_thenondeid);
		spinner_thencmdid = (CustomerSpinner)findViewById(R.id.spinner_thencmdid);
		spinner_thentimeoutcmdid = (CustomerSpinner)findViewById(R.id.spinner_thentimeoutcmdid);
		ed_thentimeout = (EditText) findViewById(R.id.ed_thentimeout);

		ll_ifsensorid = (LinearLayout)findViewById(R.id.ll_ifsensorid);
		ll_timerflag = (LinearLayout)findViewById(R.id.ll_timerflag);
		ll_timer = (LinearLayout)findViewById(R.id.ll_timer);
		ll_ifdata = (LinearLayout)findViewById(R.id.ll_ifdata);
		ll_thennodeid = (LinearLayout)findViewById(R.id.ll_thennodeid);
		ll_thencmdid = (LinearLayout)findViewById(R.id.ll_thencmdid);
		ll_thentimeout = (LinearLayout)findViewById(R.id.ll_thentimeout);
		ll_thentimeoutcmdid = (LinearLayout)findViewById(R.id.ll_thentimeoutcmdid);

		// Order matters: position 0 is sensor (ifType 1) and position 1 is time (ifType 2),
		// matching the position + 1 mapping in onItemSelected.
		ArrayList<String> ifstrings = new ArrayList<String>();
	    /* Sensor */
	    ifstrings.add(getString(R.string.sensor));
	    /* Time */
	    ifstrings.add(getString(R.string.time));
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
	    android.R.layout.simple_spinner_item,ifstrings); 
	    spinner_iftype.setList(ifstrings);
	    spinner_iftype.setAdapter(adapter);
	    
		// Same mapping for the action: position 0 is device (thenType 1), position 1 is scene
		// (thenType 2).
		ArrayList<String> thenstrings = new ArrayList<String>();
	    /* Device */
	    thenstrings.add(getString(R.string.device));
	    /* Scene */
	    thenstrings.add(getString(R.string.scene));
	    adapter = new ArrayAdapter<String>(this,
	    android.R.layout.simple_spinner_item,thenstrings);  
	    spinner_thentype.setList(thenstrings);
	    spinner_thentype.setAdapter(adapter); 
	    
	    spinner_iftype.setOnItemSelectedListener(this);
	    spinner_ifsensorid.setOnItemSelectedListener(this);
	    spinner_ifdata.setOnItemSelectedListener(this);
	    spinner_thentype.setOnItemSelectedListener(this);
	    spinner_thenid.setOnItemSelectedListener(this);
	    spinner_thenondeid.setOnItemSelectedListener(this);
	    spinner_thencmdid.setOnItemSelectedListener(this);
	    spinner_thentimeoutcmdid.setOnItemSelectedListener(this);
	    ll_timerflag.setOnClickListener(this);
	    ll_timer.setOnClickListener(this);
	    ll_ifdata.setOnClickListener(this);
	    ll_thennodeid.setOnClickListener(this);

    	// In add mode the form shows the defaults of a fresh Ifthen held in m_ifthentmp, and
    	// m_ifthen is a blank object that receives the result on success.
    	if(m_mode.equals("ADD_MODE"))
    	{
    		tv_title.setText(R.string.newifthen);
    		m_ifthen = new Ifthen();
    		
    		ed_name.setText(R.string.ifthen);
    		tv_time.setText(TsvUtil.transSecondToTimeStr(m_ifthentmp.timerHour, m_ifthentmp.timerMinute));
    		tv_dateflag.setText(TsvUtil.getStringFromDateFlag(m_ifthentmp.timerFlag));
    		// onIftypeChanged sets row visibility, and for a time default it requests a timer.
    		// refreshOptionalSensorFromDB then reloads the sensors with index 0 preferred.
    		onIftypeChanged(m_ifthentmp.ifType);
    		refreshOptionalSensorFromDB(m_ifthentmp.ifType,0);
        	onThenTypeChanged(m_ifthentmp.thenType);
        	// Must run before onThenDeviceIdChanged, because that method searches mdevices, which
        	// this call reloads.
        	refreshOptionalDeviceOrSceneFromDB(m_ifthentmp.thenType,0);
        	onThenDeviceIdChanged();
        	updateVisibilityOfDevNode();
    	}
    	else if(m_mode.equals("EDIT_MODE"))
    	{
    		tv_title.setText(R.string.editifthen);
    		tv_add.setText(R.string.save);

			// Position of the rule in the node's cached iftttList; it defaults to 0 when the extra
			// is absent.
			int index = getIntent().getIntExtra("index",0);
			
			// take the entry from the current node; if the cached list is too short, reload it from the DB
			if(MyAppContext.getInstance().getCurrentNode().getAlarmCenterParam().iftttList.size() <= index)
			{
	    		SqlIfthen sql = new SqlIfthen(this,MyAppContext.getInstance().getUserId_2());
	    		MyAppContext.getInstance().getCurrentNode().getAlarmCenterParam().iftttList = sql.getIfttts(cur_device_id);
				
				// Still too short after reloading from the database, so there is no rule to edit
				// and the screen closes.
				if(MyAppContext.getInstance().getCurrentNode().getAlarmCenterParam().iftttList.size() <= index)
				{
					finish();
					return;
				}
			}
			
			// This is the list element itself, so cloning the working copy back into it on success
			// updates the cached list in place.
			m_ifthen = MyAppContext.getInstance().getCurrentNode().getAlarmCenterParam().iftttList.get(index);
			Log.i("ifttt","get from MyAppContext[iftttList]="+m_ifthen.toString());
			m_ifthen.cloneTo(m_ifthentmp);
			Log.i("ifttt","m_ifthentmp="+m_ifthentmp.toString());
			
			// A time rule keeps its timer id in ifSensorId. Reusing it means onIftypeChanged will
			// not request a new timer unless the id is -1 or TIME_RESOURCE_LACK.
			if(m_ifthentmp.ifType == 2)
			{
				timerId = m_ifthentmp.ifSensorId;
			}

            ed_name.setText(m_ifthentmp.name);
    		tv_time.setText(TsvUtil.transSecondToTimeStr(m_ifthentmp.timerHour, m_ifthentmp.timerMinute));
    		tv_dateflag.setText(TsvUtil.getStringFromDateFlag(m_ifthentmp.timerFlag));
    		
    		// Stored types map to spinner positions by subtracting one; an out-of-range type, e.g.
    		// 0 giving -1, is ignored by setSelectionSafe.
    		setSelectionSafe(spinner_iftype,m_ifthentmp.ifType - 1);
    		onIftypeChanged(m_ifthentmp.ifType);
    		refreshOptionalSensorFromDB(m_ifthentmp.ifType,m_ifthentmp.ifSensorId);
    		
    		setSelectionSafe(spinner_thentype,m_ifthentmp.thenType - 1);
        	onThenTypeChanged(m_ifthentmp.thenType);
        	// Reloads mdevices or mscenes with the stored target preselected, before
        	// onThenDeviceIdChanged reads mdevices.
        	refreshOptionalDeviceOrSceneFromDB(m_ifthentmp.thenType,m_ifthentmp.thenDevId);
        	onThenDeviceIdChanged();
        	
    		// Timeout is shown as text; saveParams parses it back and uses 0 when it is not a
    		// number.
    		ed_thentimeout.setText(""+m_ifthentmp.thenTimeout);
    	}        
	}
    
    /**
     * Shows the node row only when the chosen device has more than one node. If no entry in
     * mdevices matches thenDevId, the row keeps its current visibility.
     */
    public void updateVisibilityOfDevNode()
    {
    	for (DeviceSensor item: mdevices) {
    		if(item.index == m_ifthentmp.thenDevId)
    		{
    			if(MyAppContext.device_type_list.getDeviceNodeNumber(item.type,item.subType) <= 1)
    			{
    				ll_thennodeid.setVisibility(View.GONE);
    			}
    			else
    			{
    				ll_thennodeid.setVisibility(View.VISIBLE);
    			}
    		}
		}
    }
    
    public void refreshOptionalSensorFromDB(int iftype,int sensorIndex)
    {
    	// A time condition has no sensor data to choose, so only the data row is hidden and the
    	// sensor list is not reloaded.
    	if(iftype == 2)
    	{
    		ll_ifdata.setVisibility(View.GONE);
    	}
    	else
    	{
    		SqlSensor sql = new SqlSensor(this,MyAppContext.getInstance().getUserId_2());
    		msensors = sql.getSensors(cur_device_id);
	    	
			ArrayList<String> sensornames = new ArrayList<String>();
			int index = 0;
			int chooseIndex = 0;
			for (DeviceSensor sensor : msensors) {
				// Labels are "index:name" with the index padded to two digits below 10, e.g. index
				// 7 named Door gives "07:Door" and index 12 gives "12:Door".
				sensornames.add(""+(sensor.index < 10 ? "0" + sensor.index : sensor.index)+":"+sensor.name);
				// Preselects the entry whose index equals sensorIndex; when none matches,
				// chooseIndex stays 0 and the first sensor is selected.
				if(sensorIndex == sensor.index)
				{
					chooseIndex = index;
				}
				index++;
			}
	                
			// List and adapter are built from the same names, so spinner positions line up with
			// msensors.
			spinner_ifsensorid.setList(sensornames);
		    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
		    android.R.layout.simple_spinner_item,sensornames);  
		    spinner_ifsensorid.setAdapter(adapter); 
		    Log.i("ifttt","spinner_ifsensorid.setSelection="+chooseIndex+" sensor.index="+sensorIndex);
		    setSelectionSafe(spinner_ifsensorid,chooseIndex);
	    }
    }
    
    /**
     * thentype 1 loads devices and 2 loads scenes into spinner_thenid, labelled and preselected
     * like the sensor list; any other value changes nothing.
     */
    public void refreshOptionalDeviceOrSceneFromDB(int thentype,int thenIndex)
    {
    	switch(thentype)
    	{
    		case 1:
    		{
        		SqlPeripheral sql = new SqlPeripheral(this,MyAppContext.getInstance().getUserId_2());
        		mdevices = sql.getPeripherals(cur_device_id);
    	    	
        		ArrayList<String> devnames = new ArrayList<String>();
    			int index = 0;
    			int chooseIndex = 0;
    			for (DeviceSensor dev : mdevices) {
    				devnames.add(""+(dev.index < 10 ? "0" + dev.index : dev.index)+":"+dev.name);
    				if(thenIndex == dev.index)
    				{
    					chooseIndex = index;
    				}
    				index++;
    			}
    			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
    			android.R.layout.simple_spinner_item,devnames);    			  
        		spinner_thenid.setList(devnames);
			    spinner_thenid.setAdapter(adapter);
			    
			    Log.i("ifttt","spinner_thenid.setSelection="+chooseIndex+" thenIndex="+thenIndex);
                setSelectionSafe(spinner_thenid,chooseIndex);
    			break;
    		}
    		case 2:
    		{
        		SqlScene sql = new SqlScene(this,MyAppContext.getInstance().getUserId_2());
        		mscenes = sql.getScenes(cur_device_id);
    	    	
    			ArrayList<String> scenenames = new ArrayList<String>();
    			int index = 0;
    			int chooseIndex = 0;
    			for (Scene scene : mscenes) {
    				scenenames.add(""+(scene.index < 10 ? "0" + scene.index : scene.index)+":"+scene.name);
    				if(thenIndex == scene.index)
    				{
    					chooseIndex = index;
    				}
    				index++;
    			}
    			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
    			android.R.layout.simple_spinner_item,scenenames);   
        		spinner_thenid.setList(scenenames);
			    spinner_thenid.setAdapter(adapter);
    			setSelectionSafe(spinner_thenid,chooseIndex);
    			break;
    		}
    	}
    }
    
    @Override
    public void onSendCmdAnswer(int errorCode,String deviceId,String extraData,short cmdId,short cmdIdx)
    {
    	switch(cmdId)
    	{
    		case 150: 
    		{
    			// Add answer: on success the device may return the new rule's index in extraData,
    			// and -1 from the parser keeps the current index.
    			if (errorCode ==  0) {
    				if(extraData != null)
    				{
		    			int index = JsonParserReturnIndex.getIndex(extraData);
		    			if(index != -1)
		    			{
		    				m_ifthentmp.index = index;
		    			}
    				}
    				handler.sendEmptyMessage(OPERATION_OK);
		    	}
		    	else
		    	{
		    		handler.sendEmptyMessage(OPERATION_FAIL);
		    	}
    			break;
    		}
    		case 154: 
    		{
    			if (errorCode ==  0) {
    				handler.sendEmptyMessage(OPERATION_OK);
		    	}
		    	else
		    	{
		    		handler.sendEmptyMessage(OPERATION_FAIL);
		    	}
    			break;
    		}
    		// Timer request answer: extraData is a JSON array whose element 1 is an array holding
    		// the timer id first, e.g. [x,[3]] gives 3. On success a parse error leaves timerId as
    		// it was but still reports APPLY_TIMER_OK.
    		case 164:
    		{
    			//time
    			if (errorCode ==  0) {
					try {
						timerId = new JSONArray(extraData).getJSONArray(1).getInt(0);
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
					handler.sendEmptyMessage(APPLY_TIMER_OK);
				}
				else
				{
					// On failure, a parse error resets timerId to -1 (shown as a retry message); a
					// null extraData leaves timerId unchanged.
					if(extraData != null)
					{
						try {
							timerId = new JSONArray(extraData).getJSONArray(1).getInt(0);
						}
						catch (JSONException e) {
							e.printStackTrace();
							timerId = -1;
						}
					}
					handler.sendEmptyMessage(APPLY_TIMER_FAIL);
				}
    			break;
    		}
    	}
    }
    
    @Override
    public void onHandleMessage(Message msg)
    {
    	switch (msg.what) 
        {
    		// Both modes return the working copy under "ifthen" with result code 1. The copy is
    		// then cloned into m_ifthen, which in edit mode is the cached list entry.
    		case OPERATION_OK:
                MyAppContext.makeToast(R.string.ok);
                if(m_mode.equals("ADD_MODE"))
                {
                	Intent data = new Intent();
                	data.putExtra("ifthen", m_ifthentmp);
                	setResult(1, data);
                }
                else if(m_mode.equals("EDIT_MODE"))
        		{
                	Intent data = new Intent();
                	data.putExtra("ifthen", m_ifthentmp);
                	setResult(1, data);
        		}
                Log.i("ifttt","onHandleMessage EditIfthenActivity.finish() [m_ifthen]="+m_ifthentmp.toString());
                m_ifthentmp.cloneTo(m_ifthen);
                finish();
                break;
    		case OPERATION_FAIL:
                MyAppContext.makeToast(R.string.fail);
                break;
    		// Timer granted: switches the condition spinner to time and shows the timer rows in
    		// place of the sensor rows.
    		case APPLY_TIMER_OK:
    			spinner_iftype.setSelection(1);
    			ll_ifsensorid.setVisibility(View.GONE);
    			ll_ifdata.setVisibility(View.GONE);
    			ll_timer.setVisibility(View.VISIBLE);
    			ll_timerflag.setVisibility(View.VISIBLE);
    			break;
    		// Only -1 and TIME_RESOURCE_LACK get an explanatory message. In every case the
    		// condition falls back to sensor, since no usable timer was granted.
    		case APPLY_TIMER_FAIL:
    			if(timerId == -1)
    			{
    				//network error or other error...
    				Utils.showMessage(EditIfthenActivity.this, getString(R.string.failandretry));
    			}
    			else if(TIME_RESOURCE_LACK == timerId)
    			{
    				//time limit,lacking time resource to start a new timing...
    				Utils.showMessage(EditIfthenActivity.this, getString(R.string.timerislimited));
    			}
    			if(spinner_iftype.getSelectedItemPosition() != 0)
    			{
    				spinner_iftype.setSelection(0);
    			}
    			break;
            // Message 255 carries a command id in arg1; for the timer request (164) the condition
            // likewise falls back to sensor.
            case 255:
    			if(msg.arg1 == 164 && spinner_iftype.getSelectedItemPosition() != 0)
    			{
    				spinner_iftype.setSelection(0);
    			}
    			break;
    	}
    }

    @Override
    public void onClick(View v)
    {
    	switch(v.getId())
    	{
	    	case R.id.backtolast:
	    		finish();
	    		break;
	    	case R.id.save:
	    	{
	    		// Negative results map to toasts here; -5 has no case because saveParams already
	    		// showed its toast.
	    		int ret = saveParams();
	    		if(ret < 0)
	    		{
	    			switch(ret)
	    			{
	    				case -1:
	    					MyAppContext.makeToast(R.string.nameempty);
	    					break;
	    				case -2:
	    					MyAppContext.makeToast(R.string.sensorempty);
	    					break;
	    				case -3:
	    					MyAppContext.makeToast(R.string.deviceempty);
	    					break;
	    				case -4:
	    					MyAppContext.makeToast(R.string.sceneempty);
	    					break;
	    			}
	    		}
				break;
	    	}
    	
	    	case R.id.ll_timerflag:
	    	{
				MyWeekPicker picker = new MyWeekPicker(this,IDENTIFY_ID_DATE,m_ifthentmp.timerFlag);
				picker.setWeekDaySetListener(this);
				picker.show();
	    		break;
	    	}
	    	case R.id.ll_timer:
	    	{
				// Reduced modulo the picker ranges so the initial values stay in bounds, e.g. a
				// stored hour of 25 opens at 1.
				int timezoneHour = m_ifthentmp.timerHour % 24;
				int timezoneMinute = m_ifthentmp.timerMinute % 60;
				
		    	DoubleNumberPicker picker = new DoubleNumberPicker(this, 
			    		PCIKER_ID_TIMER, 
			            0,
			            24, 
			            1,
			            timezoneHour,
			            0,
			            60, 
			            1,
			            timezoneMinute);
		    	picker.setNumberPickerListener(this);
		    	picker.show();
		    	break;
	    	}
    	}
    }
	
	int saveParams()
	{
		// Return codes: -1 empty name; -5 a name that fails StringFilter (its toast is shown
		// here); -2 no sensors; -3 no devices; -4 no scenes; 0 command sent. The result of the
		// send arrives later in onSendCmdAnswer.
		int result = -1;
		// Text fields are read into the working copy before the checks, so a rejected save still
		// leaves the typed name and timeout in m_ifthentmp.
		m_ifthentmp.name = ed_name.getText().toString();
		if(m_ifthentmp.name.isEmpty())
		{
			return result;
		}
		try {
			m_ifthentmp.thenTimeout = Integer.parseInt(ed_thentimeout.getText().toString());
		}
		catch (Exception e) {
			m_ifthentmp.thenTimeout = 0;
		}
		// Only the list that matches the chosen condition or action type has to be non-empty; the
		// checks run in order and the first failure decides the code.
		if(m_ifthentmp.ifType == 1 && msensors.size() == 0)
		{
			result = -2;
		}
		else if(m_ifthentmp.thenType == 1 && mdevices.size() == 0)
		{
			result = -3;
		}
		else if(m_ifthentmp.thenType == 2 && mscenes.size() == 0)
		{
			result = -4;
		}
		else
		{
	        if(m_mode.equals("ADD_MODE"))
			{
	        	// Position 1 is the time condition; the rule stores its timer id in the sensor id
	        	// field.
	        	if(spinner_iftype.getSelectedItemPosition() == 1)
	        	{
	        		m_ifthentmp.ifSensorId = timerId;
	        	}
	        	// The name is rejected if StringFilter changes it at all, e.g. when it removes any
	        	// character.
	        	if(TsvUtil.StringFilter(m_ifthentmp.name).equals(m_ifthentmp.name) == false)
	        	{
		        	MyAppContext.makeToast(R.string.string_no_special_char);
	        		return -5;
	        	}
	        	sendXmlCmd(150, 150,
	        			JsonParserIfthenList.buildAddOrSetIfthen(150,m_ifthentmp));
			}
			else if(m_mode.equals("EDIT_MODE"))
			{
	        	if(spinner_iftype.getSelectedItemPosition() == 1)
	        	{
	        		m_ifthentmp.ifSensorId = timerId;
	        	}
	        	if(TsvUtil.StringFilter(m_ifthentmp.name).equals(m_ifthentmp.name) == false)
	        	{
		        	MyAppContext.makeToast(R.string.string_no_special_char);
	        		return -5;
	        	}
	        	sendXmlCmd(154, 154,
	        			JsonParserIfthenList.buildAddOrSetIfthen(154,m_ifthentmp));
			}
	        // 0 only means a command was sent; acceptance is reported later through
	        // onSendCmdAnswer.
	        result = 0;
		}
		return result;
	}

	//DoubleNumberPicker.IDoubleNumberPickerListener
	@Override
	public void onDoubleNumberSet(int identify,int number1,int number2) {
		// Only the timer picker is handled: the chosen hour and minute go into the working copy
		// and the label.
		switch(identify)
		{
			case PCIKER_ID_TIMER:
			{
				m_ifthentmp.timerHour = number1;
				m_ifthentmp.timerMinute = number2;
				tv_time.setText(TsvUtil.transSecondToTimeStr(number1,number2));
				break;
			}
		}
	}
	
	//MyWeekPicker.OnWeekDaySetListener
	@Override
	public void onDateSet(int identify,int flag) {
		// The week flag from the picker is stored as is and shown as text through
		// TsvUtil.getStringFromDateFlag.
		switch(identify)
		{
			case IDENTIFY_ID_DATE:
			{
				m_ifthentmp.timerFlag = flag;
				tv_dateflag.setText(TsvUtil.getStringFromDateFlag(flag));
				break;
			}
		}
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// One listener serves every spinner and dispatches on the spinner's view id; positions
		// index the lists that built each adapter.
		switch(parent.getId())
		{
		  case R.id.spinner_iftype:
			{
				m_ifthentmp.ifType = position + 1;
				Log.i("ifttt","onIftypeChanged:"+m_ifthentmp.ifType);
				onIftypeChanged(m_ifthentmp.ifType);
				break;
			}
		  case R.id.spinner_ifsensorid:
			{
				// Choosing a sensor stores its index and refills the data spinner with the actions
				// for that sensor's type and subtype.
				DeviceSensor sensor = msensors.get(position);
				m_ifthentmp.ifSensorId = sensor.index;
				onIfSensoridChanged(sensor.type,sensor.subType);
				Log.i("ifttt","spinner_ifsensorid:"+m_ifthentmp.ifSensorId);
				break;
			}
		  case R.id.spinner_ifdata:
			{
				// The action is stored as an id, looked up by name for the type of the sensor
				// currently selected.
				String cmdname = (String) spinner_ifdata.getAdapter().getItem(position);
				DeviceSensor sensor = msensors.get(spinner_ifsensorid.getSelectedItemPosition());
				m_ifthentmp.ifData = MyAppContext.device_type_list.getActionId(sensor.type,sensor.subType,cmdname);
				Log.i("ifttt","spinner_ifdata:"+m_ifthentmp.ifData);
				break;
			}
		  case R.id.spinner_thentype:
			{
				m_ifthentmp.thenType = position + 1;
				// onThenDeviceIdChanged runs before the reload, so it works on mdevices as it
				// stood. The reload then preselects the entry matching thenDevId.
				onThenTypeChanged(m_ifthentmp.thenType);
				onThenDeviceIdChanged();
				refreshOptionalDeviceOrSceneFromDB(m_ifthentmp.thenType,m_ifthentmp.thenDevId);
				
				Log.i("ifttt","spinner_thentype:"+m_ifthentmp.thenType);
				break;
			}
		  case R.id.spinner_thenid:
			{
				// thenType 1 reads mdevices and any other value reads mscenes; thenDevId holds
				// either a device or a scene index.
				if(m_ifthentmp.thenType == 1)
				{
					DeviceSensor dev = mdevices.get(position);
					m_ifthentmp.thenDevId = dev.index;
				}
				else
				{
					Scene scene = mscenes.get(position);
					m_ifthentmp.thenDevId = scene.index;
				}
				onThenDeviceIdChanged();
				Log.i("ifttt","spinner_thenid:"+m_ifthentmp.thenDevId);
				break;
			}
		  case R.id.spinner_thenondeid:
			{
				// The node id is the zero-based position in the node spinner.
				m_ifthentmp.thenDevNodeId = position;
				Log.i("ifttt","spinner_thenondeid:"+m_ifthentmp.thenDevNodeId);
				break;
			}
		  case R.id.spinner_thencmdid:
			{
				// The command is looked up for the device selected in spinner_thenid and stored as
				// an action id.
				DeviceSensor dev = mdevices.get(spinner_thenid.getSelectedItemPosition()); 
				String cmdname = (String) spinner_thencmdid.getAdapter().getItem(position); 
				if(dev != null)
				{
					m_ifthentmp.thenCmdId = MyAppContext.device_type_list.getActionId(dev.type,dev.subType,cmdname);
				}
				Log.i("ifttt","spinner_thencmdid:"+m_ifthentmp.thenCmdId);
				break;
			}
		  case R.id.spinner_thentimeoutcmdid:
			{
				DeviceSensor dev = mdevices.get(spinner_thenid.getSelectedItemPosition());
				String cmdname = (String) spinner_thentimeoutcmdid.getAdapter().getItem(position); 
				if(dev != null)
				{
					m_ifthentmp.thenTimeoutCmdId = MyAppContext.device_type_list.getActionId(dev.type,dev.subType,cmdname);
				}
				Log.i("ifttt","spinner_thentimeoutcmdid:"+m_ifthentmp.thenTimeoutCmdId);
				break;
			}
		}
	}
	
	/**
	 * Scene actions have no nodes or commands, so nothing is done for thenType 2.
	 */
	private void onThenDeviceIdChanged() 
	{
		if(m_ifthentmp.thenType != 2)
		{	
			DeviceSensor device = null;
			int node = 0;			
			// Finds the device matching thenDevId; when none matches, node stays 0, so the node
			// row is hidden and the command spinners keep their old contents.
			for (DeviceSensor dev : mdevices) {
				if(dev.index == m_ifthentmp.thenDevId)
				{
					device = dev;
					node = MyAppContext.device_type_list.getDeviceNodeNumber(dev.type,dev.subType);
					break;
				}
			}
			if(node > 1)
			{
    			ll_thennodeid.setVisibility(View.VISIBLE);
				ArrayList<String> nodes = MyAppContext.device_type_list.getDevNodes(node);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item,nodes); 
				spinner_thenondeid.setList(nodes);
				spinner_thenondeid.setAdapter(adapter);  
				// Preselects the stored node; a stored position past the node count leaves the
				// default selection.
				setSelectionSafe(spinner_thenondeid,m_ifthentmp.thenDevNodeId);
			}
			else
			{
    			ll_thennodeid.setVisibility(View.GONE);
			}
			if(device != null)
			{
				// Both command spinners share one adapter, and each preselects its own stored
				// action id; an index outside the list leaves its selection unchanged.
				String[] thencmdidnames = MyAppContext.device_type_list.getCmdTypes(device.type,device.subType);
				if(thencmdidnames != null)
				{
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item,thencmdidnames);  
					spinner_thencmdid.setList(thencmdidnames);
					spinner_thencmdid.setAdapter(adapter);  
					int selection = MyAppContext.device_type_list.getActionIndex(device.type,device.subType,m_ifthentmp.thenCmdId);
					setSelectionSafe(spinner_thencmdid,selection);
					
					spinner_thentimeoutcmdid.setList(thencmdidnames);
					spinner_thentimeoutcmdid.setAdapter(adapter); 
					selection = MyAppContext.device_type_list.getActionIndex(device.type,device.subType,m_ifthentmp.thenTimeoutCmdId);
					setSelectionSafe(spinner_thentimeoutcmdid,selection);
				}
			}
		}
	}

	/**
	 * Device actions show the command and timeout rows. Scene actions hide them and the node row,
	 * while whether a device shows its node row is left to onThenDeviceIdChanged.
	 */
	private void onThenTypeChanged(int thenType) {
		if(thenType == 1)
		{
			ll_thencmdid.setVisibility(View.VISIBLE);
			ll_thentimeout.setVisibility(View.VISIBLE);
			ll_thentimeoutcmdid.setVisibility(View.VISIBLE);
		}
		else if(thenType == 2)
		{
			ll_thennodeid.setVisibility(View.GONE);
			ll_thencmdid.setVisibility(View.GONE);
			ll_thentimeout.setVisibility(View.GONE);
			ll_thentimeoutcmdid.setVisibility(View.GONE);
		}
	}

	private void onIftypeChanged(int iftype) {
		if(iftype == 1)
		{
			// The sensor list is loaded only if the spinner has no adapter yet, so switching back
			// to sensor keeps the current list.
			if(spinner_ifsensorid.getAdapter() == null)
				refreshOptionalSensorFromDB(1, m_ifthentmp.ifSensorId);
			ll_ifsensorid.setVisibility(View.VISIBLE);
			ll_ifdata.setVisibility(View.VISIBLE);
			ll_timer.setVisibility(View.GONE);
			ll_timerflag.setVisibility(View.GONE);
		}
		else if(iftype == 2)
		{
			//get a timer id, also after a request that found no timer free
			if(timerId == -1 || timerId == TIME_RESOURCE_LACK)
			{
				// The timer rows are not shown yet; they appear only once APPLY_TIMER_OK arrives
				// from the 164 answer.
				sendXmlCmd(164, 164,
						"");
			}
			else
			{
				ll_ifsensorid.setVisibility(View.GONE);
	    		ll_ifdata.setVisibility(View.GONE);
	    		ll_timer.setVisibility(View.VISIBLE);
	    		ll_timerflag.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * The preselected action comes from m_ifthen, the stored rule, rather than the working copy;
	 * in add mode that is a blank Ifthen.
	 */
	private void onIfSensoridChanged(int sensorType, int subtype) {
		String[] actions = MyAppContext.device_type_list.getCmdTypes(sensorType,subtype);
		if(actions == null)
		{
			Log.i("ifttt","onIfSensoridChanged actions=null ---------type="+sensorType+" subtype="+subtype);
		}
		else
		{
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
			android.R.layout.simple_spinner_item,actions);  
			spinner_ifdata.setList(actions);
			spinner_ifdata.setAdapter(adapter);
			int index = MyAppContext.device_type_list.getActionIndex(sensorType,subtype,m_ifthen.ifData);
			setSelectionSafe(spinner_ifdata,index);
		}
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	/**
	 * Ignores indexes outside 0 to count minus one, e.g. -1 for a missing action, so the spinner
	 * keeps its current selection instead of failing.
	 */
	private void setSelectionSafe(Spinner spinner,int index)
	{
		if(index < spinner.getCount() && index >= 0)
		{
			spinner.setSelection(index);
		}
	}
}
