/*
 * Checks text helpers and custom widgets on their own, using a plain activity built by Robolectric
 * as their context. The validation, filtering and formatting helpers are checked on sample
 * strings. The week picker, the paging list and the progress dialog are driven by direct clicks,
 * scroll calls and main-looper time. Their callbacks are counted into one-element arrays.
 */
package com.melnevik.smart;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import com.melnevik.smart.utils.DateUtil;
import com.melnevik.smart.utils.TsvUtil;
import com.melnevik.smart.widgets.MyListView;
import com.melnevik.smart.widgets.MyProgressDialog;
import com.melnevik.smart.widgets.MyWeekPicker;
import com.melnevik.smarthome.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class WidgetRulesTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void textChecks() {
		assertTrue(TsvUtil.isValidMailAddr("ann.lee@mail.example.com"));
		assertFalse(TsvUtil.isValidMailAddr("ann@"));
		assertFalse(TsvUtil.isValidMailAddr("ann lee@mail.com"));
		assertTrue(TsvUtil.isValidIpAddr("192.168.1.20"));
		assertFalse(TsvUtil.isValidIpAddr("192.168.1.256"));
		assertFalse(TsvUtil.isValidIpAddr("192.168.1"));
		// The limit here is 9: eight digits pass and ten fail, as do letters and an empty string.
		assertTrue(TsvUtil.isValidNumber("12345678", 9));
		assertFalse(TsvUtil.isValidNumber("1234567890", 9));
		assertFalse(TsvUtil.isValidNumber("1234abcd", 9));
		assertFalse(TsvUtil.isValidNumber("", 9));
		assertEquals("Living room 2", TsvUtil.StringFilter("Living room 2"));
		// StringFilter drops the angle brackets and the exclamation mark and keeps letters, digits
		// and spaces.
		assertEquals("Hall", TsvUtil.StringFilter("Ha<l>l!"));
		// Both numbers are padded to two digits, so 7 and 5 give 07:05.
		assertEquals("07:05", TsvUtil.transSecondToTimeStr(7, 5));
	}

	@Test
	public void weekdayAndTimeZoneTexts() {
		// Bit 0 is Sunday: 0x43 has bits 0, 1 and 6 set and reads Sun Mon Sat. All seven low bits,
		// with or without bit 7, read as every day, while bit 7 alone reads as never.
		assertEquals("Every day", TsvUtil.getStringFromDateFlag(0x7F));
		assertEquals("Every day", TsvUtil.getStringFromDateFlag(0xFF));
		assertEquals("Never", TsvUtil.getStringFromDateFlag(0x80));
		assertEquals("Sun Mon Sat", TsvUtil.getStringFromDateFlag(0x43));
		// The offset is in minutes: -330 gives 5 h 30 min west, 480 gives 8 h east, and 45 stays
		// under an hour.
		assertEquals("GMT-05:30", DateUtil.getTimeZoneStr(-330));
		assertEquals("GMT+08:00", DateUtil.getTimeZoneStr(480));
		assertEquals("GMT+00:45", DateUtil.getTimeZoneStr(45));
	}

	private static CheckBox box(MyWeekPicker p, int id) {
		return (CheckBox) p.findViewById(id);
	}

	@Test
	public void weekPickerMaskAndItsWorkdayAndWeekendBoxes() {
		final int[] mask = { -1 };
		// 0x3E has bits 1 to 5 set, Monday to Friday in the bit order above, so the workday box
		// starts checked and the weekend box does not.
		MyWeekPicker p = new MyWeekPicker(activity, 3, 0x3E);
		p.setWeekDaySetListener(new MyWeekPicker.OnWeekDaySetListener() {
			public void onDateSet(int identify, int datemap) {
				mask[0] = datemap;
			}
		});
		p.show();
		assertTrue(box(p, R.id.zone_validity_work).isChecked());
		assertFalse(box(p, R.id.zone_validity_weekend).isChecked());
		// Checking both weekend days checks the weekend box and leaves the work box checked, while
		// unchecking one workday clears the work box. Unchecking weekend then clears its days, and
		// checking work sets all workdays again, so OK reports the starting mask 0x3E.
		box(p, R.id.zone_validity_week_6).performClick();
		box(p, R.id.zone_validity_week_7).performClick();
		assertTrue(box(p, R.id.zone_validity_weekend).isChecked());
		assertTrue(box(p, R.id.zone_validity_work).isChecked());
		box(p, R.id.zone_validity_week_1).performClick();
		assertFalse(box(p, R.id.zone_validity_work).isChecked());
		box(p, R.id.zone_validity_weekend).performClick();
		box(p, R.id.zone_validity_work).performClick();
		p.findViewById(R.id.tv_ok).performClick();
		assertEquals(0x3E, mask[0]);
	}

	@Test
	public void listLoadsMoreUntilAShortPage() {
		MyListView list = new MyListView(activity);
		final int[] loads = { 0 };
		// With page size 10, 10 rows and the last row in view, one load starts; the repeated
		// scroll adds none while it is pending.
		list.setPageSize(10);
		list.setOnLoadListener(new MyListView.OnLoadListener() {
			public void onLoad() {
				loads[0]++;
			}
		});
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < 10; i++)
			rows.add("row " + i);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, rows));
		list.onScroll(list, 0, 10, 10);
		list.onScroll(list, 0, 10, 10);
		assertEquals(1, loads[0]);
		// A full result of 10 lets the next end-of-list scroll load again; a short result of 3
		// stops further loads.
		list.setResultSize(10);
		list.onLoadComplete();
		list.onScroll(list, 5, 10, 15);
		assertEquals(2, loads[0]);
		list.setResultSize(3);
		list.onLoadComplete();
		list.onScroll(list, 8, 10, 18);
		assertEquals(2, loads[0]);
	}

	@Test
	public void progressDialogTimesOutOnlyWhileShowing() {
		final int[] timeouts = { 0 };
		MyProgressDialog.OnTimeOutListener l = new MyProgressDialog.OnTimeOutListener() {
			public void onTimeOut(MyProgressDialog dialog) {
				timeouts[0]++;
			}
		};
		// With a timeout of 8000 ms nothing fires at 7000 ms; by 8500 ms it has fired once and the
		// dialog is closed.
		MyProgressDialog d = MyProgressDialog.createProgressDialog(activity, false, 8000, l);
		d.show();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7000));
		assertEquals(0, timeouts[0]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(1, timeouts[0]);
		assertFalse(d.isShowing());
		// A dialog dismissed before its time does not call the listener, even after 9000 ms.
		MyProgressDialog answered = MyProgressDialog.createProgressDialog(activity, false, 8000, l);
		answered.show();
		answered.dismiss();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9000));
		assertEquals(1, timeouts[0]);
	}
}
