/*
 * Tests CalendarPicker and DateTimePicker through their dialogs. Grid cells are fetched from the
 * GridView's adapter, picks are made with performItemClick, and the header titles are read back to
 * follow the picker between its day, month and year views. DateTimePicker is checked on its date
 * and time tabs, its three buttons, and attachView, which binds a TextView to a picker.
 */
package com.pelmerio.globallib;

import android.app.Activity;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.pelmerio.globallib.app.CalendarPicker;
import com.pelmerio.globallib.app.DateTimePicker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.pelmerio.globallib.DialogsTest.latest;
import static com.pelmerio.globallib.DialogsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** CalendarPicker and DateTimePicker as a caller uses them. */
@RunWith(RobolectricTestRunner.class)
public class PickersTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * A cell holds a day label and a month/year label, and returns whichever is visible, so one
	 * helper serves all three views.
	 */
	private TextView cell(int position) {
		GridView grid = latest().findViewById(R.id.GridView);
		View view = grid.getAdapter().getView(position, null, grid);
		TextView day = view.findViewById(R.id.TVMonthDay);
		return day.getVisibility() == View.VISIBLE ? day : view.findViewById(R.id.TVMonthYear);
	}

	/**
	 * Returns 0 when the cell has no background, otherwise the drawable's resource id from
	 * Robolectric's shadow.
	 */
	private int background(int position) {
		return cell(position).getBackground() == null ? 0 : shadowOf(cell(position).getBackground()).getCreatedFromResId();
	}

	private void pick(int position) {
		GridView grid = latest().findViewById(R.id.GridView);
		grid.performItemClick(cell(position), position, 0);
	}

	private String titles() {
		View root = latest();
		// The small title is the year in the day view, as in "2017 March"; in the month view only
		// the large title ("2017") shows.
		String small = root.findViewById(R.id.TVSmallTitle).getVisibility() == View.VISIBLE ? text(root, R.id.TVSmallTitle) + " " : "";
		return small + text(root, R.id.TVLargeTitle);
	}

	@Test
	public void calendarMovesBetweenMonthsAndYearsMarksEventsAndReportsTheChosenDate() {
		CalendarPicker picker = new CalendarPicker(activity);
		picker.setTime(new GregorianCalendar(2017, Calendar.MARCH, 15).getTime());
		picker.setEventDate(new ArrayList<>(Arrays.asList("2017-03-05", "2019-01-20")));
		List<String> chosen = new ArrayList<>();
		// month arrives 0-based: January is reported as 0.
		picker.setOnDateSelectedListener((year, month, day, formatted) -> chosen.add(year + " " + month + " " + day));
		picker.show();
		// March 2017 starts on a Wednesday: 26, 27, 28 of February lead the grid
		assertEquals("2017 March", titles());
		// Cell 7 is 5 March, an event date; cell 8 (6 March) has no mark.
		assertEquals("26 1 5", cell(0).getText() + " " + cell(3).getText() + " " + cell(7).getText());
		// Days outside the shown month are drawn grey.
		assertEquals(0xFF909090, cell(0).getCurrentTextColor());
		assertEquals(R.drawable.calendar_picker_event_date, background(7));
		assertEquals(0, background(8));
		picker.gotoRight();
		assertEquals("2017 April", titles());
		picker.gotoLeft();
		picker.gotoLeft();
		assertEquals("2017 February", titles());

		// A header tap goes from days to the months of that year, and a second tap from months to
		// a 12-year range.
		latest().findViewById(R.id.LLContent).findViewById(R.id.LLHeader).performClick();
		assertEquals("2017", titles());
		assertEquals("Mar", cell(2).getText().toString());
		assertEquals(R.drawable.calendar_picker_event_date, background(2));
		picker.gotoRight();
		assertEquals("2018", titles());
		latest().findViewById(R.id.LLContent).findViewById(R.id.LLHeader).performClick();
		assertEquals("2009-2020", titles());
		// The range 2009–2020 puts 2019 at cell 10, marked because of the 2019 event; 2018 at cell
		// 9 is not.
		assertEquals("2019", cell(10).getText().toString());
		assertEquals(R.drawable.calendar_picker_event_date, background(10));
		assertEquals(0, background(9));
		// Picking a year opens its months, where January (cell 0) carries the 2019-01-20 mark;
		// picking a month opens its days.
		pick(10);
		assertEquals("2019", titles());
		assertEquals(R.drawable.calendar_picker_event_date, background(0));
		pick(0);
		assertEquals("2019 January", titles());
		// January 2019 starts on a Tuesday: the 20th is cell 21; cell 0 (30 December) is ignored
		pick(0);
		assertTrue(chosen.isEmpty());
		assertEquals(R.drawable.calendar_picker_event_date, background(21));
		pick(21);
		// Picking a day reports it once, sets getDate() to yyyy-MM-dd and closes the picker.
		assertEquals(List.of("2019 0 20"), chosen);
		assertEquals("2019-01-20", picker.getDate());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void calendarMonthViewFitsShortNamesPicksWithoutRollingOverAndEachPickerKeepsItsViews() {
		Locale locale = Locale.getDefault();
		// The Japanese default locale gives short month names such as "1月". The finally block
		// restores the old locale so other tests are unaffected.
		Locale.setDefault(Locale.JAPAN);
		try {
			CalendarPicker japanese = new CalendarPicker(activity);
			japanese.setDisplayType(CalendarPicker.DT_MONTHS);
			japanese.show();
			assertEquals("1月", cell(0).getText().toString());
		} finally {
			Locale.setDefault(locale);
		}

		CalendarPicker first = new CalendarPicker(activity);
		// From 31 January 2021, picking February gives 28 February rather than rolling into March,
		// since 2021 is not a leap year.
		first.setTime(new GregorianCalendar(2021, Calendar.JANUARY, 31).getTime());
		first.show();
		latest().findViewById(R.id.LLContent).findViewById(R.id.LLHeader).performClick();
		pick(1);
		assertEquals("2021 February", titles());
		assertEquals("2021-02-28", first.getDate());
		// Building a second picker must not take over the first one's views: the first still moves
		// its own grid to March.
		new CalendarPicker(activity);
		first.gotoRight();
		assertEquals("2021 March", titles());
	}

	@Test
	public void calendarMarksToday() {
		CalendarPicker picker = new CalendarPicker(activity);
		picker.show();
		String today = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
		List<String> marked = new ArrayList<>();
		// 42 cells (six weeks of seven days); exactly one must carry the today mark, and its text
		// must be today's day number.
		for (int i = 0; i < 42; i++) {
			if (background(i) == R.drawable.calendar_picker_today) {
				marked.add(cell(i).getText().toString());
			}
		}
		assertEquals(List.of(today), marked);
	}

	@Test
	public void dateTimePickerHasDateAndTimeTabsAndReportsConfirmRemoveAndCancel() {
		List<String> events = new ArrayList<>();
		DateTimePicker picker = new DateTimePicker(activity);
		picker.setTitle("When");
		picker.setShowRemoveButton(true);
		picker.setCurrentTime(new GregorianCalendar(2020, Calendar.MAY, 17, 10, 30).getTimeInMillis());
		picker.setDateTimePickerListener(new DateTimePicker.DateTimePickerListener() {
			public void onConfirm(long time) {
				events.add("confirm " + time);
			}

			public void onCancel() {
				events.add("cancel");
			}

			public void onRemove() {
				events.add("remove");
			}
		});
		picker.show();
		View root = latest();
		DatePicker date = root.findViewById(R.id.DatePicker);
		TimePicker time = root.findViewById(R.id.TimePicker);
		assertEquals("When", text(root, R.id.TVTitle));
		assertEquals("Date Time", text(root, R.id.TVDate) + " " + text(root, R.id.TVTime));
		assertEquals(View.VISIBLE, date.getVisibility());
		assertEquals(View.GONE, time.getVisibility());
		// DatePicker months are 0-based, so May shows as 4.
		assertEquals("2020 4 17 10:30", date.getYear() + " " + date.getMonth() + " " + date.getDayOfMonth() + " "
				+ time.getCurrentHour() + ":" + time.getCurrentMinute());
		// Tapping the Time tab hides the date picker and shows the time picker.
		root.findViewById(R.id.TVTime).performClick();
		assertEquals(View.GONE, date.getVisibility());
		assertEquals(View.VISIBLE, time.getVisibility());
		date.updateDate(2021, Calendar.JANUARY, 2);
		time.setCurrentHour(14);
		time.setCurrentMinute(45);
		// Confirm reports date and time combined as one millisecond value, here 2 January 2021 at
		// 14:45.
		root.findViewById(R.id.BTPositive).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		picker.show();
		// The same picker is shown again; with setShowRemoveButton(true) the negative button reads
		// "Remove" and reports onRemove, and the neutral button reports onCancel.
		assertEquals("Remove", text(latest(), R.id.BTNegative));
		latest().findViewById(R.id.BTNegative).performClick();
		picker.show();
		latest().findViewById(R.id.BTNeutral).performClick();
		assertEquals(List.of("confirm " + new GregorianCalendar(2021, Calendar.JANUARY, 2, 14, 45).getTimeInMillis(),
				"remove", "cancel"), events);
	}

	@Test
	public void attachViewOpensThePickerFromTheTextAndWritesTheConfirmedValue() {
		TextView field = new TextView(activity);
		Calendar expected = Calendar.getInstance();
		expected.set(Calendar.HOUR_OF_DAY, 9);
		expected.set(Calendar.MINUTE, 15);
		// The text uses the device's time format, which attachView must parse when the field is
		// tapped.
		field.setText(DateFormat.getTimeFormat(activity).format(expected.getTime()));
		// TYPE_TIME shows only the time picker.
		DateTimePicker.attachView(field, "Time", DateTimePicker.TYPE_TIME);
		field.performClick();
		TimePicker time = latest().findViewById(R.id.TimePicker);
		assertEquals(View.VISIBLE, time.getVisibility());
		assertEquals(View.GONE, latest().findViewById(R.id.DatePicker).getVisibility());
		assertEquals("9:15", time.getCurrentHour() + ":" + time.getCurrentMinute());
		time.setCurrentHour(21);
		latest().findViewById(R.id.BTPositive).performClick();
		expected.set(Calendar.HOUR_OF_DAY, 21);
		// On confirm the chosen time is written back in the same format, here 21:15.
		assertEquals(DateFormat.getTimeFormat(activity).format(expected.getTime()), field.getText().toString());
		// the second tap reads back the phone's format: "9:15 PM" in the default en-US
		field.performClick();
		time = latest().findViewById(R.id.TimePicker);
		assertEquals("21:15", time.getCurrentHour() + ":" + time.getCurrentMinute());

		String day = DateFormat.getDateFormat(activity).format(new GregorianCalendar(2020, Calendar.MAY, 17).getTime());
		field.setText(day);
		// TYPE_DATE parses the device's date format: 17 May 2020 opens as month 4.
		DateTimePicker.attachView(field, "Date", DateTimePicker.TYPE_DATE);
		field.performClick();
		DatePicker date = latest().findViewById(R.id.DatePicker);
		assertEquals("2020 4 17", date.getYear() + " " + date.getMonth() + " " + date.getDayOfMonth());
		date.updateDate(2020, Calendar.MAY, 18);
		latest().findViewById(R.id.BTPositive).performClick();
		assertEquals(DateFormat.getDateFormat(activity).format(new GregorianCalendar(2020, Calendar.MAY, 18).getTime()),
				field.getText().toString());

		// a date the format cannot read, and a date-time text, which nothing reads: the picker opens now
		for (int type : new int[]{DateTimePicker.TYPE_DATE, DateTimePicker.TYPE_DATETIME}) {
			field.setText("next week");
			DateTimePicker.attachView(field, "When", type);
			field.performClick();
			date = latest().findViewById(R.id.DatePicker);
			// When the text cannot be read, the picker falls back to the current year.
			assertEquals(Calendar.getInstance().get(Calendar.YEAR), date.getYear());
		}
	}
}
