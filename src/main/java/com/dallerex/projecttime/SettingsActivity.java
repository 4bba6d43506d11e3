/*
 * Builds a settings screen in code, with two switches for the weekly and monthly summaries and a
 * clickable row that opens an import screen. The switches start from booleans kept in a
 * SharedPreferences file. Whenever the activity pauses or stops, the switch states are found again
 * by their fixed view IDs and written back to that file. Each enabled switch also stores its next
 * scheduled time in the file. The import row first checks the READ_CALL_LOG permission and asks
 * for it if needed. The permission result either starts the import activity or shows a dialog that
 * can ask again.
 */
package com.dallerex.projecttime;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Screen that shows and saves the summary settings and leads to the call-log import; the layout
 * built in update_display must exist before update_user_settings runs, because that method finds
 * the switches by ID.
 */
public class SettingsActivity extends AppCompatActivity{

    /**
     * Public so other classes can open the same database file by this name.
     */
    public static final String DATABASE_NAME =          "ProjectTime_DB.db";        // Name of the database

    /**
     * SharedPreferences file name; update_display reads from it and update_user_settings writes to
     * it, so both must use this same constant.
     */
    public static final String SETTINGS_NAME =          "MySettingsFile";     // Name of the file to store user preferences

    int READ_PHONE_LOG = 1;

    /**
     * Request code passed by requestPermission; onRequestPermissionsResult only acts on results
     * that carry this value.
     */
    private static final int PERMISSION_REQUEST_CODE = 200;
    private static final String TAG =                   SettingsActivity.class.getSimpleName();
    /**
     * Read from integer resources in onCreate and passed to setTextSize, which treats the number
     * as scaled pixels.
     */
    int textsize_small;                                                             // General textsize for small textviews
    int textsize_normal;                                                            // General fontsize for medium textviews
    int textsize_large;                                                             // General fontsize for large textviews
    int indent_pad;                                                                 // Padding to indent items
    int pad;                                                                        // Padding to help layout
    /**
     * Set in onCreate and applied on all four sides of each settings row.
     */
    int margin;                                                                     // Margin




    /**
     * Loads sizes and spacing before init_toolbar and update_display, because the rows built there
     * read these fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        // Load resources
        Resources resources = getResources();

        // getInteger throws if the resource is missing, so these three entries must exist in the
        // integer resources.
        textsize_small =                    resources.getInteger(R.integer.textsize_small);
        textsize_normal =                   resources.getInteger(R.integer.textsize_normal);
        textsize_large =                    resources.getInteger(R.integer.textsize_large);

        // Grab the indent padding
        indent_pad = RFHelper.convert_to_px(20, this);

        // Grab the padding
        pad = RFHelper.convert_to_px(2, this);

        // Grab the margin
        margin = RFHelper.convert_to_px(15, this);

        // Set up the toolbar
        init_toolbar();


        //Load the general content
        update_display();
    }

    /**
     * Builds the whole settings tree on each call: a RelativeLayout holding three rows, stacked by
     * ID-based BELOW rules, placed inside the scroll view from the layout file.
     */
    public void update_display(){
        Log.d(TAG, "Running update_display()..");

        TextView t = new TextView(this);

        // Set up the toolbar
        Toolbar tb = (Toolbar) findViewById(R.id.settings_toolbar);
        // init_toolbar also sets this title, so the toolbar shows the Settings string either way.
        tb.setTitle(R.string.Settings);

        // Find the scroll view
        ScrollView scroller = (ScrollView) findViewById(R.id.settings_scroller);

        RelativeLayout.LayoutParams scroller_lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );

