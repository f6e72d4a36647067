package com.melnevik.smart;

import static org.junit.Assert.*;

import com.melnevik.smart.activitys.Alarmservice;
import com.melnevik.smart.activitys.MyAppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void applicationStartsAndReadsDeviceTypes() {
		MyAppContext app = MyAppContext.getInstance();
		assertNotNull(app);
		assertTrue(MyAppContext.device_type_list.getWirelessSensorTypeNames().contains("Door sensor"));
	}
}
