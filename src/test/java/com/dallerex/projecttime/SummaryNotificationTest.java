/*
 * Drives MainActivity through its start-up side effects: the weekly and monthly summary alarms and
 * the notifications they post, the rating prompt with its day counter in shared preferences, and
 * the once-per-update popup. Each test seeds preferences or the database and starts the activity
 * through start(), which drains the main looper so that posted work and dialogs appear. It then
 * reads Robolectric shadows of the alarm manager, notification manager, dialogs and started
 * activities. day_year builds the day numbers the rating counter holds, and alarm finds a
 * scheduled alarm by the notification id in its intent.
 */
package com.dallerex.projecttime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SummaryNotificationTest {

    /**
     * The rating prompt is expected to try this store link first; WEB_PAGE is checked when nothing
     * answers it.
     */
    private static final String STORE_PAGE = "market://details?id=com.dallerex.projecttime";
    private static final String WEB_PAGE = "https://play.google.com/store/apps/details?id=com.dallerex.projecttime";

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void set_up() {
        app = RuntimeEnvironment.getApplication();
        // MainActivity reads the same preferences file on start, so values written here steer that
        // start.
        prefs = app.getSharedPreferences(MainActivity.PREFS_NAME, 0);
    }

    private MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Draining the looper runs work the activity posted during setup, so its dialogs and
        // preference writes are visible to the caller.
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity start() {
        return start(new Intent(app, MainActivity.class));
    }

    /** The rating prompt's day number: day of year plus 365 per year, days_ahead from today. */
    private static int day_year(int days_ahead) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, days_ahead);
        // For example, days_ahead 3 on the 100th day of year Y gives 103 + 365·Y; past the year's
        // end the day restarts at 1 and the year term grows by 365.
        return c.get(Calendar.DAY_OF_YEAR) + c.get(Calendar.YEAR) * 365;
    }

    private ScheduledAlarm alarm(int notification_id) {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Matches the NOTIFICATION_ID extra in the intent each alarm's PendingIntent carries; -1
        // marks an alarm without that extra, and no match fails the test.
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra(NotificationPublisher.NOTIFICATION_ID, -1) == notification_id) {
                return alarm;
            }
        }
        throw new AssertionError("no alarm " + notification_id);
    }

    @Test
    public void summary_alarms_post_their_notifications_which_open_the_report() throws Exception {
        new DBHelper(app).insertProject("Alpha");
        // 20 is the number the updates test finds stored after the popup shows for 19, so this
        // start runs as one that has already shown it.
        prefs.edit().putInt("update_number", 20).commit();
        start();

        // Weekly: report from day 1 of this week at 10:00, alarm one week on; monthly: the 1st at 10:00.
        Calendar week = Calendar.getInstance();
        // getActualMinimum(DAY_OF_WEEK) is Calendar.SUNDAY, so with Sunday-first weeks this moves
        // back to the week's first day; the same set after adding a week lands on the first day of
        // next week.
        week.set(Calendar.DAY_OF_WEEK, week.getActualMinimum(Calendar.DAY_OF_WEEK));
        week.set(Calendar.HOUR_OF_DAY, 10);
        week.set(Calendar.MINUTE, 0);
        week.set(Calendar.SECOND, 0);
        week.set(Calendar.MILLISECOND, 0);
        long week_start = week.getTimeInMillis();
        week.add(Calendar.WEEK_OF_YEAR, 1);
        week.set(Calendar.DAY_OF_WEEK, week.getActualMinimum(Calendar.DAY_OF_WEEK));
        Calendar month = Calendar.getInstance();
        month.set(Calendar.DAY_OF_MONTH, 1);
        month.set(Calendar.HOUR_OF_DAY, 10);
        month.set(Calendar.MINUTE, 0);
        month.set(Calendar.SECOND, 0);
        month.set(Calendar.MILLISECOND, 0);
        long month_start = month.getTimeInMillis();
        month.add(Calendar.MONTH, 1);
        month.set(Calendar.DAY_OF_MONTH, 1);

        // The app leaves the milliseconds of "now" in its times, so compare whole seconds.
        long[][] cases = {{6, week.getTimeInMillis(), week_start, 2, R.string.weekly_report},
                {7, month.getTimeInMillis(), month_start, 3, R.string.monthly_report}};
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (long[] c : cases) {
            // Each row holds the notification id, the trigger time, the report_date, the position
            // spinner 201 must select in the opened report, and the string resource the text ends
            // with; the id and the resource are cast back to int.
            int id = (int) c[0];
            ScheduledAlarm alarm = alarm(id);
            // RTC_WAKEUP means the trigger is a wall-clock time.
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
            assertEquals(c[1] / 1000, alarm.triggerAtTime / 1000);
            assertNull(shadowOf(manager).getNotification(id));

            // Sending the PendingIntent stands for the alarm firing; idle lets the posted work put
            // up the notification.
            alarm.operation.send();
            idle();
            Notification posted = shadowOf(manager).getNotification(id);
            assertNotNull(posted);
            assertEquals("notify_002", posted.getChannelId());
            assertTrue(posted.extras.getString(Notification.EXTRA_TEXT).endsWith(app.getString((int) c[4])));
            assertNotNull(manager.getNotificationChannel("notify_002"));

            // Tapping the notification must start MainActivity with report_date at the period's
            // start and report_type set to the id as a string.
            posted.contentIntent.send();
            Intent report = shadowOf(app).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), report.getComponent().getClassName());
            assertEquals(c[2] / 1000, Long.parseLong(report.getStringExtra("report_date")) / 1000);
            assertEquals("" + id, report.getStringExtra("report_type"));
            MainActivity opened = start(report);
            // Opening that intent selects position 2 for the weekly report and 3 for the monthly
            // one.
            assertEquals(c[3], ((Spinner) opened.findViewById(201)).getSelectedItemPosition());
        }
    }

    @Test
    public void rating_prompt_waits_3_days_then_not_now_waits_7_and_yes_opens_the_store() {
        prefs.edit().putInt("update_number", 20).commit();
        start();
        // The first start sets the counter three days ahead and shows no prompt.
        assertEquals(day_year(3), prefs.getInt("rate_me_timestamp", 0));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A counter equal to today makes the next start show the prompt; Not now closes it and
        // moves the counter seven days ahead.
        prefs.edit().putInt("rate_me_timestamp", day_year(0)).commit();
        start();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.rating_message), shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(prompt.isShowing());
        assertEquals(day_year(7), prefs.getInt("rate_me_timestamp", 0));

        // A store app answers the market link.
        shadowOf(app).checkActivities(true);
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_PAGE));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, new ResolveInfo());
        // A day already past also brings the prompt back; Yes stores -1 and opens the store link.
        prefs.edit().putInt("rate_me_timestamp", day_year(-1)).commit();
        MainActivity activity = start();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(-1, prefs.getInt("rate_me_timestamp", 0));
        assertEquals(STORE_PAGE, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void rating_yes_without_a_store_app_opens_the_web_page_and_the_prompt_never_returns() {
        // Here only the web intent resolves, so Yes has to fall back to WEB_PAGE.
        prefs.edit().putInt("update_number", 20).putInt("rate_me_timestamp", day_year(0)).commit();
        shadowOf(app).checkActivities(true);
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(WEB_PAGE));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(browser, new ResolveInfo());
        MainActivity activity = start();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(WEB_PAGE, shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(-1, prefs.getInt("rate_me_timestamp", 0));

        start();
        // With -1 stored, another start raises no new alert dialog: the latest one is still the
        // one clicked above.
        assertTrue(prompt == ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void updates_popup_shows_once_per_update_number_and_ok_closes_it() {
        // With 19 stored, start shows the popup and stores 20.
        prefs.edit().putInt("update_number", 19).commit();
        MainActivity activity = start();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertEquals(20, prefs.getInt("update_number", 0));
        popup.findViewById(R.id.updates_ok_button).performClick();
        assertFalse(popup.isShowing());

        // After check_for_updates and another start, the latest dialog is still the one closed
        // above, since 20 is already stored.
        activity.check_for_updates();
        start();
        assertTrue(popup == ShadowDialog.getLatestDialog());
    }
}
