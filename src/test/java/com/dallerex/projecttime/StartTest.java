/*
 * Checks the app's first start under Robolectric. One test launches whatever activity the manifest
 * registers for the launcher and checks its first screen, the seeded entry types and the scheduled
 * alarms. The other drops the entry_types table from an existing database and checks that starting
 * MainActivity restores it.
 */
package com.dallerex.projecttime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcher_starts_on_an_empty_database() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher is found by resolving MAIN/LAUNCHER within this package, so the test
        // follows the manifest rather than naming an activity class.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo launcher = context.getPackageManager().resolveActivity(main, 0);
        Intent start = new Intent(main).setClassName(context, launcher.activityInfo.name);

        // setup() runs create, start and resume, so the assertions see the screen after its first
        // full start.
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), start).setup().get();

        TextView new_timesheet = activity.findViewById(200);
        assertNotNull(new_timesheet);
        assertEquals(context.getString(R.string.New_Timesheet), new_timesheet.getText().toString());
        assertEquals(6, new DBHelper(context).getEntryTypes().size());
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // SummaryNotificationTest finds these two alarms by notification ids 6 and 7.
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void a_database_without_entry_types_gets_them_and_its_records_get_type_0() {
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase sql = db.getWritableDatabase();
        // getWritableDatabase has already created the tables, so the drop removes one the helper
        // made; the insert names no entry type for the row.
        sql.execSQL("drop table entry_types");
        sql.execSQL("insert into timesheet (start_time, stop_time, project_id) values (?, ?, ?)", new Object[]{1000L, 2000L, "1"});
        sql.close();

        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(6, db.getEntryTypes().size());
        // Index 4 of getTimeData is the entry type, as TimeRecordTest reads it; the row has id 1
        // because it is the first row of an empty table.
        assertEquals("0", db.getTimeData(1).get(4));
    }
}
