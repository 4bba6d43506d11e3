/*
 * Tests the new-record and edit-record screens through their views: start at 102, stop at 202,
 * duration at 302, type spinner at 402, notes at 502 and save at 601. pick() drives the date
 * picker and then the time picker that each time field opens. The tests read the saved row back
 * through DBHelper by index, and the new-record test also opens TimeKeepingActivity to see the
 * record counted.
 */
package com.dallerex.projecttime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class TimeRecordTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * db uses the application context, so it sees the same database the activities write.
     */
    private final DBHelper db = new DBHelper(context);

    private int project(String name) {
        db.insertProject(name);
        ArrayList<String> ids = db.getProjectIds("projects", 0, 0, true);
        // insertProject returns no id, so the new project's id is taken as the last entry of
        // getProjectIds.
        return Integer.parseInt(ids.get(ids.size() - 1));
    }

    private static long at(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // clear() zeros seconds and milliseconds; month is 1-based here and shifted for Calendar.
        c.clear();
        c.set(year, month - 1, day, hour, minute);
        return c.getTimeInMillis();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Taps a time field, checks that the date picker opens on the field's date, then sets and
     * confirms it and the time picker it opens.
     */
    private static void pick(Activity a, int field, int year, int month, int day, int hour, int minute) {
        a.findViewById(field).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        DatePicker shown = date.getDatePicker();
        // The field must begin with the picker's date as M/d/yyyy plus a space; DatePicker months
        // are 0-based, hence the + 1.
        String opened_on = (shown.getMonth() + 1) + "/" + shown.getDayOfMonth() + "/" + shown.getYear() + " ";
        assertTrue(opened_on + "for " + text(a, field), text(a, field).startsWith(opened_on));
        date.updateDate(year, month - 1, day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after OK lets the date dialog open the time picker, so the latest dialog is the
        // TimePickerDialog.
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling again lets the chosen time reach the fields before the caller reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void new_record_is_picked_saved_for_its_timesheet_and_counted_in_the_total() {
        int p = project("Alpha");
        Intent intent = new Intent(context, new_time_record_activity.class).putExtra("project_id", String.valueOf(p));
        new_time_record_activity a = Robolectric.buildActivity(new_time_record_activity.class, intent).setup().get();
        // Notes take plain text input.
        assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) a.findViewById(502)).getInputType() & InputType.TYPE_MASK_CLASS);

        // Type and notes entered first stay through the picks, which rebuild the form.
        ((Spinner) a.findViewById(402)).setSelection(2);
        ((EditText) a.findViewById(502)).setText("Client call");
        pick(a, 102, 2024, 2, 10, 9, 15);
        pick(a, 202, 2024, 2, 10, 10, 45);
        assertEquals("2/10/2024 09:15 AM", text(a, 102));
        assertEquals("2/10/2024 10:45 AM", text(a, 202));
        // 9:15 to 10:45 is 1 h 30 min.
        assertEquals("01:30:00", text(a, 302));
        assertEquals("Client call", text(a, 502));
        a.findViewById(601).performClick();

        // Saving finishes the screen.
        assertTrue(a.isFinishing());
        // Filtered by project p, only the new record comes back.
        ArrayList<String> ids = db.getTimeIds("", 0, 0, true, p, "");
        assertEquals(1, ids.size());
        ArrayList<String> row = db.getTimeData(Integer.parseInt(ids.get(0)));
        long start = Long.parseLong(row.get(0));
        // The pickers set hours and minutes; seconds carry over from the moment the screen opened.
        assertEquals(at(2024, 2, 10, 9, 15), start - start % 60000);
        // Stop is exactly start + 5,400,000 ms because both times keep the same leftover seconds.
        assertEquals(start + 5400000L, Long.parseLong(row.get(1)));
        assertEquals("Client call", row.get(2));
        // Index 3 is the project id and index 4 the entry type.
        assertEquals(String.valueOf(p), row.get(3));
        assertEquals("2", row.get(4));

        Intent screen = new Intent(context, TimeKeepingActivity.class).putExtra("project_id", String.valueOf(p));
        // The timesheet total at 101 counts the saved record.
        assertEquals("01:30:00", text(Robolectric.buildActivity(TimeKeepingActivity.class, screen).setup().get(), 101));
    }

    @Test
    public void edit_screen_shows_the_record_and_saves_changes_in_place() {
        int p = project("Alpha");
        // at() gives the stored record zero seconds, which the edits below carry over.
        db.modifyTimeEntry(0, at(2024, 2, 10, 9, 0), at(2024, 2, 10, 11, 0), "Draft", 3, p);
        long id = db.getLastTimeRecordId(p);
        Intent intent = new Intent(context, edit_time_record_activity.class).putExtra("time_id", String.valueOf(id));
        edit_time_record_activity a = Robolectric.buildActivity(edit_time_record_activity.class, intent).setup().get();

        // Times show on a 12-hour clock with AM/PM.
        assertEquals("2/10/2024 09:00 AM", text(a, 102));
        assertEquals("2/10/2024 11:00 AM", text(a, 202));
        assertEquals("02:00:00", text(a, 302));
        assertEquals(3, ((Spinner) a.findViewById(402)).getSelectedItemPosition());
        assertEquals("Draft", text(a, 502));
        assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) a.findViewById(502)).getInputType() & InputType.TYPE_MASK_CLASS);

        ((Spinner) a.findViewById(402)).setSelection(1);
        ((EditText) a.findViewById(502)).setText("Final");
        pick(a, 102, 2024, 2, 9, 9, 0);
        pick(a, 202, 2024, 2, 10, 12, 30);
        // Start moves back to 2/9 at 9:00 and stop to 2/10 at 12:30: 24 h + 3 h 30 min = 27:30:00,
        // so hours run past 24.
        assertEquals("27:30:00", text(a, 302));
        assertEquals("Final", text(a, 502));
        a.findViewById(601).performClick();

        assertTrue(a.isFinishing());
        // With -1 as the project argument, the query still returns one id, so the save changed the
        // row rather than adding one.
        assertEquals(1, db.getTimeIds("", 0, 0, true, -1, "").size());
        ArrayList<String> row = db.getTimeData((int) id);
        // Start and stop match at() exactly because the seconds carried over from the old values
        // were zero.
        assertEquals(String.valueOf(at(2024, 2, 9, 9, 0)), row.get(0));
        assertEquals(String.valueOf(at(2024, 2, 10, 12, 30)), row.get(1));
        assertEquals("Final", row.get(2));
        assertEquals(String.valueOf(p), row.get(3));
        assertEquals("1", row.get(4));
    }
}