        // Initialize the main relative layout
        RelativeLayout relative_layout = new RelativeLayout(this);
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );

        // Get the current Settings
        SharedPreferences settings_file = getSharedPreferences(SETTINGS_NAME, 0);

        // Both keys default to true when absent, so on first launch both switches show as on, and
        // onPause will then save true.
        Boolean weekly_summary = settings_file.getBoolean("weekly_summary", true);
        Boolean monthly_summary = settings_file.getBoolean("monthly_summary", true);

        //**************************Weekly Summary***********************************************************************************
        // Create relative layout for weekly summary
        RelativeLayout weekly_rl = new RelativeLayout(this);
        RelativeLayout.LayoutParams weekly_lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        weekly_lp.setMargins(margin, margin, margin, margin);
        // The IDs 100, 200 and 300, and their children 101/102, 201/202 and 301, are hand-picked.
        // The BELOW rules use 100 and 200, and update_user_settings finds 102 and 202, so changing
        // one means changing its users too.
        weekly_rl.setId(100);

        // create TextView for weekly label
        TextView wt = new TextView(this);
        wt.setId(101);
        wt.setText(R.string.weekly_notification);
        wt.setTextSize(textsize_large);
        wt.setGravity(Gravity.LEFT);

        RelativeLayout.LayoutParams weekly_label_lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        weekly_label_lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        weekly_label_lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        weekly_rl.addView(wt, weekly_label_lp);

        // Create the switch
        Switch weekly_switch = new Switch(this);
        weekly_switch.setId(102);

        // Only sets the starting state; the value reaches the file later, when
        // update_user_settings reads isChecked().
        weekly_switch.setChecked(weekly_summary);

        RelativeLayout.LayoutParams weekly_switch_lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        // The label is pinned to the left and the switch to the right of the same row, so both sit
        // on one line.
        weekly_switch_lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        weekly_switch_lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        weekly_rl.addView(weekly_switch, weekly_switch_lp);

        // Add the weekly summary option to the main relative layout
        weekly_lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        weekly_lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        relative_layout.addView(weekly_rl, weekly_lp);
        //**************************End of Weekly Summary***********************************************************************************

        //**************************Monthly Summary*****************************************************************************************
        // Create relative layout for monthly summary
        RelativeLayout monthly_rl = new RelativeLayout(this);
        RelativeLayout.LayoutParams monthly_lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        monthly_lp.setMargins(margin, margin, margin, margin);
        monthly_rl.setId(200);

        // create TextView for monthly label
        TextView mt = new TextView(this);
        mt.setId(201);
        mt.setText(R.string.monthly_notification);
        mt.setTextSize(textsize_large);
        mt.setGravity(Gravity.LEFT);

        RelativeLayout.LayoutParams monthly_label_lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        monthly_label_lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        monthly_label_lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        monthly_rl.addView(mt, monthly_label_lp);

        // Create the switch
        Switch monthly_switch = new Switch(this);
        monthly_switch.setId(202);

        monthly_switch.setChecked(monthly_summary);

        RelativeLayout.LayoutParams monthly_switch_lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        monthly_switch_lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        monthly_switch_lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        monthly_rl.addView(monthly_switch, monthly_switch_lp);

        // Places the monthly row under the weekly row, found by its ID 100. If that ID changed,
        // the rule would no longer match the weekly row.
        monthly_lp.addRule(RelativeLayout.BELOW, 100);
        monthly_lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        relative_layout.addView(monthly_rl, monthly_lp);
        //**************************End of Monthly Summary**********************************************************************************

        //**************************Import Phone call Logs**********************************************************************************
        // Create relative layout for importing phone call logs
        RelativeLayout import_rl = new RelativeLayout(this);
        RelativeLayout.LayoutParams import_lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        import_lp.setMargins(margin, margin, margin, margin);
        import_rl.setId(300);

        // create TextView for import label
        TextView import_label = new TextView(this);
        import_label.setId(301);
        import_label.setText(R.string.import_phone_log);
        import_label.setTextSize(textsize_large);
        import_label.setGravity(Gravity.LEFT);

        RelativeLayout.LayoutParams import_label_lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        import_label_lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        import_label_lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        import_rl.addView(import_label, import_label_lp);

        // align below monthly summary (ID #200) and center the view.
        import_lp.addRule(RelativeLayout.BELOW, 200);
        // Centered like the other rows; the whole row, not the label, takes the click.
        import_lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

        // Make the row clickable
        import_rl.setOnClickListener(new View.OnClickListener(){
            // If permission is granted, the import starts at once. Otherwise the request goes out,
            // and the import starts later from onRequestPermissionsResult.
            @Override
            public void onClick(View v){
                // check if the app has permission to read phonelogs
                if (checkPermission(Manifest.permission.READ_CALL_LOG)) {
                    launch_import_activity();
                }
                else {
                    // get permission
                    requestPermission(Manifest.permission.READ_CALL_LOG);
                }
            }
        });

        relative_layout.addView(import_rl, import_lp);
        //**************************End of Import Phone Call Logs**********************************************************************************

        // Listener for the switches
        monthly_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){

            }
        });

        // Listener for the switches
        weekly_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){

            }
        });

        // Put the layout in the scroll view
        scroller.addView(relative_layout, rp);
    }

    /**
     * Returns true when the given permission is granted. Only READ_CALL_LOG is checked against the
     * system.
     */
    private boolean checkPermission(String permission){
        // Starts as granted, so any permission not named in the switch returns true without a
        // system check.
        int result = PackageManager.PERMISSION_GRANTED;
        switch(permission){
            case Manifest.permission.READ_CALL_LOG:

                result = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_CALL_LOG);
                break;
        }

        if (result == PackageManager.PERMISSION_GRANTED){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only READ_CALL_LOG leads to a request; any other string does nothing. The answer arrives
     * later in onRequestPermissionsResult.
     */
    private void requestPermission(String permission){
        switch(permission) {
            case Manifest.permission.READ_CALL_LOG:
                // A one-item array, so grantResults[0] in the callback refers to READ_CALL_LOG.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CALL_LOG}, PERMISSION_REQUEST_CODE);
                break;
        }
    }

    /**
     * Handles the answer to requestPermission. A grant starts the import; a denial shows the
     * warning dialog, which can ask again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // An empty results array skips both branches, so nothing starts and no dialog
                // shows.
                if (grantResults.length > 0) {

                    boolean call_log_granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;

                    if (call_log_granted) {
                        Log.d(TAG, "Permission Granted.");
                        launch_import_activity();
                    }
                    else {
                        // The dialog's accept button calls requestPermission again, so each
                        // further denial comes back here and shows the dialog once more.
                        show_call_log_rationale();
                        Log.d(TAG, "Permission Denied.");
                    }
                }
                break;
        }
    }

    /**
     * Shows a dialog with the call-log warning; accept asks for the permission again, and reject
     * only closes the dialog.
     */
    public void show_call_log_rationale(){
        // Grab resources
        Resources resources = getResources();

        AlertDialog.Builder dialogBox = new AlertDialog.Builder(this);
        String warning = resources.getString(R.string.call_log_warning);
        String title = resources.getString(R.string.Warning);
        String accept = resources.getString(R.string.request_permission);
        String reject = resources.getString(R.string.No);

        // Set the title/text
        dialogBox.setMessage(warning).setTitle(title);

        // The request runs before dismiss; its result still comes to onRequestPermissionsResult in
        // this activity.
        dialogBox.setPositiveButton(accept, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User wants to grant the permission - ask again
                requestPermission(Manifest.permission.READ_CALL_LOG);
                dialog.dismiss();
            }
        });

        dialogBox.setNegativeButton(reject, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User backs out
                dialog.dismiss();
            }
        });

        // Create the alertdialog from the dialogBox
        AlertDialog dialog = dialogBox.create();

        // Show dialog
        dialog.show();
    }

    /**
     * Opens ImportActivity on top of this screen; this activity's onPause runs as it does, so the
     * settings are saved first.
     */
    public void launch_import_activity(){
        Log.d(TAG, "Running launch_import_activity()..");
        Intent intent = new Intent(SettingsActivity.this, ImportActivity.class);
        startActivity(intent);
    }

    /**
     * Copies both switch states into the preferences file, along with the next summary time for
     * each, or 0 when a switch is off. Runs from both onPause and onStop, so it usually writes
     * twice.
     */
    public void update_user_settings(){
        Log.d(TAG, "Running update_user_settings()");

        SharedPreferences.Editor editor = getSharedPreferences(SETTINGS_NAME, 0).edit();

        Boolean weekly_switch;
        Boolean monthly_switch;

        //Get the settings
        weekly_switch = ((Switch) findViewById(102)).isChecked();
        // Both switches are found by their hand-set IDs, 102 and 202. If update_display had not
        // built them, findViewById would return null.
        monthly_switch = ((Switch) findViewById(202)).isChecked();

        // Debugging mode - print out the various settings
        Log.d(TAG, "Weekly Summary = " + weekly_switch.toString());
        Log.d(TAG, "Monthly Summary = " + monthly_switch.toString());

        // Both calendars start at the current moment; each is shifted only if its switch is on.
        Calendar week_calendar = Calendar.getInstance();
        Calendar month_calendar = Calendar.getInstance();

        // Stays 0 when a summary is disabled, so a stored 0 in weekly_date or monthly_date marks
        // it as off.
        Long weekly_date = 0L;
        Long monthly_date = 0L;

        String date_container1 = "Week = " + RFHelper.return_long_as_date(week_calendar.getTimeInMillis(), "M/d/yyyy HH:mm:ss") + " ; Month = " + RFHelper.return_long_as_date(month_calendar.getTimeInMillis(), "M/d/yyyy HH:mm:ss");

        // if weekly notification is enabled
        if (weekly_switch){
            // Set the week one week ahead
            week_calendar.add(Calendar.WEEK_OF_YEAR, 1);

            // Set the day to the first day of the week (aka sunday)
            week_calendar.set(Calendar.DAY_OF_WEEK, week_calendar.getActualMinimum(Calendar.DAY_OF_WEEK));
            // Gives 10:00:00 on the Sunday of the week that is one week ahead. For example, from a
            // Wednesday it moves to next Wednesday, then to the Sunday of that week, at 10:00:00.
            week_calendar.set(Calendar.HOUR_OF_DAY , 10);
            week_calendar.set(Calendar.MINUTE, 0);
            week_calendar.set(Calendar.SECOND, 0);

            // save the date as a Long
            weekly_date = week_calendar.getTimeInMillis();
        }

        // if monthly notification is enabled
        if (monthly_switch){
            // Set the month to the following month
            month_calendar.add(Calendar.MONTH, 1);

            // Set the day to the 1st of that month
            month_calendar.set(Calendar.DAY_OF_MONTH, month_calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
            // After adding a month, Calendar clamps the day if needed (Jan 31 becomes Feb 28 or
            // 29). Setting the day to 1 then gives the first of next month at 10:00:00, e.g. Jan
            // 31 becomes Feb 1.
            month_calendar.set(Calendar.HOUR_OF_DAY , 10);
            month_calendar.set(Calendar.MINUTE, 0);
            month_calendar.set(Calendar.SECOND, 0);

            // save the date as a Long
            monthly_date = month_calendar.getTimeInMillis();
        }

        String date_container2 = "Week = " + RFHelper.return_long_as_date(week_calendar.getTimeInMillis(), "M/d/yyyy HH:mm:ss") + " ; Month = " + RFHelper.return_long_as_date(month_calendar.getTimeInMillis(), "M/d/yyyy HH:mm:ss");
        Log.d(TAG, date_container2);

        //Save the user's settings
        editor.putBoolean("weekly_summary", weekly_switch);
        editor.putBoolean("monthly_summary", monthly_switch);

        // Times are stored as epoch milliseconds under these keys, next to the booleans they
        // depend on.
        editor.putLong("weekly_date", weekly_date);
        editor.putLong("monthly_date", monthly_date);

        // commit the user's settings and close editor
        editor.commit();
    }

    /**
     * Returns true only when both storage permissions are granted. Otherwise it asks for both and
     * returns false right away, so the caller must check again after the user answers.
     */
    private static boolean storagePermitted(Activity activity){

        // if the user has not yet granted us permission to access the file system
        if ((ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) || (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)){
            // Uses request code 1, not PERMISSION_REQUEST_CODE, so the switch in
            // onRequestPermissionsResult does not act on this result.
            ActivityCompat.requestPermissions(
                    activity,
                    new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1
            );
            return false;
        } else{
            return true;
        }
    }

    /**
     * Saves as the screen leaves the foreground, including when ImportActivity opens or the back
     * arrow finishes the activity.
     */
    @Override
    protected void onPause(){
        super.onPause();

        // Update the user settings
        update_user_settings();
    }

    /**
     * Saves a second time when the activity is no longer visible; both calls write the same
     * values.
     */
    @Override
    protected void onStop(){
        super.onStop();

        // Update the user settings
        update_user_settings();
    }

    /**
     * Makes the toolbar the action bar so the options menu inflates into it. It then sets the
     * title, a white back arrow that finishes the activity, and a white overflow icon.
     */
    public void init_toolbar(){
        // Load Resources
        Resources resources = getResources();

        // Grab the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.settings_toolbar);

        toolbar.setTitle(R.string.Settings);

        // Use this instead of some of the default methods - so we can add a backbutton
        setSupportActionBar(toolbar);

        // title text color
        toolbar.setTitleTextColor(Color.WHITE);

        // set the back arrow
        Drawable up_arrow = resources.getDrawable(R.drawable.ic_arrow_back_black_18dp);
        // mutate() gives this drawable its own state, so the color filter does not tint other
        // users of the same icon resource.
        up_arrow.mutate();
        // Multiplying each RGB channel by 0x00 and then adding 0xFF sets every channel to 255, so
        // the icon turns white while keeping its alpha shape.
        up_arrow.setColorFilter(new LightingColorFilter(0xFF000000, 0xFFFFFFFF));

        toolbar.setNavigationIcon(up_arrow);

        // Add a back listener
        toolbar.setNavigationOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                finish();
            }
        });

        // The same white filter is applied to the toolbar's overflow icon, then set back on the
        // toolbar.
        Drawable overflow_icon = toolbar.getOverflowIcon();
        overflow_icon.mutate();
        overflow_icon.setColorFilter(new LightingColorFilter(0xFF000000, 0xFFFFFFFF));
        toolbar.setOverflowIcon(overflow_icon);
    }

    /**
     * The toolbar shows these items because init_toolbar made it the support action bar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Inflate the menu/adds items to the action bar
        getMenuInflater().inflate(R.menu.settings_toolbar_menu, menu);
        return true;
    }

    /**
     * No menu IDs are matched here, so every selection goes to the parent class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Handle item selection
        switch (item.getItemId()) {

            // Passing to super keeps the default handling for items this screen does not handle.
            default:
                // ID wasn't recognized
                return super.onOptionsItemSelected(item);
        }
    }
}
