/*
 * Exercises TimeKeepingActivity, the per-project timesheet screen, together with
 * NotificationService, the record screens it opens, its popups and the .xls export it shares.
 * Helpers create a project and its records directly through DBHelper, with times from at() in the
 * default time zone, and then open the screen with the project id as a string extra. Views are
 * found by id: the total at 101 and group row i at 600 + 100·i, with its label at +1 and its
 * duration at +2. The grouping spinner is 401 and the start and stop buttons are 301 and 302.
 * Assertions read Robolectric shadows for started services and activities, dialogs, popups and
 * notifications.
 */
package com.dallerex.projecttime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.BarGraphSeries;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;

import jxl.Sheet;
import jxl.Workbook;

@RunWith(RobolectricTestRunner.class)
public class TimeKeepingTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private int project(String name) {
        DBHelper db = new DBHelper(context);
        db.insertProject(name);
        // insertProject returns no id, so the new project's id is taken as the last entry of
        // getProjectIds.
        ArrayList<String> ids = db.getProjectIds("projects", 0, 0, true);
        return Integer.parseInt(ids.get(ids.size() - 1));
    }

    private long record(int project_id, long start, long stop, String notes, int type) {
        DBHelper db = new DBHelper(context);
        // Id 0 adds a new record, and its id is read back through getLastTimeRecordId; a stop of 0
        // leaves the record open, as the notification test uses it.
        db.modifyTimeEntry(0, start, stop, notes, type, project_id);
        return db.getLastTimeRecordId(project_id);
    }

    static long at(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // clear() zeros seconds and milliseconds, so every result is a whole minute; month is
        // 1-based here and shifted for Calendar.
        c.clear();
        c.set(year, month - 1, day, hour, minute);
        return c.getTimeInMillis();
    }

    private ActivityController<TimeKeepingActivity> open(int project_id) {
        Intent intent = new Intent(context, TimeKeepingActivity.class).putExtra("project_id", String.valueOf(project_id));
        return Robolectric.buildActivity(TimeKeepingActivity.class, intent).setup();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int list_mode() {
        // Gives -1 when the screen has never saved a mode.
        return context.getSharedPreferences("MyPrefsFile", 0).getInt("list_mode", -1);
    }

    @Test
    public void screen_shows_total_and_groups_by_day_week_month_year_in_list_and_graph_mode() {
        int p = project("Alpha");
        record(p, at(2023, 3, 14, 10, 0), at(2023, 3, 14, 12, 0), "", 0);
        record(p, at(2023, 3, 15, 9, 0), at(2023, 3, 15, 9, 30), "", 0);
        record(p, at(2023, 4, 2, 8, 0), at(2023, 4, 2, 9, 0), "", 0);
        TimeKeepingActivity a = open(p).get();

        assertEquals("Alpha", ((Toolbar) a.findViewById(R.id.timekeeping_toolbar)).getTitle().toString());
        // 03:30:00 is 2:00 + 0:30 + 1:00 across all records.
        assertEquals("03:30:00", text(a, 101));
        // Groups newest first; the week of 3/14 and 3/15 starts on Sunday 3/12.
        String[][] groups = {
                {"4/2/2023", "01:00:00", "3/15/2023", "00:30:00", "3/14/2023", "02:00:00"},
                {"4/2/2023", "01:00:00", "3/12/2023", "02:30:00"},
                {"4/1/2023", "01:00:00", "3/1/2023", "02:30:00"},
                {"1/1/2023", "03:30:00"}};
        // Spinner positions 0 to 3 group by day, week, month and year; idle lets the selection
        // callback rebuild the rows.
        for (int g = 0; g < groups.length; g++) {
            ((Spinner) a.findViewById(401)).setSelection(g);
            idle();
            for (int i = 0; i < groups[g].length / 2; i++) {
                int row = 600 + 100 * i;
                assertEquals(groups[g][2 * i], text(a, row + 1));
                assertEquals(groups[g][2 * i + 1], text(a, row + 2));
            }
            // 100 * length / 2 equals 50·length, the id of the row after the last group, so no
            // extra group may appear; for days this is 600 + 300 = 900.
            assertNull(a.findViewById(600 + 100 * groups[g].length / 2));
        }

        ((Spinner) a.findViewById(401)).setSelection(2);
        idle();
        // 411 switches to graph mode, and the choice is saved to preferences.
        a.findViewById(411).performClick();
        assertEquals(TimeKeepingActivity.GRAPH_MODE, list_mode());
        // In graph mode, row 600 holds the GraphView in place of text rows.
        GraphView graph = (GraphView) ((ViewGroup) a.findViewById(600)).getChildAt(0);
        BarGraphSeries<?> bars = (BarGraphSeries<?>) graph.getSeries().get(0);
        // The March bar is the highest: 2:30 = 9,000,000 ms. Bar x values are month starts plus
        // one second.
        assertEquals(9000000.0, bars.getHighestValueY(), 0);
        assertEquals(at(2023, 3, 1, 0, 0) + 1000, bars.getLowestValueX(), 0);
        assertEquals(at(2023, 4, 1, 0, 0) + 1000, bars.getHighestValueX(), 0);

        // 410 returns to the list, where March, the second month row, shows its total at 702.
        a.findViewById(410).performClick();
        assertEquals(TimeKeepingActivity.LIST_MODE, list_mode());
        assertEquals("02:30:00", text(a, 702));
    }

    @Test
    public void start_and_stop_open_and_close_a_record_with_notes_ticking_counters_and_the_notification_service() throws Exception {
        int p = project("Alpha");
        TimeKeepingActivity a = open(p).get();
        DBHelper db = new DBHelper(context);
        // A new project shows no rows, and the stop button takes no clicks until a record is open.
        assertNull(a.findViewById(600));
        assertFalse(a.findViewById(302).hasOnClickListeners());

        // Start opens a record whose id getOpenTime returns, starts NotificationService and shows
        // the notes dialog, which Cancel closes.
        a.findViewById(301).performClick();
        int t = db.getOpenTime(p);
        assertTrue(t > 0);
        assertEquals(NotificationService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
        Dialog notes = ShadowDialog.getLatestDialog();
        assertTrue(notes.isShowing());
        notes.findViewById(R.id.add_notes_cancel_button).performClick();
        assertFalse(notes.isShowing());
        String total = text(a, 101), group = text(a, 602);

        // The counters count from the wall clock, which the main looper does not move.
        Thread.sleep(1100);
        // Sleeping 1100 ms ensures the shown seconds have changed; idleFor then runs the
        // one-second tick that redraws the counters.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Comparing the strings works because "HH:MM:SS" is fixed-width.
        assertTrue(text(a, 101).compareTo(total) > 0);
        assertTrue(text(a, 602).compareTo(group) > 0);

        // Stop stops the service and starts it again, closes the record so getOpenTime gives -1,
        // and opens the notes dialog again.
        a.findViewById(302).performClick();
        assertEquals(NotificationService.class.getName(), shadowOf(a).getNextStoppedService().getComponent().getClassName());
        assertEquals(NotificationService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
        assertEquals(-1, db.getOpenTime(p));
        notes = ShadowDialog.getLatestDialog();
        ((EditText) notes.findViewById(R.id.et_add_notes)).setText("Call with Bob");
        ((Spinner) notes.findViewById(R.id.entry_type_spinner)).setSelection(2);
        notes.findViewById(R.id.add_notes_save_button).performClick();
        // Saving writes notes and type into the closed record; row fields are 0 start, 1 stop, 2
        // notes and 4 type. Stop is at least a second after start because of the sleep.
        ArrayList<String> row = db.getTimeData(t);
        assertTrue(Long.parseLong(row.get(1)) >= Long.parseLong(row.get(0)) + 1000);
        assertEquals("Call with Bob", row.get(2));
        assertEquals("2", row.get(4));
        assertTrue(a.findViewById(301).hasOnClickListeners());
        assertFalse(a.findViewById(302).hasOnClickListeners());
    }

    private String notification_text() {
        // Notification id 0 is read; null means the service has cancelled it.
        Notification n = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(0);
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void notification_service_shows_the_open_records_and_stops_itself_when_none_is_open() {
        long now = System.currentTimeMillis();
        int alpha = project("Alpha"), beta = project("Beta"), gamma = project("Gamma");
        // Alpha opened 3,900,000 ms ago, which is 1 h 5 min, so its text starts with 01:05:0 while
        // the seconds stay under ten.
        record(alpha, now - 3900000L, 0, "", 0);
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class,
                new Intent(context, NotificationService.class)).create().startCommand(0, 1);
        idle();
        assertTrue(notification_text(), notification_text().startsWith("Alpha - 01:05:0"));

        record(beta, now - 60000L, 0, "", 0);
        // Each startCommand makes the service read the open records again: the newest one is named
        // and the others are counted, with "others" from two on.
        service.startCommand(0, 2);
        idle();
        assertTrue(notification_text(), notification_text().startsWith("Beta (and 1 other) - 00:01:0"));

        record(gamma, now, 0, "", 0);
        service.startCommand(0, 3);
        idle();
        assertTrue(notification_text(), notification_text().startsWith("Gamma (and 2 others) - 00:00:0"));

        SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
        // Closing every record through SQL leaves none open, so the next command removes the
        // notification and the service stops itself.
        db.execSQL("update timesheet set stop_time = ?", new Object[]{now});
        db.close();
        service.startCommand(0, 4);
        idle();
        assertNull(notification_text());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    private PopupWindow latest_popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void tapping_a_day_opens_its_popup_with_records_list_and_graph_and_a_record_opens_the_edit_screen() {
        int p = project("Alpha");
        long kickoff = record(p, at(2023, 3, 14, 9, 0), at(2023, 3, 14, 10, 30), "Kickoff", 2);
        record(p, at(2023, 3, 14, 13, 0), at(2023, 3, 14, 14, 0), "", 0);
        TimeKeepingActivity a = open(p).get();

        // With one day of records, row 600 is that day; tapping it opens a PopupWindow.
        a.findViewById(600).performClick();
        PopupWindow popup = latest_popup();
        assertTrue(popup.isShowing());
        View v = popup.getContentView();
        // Ids are the row id * 100: title 60000, close 60001, tabs 60101-60103, records from 60400.
        assertEquals("Tue, Mar 14", text(v, 60000));
        // Records are listed newest first, 13:00 at 60400 and Kickoff at 60500, with the span at
        // +1, the duration at +3 and the notes at +4.
        assertEquals("13:00 - 14:00", text(v, 60401));
        assertEquals("01:00:00", text(v, 60403));
        assertEquals("09:00 - 10:30", text(v, 60501));
        assertEquals("01:30:00", text(v, 60503));
        assertEquals("- Kickoff", text(v, 60504));

        // Tab 60102 replaces the list with a graph at 60301, whose highest bar is the 1 h 30 min
        // record, 5,400,000 ms; tab 60101 brings the list back.
        v.findViewById(60102).performClick();
        assertNull(v.findViewById(60400));
        BarGraphSeries<?> bars = (BarGraphSeries<?>) ((GraphView) v.findViewById(60301)).getSeries().get(0);
        assertEquals(5400000.0, bars.getHighestValueY(), 0);
        v.findViewById(60101).performClick();
        assertEquals("- Kickoff", text(v, 60504));

        // Tapping a record row starts edit_time_record_activity with the record's id as a string
        // extra.
        v.findViewById(60500).performClick();
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(edit_time_record_activity.class.getName(), edit.getComponent().getClassName());
        assertEquals(String.valueOf(kickoff), edit.getStringExtra("time_id"));

        v.findViewById(60001).performClick();
        assertFalse(popup.isShowing());
    }

    @Test
    @Config(qualifiers = "en-rGB")
    public void a_weeks_popup_lists_its_days_where_weeks_start_on_monday_and_its_graph_opens_once_they_are_gone() {
        // The en-GB locale starts weeks on Monday, so 3/13 and 3/19 fall in one week; the
        // assertions still expect M/d/yyyy dates.
        int p = project("Alpha");
        record(p, at(2023, 3, 13, 9, 0), at(2023, 3, 13, 9, 30), "", 0);
        record(p, at(2023, 3, 19, 9, 0), at(2023, 3, 19, 10, 0), "", 0);
        TimeKeepingActivity a = open(p).get();
        ((Spinner) a.findViewById(401)).setSelection(1);
        idle();
        a.findViewById(600).performClick();
        View v = latest_popup().getContentView();
        // Monday 3/13 to Sunday 3/19, newest day first.
        assertEquals(context.getString(R.string.week_of) + " : 3/13/2023", text(v, 60000));
        assertEquals("Sun, Mar 19", text(v, 60401));
        assertEquals("Mon, Mar 13", text(v, 60501));

        // After deleteTimeIds runs with the project id, the graph tab still removes the list rows.
        new DBHelper(context).deleteTimeIds(String.valueOf(p));
        v.findViewById(60102).performClick();
        assertNull(v.findViewById(60400));
    }

    /** Follows the share chooser the activity started and reads the .xls it hands on. */
    private Workbook shared_workbook(Activity a) throws Exception {
        // The chooser wraps an ACTION_SEND intent whose stream is a content URI from the app's
        // file provider; the file is read back from TimeKeeper under the app's files directory, by
        // the URI's last segment.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.dallerex.projecttime.fileprovider", uri.getAuthority());
        File file = new File(context.getFilesDir(), "TimeKeeper/" + uri.getLastPathSegment());
        assertTrue(file.getName().endsWith(".xls"));
        return Workbook.getWorkbook(file);
    }

    private static void assert_row(Sheet sheet, int row, String... cells) {
        // A null entry skips its column; this is used for start and stop cells, whose text depends
        // on date formatting. The message names the row and column.
        for (int col = 0; col < cells.length; col++) {
            if (cells[col] != null) {
                assertEquals("row " + row + " col " + col, cells[col], sheet.getCell(col, row).getContents());
            }
        }
    }

    @Test
    public void share_from_the_screen_and_from_a_popup_hands_on_an_xls_through_the_file_provider() throws Exception {
        int p = project("Alpha");
        record(p, at(2023, 3, 14, 9, 0), at(2023, 3, 14, 10, 30), "Kickoff", 2);
        record(p, at(2023, 3, 14, 13, 0), at(2023, 3, 14, 14, 0), "", 0);
        record(p, at(2023, 3, 21, 8, 0), at(2023, 3, 21, 8, 45), "Review", 0);
        TimeKeepingActivity a = open(p).get();

        // 412 shares the whole timesheet.
        a.findViewById(412).performClick();
        Workbook book = shared_workbook(a);
        Sheet records = book.getSheet(0);
        // Sheet 0 lists records newest first under a header row, and Total is on row 6; 03:15:00 =
        // 0:45 + 1:00 + 1:30.
        assert_row(records, 0, "Start", "Stop", "Duration", "Notes");
        assert_row(records, 1, null, null, "00:45:00", "Review");
        assert_row(records, 2, null, null, "01:00:00", "");
        assert_row(records, 3, null, null, "01:30:00", "Kickoff");
        assert_row(records, 6, "Total", null, "03:15:00");
        // In By Day, 3/21 holds 0:45 and 3/14 holds 1:00 + 1:30 = 2:30.
        Sheet days = book.getSheet(1);
        assertEquals("By Day", days.getName());
        assert_row(days, 0, "Day", null, "Duration");
        assert_row(days, 1, null, null, "00:45:00");
        assert_row(days, 2, null, null, "02:30:00");
        assert_row(days, 5, "Total", null, "03:15:00");

        // The month's popup shares its weeks.
        ((Spinner) a.findViewById(401)).setSelection(2);
        idle();
        a.findViewById(600).performClick();
        PopupWindow popup = latest_popup();
        // In the month's popup, tab 60103 closes the popup and shares; sheet 1 is named after the
        // month and lists its weeks, here 0:45 and then 2:30.
        popup.getContentView().findViewById(60103).performClick();
        assertFalse(popup.isShowing());
        book = shared_workbook(a);
        assert_row(book.getSheet(0), 6, "Total", null, "03:15:00");
        Sheet weeks = book.getSheet(1);
        assertEquals("March", weeks.getName());
        assert_row(weeks, 0, "Week", null, "Duration");
        assert_row(weeks, 1, null, null, "00:45:00");
        assert_row(weeks, 2, null, null, "02:30:00");
        assert_row(weeks, 5, "Total", null, "03:15:00");
    }

    @Test
    public void preferences_switch_turns_off_the_notes_dialog_of_the_timesheet() {
        int p = project("Alpha");
        ActivityController<TimeKeepingActivity> screen = open(p);
        TimeKeepingActivity a = screen.get();
        shadowOf(a).clickMenuItem(R.id.call_preferences_activity);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), intent.getComponent().getClassName());
        // PreferencesActivity gets the project id as an int extra, not as the string the timesheet
        // screen uses.
        assertEquals(p, intent.getIntExtra("project_id", -1));
        // The screen is paused and stopped as it would be behind the new activity, and it is
        // restarted and resumed once the switch has been saved.
        screen.pause().stop();

        ActivityController<PreferencesActivity> preferences = Robolectric.buildActivity(PreferencesActivity.class, intent).setup();
        Switch notes_switch = preferences.get().findViewById(R.id.sw_add_notes_dialog);
        assertTrue(notes_switch.isChecked());
        // The switch starts checked and one click turns it off; after the preferences screen is
        // destroyed, add_notes_dialog is false in ProjectPrefs_ plus the project id.
        notes_switch.performClick();
        preferences.pause().stop().destroy();
        assertFalse(context.getSharedPreferences("ProjectPrefs_" + p, 0).getBoolean("add_notes_dialog", true));

        screen.restart().resume();
        a.findViewById(301).performClick();
        assertTrue(new DBHelper(context).getOpenTime(p) > 0);
        // With the switch off, start still opens a record but shows no dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void floating_button_opens_the_new_time_record_screen_for_the_timesheet() {
        int p = project("Alpha");
        TimeKeepingActivity a = open(p).get();
        idle();
        a.findViewById(R.id.timekeeping_fab).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(new_time_record_activity.class.getName(), intent.getComponent().getClassName());
        // The new-record screen gets the project id as a string extra.
        assertEquals(String.valueOf(p), intent.getStringExtra("project_id"));
    }

    @Test
    public void days_and_weeks_around_new_year_stay_apart() {
        int p = project("Alpha");
        record(p, at(2025, 1, 1, 10, 0), at(2025, 1, 1, 12, 0), "", 0);
        record(p, at(2024, 12, 31, 10, 0), at(2024, 12, 31, 11, 0), "", 0);
        record(p, at(2024, 1, 2, 10, 0), at(2024, 1, 2, 10, 30), "", 0);
        TimeKeepingActivity a = open(p).get();
        // 2024 is a leap year: its 366th day and the next New Year's Day are two days.
        assertEquals("1/1/2025", text(a, 601));
        assertEquals("12/31/2024", text(a, 701));
        assertEquals("1/2/2024", text(a, 801));

        ((Spinner) a.findViewById(401)).setSelection(1);
        idle();
        // 12/31/2024 is in the week that starts on Sunday 12/29/2024 and holds 1/1/2025, not in
        // the first week of 2024.
        assertEquals("12/29/2024", text(a, 601));
        // 2:00 + 1:00 = 3:00 for the week from 12/29/2024; 1/2/2024 lies in the week from Sunday
        // 12/31/2023 with 0:30, and no third row exists at 800.
        assertEquals("03:00:00", text(a, 602));
        assertEquals("12/31/2023", text(a, 701));
        assertEquals("00:30:00", text(a, 702));
        assertNull(a.findViewById(800));
    }
}
