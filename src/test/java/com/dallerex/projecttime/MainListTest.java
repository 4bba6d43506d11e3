/*
 * Drives the main timesheet list through Robolectric and checks each user action against both the
 * views and the database. Each test seeds projects or records through DBHelper, starts
 * MainActivity with start(), then clicks views found by the list's numeric id scheme: for a row id
 * r from row(...), r*10 holds the name, r*10+1 stops, r*10+2 starts, r*10+100 shows the running
 * time and r*10+101 deletes. After a click that posts work, idle() drains the main looper before
 * the database or views are read. Notes dialogs are answered with save_notes, and per-timesheet
 * choices live in preferences named ProjectPrefs_ plus the project id.
 */
package com.dallerex.projecttime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class MainListTest {

    /**
     * The application given to both the activity and db, so rows written through db are the ones
     * the activity lists.
     */
    private Application app;
    private DBHelper db;

    /**
     * Runs before each test; Robolectric gives each test a fresh application, which is why the
     * first test can expect zero projects.
     */
    @Before
    public void set_up() {
        app = RuntimeEnvironment.getApplication();
        db = new DBHelper(app);
        // Keep the updates popup out of the way of the list.
        app.getSharedPreferences(MainActivity.PREFS_NAME, 0).edit().putInt("update_number", 20).commit();
    }

    private MainActivity start() {
        // setup() takes the activity through create, start and resume, so the list is built and
        // shown before any click.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        // Work the activity posts to the main looper during start-up has not run until the looper
        // is idled.
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int project_id(String name) {
        // Takes the id of the first project with this exact name; an unknown name makes sql return
        // null, and parseInt then throws NumberFormatException.
        return Integer.parseInt(sql("select id from projects where project_name=?", name));
    }

    private String sql(String query, String... args) {
        SQLiteDatabase r = db.getReadableDatabase();
        // Returns the first column of the first row as text, or null when the query yields no
        // rows; try-with-resources closes the cursor, and finally closes the database.
        try (Cursor c = r.rawQuery(query, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            r.close();
        }
    }

    /** The id of the list row whose name text reads name (rows are 300, 400, ...). */
    private static int row(MainActivity activity, String name) {
        // Stops at the first missing row id, so rows must be numbered without gaps; callers look
        // the id up again after each change because a rebuilt list can renumber rows, as after a
        // rename or delete.
        for (int id = 300; activity.findViewById(id) != null; id += 100) {
            if (name.equals(((TextView) activity.findViewById(id * 10)).getText().toString())) {
                return id;
            }
        }
        // Fails the test at once with the missing name rather than with a cast or null error
        // later.
        throw new AssertionError("no row " + name);
    }

    private static Dialog save_notes(String notes, int entry_type, boolean dont_ask) {
        // Answers the notes dialog that the last start or stop opened; the spinner position
        // becomes the record's entry type, and the check box is the per-timesheet don't-ask
        // choice.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.et_add_notes)).setText(notes);
        ((Spinner) dialog.findViewById(R.id.entry_type_spinner)).setSelection(entry_type);
        ((CheckBox) dialog.findViewById(R.id.add_notes_cb1)).setChecked(dont_ask);
        dialog.findViewById(R.id.add_notes_save_button).performClick();
        // Saving has to close the dialog, and the idle lets the save finish before callers read
        // the record back.
        idle();
        assertFalse(dialog.isShowing());
        return dialog;
    }

    private String[] record(int record_id) {
        // Fields of one timesheet record as strings; the tests read index 1 (0 while open, larger
        // once stopped), 2 (notes) and 4 (entry type).
        return db.getTimeData(record_id).toArray(new String[0]);
    }

    @Test
    public void add_a_timesheet_from_the_empty_list_and_the_floating_button() {
        MainActivity activity = start();

        // 200 is the add button of the empty list; the first save has no name, so a toast appears,
        // the dialog stays open and no project is stored.
        activity.findViewById(200).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.add_timesheet_save_button).performClick();
        assertEquals(app.getString(R.string.empty_timesheet_name), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals(0, db.getProjectIds("projects", 0L, 0L, false).size());

        ((EditText) dialog.findViewById(R.id.et_new_timesheet)).setText("Alpha");
        dialog.findViewById(R.id.add_timesheet_save_button).performClick();
        assertFalse(dialog.isShowing());

        // With one timesheet listed, the floating button opens the same add dialog.
        activity.findViewById(R.id.main_fab).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_new_timesheet)).setText("Beta");
        dialog.findViewById(R.id.add_timesheet_save_button).performClick();
        idle();

        assertEquals(2, db.getProjectIds("projects", 0L, 0L, false).size());
        // Compared as sets because the test fixes no row order; no view at 500 means the list
        // holds exactly two rows.
        assertEquals(new HashSet<>(Arrays.asList("Alpha", "Beta")), new HashSet<>(Arrays.asList(
                ((TextView) activity.findViewById(3000)).getText().toString(),
                ((TextView) activity.findViewById(4000)).getText().toString())));
        assertNull(activity.findViewById(500));
    }

    @Test
    public void start_and_stop_from_a_row_ask_for_notes_and_the_row_counts_up() throws Exception {
        db.insertProject("Alpha");
        int alpha = project_id("Alpha");
        MainActivity activity = start();

        // The Start button of Alpha's row opens a record whose stop field reads 0 and brings up
        // the notes dialog.
        activity.findViewById(row(activity, "Alpha") * 10 + 2).performClick();
        // getOpenTime gives the id of the project's open record, or -1 once none is open.
        int record = db.getOpenTime(alpha);
        assertEquals("0", record(record)[1]);
        save_notes("kick-off", 2, false);
        assertEquals("kick-off", record(record)[2]);
        assertEquals("2", record(record)[4]);

        // Running: only Stop answers, and the time counts up with the per-second tick.
        int r = row(activity, "Alpha");
        assertTrue(activity.findViewById(r * 10 + 1).hasOnClickListeners());
        assertFalse(activity.findViewById(r * 10 + 2).hasOnClickListeners());
        TextView time = activity.findViewById(r * 10 + 100);
        String shown = time.getText().toString();
        // The real sleep moves the wall clock, and idleFor runs the one-second tick, so the
        // redrawn time sorts after the text read before.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(time.getText().toString().compareTo(shown) > 0);

        // Stopping closes the open record and reopens the notes dialog prefilled with the notes
        // saved at start.
        activity.findViewById(r * 10 + 1).performClick();
        assertEquals(-1, db.getOpenTime(alpha));
        assertTrue(Long.parseLong(record(record)[1]) > 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("kick-off", ((EditText) dialog.findViewById(R.id.et_add_notes)).getText().toString());
        save_notes("done", 3, false);
        assertEquals("done", record(record)[2]);
        assertEquals("3", record(record)[4]);
        // After stop the buttons swap back, so Start answers and Stop does not.
        r = row(activity, "Alpha");
        assertTrue(activity.findViewById(r * 10 + 2).hasOnClickListeners());
        assertFalse(activity.findViewById(r * 10 + 1).hasOnClickListeners());
    }

    @Test
    public void dont_ask_again_is_per_timesheet_and_notes_go_to_the_stopped_timesheets_record() {
        db.insertProject("Alpha");
        db.insertProject("Beta");
        int alpha = project_id("Alpha");
        int beta = project_id("Beta");
        MainActivity activity = start();

        activity.findViewById(row(activity, "Alpha") * 10 + 2).performClick();
        int alpha_record = db.getOpenTime(alpha);
        // Alpha keeps its notes dialog; Beta opts out with the check box, stored as false under
        // add_notes_dialog in Beta's own preferences.
        save_notes("a1", 1, false);
        activity.findViewById(row(activity, "Beta") * 10 + 2).performClick();
        int beta_record = db.getOpenTime(beta);
        save_notes("b1", 4, true);
        assertFalse(app.getSharedPreferences("ProjectPrefs_" + beta, 0).getBoolean("add_notes_dialog", true));

        // Beta's record is the latest of all; stopping Alpha still writes to Alpha's own record.
        activity.findViewById(row(activity, "Alpha") * 10 + 1).performClick();
        save_notes("a2", 5, false);
        assertEquals("a2", record(alpha_record)[2]);
        assertEquals("5", record(alpha_record)[4]);
        assertEquals("b1", record(beta_record)[2]);
        assertEquals("4", record(beta_record)[4]);

        // Beta opted out, so stopping it adds no shown dialog, while its record still closes and
        // Start answers again.
        int shown = ShadowDialog.getShownDialogs().size();
        activity.findViewById(row(activity, "Beta") * 10 + 1).performClick();
        idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertEquals(-1, db.getOpenTime(beta));
        assertTrue(activity.findViewById(row(activity, "Beta") * 10 + 2).hasOnClickListeners());
    }

    @Test
    public void list_start_and_stop_start_the_notification_service() {
        db.insertProject("Alpha");
        int alpha = project_id("Alpha");
        // With the notes dialog off for Alpha, start and stop act without a dialog in between.
        app.getSharedPreferences("ProjectPrefs_" + alpha, 0).edit().putBoolean("add_notes_dialog", false).commit();
        MainActivity activity = start();

        activity.findViewById(row(activity, "Alpha") * 10 + 2).performClick();
        // getNextStartedService takes the oldest queued service start, so the start click and then
        // the stop click must each have started NotificationService.
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNotEquals(-1, db.getOpenTime(alpha));

        activity.findViewById(row(activity, "Alpha") * 10 + 1).performClick();
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(-1, db.getOpenTime(alpha));
    }

    @Test
    public void long_press_renames_or_deletes_a_timesheet() {
        db.insertProject("Alpha");
        db.insertProject("Beta");
        int alpha = project_id("Alpha");
        int beta = project_id("Beta");
        // One closed record per timesheet, inserted straight into SQL, lets the test see that
        // delete removes the deleted timesheet's records and keeps Beta's.
        db.getWritableDatabase().execSQL("insert into timesheet (start_time, stop_time, project_id) values (1000, 4000, ?), (5000, 9000, ?)",
                new Object[]{alpha, beta});
        // Set so the test can see delete clear Alpha's preferences: afterwards the default true
        // comes back.
        app.getSharedPreferences("ProjectPrefs_" + alpha, 0).edit().putBoolean("add_notes_dialog", false).commit();
        MainActivity activity = start();

        // An empty name is not stored; tapping the row ends the editor either way.
        int r = row(activity, "Alpha");
        // A long press swaps the name text at r*10 for an editor holding the current name; a plain
        // tap on the row ends editing.
        activity.findViewById(r).performLongClick();
        EditText editor = activity.findViewById(r * 10);
        assertEquals("Alpha", editor.getText().toString());
        editor.setText("");
        activity.findViewById(r).performClick();
        idle();
        assertEquals("Alpha", db.getProjectData(alpha).get(0));
        assertFalse(activity.findViewById(r * 10) instanceof EditText);

        activity.findViewById(r).performLongClick();
        ((EditText) activity.findViewById(r * 10)).setText("Gamma");
        activity.findViewById(r).performClick();
        idle();
        assertEquals("Gamma", db.getProjectData(alpha).get(0));
        assertEquals("Gamma", ((TextView) activity.findViewById(row(activity, "Gamma") * 10)).getText().toString());

        // Delete asks first: "no" keeps everything, "yes" removes the timesheet, its records and prefs.
        r = row(activity, "Gamma");
        activity.findViewById(r).performLongClick();
        // r*10+101 is the row's delete button in edit mode; clicking it raises a confirm dialog
        // first.
        activity.findViewById(r * 10 + 101).performClick();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.Delete_Warning), shadowOf(warning).getMessage().toString());
        warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(warning.isShowing());
        // The test counts three values per project in getProjectData, so one project's worth of
        // data means Gamma survived the no.
        assertEquals(1, db.getProjectData(alpha).size() / 3);
        assertEquals("1", sql("select count(*) from timesheet where project_id=?", "" + alpha));

        // The row is still in edit mode after no, so the delete button is clicked again without
        // another long press.
        activity.findViewById(r * 10 + 101).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Only Beta's id remains, and Beta moves up to the first row, 300, with no row 400 left.
        assertEquals(Arrays.asList("" + beta), db.getProjectIds("projects", 0L, 0L, false));
        assertEquals("0", sql("select count(*) from timesheet where project_id=?", "" + alpha));
        assertEquals("1", sql("select count(*) from timesheet where project_id=?", "" + beta));
        assertTrue(app.getSharedPreferences("ProjectPrefs_" + alpha, 0).getBoolean("add_notes_dialog", false));
        assertEquals("Beta", ((TextView) activity.findViewById(3000)).getText().toString());
        assertNull(activity.findViewById(400));
    }

    @Test
    public void tapping_a_row_opens_its_timesheet_and_the_menu_opens_settings() {
        db.insertProject("Alpha");
        int alpha = project_id("Alpha");
        MainActivity activity = start();

        // Tapping the row body opens TimeKeepingActivity with the project id as a string extra;
        // building that activity from the same intent shows the name as its toolbar title.
        activity.findViewById(row(activity, "Alpha")).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(TimeKeepingActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("" + alpha, opened.getStringExtra("project_id"));
        TimeKeepingActivity timesheet = Robolectric.buildActivity(TimeKeepingActivity.class, opened).setup().get();
        assertEquals("Alpha", ((Toolbar) timesheet.findViewById(R.id.timekeeping_toolbar)).getTitle().toString());

        // The settings menu item opens SettingsActivity, checked through its toolbar title.
        shadowOf(activity).clickMenuItem(R.id.call_settings_activity);
        opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        assertEquals(app.getString(R.string.Settings), ((Toolbar) settings.findViewById(R.id.settings_toolbar)).getTitle().toString());
    }
}
