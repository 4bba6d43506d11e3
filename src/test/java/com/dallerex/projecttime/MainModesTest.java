/*
 * Checks MainActivity's display modes and period grouping under Robolectric, plus the summary
 * notifications and ads it sets up on start. Tests seed timesheets with add_sheet, start the
 * activity with start(), and read the saved mode from the main_list_mode preference and the views
 * by numeric id: 210, 211 and 212 switch list, bar graph and pie, 201 is the grouping spinner, 301
 * the period label and 3000, 4000 and on the row names. Period edges come from period_start in the
 * test's own calendar, so each record is placed inside or outside the week or month the screen
 * shows. Charts, which have no known id, are found by type with find.
 */
package com.dallerex.projecttime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.BarGraphSeries;
import com.jjoe64.graphview.series.DataPoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainModesTest {

    /**
     * One hour in milliseconds, the same unit the bar graph values use.
     */
    private static final long HOUR = 3600000L;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The main preferences, where the activity keeps the chosen mode and the interstitial
     * timestamp.
     */
    private SharedPreferences prefs;

    @Before
    public void skip_updates_popup() {
        prefs = context.getSharedPreferences(MainActivity.PREFS_NAME, 0);
        prefs.edit().putInt("update_number", 20).commit();
    }

    /** A timesheet with one closed record from start to stop. */
    private void add_sheet(String name, long start, long stop) {
        DBHelper db = new DBHelper(context);
        db.insertProject(name);
        SQLiteDatabase sql = db.getWritableDatabase();
        // The new project's id is read back by name, so names must be unique within a test; entry
        // type 0 is written explicitly.
        Cursor c = sql.rawQuery("select id from projects where project_name=?", new String[]{name});
        c.moveToFirst();
        sql.execSQL("insert into timesheet (start_time, stop_time, project_id, entry_type) values (?, ?, ?, 0)",
                new Object[]{start, stop, c.getString(0)});
        c.close();
        sql.close();
    }

    private MainActivity start(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return main;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first view of the type, root included, or null when none
     * is found.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Start of the period (field set to its first value, 00:00) that holds the given time. */
    private static Calendar period_start(long time, int field) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        // Example: for DAY_OF_MONTH the minimum is 1, giving midnight on the 1st; for DAY_OF_WEEK
        // it is Calendar.SUNDAY; for HOUR_OF_DAY the field is the hour, so the result is just
        // midnight of the same day.
        c.set(field, c.getActualMinimum(field));
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    @Test
    public void mode_icons_switch_between_list_bar_graph_and_pie_and_the_mode_comes_back() {
        long now = System.currentTimeMillis();
        // Alpha ran 1 hour and Beta 3 hours; Idle has no records and adds no bar.
        add_sheet("Alpha", now - 5 * HOUR, now - 4 * HOUR);
        add_sheet("Beta", now - 3 * HOUR, now);
        new DBHelper(context).insertProject("Idle");
        Intent intent = new Intent(context, MainActivity.class);
        MainActivity main = start(intent);

        main.findViewById(211).performClick();
        assertEquals(MainActivity.GRAPH_MODE, prefs.getInt("main_list_mode", 0));
        // The first series of the first GraphView holds one bar per timesheet with time, largest
        // first: 3 hours, then 1 hour, in milliseconds.
        BarGraphSeries<?> bars = (BarGraphSeries<?>) find(main.getWindow().getDecorView(), GraphView.class).getSeries().get(0);
        List<Double> values = new ArrayList<>();
        for (Iterator<?> it = bars.getValues(0, 10); it.hasNext(); ) values.add(((DataPoint) it.next()).getY());
        assertEquals(Arrays.asList(3.0 * HOUR, 1.0 * HOUR), values);

        main.findViewById(212).performClick();
        assertEquals(MainActivity.PIE_MODE, prefs.getInt("main_list_mode", 0));
        PieData pie = find(main.getWindow().getDecorView(), PieChart.class).getData();
        // Shares of the 4 hours in all: Beta 3/4 gives 75.00% and Alpha 1/4 gives 25.00%, labelled
        // in the same largest-first order.
        assertEquals(Arrays.asList("Beta 75.00%", "Alpha 25.00%"), pie.getXVals());
        assertEquals(0.75f, pie.getDataSet().getYVals().get(0).getVal(), 1e-6);
        assertEquals(0.25f, pie.getDataSet().getYVals().get(1).getVal(), 1e-6);

        // A second activity built from the same intent opens in the saved pie mode.
        MainActivity again = start(intent);
        assertEquals(MainActivity.PIE_MODE, prefs.getInt("main_list_mode", 0));
        assertTrue(find(again.getWindow().getDecorView(), PieChart.class) != null);
        again.findViewById(210).performClick();
        assertEquals(MainActivity.LIST_MODE, prefs.getInt("main_list_mode", 0));
        // Back in list mode every timesheet is listed, Idle included, in the order Beta, Alpha,
        // Idle.
        assertEquals("Beta", text(again, 3000));
        assertEquals("Alpha", text(again, 4000));
        assertEquals("Idle", text(again, 5000));
    }

    @Test
    public void grouping_by_month_keeps_the_periods_timesheets_and_the_date_picker_moves_the_period() {
        // month is 00:00 on the 1st of this month and last is 00:00 on the 1st of the previous
        // one; each sheet runs from 01:00 to 02:00 on its first day.
        Calendar month = period_start(System.currentTimeMillis(), Calendar.DAY_OF_MONTH);
        Calendar last = (Calendar) month.clone();
        last.add(Calendar.MONTH, -1);
        add_sheet("Old", last.getTimeInMillis() + HOUR, last.getTimeInMillis() + 2 * HOUR);
        add_sheet("Current", month.getTimeInMillis() + HOUR, month.getTimeInMillis() + 2 * HOUR);
        MainActivity main = start(new Intent(context, MainActivity.class));
        // With no grouping, rows start at 300 and both timesheets are listed.
        assertEquals("Current", text(main, 3000));
        assertEquals("Old", text(main, 4000));

        ((Spinner) main.findViewById(201)).setSelection(3);
        idle();
        SimpleDateFormat month_name = new SimpleDateFormat("MMMM yyyy");
        // Position 3 groups by month: row 300 becomes the period header whose label 301 names the
        // month, timesheets start at 400, and the missing 500 leaves Current alone.
        assertEquals(month_name.format(month.getTime()), text(main, 301));
        assertEquals("Current", text(main, 4000));
        assertNull(main.findViewById(500));

        // The label opens a date picker; any day of the previous month, here the 15th, moves the
        // view to that whole month.
        main.findViewById(301).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(last.get(Calendar.YEAR), last.get(Calendar.MONTH), 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(month_name.format(last.getTime()), text(main, 301));
        assertEquals("Old", text(main, 4000));
        assertNull(main.findViewById(500));
    }

    @Test
    public void picking_a_date_in_week_grouping_shows_that_dates_whole_week() {
        Calendar today = Calendar.getInstance();
        // picked becomes the 8th of the previous month, so it always lies in a past period.
        Calendar picked = period_start(today.getTimeInMillis(), Calendar.DAY_OF_MONTH);
        picked.add(Calendar.MONTH, -1);
        picked.set(Calendar.DAY_OF_MONTH, 8);
        // A day whose week of the month differs from today's.
        if (picked.get(Calendar.WEEK_OF_MONTH) == today.get(Calendar.WEEK_OF_MONTH)) picked.set(Calendar.DAY_OF_MONTH, 22);
        // week is midnight on the Sunday of picked's week; last_minute is 30 seconds before the
        // next week begins, and its 20-second record ends 10 seconds before that edge.
        Calendar week = period_start(picked.getTimeInMillis(), Calendar.DAY_OF_WEEK);
        Calendar next_week = (Calendar) week.clone();
        next_week.add(Calendar.DAY_OF_YEAR, 7);
        long last_minute = next_week.getTimeInMillis() - 30000L;
        add_sheet("Late Saturday", last_minute, last_minute + 20000L);
        MainActivity main = start(new Intent(context, MainActivity.class));

        ((Spinner) main.findViewById(201)).setSelection(2);
        idle();
        // Position 2 groups by week; the current week has no timesheets, so no row 400 exists
        // before the pick.
        assertNull(main.findViewById(400));
        main.findViewById(301).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        SimpleDateFormat day = new SimpleDateFormat("M/d/yyyy");
        // The label runs from the week's first day to the day of its last minute, and the record
        // in that last minute is still listed inside the week.
        assertEquals(day.format(week.getTime()) + " - " + day.format(last_minute), text(main, 301));
        assertEquals("Late Saturday", text(main, 4000));
    }

    @Test
    @Config(qualifiers = "en-rGB")
    public void week_grouping_keeps_the_weeks_timesheets_where_weeks_start_on_monday() {
        Calendar today = Calendar.getInstance();
        // Under the en-GB locale weeks start on Monday, so this gives the current week's Monday,
        // and the Sunday six days on falls in the same week.
        today.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        // Only clears the time of day, leaving Monday at 00:00.
        Calendar monday = period_start(today.getTimeInMillis(), Calendar.HOUR_OF_DAY);
        Calendar sunday = (Calendar) monday.clone();
        sunday.add(Calendar.DAY_OF_YEAR, 6);
        add_sheet("Sunday", sunday.getTimeInMillis() + HOUR, sunday.getTimeInMillis() + 2 * HOUR);
        MainActivity main = start(new Intent(context, MainActivity.class));

        ((Spinner) main.findViewById(201)).setSelection(2);
        idle();
        SimpleDateFormat day = new SimpleDateFormat("M/d/yyyy");
        assertEquals(day.format(monday.getTime()) + " - " + day.format(sunday.getTime()), text(main, 301));
        assertEquals("Sunday", text(main, 4000));
    }

    @Test
    public void a_summary_notification_opens_the_screen_on_its_week_or_month() {
        long now = System.currentTimeMillis();
        // recent is one hour after the later of the week's and the month's start, so it lies in
        // both the current week and the current month; Older ends 239 hours before the month
        // starts, outside both.
        long month = period_start(now, Calendar.DAY_OF_MONTH).getTimeInMillis();
        long recent = Math.max(period_start(now, Calendar.DAY_OF_WEEK).getTimeInMillis(), month) + HOUR;
        add_sheet("Older", month - 240 * HOUR, month - 239 * HOUR);
        add_sheet("Recent", recent, recent + HOUR);
        start(new Intent(context, MainActivity.class));
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Starting the activity schedules two alarms, one per summary report.
        List<ShadowAlarmManager.ScheduledAlarm> summaries = new ArrayList<>(shadowOf(alarms).getScheduledAlarms());
        assertEquals(2, summaries.size());

        for (ShadowAlarmManager.ScheduledAlarm alarm : summaries) {
            // Each alarm's PendingIntent carries the Notification, whose content intent is what
            // tapping it would start.
            Notification summary = shadowOf(alarm.operation).getSavedIntent().getParcelableExtra(NotificationPublisher.NOTIFICATION);
            Intent opened = shadowOf(summary.contentIntent).getSavedIntent();
            // The test treats report_type 6 as the week report, grouping position 2, and any other
            // value as the month report, position 3.
            int week_or_month = "6".equals(opened.getStringExtra("report_type")) ? 2 : 3;
            MainActivity main = start(opened);
            Spinner grouping = main.findViewById(201);
            assertEquals(week_or_month, grouping.getSelectedItemPosition());
            // Only Recent is listed under its period header, and 500 is absent.
            assertEquals("Recent", text(main, 4000));
            assertNull(main.findViewById(500));

            // Clearing the grouping lists all timesheets again, with Older at the second row.
            grouping.setSelection(0);
            idle();
            assertEquals(0, ((Spinner) main.findViewById(201)).getSelectedItemPosition());
            assertEquals("Older", text(main, 4000));
        }
    }

    @Test
    public void the_banner_shows_with_the_button_above_it_and_the_interstitial_waits_24_hours() {
        long before = System.currentTimeMillis();
        MainActivity main = start(new Intent(context, MainActivity.class));
        long first = prefs.getLong("interstitial_timestamp", 0);
        // On first start the timestamp is back-dated by 21 hours, so with the 24-hour wait the
        // first interstitial falls due 3 hours later, and no overlay shows now.
        assertTrue(first >= before - 21 * HOUR && first <= System.currentTimeMillis() - 21 * HOUR);
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
        RelativeLayout.LayoutParams fab = (RelativeLayout.LayoutParams) main.findViewById(R.id.main_fab).getLayoutParams();
        // The floating button is laid out above the banner, so the ad does not cover it.
        assertEquals(R.id.adView, fab.getRules()[RelativeLayout.ABOVE]);
        assertEquals(View.GONE, main.findViewById(R.id.relative_layout_ad_progress).getVisibility());

        // A timestamp 25 hours old is past the 24-hour wait, so the next start shows the loading
        // overlay.
        prefs.edit().putLong("interstitial_timestamp", System.currentTimeMillis() - 25 * HOUR).commit();
        before = System.currentTimeMillis();
        main = start(new Intent(context, MainActivity.class));
        View overlay = main.findViewById(R.id.relative_layout_ad_progress);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The timestamp is not renewed while the overlay shows; two seconds of looper time hide it
        // and store the current time.
        assertTrue(prefs.getLong("interstitial_timestamp", 0) < before);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, overlay.getVisibility());
        assertTrue(prefs.getLong("interstitial_timestamp", 0) >= before);
    }
}
