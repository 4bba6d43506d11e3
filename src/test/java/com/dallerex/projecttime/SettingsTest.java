/*
 * Checks SettingsActivity's summary switches and its phone-log import row, plus ImportActivity,
 * under Robolectric. Switch states are read from the settings preferences and written back when
 * the screen pauses and stops, where an enabled summary also stores its next 10:00 send time and a
 * disabled one 0. The import row at 300 opens ImportActivity, which lists incoming and outgoing
 * calls from the call log, or, without READ_CALL_LOG, asks for it and shows a rationale on
 * refusal.
 */
package com.dallerex.projecttime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.CallLog;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the screen stores its summary switches and dates in.
     */
    private final SharedPreferences settings = context.getSharedPreferences(MainActivity.SETTINGS_NAME, 0);

    /** 10:00 on the day the calendar holds, to the second (the app keeps the current ms). */
    private static long ten_oclock_seconds(Calendar c) {
        // Example: c on the 1st of next month gives that day's 10:00:00 in whole seconds; stored
        // dates are divided by 1000 the same way before they are compared.
        c.set(Calendar.HOUR_OF_DAY, 10);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        return c.getTimeInMillis() / 1000;
    }

    private static Switch switch_of(SettingsActivity screen, int id) {
        return screen.findViewById(id);
    }

    @Test
    public void summary_switches_show_the_stored_values_and_leaving_stores_them_with_their_next_dates() {
        ActivityController<SettingsActivity> first = Robolectric.buildActivity(SettingsActivity.class).setup();
        // 102 is the weekly switch and 202 the monthly one; both start on when nothing is stored.
        assertTrue(switch_of(first.get(), 102).isChecked());
        assertTrue(switch_of(first.get(), 202).isChecked());
        switch_of(first.get(), 102).performClick();
        // Pausing and stopping makes the screen write its values: weekly off with date 0, monthly
        // on with its next date, 10:00 on the 1st of next month.
        first.pause().stop();
        assertFalse(settings.getBoolean("weekly_summary", true));
        assertEquals(0L, settings.getLong("weekly_date", -1));
        Calendar month = Calendar.getInstance();
        month.add(Calendar.MONTH, 1);
        month.set(Calendar.DAY_OF_MONTH, 1);
        assertEquals(ten_oclock_seconds(month), settings.getLong("monthly_date", 0) / 1000);

        ActivityController<SettingsActivity> again = Robolectric.buildActivity(SettingsActivity.class).setup();
        // The new screen shows the stored state, and flipping both turns weekly on and monthly
        // off.
        assertFalse(switch_of(again.get(), 102).isChecked());
        assertTrue(switch_of(again.get(), 202).isChecked());
        switch_of(again.get(), 102).performClick();
        switch_of(again.get(), 202).performClick();
        again.pause().stop();
        assertTrue(settings.getBoolean("weekly_summary", false));
        assertFalse(settings.getBoolean("monthly_summary", true));
        assertEquals(0L, settings.getLong("monthly_date", -1));
        // The weekly date is 10:00 on the first day of next week, by the default locale's first
        // day of the week.
        Calendar week = Calendar.getInstance();
        week.add(Calendar.WEEK_OF_YEAR, 1);
        week.set(Calendar.DAY_OF_WEEK, week.getFirstDayOfWeek());
        assertEquals(ten_oclock_seconds(week), settings.getLong("weekly_date", 0) / 1000);
    }

    @Test
    public void the_import_row_shows_its_label() {
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The label 301 is looked up inside the row 300.
        TextView label = screen.findViewById(300).findViewById(301);
        assertEquals(context.getString(R.string.import_phone_log), label.getText().toString());
    }

    @Test
    public void with_the_permission_the_import_row_lists_incoming_and_outgoing_calls() {
        long incoming_date = 1700000000000L;
        long outgoing_date = 1700003600000L;
        RoboCursor calls = new RoboCursor();
        calls.setColumnNames(Arrays.asList(CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION));
        // Three calls, of which the missed one is left out of the listing, so the incoming and
        // outgoing rows appear.
        calls.setResults(new Object[][]{
                {"5550101", CallLog.Calls.INCOMING_TYPE, incoming_date, 42},
                {"5550102", CallLog.Calls.MISSED_TYPE, incoming_date, 0},
                {"5550103", CallLog.Calls.OUTGOING_TYPE, outgoing_date, 300}});
        // Queries on the call log URI get this cursor in place of a real provider.
        shadowOf(context.getContentResolver()).setCursor(CallLog.Calls.CONTENT_URI, calls);
        shadowOf(context).grantPermissions(Manifest.permission.READ_CALL_LOG);

        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // With the permission granted, clicking the row starts ImportActivity straight away.
        screen.findViewById(300).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ImportActivity.class.getName(), next.getComponent().getClassName());
        ImportActivity list = Robolectric.buildActivity(ImportActivity.class, next).setup().get();
        // The closed cursor is no longer managed, so a return to the screen does not requery it.
        assertTrue(shadowOf(list).getManagedCursors().isEmpty());

        String shown = ((TextView) list.findViewById(R.id.test_blah)).getText().toString();
        // Each call prints its number, type name, Date.toString of its date and duration, then a
        // dash line; the expected text uses the same Date formatting, so it follows the test's
        // time zone.
        assertEquals("Call Details :"
                + "\nPhone Number:--- 5550101 \nCall Type:--- INCOMING \nCall Date:--- " + new Date(incoming_date)
                + " \nCall duration in sec :--- 42\n----------------------------------"
                + "\nPhone Number:--- 5550103 \nCall Type:--- OUTGOING \nCall Date:--- " + new Date(outgoing_date)
                + " \nCall duration in sec :--- 300\n----------------------------------", shown);
    }

    @Test
    public void without_the_permission_the_row_asks_and_a_refusal_shows_the_rationale_that_asks_again() {
        // The import screen itself, reopened after the permission is gone, closes.
        assertTrue(Robolectric.buildActivity(ImportActivity.class).setup().get().isFinishing());

        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        screen.findViewById(300).performClick();
        // Without the permission, the click requests READ_CALL_LOG instead of opening the list.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.READ_CALL_LOG), Arrays.asList(asked.requestedPermissions));

        // The denial is delivered by hand with the request's own code and permissions, as the
        // system would return them.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.call_log_warning), shadowOf(rationale).getMessage().toString());
        // Agreeing to the rationale requests the permission again, a second request distinct from
        // the first.
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest again = shadowOf(screen).getLastRequestedPermission();
        assertNotSame(asked, again);
        assertEquals(Arrays.asList(Manifest.permission.READ_CALL_LOG), Arrays.asList(again.requestedPermissions));
    }
}
