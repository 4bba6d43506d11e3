/*
 * Shows and records the time entries of one project. A Start or Stop press marks a timestamp
 * through RFHelper, and update_display then rebuilds the whole screen from DBHelper, grouping the
 * records by day, week, month or year into a list or a bar graph. The two consolidate methods
 * share grouping keys so their parallel results line up, and the start-time one also sets
 * active_index, the group holding an open record. Views that must keep counting are registered in
 * the parallel active_* lists, and a Handler runnable adds the elapsed time to them every second
 * until the next rebuild or pause stops it. Tapping a group opens a popup that
 * launch_unique_day_popup builds and update_popup redraws in place, and either screen can export
 * its rows as a spreadsheet shared through a FileProvider URI.
 */
package com.dallerex.projecttime;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.ScrollView;
import android.widget.ShareActionProvider;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jjoe64.graphview.DefaultLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.ValueDependentColor;
import com.jjoe64.graphview.series.BarGraphSeries;
import com.jjoe64.graphview.series.DataPoint;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

/**
 * Most fields are shared state between the layout builders, the timer runnable and the lifecycle
 * callbacks: one method writes them and another reads them later, so the comments on each field
 * give the order they rely on.
 */
public class TimeKeepingActivity extends AppCompatActivity {
    private static final String TAG = "TimeKeepingActivity";
    /**
     * Shared-preferences file holding the saved display mode under "list_mode"; per-project
     * settings live in separate files named ProjectPrefs_ plus the project id.
     */
    public static final String PREFS_NAME = "MyPrefsFile";
    // Values of the grouping selection
    private static final int DAY_VIEW = 0, WEEK_VIEW = 1, MONTH_VIEW = 2, YEAR_VIEW = 3;
    /**
     * Banner ad view. It starts hidden in load_banner_ad and is looked up again by id wherever the
     * floating add button is placed, because the button sits above the ad only while the ad is
     * visible.
     */
    AdView mAdView;
    /**
     * Content view of the most recently opened group popup; onResume and onRestart pass it to
     * update_popup to redraw that popup after the activity returns.
     */
    View gLayout;
    /**
     * Start and end of the time range shown in the open popup, written while its rows are built so
     * the popup can be redrawn for the same range later.
     */
    Long g_s_time, g_st_time;
    /**
     * 4 dp converted to pixels in onCreate; the ad listener uses it for the floating button's
     * margins, while update_display computes its own local copy of the same value.
     */
    int margin;
    /**
     * active_index is the position, among the grouped rows, of the group that contains the open
     * time record, or -1 when none does; update_display clears it and
     * consolidate_time_to_unique_days sets it.
     */
    int active_index, list_line, graph_line;
    /**
     * Created while the activity is constructed on the main thread, so the posted timer runs on
     * the thread that may update views.
     */
    private Handler mHandler = new Handler();
    /**
     * Milliseconds between timer ticks, so running durations are refreshed once per second.
     */
    int REFRESH_RATE = 1000;
    private ShareActionProvider mShareActionProvider;
    /**
     * gGrouping_selection is used directly as one of DAY_VIEW to YEAR_VIEW and as an index into
     * grouping_array and the date-format arrays; it is held only in memory, so a new instance
     * starts at day grouping.
     */
    private int main_relative_layout_id, gGrouping_selection = 0;
    /**
     * Whether Start and Stop open the notes dialog; loaded per project by get_project_prefs and
     * cleared when the user ticks the dialog's checkbox.
     */
    Boolean gAdd_notes = false;
    /**
     * Stays -1 until onCreate parses the "project_id" extra; every database query and preference
     * file here is keyed on it.
     */
    int project_id = -1;
    /**
     * Action codes passed to RFHelper.mark_timestamp and to launch_add_notes_popup, which prefills
     * existing notes only for the stop code.
     */
    private int START_TIMESTAMP  = 1,STOP_TIMESTAMP  = 2;
    /**
     * active_projects, active_duration and active_project_names are parallel lists of what the
     * timer keeps counting: index i pairs a TextView id with the duration it showed when built.
     * Once update_display arms the timer, the last slot of active_projects is -1 and the matching
     * active_duration slot holds the arming time, for example [101, 602, -1] with [total, group
     * total, arming time].
     */
    private ArrayList<Integer> active_projects = new ArrayList<>();
    private ArrayList<Long> active_duration = new ArrayList<>();
    private ArrayList<String> active_project_names = new ArrayList<>();
    /**
     * Preference key for the notes-dialog switch inside the per-project preferences file.
     */
    String ADD_NOTES_DIALOG = "add_notes_dialog";
    /**
     * Id of the entry drawn highlighted as being edited in the popup list; the highlight checks
     * require gEdit > 0, so 0 marks no entry.
     */
    Integer gEdit = 0;
    static int id = 2;
    float textsize_large, textsize_normal, textsize_small;
    int gPopup_row_bottom = 0;
    Boolean gIs_set = false;
    /**
     * Display modes shared by the main screen and the popup; only the main screen's mode is saved,
     * under "list_mode".
     */
    public static int LIST_MODE = 1,GRAPH_MODE = 2;
    /**
     * gPopup_display_mode picks which tab is highlighted when a popup first opens; gNotes_id is
     * the entry whose notes text expand_row lays out under its row.
     */
    private int gPopup_display_mode = LIST_MODE,gPopup_view_count = 0, gNotes_id = 0;
    /**
     * Id of the view that last opened a popup or notes dialog.
     */
    int gPopup_id = 0;
    /**
     * The popup most recently shown; its share tab and update_popup reach it through this field to
     * dismiss it or read its size.
     */
    PopupWindow p2;
    Long gPopup_startdate = 0L;
    /**
     * INT, STR, BOOL and LG are the type codes that set_project_prefs switches on to choose the
     * editor method.
     */
    int gPopup_grouping_selection = 0, INT = 0, STR = 1, BOOL = 2, LG = 3;
    Boolean gExpanded = false;
    /**
     * Replaced with a new DBHelper by update_display, the popup launchers and the notes methods;
     * the consolidate methods use whichever instance is current, so one of those must have run
     * first.
     */
    DBHelper mydb;
    /**
     * Group start of the popup that is open, or 0 when none is: a row tap sets it, closing or
     * sharing resets it, and onResume redraws the popup while it is positive.
     */
    long launched_popup_id = 0;
    View launched_view;
    /**
     * Each run refreshes the running durations and reposts itself, so it repeats every
     * REFRESH_RATE ms until removeCallbacks is called in update_display, start_timer, onPause or
     * onDestroy.
     */
    private Runnable startTimer = new Runnable() {
        public void run() {
            // update_durations reads the arming time from the -1 slot that update_display appends,
            // so this runnable must only be posted after that slot exists.
            update_durations();
            mHandler.postDelayed(this, REFRESH_RATE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG,"Running onCreate for TimeKeepingActivity.. ");
        // Filled before the layout is set so the margin is ready by the time load_banner_ad's
        // listener places the floating button.
        margin = RFHelper.convert_to_px(4,TimeKeepingActivity.this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timekeeping_activity);
        Resources r = getResources();
        // Text sizes come from integer resources and are later passed to TextView.setTextSize,
        // which treats a bare float as scaled pixels.
        textsize_small = r.getInteger(R.integer.textsize_small);
        textsize_normal = r.getInteger(R.integer.textsize_normal);
        textsize_large = r.getInteger(R.integer.textsize_large);
        list_line = 30;
        graph_line = 50;
        // Starts the ad request early; the banner stays hidden until onAdLoaded makes it visible.
        load_banner_ad();
        // Obtain the project ID passed in by the calling activity
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            // The id arrives as a string extra; Integer.parseInt throws NumberFormatException if
            // it is missing or not a number.
            String p_id = extras.getString("project_id");
            String msg = "Imported from previous activity = "+p_id;
            project_id = Integer.parseInt(p_id);
            Log.d(TAG,msg);
        }
        // Zero or a negative id means no usable project, so the activity asks to close.
        if(project_id <= 0) {
            String msg = "Invalid expense ID called in TimeKeepingActivity - id = "+project_id;
            Log.d(TAG,msg);
            finish();
        }
        //Load up the previous state of the layout view if possible.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        // Restores the last list or graph choice, defaulting to the list when nothing was saved.
        int mode = prefs.getInt("list_mode", LIST_MODE);
        // The toolbar is set up before update_display writes the project name into its title, and
        // the notes switch is loaded before the Start and Stop listeners can read it.
        init_toolbar();
        get_project_prefs();
        update_display(mode);
    }

    /**
     * Reads the notes-dialog switch from the file named after the project, for example
     * ProjectPrefs_7 for project 7; a project that never saved the key gets true, so the dialog
     * shows by default.
     */
    public void get_project_prefs() {
        SharedPreferences settings = getSharedPreferences("ProjectPrefs_"+project_id, 0);
        // Restore preferences
        gAdd_notes = settings.getBoolean(ADD_NOTES_DIALOG, true);
        String msg = "add_notes_dialog = "+gAdd_notes;
        Log.d(TAG,msg);
    }

    /**
     * Writes one value into the project's preference file, converting the string by its type code:
     * INT and LG parse with Integer.parseInt and Long.parseLong, which throw on non-numeric text,
     * and BOOL uses Boolean.parseBoolean, so anything but "true" in any letter case stores false.
     * An unknown code commits nothing.
     */
    public void set_project_prefs(String pref, String value, int type) {
        String msg = "Running set_project_prefs() where pref = "+pref+" ; value = "+value+" ; type = "+type;
        Log.d(TAG,msg);
        SharedPreferences settings = getSharedPreferences("ProjectPrefs_"+project_id, 0);
        SharedPreferences.Editor editor = settings.edit();
        Boolean unknown_type = false;
        if (type == INT) {
            editor.putInt(pref, Integer.parseInt(value));
        } else if (type == STR) {
            editor.putString(pref, value);
        } else if (type == BOOL) {
            editor.putBoolean(pref, Boolean.parseBoolean(value));
        } else if (type == LG) {
            editor.putLong(pref, Long.parseLong(value));
        } else {
            unknown_type = true;
        }
        if (!unknown_type) {
            // commit writes synchronously, so the value is on disk before the caller continues.
            editor.commit();
        }
    }
    /**
     * Hides the banner until an ad loads, then shows it and moves the floating add button above
     * it. Only a load that finds the banner still GONE does the move, so later reloads leave the
     * button alone; failures and leaving the app are only logged.
     */
    public void load_banner_ad() {
        // Only display the ad after it is fully loaded.
        mAdView = (AdView) findViewById(R.id.TimeKeeping_adView);
        mAdView.setVisibility(View.GONE);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if(mAdView.getVisibility() == View.GONE) {
                    mAdView.setVisibility(View.VISIBLE);
                    Log.d(TAG,"Ad is now visible");
                    // The old button is removed by id and a new one added, so exactly one add
                    // button exists after the move.
                    RelativeLayout rl = (RelativeLayout)findViewById(R.id.timekeeping_lin_layout);
                    View v = rl.findViewById(R.id.timekeeping_fab);
                    if(v != null) {
                        rl.removeView(v);
                    }
                    FloatingActionButton fab_s = new FloatingActionButton(TimeKeepingActivity.this);
                    fab_s.setId(R.id.timekeeping_fab);
                    fab_s.setImageResource(R.drawable.baseline_add_black_18dp);
                    RelativeLayout.LayoutParams fab_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    mAdView = (AdView) findViewById(R.id.TimeKeeping_adView);
                    // The banner was made visible just above, so in this listener the button ends
                    // up anchored above the ad.
                    if (mAdView.getVisibility() == View.GONE) {
                        fab_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    } else {
                        fab_params.addRule(RelativeLayout.ABOVE, R.id.TimeKeeping_adView);
                    }
                    fab_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    fab_params.setMargins(margin, margin, margin, margin);
                    // Open a new time record when the button is pressed.
                    fab_s.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view1) {
                            launch_add_new_timerecord_activity();
                        }
                    });
                    rl.addView(fab_s, fab_params);
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
                String message = String.format("Ad failed to load with error code %d.", errorCode);
                Log.d(TAG,message);
            }

            @Override
            public void onAdLeftApplication() {
                // Code to be executed when the user has left the app.
                Log.d(TAG,"Ad left application");
            }
        });
        // A default request with no extra options; its outcome arrives through the listener set
        // above.
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    /**
     * Adds the time passed since arming to each tracked view and rewrites its text. The arming
     * time sits in the -1 slot, which update_display appends last, so the loop stops one short of
     * the end to skip it. Example: a group row built showing 3,600,000 ms and armed at T shows
     * 3,605,000 ms, one hour and five seconds, when a tick runs at T + 5000.
     */
    public void update_durations() {
        int index = active_projects.indexOf(-1);
        Long armed_time = active_duration.get(index);
        Long live_duration = 0L;
        TextView main_tv = new TextView(TimeKeepingActivity.this);
        // Reads slot 0 of the names and durations; when the project total is tracked it is
        // registered first, so slot 0 belongs to it.
        String active_project = active_project_names.get(0);
        Long active_duration_time = active_duration.get(0);
        for(int i = 0; i < active_projects.size()-1; i++) {
            int view_id = active_projects.get(i);
            live_duration = active_duration.get(i) + (System.currentTimeMillis() - armed_time);
            String test = "Duration for i("+i+") = " + RFHelper.convert_long_to_time_string(live_duration, false);
            // Activity.findViewById searches the whole window, so tracked ids must be unique on
            // screen; update_display's numbering keeps 101 and row ids such as 602 apart.
            TextView tv = (TextView) findViewById(view_id);
            tv.setText(RFHelper.convert_long_to_time_string(live_duration, false));
        }
        // For example, with three entries in active_projects, the -1 slot included, the text
        // becomes "<name> (and 2 others) active"; the plural s is added only when the size exceeds
        // 2.
        if (!active_project.isEmpty() && active_duration_time > 0 ) {
            active_duration_time += System.currentTimeMillis() - armed_time;
            if(active_projects.size() > 1) {
                active_project = active_project + " (and " + (active_projects.size()-1)+" other";
                if(active_projects.size() > 2) {
                    active_project += "s";
                }
                active_project += ") active";
            }
        }
    }

    /**
     * Posts a notification reading "<project> - <duration>" under id 0 that opens MainActivity
     * when tapped. FLAG_NO_CLEAR keeps it through a clear-all, setAutoCancel removes it on tap,
     * and posting again with id 0 replaces the earlier one.
     */
    private void showNotification(String project_name, Long duration) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        RemoteViews view = new RemoteViews(getPackageName(), R.layout.notification_layout);
        Intent intent = new Intent(TimeKeepingActivity.this, MainActivity.class);
        // FLAG_UPDATE_CURRENT reuses an existing PendingIntent for request code 0 and updates its
        // extras instead of creating a second one.
        PendingIntent pIntent = PendingIntent.getActivity(TimeKeepingActivity.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        String details = project_name+" - " +RFHelper.convert_long_to_time_string(duration,false);
        NotificationCompat.Builder temp_builder = new NotificationCompat.Builder(TimeKeepingActivity.this)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setTicker(project_name)
                .setContentTitle("ProjectTime")
                .setContentText(details)
                .setAutoCancel(true)
                .setContentIntent(pIntent);
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification temp = temp_builder.build();
        temp.flags |= Notification.FLAG_NO_CLEAR;
        mNotifyMgr.notify(0, temp);
    }

    /**
     * Stops NotificationService and starts it again, so the service begins afresh after a stop
     * timestamp; what it then shows is decided inside the service.
     */
    private void clearNotifications() {
        Log.d(TAG,"Clearing Notification..");
        Intent intent = new Intent(TimeKeepingActivity.this, NotificationService.class);
        stopService(intent);
        startService(new Intent(TimeKeepingActivity.this, NotificationService.class));
    }

    /**
     * Rebuilds the whole screen in mMode, LIST_MODE or GRAPH_MODE: the running total, the Start
     * and Stop buttons and, when the project has records, the group-by controls followed by the
     * grouped list or graph. It saves the mode, clears the timer lists and stops the timer,
     * creates views with fixed numeric ids so RelativeLayout rules can stack them, re-arms the
     * timer if anything must keep counting, and recreates the floating add button. Every button,
     * spinner choice and tab here calls this method again, so each action is a full rebuild.
     */
    public void update_display(int mMode) {
        Log.d(TAG,"Running update_display().. ");
        String msg = "Project ID = "+project_id;
        int border_size = RFHelper.convert_to_px(2,TimeKeepingActivity.this);
        Resources r = getResources();
        String[] grouping_array = r.getStringArray(R.array.grouping_array);
        ScrollView main_sv = null;
        Boolean startJob = false;
        // A fresh helper is stored in the shared field, which the consolidate calls below use.
        mydb = new DBHelper (TimeKeepingActivity.this);
        // Cleared before consolidating so an index left by an earlier build or popup cannot
        // highlight a row; consolidate_time_to_unique_days sets it again when a record is open.
        active_index = -1;
        ArrayList<String> all_info = mydb.getProjectData(project_id);
        // Get all the time entries related to the project ID.
        ArrayList<String> all_times = mydb.getTimeIds("",0L,0L,true,project_id,"DESC");
        // Compared with -1 further down to decide whether the total keeps running, while the
        // button state below checks getOpenTime against 0.
        Integer open_t = mydb.getOpenTime(project_id);
        Toolbar toolbar = (Toolbar) findViewById(R.id.timekeeping_toolbar);
        // Total of all the project's records, shown at the top and, when a record is open,
        // advanced each second by the timer.
        long project_total = mydb.getTimeTotal(project_id,0L,0L,true);
        // The first item of getProjectData serves as the project's name for the title and for the
        // tracked total.
        toolbar.setTitle(all_info.get(0));
        // Consolidate current times to unique
        ArrayList<Long> times = consolidate_time_to_unique_days(all_times, false);
        // Both lists come from the same record ids with the same grouping keys, so times.get(i) is
        // the start of the group whose total is durations.get(i).
        ArrayList<Long> durations = consolidate_time_to_unique_days_duration(all_times, false);
        // Each tab icon is fetched twice: the plain copy stays black for the selected tab and the
        // _dup copy is greyed for the unselected one.
        Drawable calendar_icon = r.getDrawable(R.drawable.ic_format_list_bulleted_black_18dp);
        Drawable chart_icon = r.getDrawable(R.drawable.ic_insert_chart_black_18dp);
        Drawable pie_icon = r.getDrawable(R.drawable.ic_pie_chart_black_18dp);
        Drawable calendar_icon_dup = r.getDrawable(R.drawable.ic_format_list_bulleted_black_18dp);
        Drawable chart_icon_dup = r.getDrawable(R.drawable.ic_insert_chart_black_18dp);
        Drawable pie_icon_dup = r.getDrawable(R.drawable.ic_pie_chart_black_18dp);
        Drawable share_icon = r.getDrawable(R.drawable.ic_share_black_18dp);
        // mutate gives each drawable its own state, so the colour filters below do not tint other
        // users of the same resource.
        share_icon.mutate();
        calendar_icon.mutate();
        chart_icon.mutate();
        pie_icon.mutate();
        calendar_icon_dup.mutate();
        chart_icon_dup.mutate();
        pie_icon_dup.mutate();
        // LightingColorFilter multiplies each colour channel by black, which zeroes it, then adds
        // light grey, so the icon turns solid light grey while its alpha shape is kept.
        LightingColorFilter lcf_unselected = new LightingColorFilter(Color.BLACK,Color.LTGRAY);
        calendar_icon_dup.setColorFilter(lcf_unselected);
        chart_icon_dup.setColorFilter(lcf_unselected);
        pie_icon_dup.setColorFilter(lcf_unselected);
        // Save the current display mode
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("list_mode", mMode);
        editor.commit();
        // Reset all active projects;
        if(!active_projects.isEmpty()) {
            active_projects.clear();
            active_duration.clear();
            active_project_names.clear();
        }
        // Stop the thread for the start timer
        mHandler.removeCallbacks(startTimer);
        // Any open record makes the project active: Start is greyed and ignores taps, Stop is red
        // and clickable; with no open record it is the reverse.
        Boolean active = false;
        if(mydb.getOpenTime(project_id) > 0) {
            active = true;
        }
        main_sv = (ScrollView) findViewById(R.id.timekeeping_scroller);
        RelativeLayout rl = new RelativeLayout(TimeKeepingActivity.this);
        RelativeLayout rl2 = new RelativeLayout(TimeKeepingActivity.this);
        RelativeLayout.LayoutParams main_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        RelativeLayout.LayoutParams second_row_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The old content goes first because a ScrollView may hold only one direct child.
        main_sv.removeAllViews();
        // Fixed ids form the layout's coordinates: 100 is the total row, 200 the divider, 300 the
        // buttons, 400 the group-by label, 401 its spinner, 410 to 412 the tabs, 500 the header
        // and 600, 700 and on the group rows, whose children use the row id plus 1 or 2.
        rl.setId(50);
        rl2.setId(100);
        String row_id = "Row Top = "+100;
        // Add in total time near Top of the activity
        TextView total_tv = new TextView(TimeKeepingActivity.this);
        int padding = RFHelper.convert_to_px(8,TimeKeepingActivity.this);
        int padding_small = RFHelper.convert_to_px(2,TimeKeepingActivity.this);
        // Local copy with the same 4 dp value as the field; the code below uses this one.
        int margin = RFHelper.convert_to_px(4,TimeKeepingActivity.this);
        int align_top = RelativeLayout.ALIGN_PARENT_TOP;
        // Track the total as active while a time record is open
        if(open_t != -1 ) {
            // 101 is total_tv's id below; registering it with project_total lets update_durations
            // keep the headline total running. The names list gets an entry only here, which is
            // why update_durations reads names from slot 0.
            active_projects.add(101);
            active_duration.add(project_total);
            active_project_names.add(all_info.get(0));
        }
        total_tv.setText(RFHelper.convert_long_to_time_string(project_total, false));
        total_tv.setId(101);
        total_tv.setGravity(Gravity.CENTER);
        total_tv.setTextColor(Color.BLACK);
        total_tv.setTextSize(textsize_large);
        total_tv.setPadding(padding_small, padding_small, padding_small, padding_small);
        RelativeLayout.LayoutParams activity_total_tv_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        activity_total_tv_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        activity_total_tv_params.addRule(align_top);
        activity_total_tv_params.setMargins(margin, margin, margin, margin);
        rl2.addView(total_tv, activity_total_tv_params);
        second_row_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        second_row_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rl.addView(rl2, second_row_params);
        // Add in divider.
        GradientDrawable divider_bg = BorderDrawer.backgroundBorder(Color.DKGRAY, Color.DKGRAY, 22,RFHelper.convert_to_px(2,TimeKeepingActivity.this));
        View vw = new View(TimeKeepingActivity.this);
        vw.setId(200);
        vw.setBackgroundColor(Color.BLACK);
        // The rounded dark grey drawable from BorderDrawer replaces the plain black background set
        // on the line before.
        vw.setBackgroundDrawable(divider_bg);
        // 80 percent of the display width and 5 dp tall, centred below the total row, id 100.
        RelativeLayout.LayoutParams view_params = new RelativeLayout.LayoutParams(RFHelper.percent_of_display_width(0.8f,TimeKeepingActivity.this), RFHelper.convert_to_px(5,TimeKeepingActivity.this));
        view_params.addRule(RelativeLayout.BELOW, 100);
        view_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // These margins are raw pixels, unlike the dp-converted margins used elsewhere.
        view_params.setMargins(16,16,16,16);
        rl.addView(vw,view_params);
        // Add in Start / Stop buttons
        int relative_top = 200;
        RelativeLayout rl3 = new RelativeLayout(TimeKeepingActivity.this);
        // The button row is 10 percent of the display height.
        RelativeLayout.LayoutParams top_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RFHelper.percent_of_display_height(0.1f,TimeKeepingActivity.this));
        rl3.setId(300);
        int button_bg_color, button_text_color, button_border_color;
        // Greyed colours mark an inactive button; the live Start is green and the live Stop red.
        if(active) {
            //disable the green
            button_bg_color = Color.parseColor("#e6e6e6");
            button_text_color = Color.parseColor("#a6a6a6");
            button_border_color = Color.parseColor("#cccccc");
        } else {
            button_bg_color = Color.parseColor("#009933");
            button_text_color = Color.parseColor("#000000");
            button_border_color = Color.parseColor("#006622");
        }
        GradientDrawable start_bg = BorderDrawer.backgroundBorder(button_border_color, button_bg_color, 22, RFHelper.convert_to_px(2,TimeKeepingActivity.this));
        TextView start_tv = new TextView(TimeKeepingActivity.this);
        start_tv.setBackgroundDrawable(start_bg);
        start_tv.setText(R.string.Start);
        start_tv.setId(301);
        start_tv.setGravity(Gravity.CENTER);
        start_tv.setTextColor(button_text_color);
        start_tv.setTextSize(textsize_large);
        start_tv.setPadding(padding_small,padding_small,padding_small,padding_small);
        start_tv.setWidth(RFHelper.percent_of_display_width(0.4f,TimeKeepingActivity.this));
        RelativeLayout.LayoutParams start_tv_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        start_tv_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        start_tv_params.addRule(RelativeLayout.CENTER_VERTICAL);
        start_tv_params.setMargins(margin, margin, margin, margin);
        // A listener is attached only to the live button, so the greyed one ignores taps.
        if(!active) {
            start_tv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The timestamp is written before the notes dialog opens because the dialog
                    // attaches its notes to the project's newest record; the rebuild that follows
                    // shows the new state and re-arms the timer.
                    RFHelper.mark_timestamp(START_TIMESTAMP, project_id, TimeKeepingActivity.this, TAG);
                    start_notification_service();
                    if (gAdd_notes) {
                        launch_add_notes_popup(v, START_TIMESTAMP);
                    }
                    update_display(mMode);
                }
            });
        }
        rl3.addView(start_tv,start_tv_params);
        // Add in Stop TextView
        if(active) {
            button_bg_color = Color.parseColor("#ff0000");
            button_text_color = Color.parseColor("#000000");
            button_border_color = Color.parseColor("#cc0000");
        } else {
            //disable the red
            button_bg_color = Color.parseColor("#e6e6e6");
            button_text_color = Color.parseColor("#a6a6a6");
            button_border_color = Color.parseColor("#cccccc");
        }
        GradientDrawable stop_bg = BorderDrawer.backgroundBorder(button_border_color, button_bg_color, 22, RFHelper.convert_to_px(2,TimeKeepingActivity.this));
        TextView stop_tv = new TextView(TimeKeepingActivity.this);
        stop_tv.setBackgroundDrawable(stop_bg);
        stop_tv.setText(R.string.Stop);
        stop_tv.setId(302);
        stop_tv.setGravity(Gravity.CENTER);
        stop_tv.setTextColor(button_text_color);
        stop_tv.setTextSize(textsize_large);
        stop_tv.setPadding(padding_small,padding_small,padding_small,padding_small);
        stop_tv.setWidth(RFHelper.percent_of_display_width(0.4f,TimeKeepingActivity.this));
        RelativeLayout.LayoutParams stop_tv_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        stop_tv_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        stop_tv_params.addRule(RelativeLayout.CENTER_VERTICAL);
        stop_tv_params.setMargins(margin, margin, margin, margin);
        if(active) {
            stop_tv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Closing the record first lets a notes dialog opened next load that record's
                    // notes and entry type for editing; the rebuild then greys Stop and stops the
                    // counting.
                    RFHelper.mark_timestamp(STOP_TIMESTAMP, project_id, TimeKeepingActivity.this, TAG);
                    clearNotifications();
                    if (gAdd_notes) {
                        launch_add_notes_popup(v, STOP_TIMESTAMP);
                    }
                    update_display(mMode);
                }
            });
        }
        rl3.addView(stop_tv,stop_tv_params);
        // Add into the row
        top_params.addRule(RelativeLayout.BELOW, relative_top);
        top_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rl.addView(rl3,top_params);
        // Add in group by spinner tv
        int group_by_id = 400;
        // The group-by row, tabs and grouped records are built only when the project has at least
        // one record; otherwise the screen ends at the buttons.
        if(all_times.size() > 0) {
            row_id = "group_by_id = "+group_by_id;
            TextView group_by_tv = new TextView(TimeKeepingActivity.this);
            group_by_tv.setText(R.string.Group_By);
            group_by_tv.setId(group_by_id);
            group_by_tv.setGravity(Gravity.LEFT);
            group_by_tv.setTextColor(Color.BLACK);
            group_by_tv.setTextSize(textsize_normal);
            group_by_tv.setPadding(padding_small, padding_small, padding_small, padding_small);
            RelativeLayout.LayoutParams group_by_tv_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            group_by_tv_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            group_by_tv_params.addRule(RelativeLayout.BELOW, 300);
            group_by_tv_params.setMargins(margin, margin, margin, margin);
            rl.addView(group_by_tv, group_by_tv_params);
            // Add in spinner view to select how to group by
            Spinner spinner = new Spinner(TimeKeepingActivity.this);
            ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(getBaseContext().getApplicationContext(), android.R.layout.simple_spinner_item, grouping_array);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(spinnerArrayAdapter);
            spinner.setId(401);
            // The current grouping is restored on the new spinner before the listener is attached.
            spinner.setSelection(gGrouping_selection);
            spinner.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            spinner.setGravity(Gravity.CENTER);
            spinner.setPadding(padding_small, padding_small, padding_small, padding_small);
            spinner.setPrompt("Group By :");
            RelativeLayout.LayoutParams selected_spinner_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            selected_spinner_params.addRule(RelativeLayout.BELOW, 300);
            selected_spinner_params.addRule(RelativeLayout.RIGHT_OF, group_by_id);
            selected_spinner_params.addRule(RelativeLayout.ALIGN_BASELINE, group_by_id);
            rl.addView(spinner, selected_spinner_params);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The flag alternates so rebuilds do not chain: a callback with the flag clear
                    // regroups and rebuilds, which creates a new spinner whose own first callback
                    // finds the flag set and only clears it again.
                    if (!gIs_set) {
                        // The position is used directly as a grouping constant and as an index
                        // into grouping_array and the date-format arrays.
                        gGrouping_selection = position;
                        update_display(mMode);
                        gIs_set = true;
                    } else {
                        gIs_set = false;
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            int first_tab = 410;
            ImageView first_imageview = new ImageView(TimeKeepingActivity.this);
            int spinner_id = 401;
            first_imageview.setId(first_tab);
            // The tab for the current mode gets the black icon and no listener; the other gets the
            // grey copy and a listener that rebuilds in that mode.
            if (mMode == LIST_MODE) {
                first_imageview.setImageDrawable(calendar_icon);
            } else {
                first_imageview.setImageDrawable(calendar_icon_dup);
            }
            first_imageview.setPadding(padding_small, padding_small, padding_small, padding_small);
            RelativeLayout.LayoutParams first_tab_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Tabs are chained to the right of the spinner, id 401, and of each other, aligned to
            // its bottom.
            first_tab_params.addRule(RelativeLayout.RIGHT_OF, spinner_id);
            first_tab_params.addRule(RelativeLayout.ALIGN_BOTTOM, spinner_id);
            first_tab_params.setMargins(margin, margin, margin, 2);
            // Switch to the list view
            if (mMode == GRAPH_MODE) {
                first_imageview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        update_display(LIST_MODE);
                    }
                });
            }
            rl.addView(first_imageview, first_tab_params);
            int second_tab = 411;
            ImageView second_imageview = new ImageView(TimeKeepingActivity.this);
            second_imageview.setId(second_tab);
            if (mMode == GRAPH_MODE) {
                second_imageview.setImageDrawable(chart_icon);
            } else {
                second_imageview.setImageDrawable(chart_icon_dup);
            }
            second_imageview.setPadding(padding_small, padding_small, padding_small, padding_small);
            RelativeLayout.LayoutParams second_tab_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            second_tab_params.addRule(RelativeLayout.RIGHT_OF, first_tab);
            second_tab_params.addRule(RelativeLayout.ALIGN_BOTTOM, first_tab);
            second_tab_params.setMargins(margin, margin, margin, 2);
            // Switch to the graph view
            if (mMode == LIST_MODE) {
                second_imageview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        update_display(GRAPH_MODE);
                    }
                });
            }
            rl.addView(second_imageview, second_tab_params);
            int third_tab = 412;
            ImageView third_imageview = new ImageView(TimeKeepingActivity.this);
            third_imageview.setId(third_tab);
            third_imageview.setImageDrawable(share_icon);
            third_imageview.setPadding(padding_small, padding_small, padding_small, padding_small);
            RelativeLayout.LayoutParams third_tab_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            third_tab_params.addRule(RelativeLayout.RIGHT_OF, second_tab);
            third_tab_params.addRule(RelativeLayout.ALIGN_BOTTOM, second_tab);
            third_tab_params.setMargins(margin, margin, margin, 2);
            // Share the time records as a spreadsheet
            third_imageview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The grouped lists captured from this build are passed, so the export
                    // reflects the data as of the last rebuild rather than the moment of the tap.
                    File f = RFHelper.create_excel_file(TimeKeepingActivity.this, project_id, 0L, 0L, gGrouping_selection, times, durations, "MUHA");
                    // show_share_menu does nothing when the export returns null.
                    show_share_menu(f);
                }
            });
            rl.addView(third_imageview, third_tab_params);
            // Add in the main Header row
            int row_top = 500;
            RelativeLayout rl5 = new RelativeLayout(TimeKeepingActivity.this);
            RelativeLayout.LayoutParams main2_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            rl5.setId(row_top);
            // Based on the select grouping of view build out the rest of the information
            if (mMode == LIST_MODE) {
                TextView left_tv = new TextView(TimeKeepingActivity.this);
                left_tv.setText(grouping_array[gGrouping_selection]);
                left_tv.setId(501);
                left_tv.setGravity(Gravity.CENTER);
                left_tv.setTextSize(textsize_large);
                left_tv.setPadding(padding_small, padding_small, padding_small, padding_small);
                left_tv.setWidth(RFHelper.percent_of_display_width(0.4f, TimeKeepingActivity.this));
                RelativeLayout.LayoutParams left_tv_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                left_tv_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                left_tv_params.addRule(RelativeLayout.CENTER_VERTICAL);
                left_tv_params.setMargins(margin, margin, margin, margin);
                rl5.addView(left_tv, left_tv_params);
                // Add in Total column
                TextView right_tv = new TextView(TimeKeepingActivity.this);
                right_tv.setText(R.string.Total);
                right_tv.setId(502);
                right_tv.setGravity(Gravity.CENTER);
                right_tv.setTextSize(textsize_large);
                right_tv.setPadding(padding_small, padding_small, padding_small, padding_small);
                right_tv.setWidth(RFHelper.percent_of_display_width(0.4f, TimeKeepingActivity.this));
                RelativeLayout.LayoutParams right_tv_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                right_tv_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                right_tv_params.addRule(RelativeLayout.CENTER_VERTICAL);
                right_tv_params.setMargins(margin, margin, margin, margin);
                rl5.addView(right_tv, right_tv_params);
                main2_params.addRule(RelativeLayout.BELOW, 400);
                main2_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                rl.addView(rl5, main2_params);
                // Create the background for each row
                int row_bg_color = Color.parseColor("#e6e6e6");
                int row_border_color = Color.parseColor("#cccccc");
                int unique_row_color = Color.parseColor("#8cd98c");
                int text_color = Color.parseColor("#000000");
                int active_unique_row_color = Color.parseColor("#66cc66");
                // Each background is created once and shared by both TextViews of every row using
                // it.
                GradientDrawable row_bg = BorderDrawer.backgroundBorder(row_border_color, row_bg_color, 22, RFHelper.convert_to_px(2, TimeKeepingActivity.this));
                GradientDrawable active_row_bg = BorderDrawer.backgroundBorder(active_unique_row_color, unique_row_color, 22, RFHelper.convert_to_px(2, TimeKeepingActivity.this));
                // Show the grouped time records here...
                for (int i = 0; i < times.size(); i++) {
                    // Each row is 100 ids below the previous one: for i = 0 the row is 600 with
                    // date 601 and duration 602, for i = 1 it is 700, 701 and 702.
                    int row_bottom = row_top + 100;
                    String test1 = "i = " + i + " and row_bottom = " + row_bottom;
                    RelativeLayout nrl = new RelativeLayout(TimeKeepingActivity.this);
                    // The group start is shown as a date; for week, month and year groups that is
                    // the group's first day.
                    String display_date = RFHelper.return_long_as_date(times.get(i), "M/d/yyyy");
                    Drawable current_background;
                    // The group with the open time record gets the active background
                    if (active_index == i) {
                        current_background = active_row_bg;
                    } else {
                        current_background = row_bg;
                    }
                    long group_duration = durations.get(i);
                    RelativeLayout.LayoutParams nrl_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    nrl.setId(row_bottom);
                    // Captured per row so each listener opens the popup for its own group start.
                    long s_time = times.get(i);
                    nrl.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Open the popup with the records of this group
                            launch_unique_day_popup(view, s_time);
                            // Remembered so onResume can redraw this popup after the activity
                            // returns.
                            launched_popup_id = s_time;
                            launched_view = view;
                        }
                    });
                    TextView date_tv = new TextView(TimeKeepingActivity.this);
                    date_tv.setBackgroundDrawable(current_background);
                    date_tv.setText(display_date);
                    date_tv.setId(row_bottom + 1);
                    date_tv.setGravity(Gravity.CENTER);
                    date_tv.setTextColor(text_color);
                    date_tv.setTextSize(textsize_normal);
                    date_tv.setPadding(padding_small, padding_small, padding_small, padding_small);
                    date_tv.setWidth(RFHelper.percent_of_display_width(0.45f, TimeKeepingActivity.this));
                    RelativeLayout.LayoutParams date_tv_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    date_tv_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    date_tv_params.addRule(RelativeLayout.CENTER_VERTICAL);
                    date_tv_params.setMargins(margin, margin, margin, margin);
                    nrl.addView(date_tv, date_tv_params);
                    // Add in the time count
                    TextView duration_tv = new TextView(TimeKeepingActivity.this);
                    duration_tv.setBackgroundDrawable(current_background);
                    // Keep the duration of the active group updated by the timer
                    if (active_index == i) {
                        // The running group's duration view, row id plus 2, is registered so the
                        // timer keeps it counting alongside the headline total.
                        active_projects.add(row_bottom + 2);
                        active_duration.add(group_duration);
                    }
                    duration_tv.setText(RFHelper.convert_long_to_time_string(group_duration, false));
                    duration_tv.setId(row_bottom + 2);
                    duration_tv.setGravity(Gravity.CENTER);
                    duration_tv.setTextColor(text_color);
                    duration_tv.setTextSize(textsize_normal);
                    duration_tv.setPadding(padding_small, padding_small, padding_small, padding_small);
                    duration_tv.setWidth(RFHelper.percent_of_display_width(0.45f, TimeKeepingActivity.this));
                    RelativeLayout.LayoutParams duration_tv_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    duration_tv_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    duration_tv_params.addRule(RelativeLayout.CENTER_VERTICAL);
                    duration_tv_params.setMargins(margin, margin, margin, margin);
                    nrl.addView(duration_tv, duration_tv_params);
                    // Chained below the previous row, or below the header 500 for the first row.
                    nrl_params.addRule(RelativeLayout.BELOW, row_top);
                    nrl_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    rl.addView(nrl, nrl_params);
                    // Update the top row after addition
                    row_top = row_bottom;
                }
            } else {
                // Graph mode replaces the rows with one bar per group inside a container placed
                // below the group-by label; both the container and the graph take id 600.
                RelativeLayout nrl4 = new RelativeLayout(TimeKeepingActivity.this);
                RelativeLayout.LayoutParams nrl2_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                nrl4.setId(600);
                // Build out a graph of the grouped times.
                GraphView graph = new GraphView(getApplication());
                // Add in the DataPoints here.
                int j = times.size();
                ArrayList<Long> temp_q = new ArrayList<Long>();
                ArrayList<Long> temp_dates = new ArrayList<Long>();
                Calendar cal = Calendar.getInstance();
                temp_q.addAll(durations);
                temp_dates.addAll(times);
                // Collections.min and max throw on an empty list. That cannot happen here: this branch
                // needs at least one record, and every record yields a group at non-summary levels.
                Long m_time = Collections.min(temp_dates);
                // The x range runs from the earliest group start to one hour, 3,600,000 ms, past
                // the latest; the y range runs from 0 to the longest total plus 30 minutes,
                // 1,800,000 ms, so a longest total of 7,200,000 ms gives a top of 9,000,000 ms.
                Long max_time = Collections.max(temp_dates) + 60 * 60 * 1000;
                Integer min_seconds = 0;
                Long max_seconds = Collections.max(temp_q)  + 30 * 60 * 1000;
                cal.setTimeInMillis(m_time);
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);
                int day_of_year = cal.get(Calendar.DAY_OF_YEAR);
                int x_value_week = cal.get(Calendar.WEEK_OF_YEAR);
                int quarter = month / 4;
                int x2 = cal.get(Calendar.DAY_OF_WEEK);
                if (gGrouping_selection == WEEK_VIEW) {
                    cal.set(Calendar.DAY_OF_WEEK, 1);
                } else if (gGrouping_selection == MONTH_VIEW) {
                    cal.set(Calendar.DAY_OF_MONTH, 1);
                } else if (gGrouping_selection == YEAR_VIEW) {
                    cal.set(Calendar.DAY_OF_YEAR, 1);
                }
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 1);
                Long group_s_time = cal.getTimeInMillis();
                if (gGrouping_selection == WEEK_VIEW) {
                    cal.set(Calendar.DAY_OF_WEEK, cal.getActualMaximum(Calendar.DAY_OF_WEEK));
                } else if (gGrouping_selection == MONTH_VIEW) {
                    cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                } else if (gGrouping_selection == YEAR_VIEW) {
                    cal.set(Calendar.DAY_OF_YEAR, cal.getActualMaximum(Calendar.DAY_OF_YEAR));
                }
                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.MINUTE, 59);
                cal.set(Calendar.SECOND, 59);
                Long group_st_time = cal.getTimeInMillis();
                if (j > 0) {
                    DataPoint[] set_points = new DataPoint[j];
                    for (int k = 0; k < j; k++) {
                        // x is the group start in epoch milliseconds and y the group total in
                        // milliseconds.
                        double x1 = times.get(k);
                        long q_total = durations.get(k);
                        double y = q_total;
                        DataPoint point = new DataPoint(x1, y);
                        // The groups come newest first; the series needs ascending x.
                        set_points[j - 1 - k] = point;
                    }
                    BarGraphSeries<DataPoint> series = new BarGraphSeries<DataPoint>(set_points);
                    int tq = gGrouping_selection;
                    // Format the x-axis as dates and the y-axis as durations
                    graph.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter() {
                        @Override
                        public String formatLabel(double value, boolean isValueX) {
                            if (isValueX) {
                                String temp_date_format = "";
                                // Label formats widen with the grouping: a full date for days,
                                // weekday plus date for weeks, month and year for months, and the
                                // year alone for years.
                                if (tq == DAY_VIEW) {
                                    temp_date_format = "M/d/yy";
                                } else if (tq == WEEK_VIEW) {
                                    temp_date_format = "E M/d/yy";
                                } else if (tq == MONTH_VIEW) {
                                    temp_date_format = "MMM yyyy";
                                } else if (tq == YEAR_VIEW) {
                                    temp_date_format = "yyyy";
                                }
                                return RFHelper.return_long_as_date((long) value, temp_date_format);
                            } else {
                                // Durations on the y axis are formatted by RFHelper with its
                                // second argument true, unlike the false used for row text.
                                return RFHelper.convert_long_to_time_string((long) value, true);
                            }
                        }
                    });
                    graph.getGridLabelRenderer().setNumHorizontalLabels(2);
                    graph.getGridLabelRenderer().setHorizontalAxisTitleTextSize(textsize_small);
                    graph.getGridLabelRenderer().setHorizontalLabelsColor(Color.BLACK);
                    graph.getGridLabelRenderer().setVerticalLabelsColor(Color.BLACK);
                    graph.getGridLabelRenderer().setHorizontalAxisTitleTextSize(textsize_normal);
                    graph.getGridLabelRenderer().setVerticalAxisTitleTextSize(textsize_normal);
                    // Set initial size for the XAxis
                    graph.getViewport().setXAxisBoundsManual(true);
                    // Manual bounds keep GraphView from fitting the axes to the data by itself, so
                    // the padding computed above takes effect.
                    graph.getViewport().setMinX(m_time);
                    graph.getViewport().setMaxX(max_time);
                    // Set initial size for the YAxis
                    graph.getViewport().setYAxisBoundsManual(true);
                    graph.getViewport().setMinY(min_seconds);
                    graph.getViewport().setMaxY(max_seconds);
                    // enable scaling and scrolling
                    graph.getViewport().setScalable(true);
                    graph.addSeries(series);
                    series.setValueDependentColor(new ValueDependentColor<DataPoint>() {
                        @Override
                        public int get(DataPoint data) {
                            // Each bar's colour is computed from its own x and y values, with the
                            // blue channel fixed at 100.
                            return Color.rgb((int) data.getX() * 255 / 4, (int) Math.abs(data.getY() * 255.0 / 6.0), 100);
                        }
                    });
                    series.setSpacing(RFHelper.convert_to_px(15, TimeKeepingActivity.this));
                    // draw values on top
                    series.setDrawValuesOnTop(true);
                    series.setValuesOnTopColor(Color.RED);
                    series.setValuesOnTopSize(textsize_large);
                    // The graph is 90 percent of the display wide and 40 percent of its height
                    // tall.
                    RelativeLayout.LayoutParams graph_params = new RelativeLayout.LayoutParams(RFHelper.percent_of_display_width(0.9f, TimeKeepingActivity.this), RFHelper.percent_of_display_height(0.4f, TimeKeepingActivity.this));
                    graph_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    graph.setId(600);
                    graph.setPadding(0, 0, 0, 0);
                    nrl2_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    nrl2_params.addRule(RelativeLayout.BELOW, 400);
                    nrl4.addView(graph, graph_params);
                    rl.addView(nrl4, nrl2_params);
                }
            }
        }
        // start timer here if there are active projects to bill.
        if(!active_projects.isEmpty() && !active_duration.isEmpty()) {
            // The -1 marker goes last so update_durations finds the arming time with indexOf(-1)
            // and its loop can stop one short of it; with the total and one group row tracked, the
            // lists become [101, 602, -1] and [total, group total, now].
            active_projects.add(-1);
            active_duration.add(System.currentTimeMillis());
            // start_timer only posts the first tick, which runs after this method returns, so the
            // views it updates are attached by then.
            start_timer();
        }
        main_sv.addView(rl, main_params);
        // Now add in the floating action button for adding a time record.
        RelativeLayout lin_layout = (RelativeLayout)findViewById(R.id.timekeeping_lin_layout);
        // A button left by an earlier build or by the ad listener is removed by id before a new
        // one is added, so only one add button exists.
        View vt = lin_layout.findViewById(R.id.timekeeping_fab);
        if(vt != null) {
            lin_layout.removeView(vt);
        }
        FloatingActionButton fab = new FloatingActionButton(TimeKeepingActivity.this);
        fab.setId(R.id.timekeeping_fab);
        fab.setTag("fab_tag");
        fab.setImageResource(R.drawable.baseline_add_black_18dp);
        RelativeLayout.LayoutParams fab_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mAdView = (AdView) findViewById(R.id.TimeKeeping_adView);
        // The button sits at the bottom-right corner while the banner is hidden and above the
        // banner once an ad has loaded.
        if (mAdView.getVisibility() == View.GONE) {
            fab_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        } else {
            fab_params.addRule(RelativeLayout.ABOVE, R.id.TimeKeeping_adView);
        }
        fab_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        fab_params.setMargins(margin, margin, margin, margin);
        // Open a new time record when the button is pressed.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                launch_add_new_timerecord_activity();
            }
        });
        lin_layout.addView(fab, fab_params);
    }

    /**
     * Removing pending posts first keeps a second call from running two tick chains at once; the
     * first tick runs on the next pass of the main looper.
     */
    public void start_timer() {
        Log.d(TAG,"Running start_timer()..");
        mHandler.removeCallbacks(startTimer);
        mHandler.postDelayed(startTimer, 0);
    }

    /**
     * Resumes the banner, reloads the saved mode and the notes switch, rebuilds the screen and,
     * while a popup is marked open, redraws it in list mode from gLayout and the saved range. The
     * rebuild also re-arms the timer that onPause stopped.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        int mMode = prefs.getInt("list_mode", LIST_MODE);
        get_project_prefs();
        update_display(mMode);
        if(launched_popup_id > 0) {
            update_popup(gLayout, LIST_MODE, g_s_time, g_st_time);
        }
    }

    /**
     * Performs the same reload as onResume; on return from the stopped state the platform calls
     * onRestart before onStart and onResume.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        int mMode = prefs.getInt("list_mode", LIST_MODE);
        get_project_prefs();
        update_display(mMode);
        if(launched_popup_id > 0) {
            update_popup(gLayout, LIST_MODE, g_s_time, g_st_time);
        }
    }

    /**
     * Returns one start time per group of the given record ids. Each record's start and end are
     * read from the database, an open record is measured up to now, and the record is keyed by
     * grouping level; the first record with a new key adds that group's start, its first day at
     * 00:00:01. With summary true the level is one finer, and from a day selection it becomes -1,
     * adding each record's day start with no merging. An open record also sets active_index to its
     * group's position.
     */
    public ArrayList<Long> consolidate_time_to_unique_days(ArrayList<String> t, Boolean summary) {
        String msg = "Running consolidate_time_to_day(ArrayList t) where t has ("+t.size()+") entries";
        Log.d(TAG, msg);
        // Take in ArrayList of time record ids and find the start of each unique group
        int gNumberOfDays = t.size();
        Long t_s_time = 0L;
        Long t_e_time = 0L;
        Long time_recorded = 0L;
        ArrayList<Integer> consolidate_days = new ArrayList<Integer>();
        ArrayList<Integer> unique_days = new ArrayList<Integer>();
        ArrayList<Long> long_days = new ArrayList<Long>();
        ArrayList<Long> show_entry = new ArrayList<Long>();
        ArrayList<Long> consolidated_days = new ArrayList<Long>();
        Boolean is_open = false;
        Long full_duration ;
        // A summary groups one level finer than the current selection
        int consolidated_view = gGrouping_selection;
        if(summary) {
            consolidated_view = gGrouping_selection - 1;
        }
        for(int i = 0;i< t.size(); i++) {
            is_open = false;
            int time_id = Integer.parseInt(t.get(i));
            ArrayList<String> time_data = mydb.getTimeData(Integer.parseInt(t.get(i)));
            // Index 0 of time_data is the start and index 1 the end, both epoch milliseconds as
            // text; an end of 0 marks a record still running.
            t_s_time = Long.parseLong(time_data.get(0));
            t_e_time = Long.parseLong(time_data.get(1));
            if(t_e_time == 0L) {
                String msg1 = "Found active time record at id #"+time_id;
                // An open record is measured up to now, so its group total includes the running
                // time at the moment of the call.
                t_e_time = System.currentTimeMillis();
                is_open = true;
            }
            full_duration = t_e_time - t_s_time;
            // A new Calendar per record uses the device's default time zone and locale, so group
            // boundaries follow those settings.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(t_s_time);
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            int day_of_year = cal.get(Calendar.DAY_OF_YEAR);
            int x_value_week = cal.get(Calendar.WEEK_OF_YEAR);
            int quarter = month / 4;
            int x2 = cal.get(Calendar.DAY_OF_WEEK);
            // Grouping keys: the year view uses the year alone. The month view uses year * 12 +
            // zero-based month; for example, year 2024 with MONTH = 2 gives 24290. The week view
            // uses the week's own year (getWeekYear) * 53 + WEEK_OF_YEAR. The day view and level -1
            // use year * 366 + DAY_OF_YEAR. Records with equal keys are merged.
            int x_value = year;
            if(consolidated_view == WEEK_VIEW){
                x_value = cal.getWeekYear() * 53 + x_value_week;
                // DAY_OF_WEEK 1 is Calendar.SUNDAY, so a week group's start is the Sunday of the
                // record's week.
                cal.set(Calendar.DAY_OF_WEEK, 1);
            } else if(consolidated_view == MONTH_VIEW) {
                x_value = year * 12 + month;
                cal.set(Calendar.DAY_OF_MONTH, 1);
            } else if (consolidated_view == YEAR_VIEW) {
                cal.set(Calendar.DAY_OF_YEAR, 1);
            } else {
                x_value = year * 366 + day_of_year;
            }
            // Every group start is set to 00:00:01 on its first day.
            cal.set(Calendar.HOUR_OF_DAY,0);
            cal.set(Calendar.MINUTE,0);
            cal.set(Calendar.SECOND,1);
            Long group_s_time2 = cal.getTimeInMillis();
            // Level -1 arises only from a summary of the day view.
            if(consolidated_view != -1) {
                consolidate_days.add(x_value);
                // unique_days and show_entry grow together, so a key's position in unique_days is
                // its group's position in the result.
                if (!unique_days.contains(x_value)) {
                    // New group found, start its total.
                    unique_days.add(x_value);
                    show_entry.add(group_s_time2);
                    long_days.add(full_duration);
                } else {
                    int index = unique_days.indexOf(x_value);
                    Long x = long_days.get(index);
                    x += full_duration;
                    long_days.set(index, x);
                }
                if (is_open) {
                    // The shared field keeps the last value set: update_display clears it and
                    // calls this just before drawing rows, and later popup calls can change it
                    // again.
                    active_index = unique_days.indexOf(x_value);
                }
            } else {
                show_entry.add(group_s_time2);
            }
        }
        String msg5 = "Number of total days converted = "+consolidate_days.size();
        String msg2 = "Number of unique days found = "+unique_days.size();
        String msg3 = "Number of unique long entries = "+long_days.size();
        return show_entry;
    }
    /**
     * Returns the total duration of each group, in the same order as
     * consolidate_time_to_unique_days so the two lists pair index by index, or one duration per
     * record at level -1. Open records count up to the moment of the call. Unlike the start-time
     * version it leaves active_index alone.
     */
    public ArrayList<Long> consolidate_time_to_unique_days_duration(ArrayList<String> t, Boolean summary) {
        String msg = "Running consolidate_time_to_unique_days_duration(ArrayList t) where t has ("+t.size()+") entries";
        Log.d(TAG, msg);
        // Take in ArrayList of time record ids and find the total duration of each unique group
        int gNumberOfDays = t.size();
        Long t_s_time = 0L;
        Long t_e_time = 0L;
        Long time_recorded = 0L;
        ArrayList<Integer> consolidate_days = new ArrayList<Integer>();
        ArrayList<Integer> unique_days = new ArrayList<Integer>();
        ArrayList<Long> show_entry = new ArrayList<Long>();
        ArrayList<Long> long_days = new ArrayList<Long>();
        ArrayList<Long> consolidated_days = new ArrayList<Long>();
        Long full_duration ;
        // A summary groups one level finer than the current selection
        int consolidated_view = gGrouping_selection;
        if(summary) {
            consolidated_view = gGrouping_selection - 1;
        }
        for(int i = 0;i< t.size(); i++) {
            ArrayList<String> time_data = mydb.getTimeData(Integer.parseInt(t.get(i)));
            t_s_time = Long.parseLong(time_data.get(0));
            t_e_time = Long.parseLong(time_data.get(1));
            if(t_e_time == 0L) {
                t_e_time = System.currentTimeMillis();
            }
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(t_s_time);
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            int day_of_year = cal.get(Calendar.DAY_OF_YEAR);
            int x_value_week = cal.get(Calendar.WEEK_OF_YEAR);
            int quarter = month / 4;
            int x2 = cal.get(Calendar.DAY_OF_WEEK);
            // Keys must match consolidate_time_to_unique_days exactly or the start and duration
            // lists would pair the wrong groups. For a day key, year 2024 with DAY_OF_YEAR 60
            // gives 2024 * 366 + 60 = 740844; multiplying by 366 keeps different years apart
            // because no year has more than 366 days.
            int x_value = year;
            if(consolidated_view == WEEK_VIEW){
                // WEEK_OF_YEAR never exceeds 53, so multiplying the week's own year by 53 keeps
                // week keys of different years from colliding.
                x_value = cal.getWeekYear() * 53 + x_value_week;
            } else if(consolidated_view == MONTH_VIEW) {
                x_value = year * 12 + month;
            } else if (consolidated_view != YEAR_VIEW) {
                x_value = year * 366 + day_of_year;
            }
            full_duration = t_e_time - t_s_time;
            if(consolidated_view != -1) {
                consolidate_days.add(x_value);
                if (!unique_days.contains(x_value)) {
                    // New group found, start its total.
                    unique_days.add(x_value);
                    show_entry.add(t_s_time);
                    long_days.add(full_duration);
                    String msg1 = "Duration = " + RFHelper.convert_long_to_time_string(full_duration, false);
                } else {
                    int index = unique_days.indexOf(x_value);
                    Long x = long_days.get(index);
                    // Durations of the same group add up: records of 1,800,000 and 2,700,000 ms on
                    // one day sum to 4,500,000 ms, 75 minutes, in a single slot.
                    x += full_duration;
                    long_days.set(index, x);
                    String msg1 = "x = " + x_value + "Duration = " + RFHelper.convert_long_to_time_string(x, false);
                }
            } else {
                // At level -1 no key is checked, so each record keeps its own duration in id
                // order.
                long_days.add(full_duration);
            }
        }
        String msg5 = "Number of total days converted = "+consolidate_days.size();
        String msg2 = "Number of unique days found = "+unique_days.size();
        String msg3 = "Number of unique long entries = "+long_days.size();
        return long_days;
    }

    /**
     * Makes the toolbar the action bar, whitens its title, back icon and overflow icon, and makes
     * the back icon close the activity. Multiplying by black and adding white turns every opaque
     * pixel white.
     */
    public void init_toolbar() {
        Resources r = getResources();
        //Implement the toolbar
        Toolbar mToolbar = (Toolbar) findViewById(R.id.timekeeping_toolbar);
        setSupportActionBar(mToolbar);
        mToolbar.setTitleTextColor(Color.WHITE);
        Drawable back_icon = r.getDrawable(R.drawable.ic_arrow_back_black_18dp);
        back_icon.mutate();
        back_icon.setColorFilter(new LightingColorFilter(Color.BLACK, Color.WHITE));
        mToolbar.setNavigationIcon(back_icon);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Go back to the previous activity
                finish();
            }
        });
        // The overflow drawable is mutated before tinting so the filter stays on this toolbar's
        // copy.
        final Drawable overflowDrawable = mToolbar.getOverflowIcon();
        overflowDrawable.mutate();
        overflowDrawable.setColorFilter(new LightingColorFilter(Color.BLACK, Color.WHITE));
        mToolbar.setOverflowIcon(overflowDrawable);
    }

    /**
     * Opens PreferencesActivity for this project. The id goes as an int extra, while the other
     * launchers in this class send ids as strings, so the receiver must read it with the matching
     * getter.
     */
    public void launch_settings_activity() {
        Log.d(TAG, "Running launch_settings_activity() from TimeKeepingActivity");
        // Launch the Preferences activity with the current project ID
        int p_id = project_id;
        Intent psettingsActivity = new Intent(TimeKeepingActivity.this, PreferencesActivity.class);
        psettingsActivity.putExtra("project_id", p_id);
        String msg = "project ID to send to PreferencesActivity = " + p_id;
        startActivity(psettingsActivity);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the preferences item is handled here; any other item falls through to the default
        // handling.
        int id = item.getItemId();
        switch(id) {
            case R.id.call_preferences_activity:
                this.launch_settings_activity();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu.
        getMenuInflater().inflate(R.menu.toolbar_menu, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    /**
     * Pauses the banner and stops the timer while the activity is not in front. onResume resumes
     * the banner and restarts the timer through update_display when a record is open.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mAdView != null) {
            mAdView.pause();
        }
        mHandler.removeCallbacks(startTimer);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAdView != null) {
            mAdView.destroy();
        }
        // Removing the pending tick here as well keeps the runnable from running against a
        // destroyed activity.
        mHandler.removeCallbacks(startTimer);
    }

    /**
     * Opens a dialog to add notes and an entry type to the project's newest time record, the one
     * just opened or closed by mark_timestamp. For a stop, the record's existing notes and type
     * are loaded into it; for a start it opens empty at the first type. Save stores the text and
     * the spinner position through save_new_notes, and both buttons dismiss the dialog and, if its
     * checkbox is ticked, turn the dialog off for this project.
     */
    public void launch_add_notes_popup(View v, final int action_id) {
        Log.d(TAG, "Running launch_add_notes_popup");
        String notes = "";
        Integer mEntry_Type = 0;
        mydb = new DBHelper(TimeKeepingActivity.this);
        // Read once when the dialog opens; the save listener captures this id, so the notes go to
        // this record even if another record is added meanwhile.
        int t_id = mydb.getLastTimeRecordId(project_id);
        if(action_id == STOP_TIMESTAMP) {
            // stop action selected, get the most recent time entry.
            ArrayList<String> time_data = mydb.getTimeData(t_id);
            // Index 2 holds the notes and index 4 the entry type as text; an empty or null type
            // keeps position 0.
            notes = time_data.get(2);
            String m_type = time_data.get(4);
            if(m_type != null && m_type.length() > 0) {
                mEntry_Type = Integer.parseInt(m_type);
            }
        }
        String msg = "Last time record id = " + t_id;
        Log.d(TAG,msg);
        int screen_height = RFHelper.get_screen_height(TimeKeepingActivity.this);
        int screen_width = RFHelper.get_screen_width(TimeKeepingActivity.this);
        gPopup_id = v.getId();
        int border_size = RFHelper.convert_to_px(2, TimeKeepingActivity.this);
        int margin_size = RFHelper.convert_to_px(4, TimeKeepingActivity.this);
        // Spinner positions follow the order returned by getEntryTypes, and that position is what
        // gets stored as the entry type, so the order must stay stable for saved types to reselect
        // correctly.
        ArrayList<String> entry_types = mydb.getEntryTypes();
        String[] entry_type_array = new String[entry_types.size()];
        entry_types.toArray(entry_type_array);
        String length = "Length of entry type array = "+entry_types.size();
        Log.d(TAG,length);
        ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(getBaseContext().getApplicationContext(), android.R.layout.simple_spinner_item, entry_type_array);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        RelativeLayout rl = (RelativeLayout)findViewById(R.id.add_notes_layout);
        LayoutInflater inflater = (LayoutInflater) getSystemService( LAYOUT_INFLATER_SERVICE );
        View layout = inflater.inflate(R.layout.add_notes_popup, rl);
        final Dialog myDialog = new Dialog(this);
        myDialog.setContentView(layout);
        myDialog.show();
        Spinner spinner = (Spinner) layout.findViewById(R.id.entry_type_spinner);
        spinner.setAdapter(spinnerArrayAdapter);
        // Set the selected entry type
        spinner.setSelection(mEntry_Type);
        myDialog.setTitle(R.string.add_timesheet_notes);
        if (action_id == STOP_TIMESTAMP) {
            if (notes != null) {
                EditText notes_view = (EditText) layout.findViewById(R.id.et_add_notes);
                notes_view.setText(notes);
                // Puts the cursor after the prefilled text.
                if (notes.length() > 0) {
                    notes_view.setSelection(notes.length());
                }
            }
        }
        Button cancel_button = (Button) layout.findViewById(R.id.add_notes_cancel_button);
        cancel_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // set the updated value of the checkbox.
                CheckBox cb = (CheckBox) layout.findViewById(R.id.add_notes_cb1);
                // Ticking the box turns the dialog off for the project both in its preference file
                // and in memory, so the next Start or Stop skips it.
                if(cb.isChecked()) {
                    set_project_prefs(ADD_NOTES_DIALOG,"false",BOOL);
                    gAdd_notes = false;
                }
                myDialog.dismiss();
            }
        });
        Button add_notes_save_button = (Button) layout.findViewById(R.id.add_notes_save_button);
        add_notes_save_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText edit_text = (EditText) layout.findViewById(R.id.et_add_notes);
                String note = edit_text.getText().toString();
                Spinner entry_type_spinner = (Spinner) layout.findViewById(R.id.entry_type_spinner);
                // The position, not the label, is stored as the entry type.
                Integer entry_type_id = entry_type_spinner.getSelectedItemPosition();
                // set the updated value of the checkbox
                CheckBox cb = (CheckBox) layout.findViewById(R.id.add_notes_cb1);
                if(cb.isChecked()) {
                    set_project_prefs(ADD_NOTES_DIALOG,"false",BOOL);
                    gAdd_notes = false;
                }
                // Dismissed before saving; the saved notes appear the next time the lists are
                // built.
                myDialog.dismiss();
                save_new_notes(t_id, note, entry_type_id);
            }
        });
        // Give both buttons the same height
        layout.measure(0, 0);
        // measure(0, 0) passes UNSPECIFIED specs, so each button reports its natural height; the
        // shorter one is then set to the taller height, so 120 and 96 px give both 120.
        int cancel_button_height = cancel_button.getMeasuredHeight();
        int save_button_height = add_notes_save_button.getMeasuredHeight();
        if(cancel_button_height > save_button_height) {
            add_notes_save_button.setHeight(cancel_button_height);
        } else if(save_button_height > cancel_button_height) {
            cancel_button.setHeight(save_button_height);
        }
    }

    /**
     * Stores the notes and entry type on the given record through a new DBHelper, which also
     * replaces the shared mydb field.
     */
    public void save_new_notes(int time_id, String notes, Integer entry_type) {
        String msg = "Running save_new_notes() where time_id = "+time_id+" and entry_type = "+entry_type;
        Log.d(TAG,msg);
        mydb = new DBHelper(TimeKeepingActivity.this);
        mydb.addNotesToTime(time_id,notes,entry_type);
    }

    /**
     * Appends a detail table for the group starting at q into the given row, which must be a
     * ViewGroup: a header, a divider and one row per record in the day view or per finer group
     * otherwise. Ids start at ten times the row id, so row 600 gives 6000 for the header, 6100 for
     * the divider and 6200, 6300 and on for the rows. Notes text appears only under the record
     * whose id equals gNotes_id.
     */
    public void expand_row(View row, long q) {
        String msg2 = "Running expand_row(view row1, long q) where row1.getId() = "+row.getId()+" and q = "+q;
        Log.d(TAG,msg2);
        int id = row.getId();
        ViewGroup entries_view = (ViewGroup)row;
        int child_count = entries_view.getChildCount() - 1;// remove pre-existing line.
        String msg = "Total number of children = "+child_count;
        Log.d(TAG,msg);
        int row_top = (row.getId()) * 10;
        int margin_size = RFHelper.convert_to_px(8,TimeKeepingActivity.this);
        Resources r = getResources();
        String s = "";
        String[] grouping_labels = r.getStringArray(R.array.grouping_type_array);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(q);
        RelativeLayout rl3 = new RelativeLayout(TimeKeepingActivity.this);
        RelativeLayout.LayoutParams rl3_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        Drawable calendar_icon = r.getDrawable(R.drawable.ic_format_list_bulleted_black_18dp);
        Drawable chart_icon = r.getDrawable(R.drawable.ic_insert_chart_black_18dp);
        Drawable pie_icon = r.getDrawable(R.drawable.ic_pie_chart_black_18dp);
        Drawable calendar_icon_dup = r.getDrawable(R.drawable.ic_format_list_bulleted_black_18dp);
        Drawable chart_icon_dup = r.getDrawable(R.drawable.ic_insert_chart_black_18dp);
        Drawable pie_icon_dup = r.getDrawable(R.drawable.ic_pie_chart_black_18dp);
        Drawable share_icon = r.getDrawable(R.drawable.ic_share_black_18dp);
        Drawable date_notes_icon = r.getDrawable(R.drawable.ic_event_note_black_18dp);
        Drawable entry_night_icon = r.getDrawable(R.drawable.ic_event_black_18dp);
        Drawable entry_travel_icon = r.getDrawable(R.drawable.ic_directions_car_black_18dp);
        Drawable entry_phone_icon = r.getDrawable(R.drawable.ic_call_black_18dp);
        Drawable entry_email_icon = r.getDrawable(R.drawable.ic_email_black_18dp);
        Drawable enter_project_icon = r.getDrawable(R.drawable.ic_work_black_18dp);
        Drawable entry_message_icon = r.getDrawable(R.drawable.ic_message_black_18dp);
        entry_night_icon.mutate();
        entry_travel_icon.mutate();
        entry_phone_icon.mutate();
        entry_email_icon.mutate();
        enter_project_icon.mutate();
        entry_message_icon.mutate();
        date_notes_icon.mutate();
        share_icon.mutate();
        calendar_icon.mutate();
        chart_icon.mutate();
        pie_icon.mutate();
        calendar_icon_dup.mutate();
        chart_icon_dup.mutate();
        pie_icon_dup.mutate();
        // Find the first date in the selected group
        if (gGrouping_selection == WEEK_VIEW) {
            // DAY_OF_WEEK 1 is Sunday, so a week range starts on the Sunday of q's week; a day
            // view keeps q's own day.
            cal.set(Calendar.DAY_OF_WEEK, 1);
        } else if (gGrouping_selection == MONTH_VIEW) {
            cal.set(Calendar.DAY_OF_MONTH, 1);
        } else if (gGrouping_selection == YEAR_VIEW) {
            cal.set(Calendar.DAY_OF_YEAR, 1);
        }
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 1);
        Long s_time = cal.getTimeInMillis();
        // Based on the body of cal, reset the cal to be the last in the filter.
        if (gGrouping_selection == DAY_VIEW) {
            // This view should only show one day.
        } else if (gGrouping_selection == WEEK_VIEW) {
            cal.set(Calendar.DAY_OF_WEEK, cal.getActualMaximum(Calendar.DAY_OF_WEEK));
        } else if (gGrouping_selection == MONTH_VIEW) {
            // Find the last day in the month
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        } else if (gGrouping_selection == YEAR_VIEW) {
            // Find the last day in the year
            cal.set(Calendar.DAY_OF_YEAR, cal.getActualMaximum(Calendar.DAY_OF_YEAR));
        }
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        // The range runs from 00:00:01 on the first day to 23:59:59 on the last, so a March month
        // group covers March 1 to March 31.
        Long add_f_time = cal.getTimeInMillis();
        String m = RFHelper.return_long_as_date(s_time, "M/d/y HH:mm a");
        String m2 = RFHelper.return_long_as_date(add_f_time, "M/d/y HH:mm a");
        // Both format arrays are indexed by gGrouping_selection: row dates use the finer level's
        // format and the header uses the group's own.
        String[] display_date_format = {"M/d/yyyy", "E, MMM d", "M/d/yyyy", "MMMM"};
        String[] show_header_format = {"E, MMM d", "M/d/yyyy", "MMMM", "yyyy"};
        ArrayList<String> entryList = new ArrayList<String>();
        // Fetches the project's record ids between the two bounds in DESC order.
        entryList = mydb.getTimeIds("", s_time, add_f_time, false, project_id, "DESC");
        String test = "Number of entries for date found : " + entryList.size();
        Log.d(TAG, test);
        int t_count = entryList.size();
        // Consolidate the hours to reduce overall total
        ArrayList<Long> times = consolidate_time_to_unique_days(entryList, true);
        ArrayList<Long> durations = consolidate_time_to_unique_days_duration(entryList, true);
        // Outside the day view the row count becomes the number of finer groups; in the day view
        // it stays the record count, one row per record.
        if (gGrouping_selection != DAY_VIEW) {
            t_count = times.size();
            String msg3 = "Updating total_time_count to = " + t_count;
        }
        String main_group_time = RFHelper.return_long_as_date(s_time, show_header_format[gGrouping_selection]);
        RelativeLayout uniqueday_rl = new RelativeLayout(TimeKeepingActivity.this);
        RelativeLayout.LayoutParams uniqueday_rl_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        uniqueday_rl.setId(row_top);
        // Header for the row
        int view_id;
        if (gGrouping_selection != DAY_VIEW) {
            TextView row_title = new TextView(TimeKeepingActivity.this);
            view_id = row_top + 1;
            row_title.setId(view_id);
            row_title.setText(grouping_labels[gGrouping_selection]);
            row_title.setTextColor(Color.BLACK);
            row_title.setTextSize(textsize_normal);
            row_title.setGravity(Gravity.CENTER);
            row_title.setPadding(margin_size, margin_size, margin_size, margin_size);
            RelativeLayout.LayoutParams row_title_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            row_title_params.addRule(RelativeLayout.BELOW, id);
            uniqueday_rl.addView(row_title, row_title_params);
        } else {
            TextView row_title = new TextView(TimeKeepingActivity.this);
            view_id = row_top + 1;
            row_title.setId(view_id);
            row_title.setText(R.string.Times);
            row_title.setTextColor(Color.BLACK);
            row_title.setGravity(Gravity.CENTER);
            row_title.setTextSize(textsize_normal);
            row_title.setPadding(margin_size, margin_size, margin_size, margin_size);
            RelativeLayout.LayoutParams row_title_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            row_title_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            uniqueday_rl.addView(row_title, row_title_params);
        }
        // add duration view
        TextView total_duration = new TextView(TimeKeepingActivity.this);
        total_duration.setId(view_id + 1);
        total_duration.setText(R.string.Hours);
        total_duration.setTextColor(Color.BLACK);
        total_duration.setGravity(Gravity.CENTER);
        total_duration.setTextSize(textsize_normal);
        total_duration.setPadding(margin_size, margin_size, margin_size, margin_size);
        RelativeLayout.LayoutParams total_duration_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        total_duration_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        uniqueday_rl.addView(total_duration, total_duration_params);
        uniqueday_rl_params.addRule(RelativeLayout.BELOW, id);
        uniqueday_rl_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        String row_top_id = "Row_top = " + id;
        Log.d(TAG, row_top_id);
        entries_view.addView(uniqueday_rl, uniqueday_rl_params);
        // Add in a divider for formatting.
        row_top = row_top + 100;
        View vw2 = new View(TimeKeepingActivity.this);
        vw2.setId(row_top);
        vw2.setBackgroundColor(Color.BLACK);
        RelativeLayout.LayoutParams view2_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RFHelper.convert_to_px(3, TimeKeepingActivity.this));
        view2_params.addRule(RelativeLayout.BELOW, row_top - 100);
        view2_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        view2_params.setMargins(48, 4, 16, 16);
        entries_view.addView(vw2, view2_params);
        long total_duration_time = 0;
        String msg1 = "gGrouping_selection = "+gGrouping_selection;
        Log.d(TAG,msg1);
        String total = "Total Entry count = "+t_count;
        Log.d(TAG,total);
        // End time of the last record shown, or the end of the group for grouped rows
        long e_time1 = add_f_time;
        for (int i = 0; i < t_count; i++) {
            row_top = row_top + 100;
            int row_bottom1 = row_top;
            int entry_id = 0;
            long total_duration1, s_time1 = 0;
            int m_type = -1;
            String notes = "";
            // Day rows read each record directly; an open record, end 0, gets a zero duration, a
            // blank duration cell and XX:XX as its end.
            if (gGrouping_selection == DAY_VIEW) {
                entry_id = Integer.parseInt(entryList.get(i));
                ArrayList<String> entryItem = mydb.getTimeData(Integer.parseInt(entryList.get(i)));
                s_time1 = Long.parseLong(entryItem.get(0));
                e_time1 = Long.parseLong(entryItem.get(1));
                notes = entryItem.get(2);
                String m_type_str = entryItem.get(4);
                if(m_type_str != null && m_type_str.length() > 0) {
                    m_type = Integer.parseInt(m_type_str);
                }
                total_duration1 = e_time1 - s_time1;
                if (e_time1 == 0) {
                    // This is an active time record
                    total_duration1 = 0;
                }
            } else {
                s_time1 = times.get(i);
                total_duration1 = durations.get(i);
            }
            // Create the rows to display..
            int mod_2 = i % 2;
            // Every second row, starting with the first, is shaded light grey.
            if (mod_2 == 0) {
                s = "#e6e6e6";
            }
            RelativeLayout rl2 = new RelativeLayout(TimeKeepingActivity.this);
            RelativeLayout.LayoutParams rl2_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            rl2.setId(row_top);
            // Set row color
            if (mod_2 == 0) {
                rl2.setBackgroundColor(Color.parseColor(s));
            }
            if (gGrouping_selection != DAY_VIEW) {
                TextView row_title = new TextView(TimeKeepingActivity.this);
                view_id = row_top + 1;
                row_title.setId(view_id);
                row_title.setText(RFHelper.return_long_as_date(s_time1, display_date_format[gGrouping_selection]));
                row_title.setTextColor(Color.BLACK);
                row_title.setGravity(Gravity.CENTER);
                row_title.setTextSize(textsize_normal);
                row_title.setPadding(margin_size, margin_size, margin_size, margin_size);
                RelativeLayout.LayoutParams row_title_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                row_title_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                rl2.addView(row_title, row_title_params);
            } else {
                TextView row_title = new TextView(TimeKeepingActivity.this);
                view_id = row_top + 1;
                row_title.setId(view_id);
                String time_entry_range = "";
                if (gGrouping_selection == DAY_VIEW) {
                    String start_text = RFHelper.return_long_as_date(s_time1, "HH:mm");
                    if (e_time1 != 0) {
                        time_entry_range = start_text + " - " + RFHelper.return_long_as_date(e_time1, "HH:mm");
                    } else {
                        time_entry_range = start_text + " - XX:XX";
                    }
                }
                row_title.setText(time_entry_range);
                row_title.setTextColor(Color.BLACK);
                row_title.setGravity(Gravity.CENTER);
                row_title.setTextSize(textsize_normal);
                row_title.setPadding(margin_size, margin_size, margin_size, margin_size);
                RelativeLayout.LayoutParams row_title_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                row_title_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                rl2.addView(row_title, row_title_params);
                // Check to see if this has a note associated to it
                if (notes != null && notes.length() > 0) {
                    view_id = view_id + 1;
                    ImageView date_notes_v = new ImageView(TimeKeepingActivity.this);
                    date_notes_v.setId(view_id);
                    date_notes_v.setImageDrawable(date_notes_icon);
                    row_title.setPadding(margin_size, margin_size, margin_size, margin_size);
                    RelativeLayout.LayoutParams edit_icon_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    edit_icon_params.addRule(RelativeLayout.RIGHT_OF, view_id - 1);
                    edit_icon_params.addRule(RelativeLayout.ALIGN_PARENT_TOP, view_id - 1);
                    rl2.addView(date_notes_v, edit_icon_params);
                }
                // Add in icon for the entry type
                view_id = view_id + 1;
                ImageView entry_icon_v = new ImageView(TimeKeepingActivity.this);
                entry_icon_v.setId(view_id);
                // Entry types 0 to 5 map to their icons; any other value, including -1 for a
                // missing type, shows the project icon like type 0.
                if(m_type == 0) {
                    entry_icon_v.setImageDrawable(enter_project_icon);
                } else if (m_type == 1) {
                    entry_icon_v.setImageDrawable(entry_night_icon);
                } else if (m_type == 2) {
                    entry_icon_v.setImageDrawable(entry_phone_icon);
                } else if (m_type == 3) {
                    entry_icon_v.setImageDrawable(entry_email_icon);
                } else if (m_type == 4) {
                    entry_icon_v.setImageDrawable(entry_message_icon);
                } else if (m_type == 5) {
                    entry_icon_v.setImageDrawable(entry_travel_icon);
                } else {
                    entry_icon_v.setImageDrawable(enter_project_icon);
                }
                row_title.setPadding(margin_size, margin_size, margin_size, margin_size);
                RelativeLayout.LayoutParams edit_icon_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                edit_icon_params.addRule(RelativeLayout.RIGHT_OF, view_id - 1);
                edit_icon_params.addRule(RelativeLayout.ALIGN_PARENT_TOP, view_id - 1);
                rl2.addView(entry_icon_v, edit_icon_params);
            }
            // Add in duration view
            view_id = view_id + 1;
            TextView row_duration = new TextView(TimeKeepingActivity.this);
            row_duration.setId(view_id);
            // For grouped rows e_time1 keeps the group end set before the loop, which is non-zero,
            // so grouped rows always show their totals.
            if (e_time1 != 0) {
                row_duration.setText(RFHelper.convert_long_to_time_string(total_duration1, false));
            } else {
                row_duration.setText("");
            }
            row_duration.setTextColor(Color.BLACK);
            row_duration.setGravity(Gravity.CENTER);
            row_duration.setTextSize(textsize_normal);
            row_duration.setPadding(margin_size, margin_size, margin_size, margin_size);
            RelativeLayout.LayoutParams row_dur_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            row_dur_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rl2.addView(row_duration, row_dur_params);
            // Add in notes if they exist here.
            if(gGrouping_selection == DAY_VIEW && notes != null) {
                // check if this id matches the one that is collapsed.
                if(gNotes_id == entry_id) {
                    if (notes.length() > 0) {
                        view_id = view_id + 1;
                        TextView row_notes = new TextView(TimeKeepingActivity.this);
                        row_notes.setId(view_id);
                        row_notes.setTextColor(Color.BLACK);
                        row_notes.setGravity(Gravity.LEFT);
                        row_notes.setText(notes);
                        row_notes.setTextSize(textsize_small);
                        row_notes.setPadding(margin_size, margin_size, margin_size, margin_size);
                        RelativeLayout.LayoutParams note_row_dur_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        note_row_dur_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        note_row_dur_params.addRule(RelativeLayout.BELOW, view_id - 1);
                        rl2.addView(row_notes, note_row_dur_params);
                    }
                    // Whichever branch is taken, each row goes below the id 100 lower, the
                    // previous row or the divider.
                    rl2_params.addRule(RelativeLayout.BELOW, row_bottom1 - 100);
                    rl2_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                } else {
                    rl2_params.addRule(RelativeLayout.BELOW, row_bottom1 - 100);
                    rl2_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                }
            } else {
                rl2_params.addRule(RelativeLayout.BELOW, row_bottom1 - 100);
                rl2_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
            entries_view.addView(rl2, rl2_params);
        }

    }

    /**
     * Opens a popup for the group containing q: works out the group's time range, fetches its
     * records, and builds a title with a close button, a row of list, graph and share tabs, a
     * header, a divider and one row per record or finer group. The first three children must stay
     * the title, the close button and the tab row, because update_popup keeps exactly those and
     * redraws the rest. The layout, range and popup are stored in fields so onResume and the tabs
     * can redraw or dismiss it.
     */
    public void launch_unique_day_popup(View v, long q) {
        String msg = "Running launch_unique_day_popup(View v, int q) where v.getId() = "+v.getId()+"; q = "+q;
        Log.d(TAG,msg);
        String message_time = RFHelper.convert_long_to_time_string(q, false);
        String m = "Date received = "+message_time;
        // Initialize the popup
        mydb = new DBHelper (TimeKeepingActivity.this);
        final PopupWindow p1 = new PopupWindow(TimeKeepingActivity.this);
        int screen_height = RFHelper.get_screen_height(TimeKeepingActivity.this);
        int screen_width = RFHelper.get_screen_width(TimeKeepingActivity.this);
        int dim_width = 9;
        int td = gGrouping_selection;
        // The row id also seeds the popup's view ids below.
        gPopup_id = v.getId();
        gPopup_startdate = q;
        int border_size = RFHelper.convert_to_px(2, TimeKeepingActivity.this);
        int tab_margin = RFHelper.convert_to_px(4, TimeKeepingActivity.this);
        Resources r = getResources();
        String[] grouping_labels = r.getStringArray(R.array.grouping_type_array);
        Drawable calendar_icon = r.getDrawable(R.drawable.ic_format_list_bulleted_black_18dp);
        Drawable chart_icon = r.getDrawable(R.drawable.ic_insert_chart_black_18dp);
        Drawable pie_icon = r.getDrawable(R.drawable.ic_pie_chart_black_18dp);
        Drawable calendar_icon_dup = r.getDrawable(R.drawable.ic_format_list_bulleted_black_18dp);
        Drawable chart_icon_dup = r.getDrawable(R.drawable.ic_insert_chart_black_18dp);
        Drawable pie_icon_dup = r.getDrawable(R.drawable.ic_pie_chart_black_18dp);
        Drawable share_icon = r.getDrawable(R.drawable.ic_share_black_18dp);
        Drawable date_notes_icon = r.getDrawable(R.drawable.ic_event_note_black_18dp);
        Drawable entry_night_icon = r.getDrawable(R.drawable.ic_event_black_18dp);
        Drawable entry_travel_icon = r.getDrawable(R.drawable.ic_directions_car_black_18dp);
        Drawable entry_phone_icon = r.getDrawable(R.drawable.ic_call_black_18dp);
        Drawable entry_email_icon = r.getDrawable(R.drawable.ic_email_black_18dp);
        Drawable enter_project_icon = r.getDrawable(R.drawable.ic_work_black_18dp);
        Drawable entry_message_icon = r.getDrawable(R.drawable.ic_message_black_18dp);
        entry_night_icon.mutate();
        entry_travel_icon.mutate();
        entry_phone_icon.mutate();
        entry_email_icon.mutate();
        enter_project_icon.mutate();
        entry_message_icon.mutate();
        date_notes_icon.mutate();
        share_icon.mutate();
        calendar_icon.mutate();
        chart_icon.mutate();
        pie_icon.mutate();
        calendar_icon_dup.mutate();
        chart_icon_dup.mutate();
        pie_icon_dup.mutate();
        // Grey out the icons of the views that are not selected
        LightingColorFilter lcf_unselected = new LightingColorFilter(Color.BLACK,Color.LTGRAY);
        calendar_icon_dup.setColorFilter(lcf_unselected);
        chart_icon_dup.setColorFilter(lcf_unselected);
        pie_icon_dup.setColorFilter(lcf_unselected);
        RelativeLayout.LayoutParams rl113_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(q);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int day_of_year = cal.get(Calendar.DAY_OF_YEAR);
        int x_value_week = cal.get(Calendar.WEEK_OF_YEAR);
        int quarter = month / 4;
        int x2 = cal.get(Calendar.DAY_OF_WEEK);
        // Find the first date in the selected group. The week runs from the locale's first day,
        // as WEEK_OF_YEAR groups it, to six days later.
        if(gGrouping_selection == WEEK_VIEW){
            cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
        } else if(gGrouping_selection == MONTH_VIEW) {
            cal.set(Calendar.DAY_OF_MONTH, 1);
        } else if (gGrouping_selection == YEAR_VIEW) {
            cal.set(Calendar.DAY_OF_YEAR, 1);
        }
        cal.set(Calendar.HOUR_OF_DAY,0);
        cal.set(Calendar.MINUTE,0);
        cal.set(Calendar.SECOND,1);
        Long s_time = cal.getTimeInMillis();
        // Based on the body of cal, reset the cal to be the last in the filter.
        if(gGrouping_selection == DAY_VIEW) {
            // This view should only show one day.
        } else if(gGrouping_selection == WEEK_VIEW) {
            // A week ends six days after its first day; a week starting Monday the 4th ends Sunday
            // the 10th at 23:59:59.
            cal.add(Calendar.DAY_OF_MONTH, 6);
        } else if(gGrouping_selection == MONTH_VIEW) {
            // Find the last day in the month
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        } else if(gGrouping_selection == YEAR_VIEW) {
            // Find the last day in the year
            cal.set(Calendar.DAY_OF_YEAR, cal.getActualMaximum(Calendar.DAY_OF_YEAR));
        }
        cal.set(Calendar.HOUR_OF_DAY,23);
        cal.set(Calendar.MINUTE,59);
        cal.set(Calendar.SECOND,59);
        Long f_time = cal.getTimeInMillis();
        String m1 = RFHelper.return_long_as_date(s_time,"M/d/y HH:mm a");
        String m2 = RFHelper.return_long_as_date(f_time,"M/d/y HH:mm a");
        String[] display_date_format = {"M/d/yyyy","E, MMM d","M/d/yyyy","MMMM"};
        String[] show_header_format = {"E, MMM d", "M/d/yyyy", "MMMM", "yyyy"};
        ArrayList<String> entryList = new ArrayList<String>();
        // Find all the entries that exist for this group
        int t_count = 0;
        // In the day view each id becomes one row; elsewhere the ids are regrouped into finer
        // groups below.
        entryList = mydb.getTimeIds("",s_time,f_time,false,project_id,"DESC");
        String test = "Number of entries for date found : "+entryList.size();
        t_count = entryList.size();
        // Consolidate the hours to reduce overall total
        ArrayList<Long> times = consolidate_time_to_unique_days(entryList, true);
        ArrayList<Long> durations = consolidate_time_to_unique_days_duration(entryList, true);
        if(gGrouping_selection != DAY_VIEW) {
            t_count = times.size();
            String msg3 = "Updating total_time_count to = " + t_count;
        }
        // Sheet name for the export: the group start in the header format, so a month group gives
        // the month's full name.
        String sheetname = RFHelper.return_long_as_date(s_time, show_header_format[gGrouping_selection]);
        // Inflate the popup layout
        LinearLayout viewGroup = (LinearLayout)findViewById(R.id.unique_popup_layout);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // The inflated view is kept in gLayout so update_popup can find the scroller inside it
        // later.
        View layout = inflater.inflate(R.layout.unique_day_popup_layout, viewGroup);
        gLayout = layout;
        p1.setContentView(layout);
        ScrollView sv = (ScrollView) layout.findViewById(R.id.unique_day_popup_scroller);
        RelativeLayout rl = new RelativeLayout(TimeKeepingActivity.this);
        RelativeLayout rl2 = new RelativeLayout(TimeKeepingActivity.this);
        rl.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        rl.setBackgroundColor(Color.parseColor("#dbf0ff"));
        rl.setId(666);
        // Popup ids start at 100 times the row id: row 700 gives 70000 for the title, 70001 for
        // the close button, 70100 for the tab row with tabs 70101 to 70103, 70200 for the header,
        // 70300 for the divider, and 70400, 70500 and on for the rows.
        int row_top = (v.getId()) * 100;
        int margin_size = RFHelper.convert_to_px(8, TimeKeepingActivity.this);
        int margin_size1 = RFHelper.convert_to_px(25,TimeKeepingActivity.this);
        // Display the date of the group
        String title = "";
        TextView title_tv = new TextView(TimeKeepingActivity.this);
        title_tv.setId(row_top);
        if(gGrouping_selection != WEEK_VIEW) {
            title = RFHelper.return_long_as_date(s_time,show_header_format[gGrouping_selection]);
        } else {
            title = r.getString(R.string.week_of) + " : "+RFHelper.return_long_as_date(s_time,show_header_format[gGrouping_selection]);
        }
        title_tv.setText(title);
        title_tv.setTextSize(textsize_large);
        title_tv.setTextColor(Color.BLACK);
        title_tv.setGravity(Gravity.CENTER);
        title_tv.setPadding(margin_size, margin_size, margin_size, margin_size);
        RelativeLayout.LayoutParams title_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        title_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        title_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rl.addView(title_tv, title_params);
        // Add in close
        ImageView close_imageview = new ImageView(TimeKeepingActivity.this);
        close_imageview.setId(row_top + 1);
        close_imageview.setImageResource(R.drawable.ic_close_black_18dp);
        close_imageview.setPadding(margin_size, margin_size, margin_size, margin_size);
        RelativeLayout.LayoutParams close_imageview_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        close_imageview_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        close_imageview_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rl.addView(close_imageview, close_imageview_params);
        close_imageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String msg = "Trying to close.";
                Log.d(TAG, msg);
                // Clearing launched_popup_id keeps onResume from redrawing a closed popup.
                p1.dismiss();
                launched_popup_id = 0;
            }
        });
        // Now show list, graph and share controls
        RelativeLayout.LayoutParams row_1_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
        int relative_top = row_top + 100;
        RelativeLayout rl_row_1 = new RelativeLayout(TimeKeepingActivity.this);
        rl_row_1.setId(relative_top);
        String msg2 = "view_id = "+relative_top;
        int view_id = relative_top + 1;
        ImageView first_tab = new ImageView(TimeKeepingActivity.this);
        first_tab.setId(view_id);
        // The tab for gPopup_display_mode is black with no listener; the other is grey and calls
        // update_popup with its mode and this range.
        if(gPopup_display_mode == LIST_MODE) {
            first_tab.setImageDrawable(calendar_icon);
        } else {
            first_tab.setImageDrawable(calendar_icon_dup);
        }
        first_tab.setPadding(border_size, border_size, border_size, border_size);
        RelativeLayout.LayoutParams first_tab_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        first_tab_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        first_tab_params.setMargins(tab_margin,tab_margin,tab_margin,2);
        // Switch the popup to the list view
        if(gPopup_display_mode == GRAPH_MODE) {
            final Long s_time1 = s_time;
            final Long f_time1 = f_time;
            first_tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    update_popup(layout,LIST_MODE,s_time1,f_time1);
                }
            });
        }
        rl_row_1.addView(first_tab, first_tab_params);
        view_id = view_id + 1;
        ImageView second_tab = new ImageView(TimeKeepingActivity.this);
        second_tab.setId(view_id);
        if(gPopup_display_mode == GRAPH_MODE) {
            second_tab.setImageDrawable(chart_icon);
        } else {
            second_tab.setImageDrawable(chart_icon_dup);
        }
        second_tab.setPadding(border_size, border_size, border_size, border_size);
        RelativeLayout.LayoutParams second_tab_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        second_tab_params.addRule(RelativeLayout.RIGHT_OF, view_id - 1);
        second_tab_params.addRule(RelativeLayout.ALIGN_BASELINE, view_id - 1);
        second_tab_params.setMargins(tab_margin,tab_margin,tab_margin,2);
        // Switch the popup to the graph view
        if(gPopup_display_mode == LIST_MODE) {
            final Long s_time1 = s_time;
            final Long f_time1 = f_time;
            second_tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    update_popup(layout,GRAPH_MODE,s_time1,f_time1);
                }
            });
        }
        rl_row_1.addView(second_tab, second_tab_params);
        view_id = view_id + 1;
        ImageView third_tab = new ImageView(TimeKeepingActivity.this);
        third_tab.setId(view_id);
        third_tab.setImageDrawable(share_icon);
        third_tab.setPadding(border_size, border_size, border_size, border_size);
        RelativeLayout.LayoutParams third_tab_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        third_tab_params.addRule(RelativeLayout.RIGHT_OF, view_id - 1);
        third_tab_params.addRule(RelativeLayout.ALIGN_BASELINE, view_id - 1);
        third_tab_params.setMargins(tab_margin,tab_margin,tab_margin,2);
        // Share the records of this group
        final ArrayList<Long> share_times = times;
        final ArrayList<Long> share_duration = durations;
        third_tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismiss the popup.
                p2.dismiss();
                // p2 is set to this popup at the end of this method, so the tap closes it before
                // the share chooser opens.
                launched_popup_id = 0;
                // The day view passes null lists along with the range; other views pass the finer
                // groups this popup lists.
                if(gGrouping_selection == DAY_VIEW) {
                    File f = RFHelper.create_excel_file(TimeKeepingActivity.this, project_id, s_time,f_time, gGrouping_selection, null, null, sheetname);
                    show_share_menu(f);
                }  else {
                    File f = RFHelper.create_excel_file(TimeKeepingActivity.this, project_id, s_time,f_time, gGrouping_selection, share_times, share_duration, sheetname);
                    show_share_menu(f);
                }
            }
        });
        rl_row_1.addView(third_tab, third_tab_params);
        row_1_params.addRule(RelativeLayout.BELOW, row_top);
        row_1_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rl.addView(rl_row_1, row_1_params);
        // Add in the header row for the time entries.
        row_top = relative_top + 100;
        String row_top_message2 = "row_top = "+relative_top;
        RelativeLayout rl3 = new RelativeLayout(TimeKeepingActivity.this);
        RelativeLayout.LayoutParams rl3_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rl3.setId(row_top);
        if(gGrouping_selection != DAY_VIEW) {
            TextView row_title = new TextView(TimeKeepingActivity.this);
            row_title.setId(row_top + 1);
            row_title.setText(grouping_labels[gGrouping_selection]);
            row_title.setTextColor(Color.BLACK);
            row_title.setTextSize(textsize_normal);
            row_title.setGravity(Gravity.CENTER);
            row_title.setPadding(margin_size, margin_size, margin_size, margin_size);
            RelativeLayout.LayoutParams row_title_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            row_title_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            rl3.addView(row_title, row_title_params);
        } else {
            TextView row_title = new TextView(TimeKeepingActivity.this);
            row_title.setId(row_top + 1);
            row_title.setText(R.string.Times);
            row_title.setTextColor(Color.BLACK);
            row_title.setGravity(Gravity.CENTER);
            row_title.setTextSize(textsize_normal);
            row_title.setPadding(margin_size, margin_size, margin_size, margin_size);
            RelativeLayout.LayoutParams row_title_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            row_title_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            rl3.addView(row_title, row_title_params);
        }
        // add duration view
        TextView hours_tv = new TextView(TimeKeepingActivity.this);
        hours_tv.setId(row_top + 2);
        hours_tv.setText(R.string.Hours);
        hours_tv.setTextColor(Color.BLACK);
        hours_tv.setGravity(Gravity.CENTER);
        hours_tv.setTextSize(textsize_normal);
        hours_tv.setPadding(margin_size, margin_size, margin_size, margin_size);
        RelativeLayout.LayoutParams hours_tv_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        hours_tv_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rl3.addView(hours_tv, hours_tv_params);
        rl3_params.addRule(RelativeLayout.BELOW, relative_top);
        rl3_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rl.addView(rl3, rl3_params);
        // Add in a divider for formatting.
        row_top = row_top + 100;
        View vw = new View(TimeKeepingActivity.this);
        vw.setId(row_top);
        vw.setBackgroundColor(Color.BLACK);
        RelativeLayout.LayoutParams view_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RFHelper.convert_to_px(3, TimeKeepingActivity.this));
        view_params.addRule(RelativeLayout.BELOW, row_top - 100);
        view_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        view_params.setMargins(48, 4, 16, 16);
        rl.addView(vw, view_params);
        // Now consolidate the data below into rows...
        String msg1 = "gGrouping_selection = "+gGrouping_selection;
        Log.d(TAG,msg1);
        String total = "Total Entry count = "+t_count;
        Log.d(TAG,total);
        String s = "";
        // End time of the last record shown, or the end of the group for grouped rows
        long e_time1 = f_time;
        int unique_day_entry_id = 0;
        int m_type = -1;
        for (int i = 0; i < t_count; i++) {
            row_top = row_top + 100;
            int row_bottom = row_top;
            long total_duration1 = 0, s_time1 = 0L;
            String notes = "";
            m_type = -1;
            // Day rows read each record directly; an open record, end 0, gets a zero duration, a
            // blank duration cell and XX:XX as its end.
            if(gGrouping_selection == DAY_VIEW) {
                unique_day_entry_id = Integer.parseInt(entryList.get(i));
                ArrayList<String> entryItem = mydb.getTimeData(Integer.parseInt(entryList.get(i)));
                s_time1 = Long.parseLong(entryItem.get(0));
                e_time1 = Long.parseLong(entryItem.get(1));
                String m_type_str = entryItem.get(4);
                if(m_type_str != null && m_type_str.length() > 0) {
                    m_type = Integer.parseInt(m_type_str);
                }
                notes = entryItem.get(2);
                total_duration1 = e_time1 - s_time1;
                if(e_time1 == 0) {
                    // This is an active time record
                    total_duration1 = 0;
                }
            } else {
                s_time1 = times.get(i);
                total_duration1 = durations.get(i);
            }
            // Create the rows to display..
            int mod_2 = i % 2;
            if (mod_2 == 0) {
                s = "#e6e6e6";
            }
            RelativeLayout rl2_1 = new RelativeLayout(TimeKeepingActivity.this);
            RelativeLayout.LayoutParams rl2_params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            rl2_1.setId(row_top);
            if (mod_2 == 0) {
                rl2_1.setBackgroundColor(Color.parseColor(s));
            }
            int view_id2 = row_top + 1;
            if(gGrouping_selection != DAY_VIEW) {
                TextView row_title2 = new TextView(TimeKeepingActivity.this);
                row_title2.setId(view_id2);
                row_title2.setText(RFHelper.return_long_as_date(s_time1, display_date_format[gGrouping_selection]));
                row_title2.setTextColor(Color.BLACK);
                row_title2.setGravity(Gravity.CENTER);
                row_title2.setTextSize(textsize_normal);
                row_title2.setPadding(margin_size, margin_size, margin_size, margin_size);
                RelativeLayout.LayoutParams row_title_params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                row_title_params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                rl2_1.addView(row_title2, row_title_params2);
            } else {
                TextView row_title2 = new TextView(TimeKeepingActivity.this);
                row_title2.setId(view_id2);
                String time_entry_range = "";
                if (gGrouping_selection == DAY_VIEW) {
                    String start_text = RFHelper.return_long_as_date(s_time1, "HH:mm");
                    if (e_time1 != 0) {
                        time_entry_range = start_text + " - " + RFHelper.return_long_as_date(e_time1, "HH:mm");
                    } else {
                        time_entry_range = start_text + " - XX:XX";
                    }
                }
                row_title2.setText(time_entry_range);
                row_title2.setTextColor(Color.BLACK);
                row_title2.setGravity(Gravity.CENTER);
                row_title2.setTextSize(textsize_normal);
                row_title2.setPadding(margin_size, margin_size, margin_size, margin_size);
                RelativeLayout.LayoutParams row_title_params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                row_title_params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                rl2_1.addView(row_title2, row_title_params2);
                // Add in icon for the entry type
                view_id2 = view_id2 + 1;
                ImageView entry_icon_v = new ImageView(TimeKeepingActivity.this);
                entry_icon_v.setId(view_id2);
                if(m_type == 0) {
                    entry_icon_v.setImageDrawable(enter_project_icon);
                } else if (m_type == 1) {
                    entry_icon_v.setImageDrawable(entry_night_icon);
                } else if (m_type == 2) {
                    entry_icon_v.setImageDrawable(entry_phone_icon);
                } else if (m_type == 3) {
                    entry_icon_v.setImageDrawable(entry_email_icon);
                } else if (m_type == 4) {
                    entry_icon_v.setImageDrawable(entry_message_icon);
                } else if (m_type == 5) {
                    entry_icon_v.setImageDrawable(entry_travel_icon);
                } else {
                    entry_icon_v.setImageDrawable(enter_project_icon);
                }
                row_title2.setPadding(margin_size, margin_size, margin_size, margin_size);
                RelativeLayout.LayoutParams edit_icon_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                edit_icon_params.addRule(RelativeLayout.RIGHT_OF, view_id2 - 1);
                edit_icon_params.addRule(RelativeLayout.ALIGN_PARENT_TOP, view_id2 - 1);
                rl2_1.addView(entry_icon_v, edit_icon_params);
            }
            // Add in duration view
            int view_id3 = view_id2 + 1;
            TextView row_duration2 = new TextView(TimeKeepingActivity.this);
            row_duration2.setId(view_id3);
            if (e_time1 != 0) {
                row_duration2.setText(RFHelper.convert_long_to_time_string(total_duration1, false));
            } else {
                row_duration2.setText("");
            }
            row_duration2.setTextColor(Color.BLACK);
            row_duration2.setGravity(Gravity.CENTER);
            row_duration2.setTextSize(textsize_normal);
            row_duration2.setPadding(margin_size, margin_size, margin_size, margin_size);
            RelativeLayout.LayoutParams row_dur_params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            row_dur_params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rl2_1.addView(row_duration2, row_dur_params2);
            // Show the notes below the entry
            if(gGrouping_selection == DAY_VIEW && notes != null) {
                // Non-empty notes appear in small text below the entry, indented 25 dp and
                // prefixed with a dash.
                if(notes.length() > 0) {
                    String notes_text = "- "+notes;
                    int view_id4 = view_id3 + 1;
                    TextView date_notes_v = new TextView(TimeKeepingActivity.this);
                    date_notes_v.setId(view_id4);
                    date_notes_v.setTextColor(Color.BLACK);
                    date_notes_v.setGravity(Gravity.LEFT);
                    date_notes_v.setText(notes_text);
                    date_notes_v.setTextSize(textsize_small);
                    date_notes_v.setPadding(margin_size1, 0, margin_size, margin_size);
                    RelativeLayout.LayoutParams edit_icon_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    edit_icon_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    edit_icon_params.addRule(RelativeLayout.BELOW, view_id4 - 1);
                    rl2_1.addView(date_notes_v, edit_icon_params);
                }
            }
            rl2_params1.addRule(RelativeLayout.BELOW, row_bottom - 100);
            rl2_params1.addRule(RelativeLayout.CENTER_HORIZONTAL);

            // The range is saved on each row pass; onResume uses it with gLayout to redraw the
            // popup.
            g_s_time = s_time;
            g_st_time = f_time;
            // Only day-view rows are single records, so only they open the edit screen for their
            // own record id.
            if(gGrouping_selection == DAY_VIEW) {
                Log.d(TAG,"Adding onclick listener");
                final int entry_id = unique_day_entry_id;
                rl2_1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        launch_time_record_edit_activity(entry_id);
                    }
                });
            }
            rl.addView(rl2_1, rl2_params1);
        }
        sv.addView(rl);
        int min = 0;
        // Width is 90 percent and height two thirds of the screen, and offsets of one twentieth
        // and one sixth centre it: for 1080 x 1920 the popup is 972 x 1280 at (54, 320), leaving
        // 54 px on each side and 320 px above and below.
        int width = screen_width * dim_width/10;
        int height = screen_height * 2 / 3;
        if(width < min) {
            width = min;
        }
        if(height < min) {
            height = min;
        }
        int x_offset = screen_width/20;
        int y_offset = screen_height/6;
        // An empty background together with focusable and outside-touchable lets a touch outside
        // the popup dismiss it.
        p1.setBackgroundDrawable(new BitmapDrawable());
        p1.setFocusable(true);
        p1.setOutsideTouchable(true);
        p1.showAtLocation(v.getRootView(),Gravity.NO_GRAVITY,x_offset,y_offset);
        // The computed size is applied after showing, through update.
        p1.update(width,height);
        p2 = p1;
    }

    /**
     * Shares an exported file through a chooser. FileProvider turns the file into a content URI
     * under the app's authority, which must match the provider declared for the app; a file
     * outside its configured paths raises IllegalArgumentException, which is logged and no chooser
     * appears. A null file does nothing.
     */
    public void show_share_menu(File f) {
        Log.d(TAG,"Launching share menu..");
        if(f != null) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // Read and write grants let the receiving app open the content URI without its own
            // storage permission.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            String test = "Attempting to attach file "+f.getAbsolutePath();
            Log.d(TAG,test);
            Uri contentUri;
            try {
                contentUri = FileProvider.getUriForFile(TimeKeepingActivity.this, "com.dallerex.projecttime.fileprovider", f);
                String test3 = "Trying to retrieve from : "+contentUri.getPath();
                Log.d(TAG,test3);
                shareIntent.setType("application/excel");
                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                startActivity(Intent.createChooser(shareIntent, "Share File"));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Redraws an open popup in display_mode for the range s_time to f_time: removes everything
     * after the first three children, the title, close button and tab row, rebuilds the tab icons
     * and listeners inside the tab row, re-queries and regroups the records, then adds either a
     * list table or a bar graph. It relies on the child order created by launch_unique_day_popup
     * and on mydb and p2 already being set.
     */
    public void update_popup(View layout, int display_mode, Long s_time, Long f_time) {
        ScrollView sv = (ScrollView) layout.findViewById(R.id.unique_day_popup_scroller);
        ViewGroup parent = (ViewGroup) sv.getChildAt(0);
        // Get total view
        int view_c = parent.getChildCount();
        // Keep the title, the close button and the control row
        int remove_views = view_c - 3;
        int border_size = RFHelper.convert_to_px(2,TimeKeepingActivity.this);
        int margin_size = RFHelper.convert_to_px(4,TimeKeepingActivity.this);
        // Header labels here are fixed strings indexed by grouping, where the popup launcher reads
        // them from the grouping_type_array resource.
        String[] grouping_labels = {"Entry", "Day", "Week", "Month"};
        Resources r = getResources();
        String[] show_header_format = {"E, MMM d", "M/d/yyyy", "MMMM", "yyyy"};
        Drawable calendar_icon = r.getDrawable(R.drawable.ic_format_list_bulleted_black_18dp);
        Drawable chart_icon = r.getDrawable(R.drawable.ic_insert_chart_black_18dp);
        Drawable pie_icon = r.getDrawable(R.drawable.ic_pie_chart_black_18dp);
        Drawable calendar_icon_dup = r.getDrawable(R.drawable.ic_format_list_bulleted_black_18dp);
        Drawable chart_icon_dup = r.getDrawable(R.drawable.ic_insert_chart_black_18dp);
        Drawable pie_icon_dup = r.getDrawable(R.drawable.ic_pie_chart_black_18dp);
        Drawable share_icon = r.getDrawable(R.drawable.ic_share_black_18dp);
        Drawable date_notes_icon = r.getDrawable(R.drawable.ic_event_note_black_18dp);
        Drawable entry_night_icon = r.getDrawable(R.drawable.ic_event_black_18dp);
        Drawable entry_travel_icon = r.getDrawable(R.drawable.ic_directions_car_black_18dp);
        Drawable entry_phone_icon = r.getDrawable(R.drawable.ic_call_black_18dp);
        Drawable entry_email_icon = r.getDrawable(R.drawable.ic_email_black_18dp);
        Drawable enter_project_icon = r.getDrawable(R.drawable.ic_work_black_18dp);
        Drawable entry_message_icon = r.getDrawable(R.drawable.ic_message_black_18dp);
        Drawable edit_entry_icon = r.getDrawable(R.drawable.ic_mode_edit_black_18dp);
        edit_entry_icon.mutate();
        entry_night_icon.mutate();
        entry_travel_icon.mutate();
        entry_phone_icon.mutate();
        entry_email_icon.mutate();
        enter_project_icon.mutate();
        entry_message_icon.mutate();
        date_notes_icon.mutate();
        share_icon.mutate();
        calendar_icon.mutate();
        chart_icon.mutate();
        pie_icon.mutate();
        calendar_icon_dup.mutate();
        chart_icon_dup.mutate();
        pie_icon_dup.mutate();
        // Grey out the icons of the views that are not selected
        LightingColorFilter lcf_unselected = new LightingColorFilter(Color.BLACK,Color.LTGRAY);
        calendar_icon_dup.setColorFilter(lcf_unselected);
        chart_icon_dup.setColorFilter(lcf_unselected);
        pie_icon_dup.setColorFilter(lcf_unselected);
        String test = "Total view count = "+view_c;
        // Clear everything below the control row for redrawing..
        parent.removeViews(3,remove_views);
        // The control row is now the last child; rebuild its icons.
        ViewGroup sub_view = (ViewGroup)parent.getChildAt(parent.getChildCount()-1);
        // New ids derive from the tab row's id: 70100 gives tabs 70101 to 70103, header 70200,
        // divider 70300 and rows from 70400, matching the launcher's numbering.
        int id = sub_view.getId();
        sub_view.removeAllViews();
        g_s_time = s_time;
        g_st_time = f_time;
        int view_id = id + 1;
        ArrayList<String> entryList = mydb.getTimeIds("", s_time, f_time, false, project_id, "DESC");
        ArrayList<Long> times = consolidate_time_to_unique_days(entryList, true);
        ArrayList<Long> durations = consolidate_time_to_unique_days_duration(entryList, true);
        // final so the share listener can capture it.
        final String sheetname = RFHelper.return_long_as_date(s_time, show_header_format[gGrouping_selection]);
        int t_count = entryList.size();
        ImageView first_tab = new ImageView(TimeKeepingActivity.this);
        first_tab.setId(view_id);
        if(display_mode == LIST_MODE) {
            first_tab.setImageDrawable(calendar_icon);
        } else {
            first_tab.setImageDrawable(calendar_icon_dup);
        }
        first_tab.setPadding(border_size, border_size, border_size, border_size);
        RelativeLayout.LayoutParams first_tab_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        first_tab_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        first_tab_params.setMargins(margin_size,margin_size,margin_size,2);
        // Switch the popup to the list view
        if(display_mode == GRAPH_MODE) {
            first_tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    update_popup(layout,LIST_MODE,s_time,f_time);
                }
            });
        }
        sub_view.addView(first_tab, first_tab_params);
        view_id = view_id + 1;
        ImageView second_tab = new ImageView(TimeKeepingActivity.this);
        second_tab.setId(view_id);
        if(display_mode == GRAPH_MODE) {
            second_tab.setImageDrawable(chart_icon);
        } else {
            second_tab.setImageDrawable(chart_icon_dup);
        }
        second_tab.setPadding(border_size, border_size, border_size, border_size);
        RelativeLayout.LayoutParams second_tab_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        second_tab_params.addRule(RelativeLayout.RIGHT_OF, view_id - 1);
        second_tab_params.addRule(RelativeLayout.ALIGN_BASELINE, view_id - 1);
        second_tab_params.setMargins(margin_size,margin_size,margin_size,2);
        // Switch the popup to the graph view
        if(display_mode == LIST_MODE) {
            second_tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    update_popup(layout,GRAPH_MODE,s_time,f_time);
                }
            });
        }
        sub_view.addView(second_tab, second_tab_params);
        view_id = view_id + 1;
        ImageView third_tab = new ImageView(TimeKeepingActivity.this);
        third_tab.setId(view_id);
        third_tab.setImageDrawable(share_icon);
        third_tab.setPadding(border_size, border_size, border_size, border_size);
        RelativeLayout.LayoutParams third_tab_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        third_tab_params.addRule(RelativeLayout.RIGHT_OF, view_id - 1);
        third_tab_params.addRule(RelativeLayout.ALIGN_BASELINE, view_id - 1);
        third_tab_params.setMargins(margin_size,margin_size,margin_size,2);
        // Share the records of this group
        final ArrayList<Long> share_times = times;
        final ArrayList<Long> share_duration = durations;
        third_tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismiss the popup.
                p2.dismiss();
                launched_popup_id = 0;
                if(gGrouping_selection == DAY_VIEW) {
                    File f = RFHelper.create_excel_file(TimeKeepingActivity.this, project_id, s_time,f_time, gGrouping_selection, null, null, sheetname);
                    show_share_menu(f);
                } else {
                    File f = RFHelper.create_excel_file(TimeKeepingActivity.this, project_id, s_time,f_time, gGrouping_selection, share_times, share_duration, sheetname);
                    show_share_menu(f);
                }
            }
        });
        sub_view.addView(third_tab, third_tab_params);
        // Now show the detailed info
        int row_top = id + 100;
        // Outside the day view each row is a finer group, so the count follows the grouped list.
        if(gGrouping_selection != DAY_VIEW) {
            t_count = times.size();
        }
        String row_top_message = "Row_TOP = "+id;
        // For list view
        if(display_mode == LIST_MODE) {
            Long s_time1 = 0L;
            RelativeLayout rl = new RelativeLayout(TimeKeepingActivity.this);
            RelativeLayout.LayoutParams rl_params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            rl.setId(row_top);
            int padding = RFHelper.convert_to_px(8, TimeKeepingActivity.this);
            int left_margin = RFHelper.convert_to_px(25, TimeKeepingActivity.this);
            // Header of the table
            int view_id2 = row_top + 1;
            if (gGrouping_selection != DAY_VIEW) {
                TextView row_title2 = new TextView(TimeKeepingActivity.this);
                row_title2.setId(view_id2);
                row_title2.setText(grouping_labels[gGrouping_selection]);
                row_title2.setTextColor(Color.BLACK);
                row_title2.setTextSize(textsize_normal);
                row_title2.setGravity(Gravity.CENTER);
                row_title2.setPadding(padding, padding, padding, padding);
                RelativeLayout.LayoutParams row_title_params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                row_title_params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                rl.addView(row_title2, row_title_params2);
            } else {
                TextView row_title2 = new TextView(TimeKeepingActivity.this);
                row_title2.setId(view_id2);
                row_title2.setText(R.string.Times);
                row_title2.setTextColor(Color.BLACK);
                row_title2.setGravity(Gravity.CENTER);
                row_title2.setTextSize(textsize_normal);
                row_title2.setPadding(padding, padding, padding, padding);
                RelativeLayout.LayoutParams row_title_params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                row_title_params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                rl.addView(row_title2, row_title_params2);
            }
            // add duration view
            TextView total_duration2 = new TextView(TimeKeepingActivity.this);
            total_duration2.setId(view_id2 + 1);
            total_duration2.setText(R.string.Hours);
            total_duration2.setTextColor(Color.BLACK);
            total_duration2.setGravity(Gravity.CENTER);
            total_duration2.setTextSize(textsize_normal);
            total_duration2.setPadding(padding, padding, padding, padding);
            RelativeLayout.LayoutParams total_duration_params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            total_duration_params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rl.addView(total_duration2, total_duration_params2);
            rl_params1.addRule(RelativeLayout.BELOW, id);
            rl_params1.addRule(RelativeLayout.CENTER_HORIZONTAL);
            parent.addView(rl, rl_params1);
            // Add in a divider for formatting.
            row_top = row_top + 100;
            View vw2 = new View(TimeKeepingActivity.this);
            vw2.setId(row_top);
            vw2.setBackgroundColor(Color.BLACK);
            RelativeLayout.LayoutParams view2_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RFHelper.convert_to_px(3, TimeKeepingActivity.this));
            view2_params.addRule(RelativeLayout.BELOW, row_top - 100);
            view2_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            view2_params.setMargins(48, 4, 16, 16);
            parent.addView(vw2, view2_params);
            // Display the entries here...
            String msg1 = "gGrouping_selection = " + gGrouping_selection;
            Log.d(TAG, msg1);
            String total = "Total Entry count = " + t_count;
            Log.d(TAG, total);
            String s = "";
            Boolean edit_mode = false;
            // End time of the last record shown, or the end of the group for grouped rows
            Long e_time = f_time;
            for (int i = 0; i < t_count; i++) {
                row_top = row_top + 100;
                int row_bottom = row_top;
                int m_type = -1;
                edit_mode = false;
                int entry_id = 0;
                long total_duration1, entry_s_time = 0L;
                String notes = "";
                if (gGrouping_selection == DAY_VIEW) {
                    entry_id = Integer.parseInt(entryList.get(i));
                    ArrayList<String> entryItem = mydb.getTimeData(Integer.parseInt(entryList.get(i)));
                    entry_s_time = Long.parseLong(entryItem.get(0));
                    e_time = Long.parseLong(entryItem.get(1));
                    notes = entryItem.get(2);
                    String m_type_str = entryItem.get(4);
                    // A day-view record whose id equals gEdit is drawn in pink as the one being
                    // edited.
                    if(gEdit > 0 && gEdit == entry_id) {
                        edit_mode = true;
                    }
                    if(m_type_str != null && m_type_str.length() > 0) {
                        m_type = Integer.parseInt(m_type_str);
                    }
                    total_duration1 = e_time - entry_s_time;
                    if (e_time == 0) {
                        // This is an active time record
                        total_duration1 = 0;
                    }
                } else {
                    entry_s_time = times.get(i);
                    total_duration1 = durations.get(i);
                }
                // Create the rows to display..
                int mod_2 = i % 2;
                if (mod_2 == 0) {
                    s = "#e6e6e6";
                }
                RelativeLayout rl2 = new RelativeLayout(TimeKeepingActivity.this);
                RelativeLayout.LayoutParams rl2_params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                rl2.setId(row_top);
                // Set the background colour to indicate this one is selected for editing.
                if (gEdit > 0 && gEdit == entry_id) {
                    rl2.setBackgroundColor(Color.parseColor("#ffcccc"));
                } else if (mod_2 == 0) {
                    rl2.setBackgroundColor(Color.parseColor(s));
                }
                view_id2 = row_top + 1;
                if (gGrouping_selection != DAY_VIEW) {
                    TextView row_title2 = new TextView(TimeKeepingActivity.this);
                    row_title2.setId(view_id2);
                    row_title2.setText(RFHelper.return_long_as_date(entry_s_time, "M/d/yyyy"));
                    row_title2.setTextColor(Color.BLACK);
                    row_title2.setTextSize(textsize_normal);
                    row_title2.setGravity(Gravity.CENTER);
                    row_title2.setPadding(padding, padding, padding, padding);
                    RelativeLayout.LayoutParams row_title_params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    row_title_params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    rl2.addView(row_title2, row_title_params2);
                } else {
                    TextView row_title2 = new TextView(TimeKeepingActivity.this);
                    row_title2.setId(view_id2);
                    String time_entry_range = "";
                    if (gGrouping_selection == DAY_VIEW) {
                        String m = RFHelper.return_long_as_date(entry_s_time, "HH:mm");
                        if (e_time != 0) {
                            time_entry_range = m + " - " + RFHelper.return_long_as_date(e_time, "HH:mm");
                        } else {
                            time_entry_range = m + " - XX:XX";
                        }
                    }
                    row_title2.setText(time_entry_range);
                    row_title2.setTextColor(Color.BLACK);
                    row_title2.setTextSize(textsize_normal);
                    row_title2.setGravity(Gravity.CENTER);
                    row_title2.setPadding(padding, padding, padding, padding);
                    RelativeLayout.LayoutParams row_title_params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    row_title_params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    rl2.addView(row_title2, row_title_params2);
                    // Add in icon for the entry type
                    view_id2 = view_id2 + 1;
                    ImageView entry_icon_v = new ImageView(TimeKeepingActivity.this);
                    entry_icon_v.setId(view_id2);
                    if(m_type == 0) {
                        entry_icon_v.setImageDrawable(enter_project_icon);
                    } else if (m_type == 1) {
                        entry_icon_v.setImageDrawable(entry_night_icon);
                    } else if (m_type == 2) {
                        entry_icon_v.setImageDrawable(entry_phone_icon);
                    } else if (m_type == 3) {
                        entry_icon_v.setImageDrawable(entry_email_icon);
                    } else if (m_type == 4) {
                        entry_icon_v.setImageDrawable(entry_message_icon);
                    } else if (m_type == 5) {
                        entry_icon_v.setImageDrawable(entry_travel_icon);
                    } else {
                        entry_icon_v.setImageDrawable(enter_project_icon);
                    }
                    row_title2.setPadding(padding, padding, padding, padding);
                    RelativeLayout.LayoutParams edit_icon_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    edit_icon_params.addRule(RelativeLayout.RIGHT_OF, view_id2 - 1);
                    edit_icon_params.addRule(RelativeLayout.ALIGN_PARENT_TOP, view_id2 - 1);
                    rl2.addView(entry_icon_v, edit_icon_params);
                }
                // Add in duration view
                view_id2 = view_id2 + 1;
                TextView row_duration2 = new TextView(TimeKeepingActivity.this);
                row_duration2.setId(view_id2);
                if (e_time != 0) {
                    row_duration2.setText(RFHelper.convert_long_to_time_string(total_duration1, false));
                } else {
                    row_duration2.setText("");
                }
                row_duration2.setTextColor(Color.BLACK);
                row_duration2.setGravity(Gravity.CENTER);
                row_duration2.setTextSize(textsize_normal);
                row_duration2.setPadding(padding, padding, padding, padding);
                RelativeLayout.LayoutParams row_dur_params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // For the record matching gEdit the duration is placed left of the previous view
                // instead of at the right edge.
                if(gGrouping_selection == DAY_VIEW && gEdit == entry_id) {
                    row_dur_params2.addRule(RelativeLayout.LEFT_OF, view_id2 - 1);
                } else {
                    row_dur_params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                }
                rl2.addView(row_duration2, row_dur_params2);
                // Add in notes if they exist here.
                if(gGrouping_selection == DAY_VIEW && notes != null) {
                    if (notes.length() > 0) {
                        String notes_text = "- " + notes;
                        view_id2 = view_id2 + 1;
                        TextView date_notes_v = new TextView(TimeKeepingActivity.this);
                        date_notes_v.setId(view_id2);
                        date_notes_v.setTextColor(Color.BLACK);
                        date_notes_v.setGravity(Gravity.LEFT);
                        date_notes_v.setText(notes_text);
                        date_notes_v.setTextSize(textsize_small);
                        date_notes_v.setPadding(left_margin, 0, padding, padding);
                        RelativeLayout.LayoutParams edit_icon_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        edit_icon_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        edit_icon_params.addRule(RelativeLayout.BELOW, view_id2 - 1);
                        rl2.addView(date_notes_v, edit_icon_params);
                    }
                }

                rl2_params2.addRule(RelativeLayout.BELOW, row_bottom - 100);
                rl2_params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
                if(gGrouping_selection == DAY_VIEW) {
                    final int entry_id_test = entry_id;
                    rl2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            launch_time_record_edit_activity(entry_id_test);
                        }
                    });
                }
                parent.addView(rl2, rl2_params2);
            }
        } else {
            // The graph sits in one container 200 ids above the tab row's id, placed below the tab
            // row; the graph takes the next id.
            row_top = row_top + 100;
            RelativeLayout rl = new RelativeLayout(TimeKeepingActivity.this);
            RelativeLayout.LayoutParams rl_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rl.setId(row_top);
            ArrayList<Long> graph_durations = new ArrayList<Long>();
            ArrayList<Long> graph_times = new ArrayList<Long>();
            GraphView graph = new GraphView(getApplication());
            int graph_id = row_top + 1;
            // Collect the start time and duration of each bar
            for (int i = 0; i < t_count; i++) {
                Long entry_s_time;
                Long entry_duration;
                // Day-view bars are individual records, a running record drawn at zero; other
                // views use the finer group totals.
                if (gGrouping_selection == DAY_VIEW) {
                    ArrayList<String> entryItem = mydb.getTimeData(Integer.parseInt(entryList.get(i)));
                    entry_s_time = Long.parseLong(entryItem.get(0));
                    Long entry_e_time = Long.parseLong(entryItem.get(1));
                    entry_duration = entry_e_time - entry_s_time;
                    if (entry_e_time == 0L) {
                        entry_duration = 0L;
                    }
                } else {
                    entry_s_time = times.get(i);
                    entry_duration = durations.get(i);
                }
                String graph_msg = "i = " + i + " start_time = " + RFHelper.return_long_as_date(entry_s_time, "M/d/yyyy");
                graph_msg = graph_msg + " ; duration = " + RFHelper.convert_long_to_time_string(entry_duration, false);
                graph_durations.add(entry_duration);
                graph_times.add(entry_s_time);
            }
            int j = graph_durations.size();
            ArrayList<Long> temp_q = new ArrayList<Long>();
            ArrayList<Long> temp_dates = new ArrayList<Long>();
            temp_q.addAll(graph_durations);
            temp_dates.addAll(graph_times);
            // No graph is added for an empty range, since Collections.min and max throw on empty
            // lists.
            if (j > 0) {
                Long m_time = Collections.min(temp_dates);
                Long max_time = Collections.max(temp_dates) + 60 * 60 * 1000;
                Integer min_seconds = 0;
                Long max_seconds = Collections.max(temp_q) + 30 * 60 * 1000;
                DataPoint[] set_points = new DataPoint[j];
                for (int k = 0; k < j; k++) {
                    double x1 = graph_times.get(k);
                    double y = graph_durations.get(k);
                    // The records come newest first; the series needs ascending x.
                    set_points[j - 1 - k] = new DataPoint(x1, y);
                }
                BarGraphSeries<DataPoint> series = new BarGraphSeries<DataPoint>(set_points);
                int tq = gGrouping_selection;
                // Format the x-axis as dates and the y-axis as durations
                graph.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter() {
                    @Override
                    public String formatLabel(double value, boolean isValueX) {
                        if (isValueX) {
                            String temp_date_format = "";
                            if (tq == DAY_VIEW) {
                                // Inside a popup the x labels name the finer unit: the hour for a
                                // day, the weekday for a week, month and day for a month, and the
                                // month for a year.
                                temp_date_format = "ha";
                            } else if (tq == WEEK_VIEW) {
                                temp_date_format = "E";
                            } else if (tq == MONTH_VIEW) {
                                temp_date_format = "M/d";
                            } else if (tq == YEAR_VIEW) {
                                temp_date_format = "MMM";
                            }
                            return RFHelper.return_long_as_date((long) value, temp_date_format);
                        } else {
                            return RFHelper.convert_long_to_time_string((long) value, true);
                        }
                    }
                });
                graph.getGridLabelRenderer().setNumHorizontalLabels(2);
                graph.getGridLabelRenderer().setHorizontalLabelsColor(Color.BLACK);
                graph.getGridLabelRenderer().setVerticalLabelsColor(Color.BLACK);
                graph.getGridLabelRenderer().setTextSize(textsize_normal);
                // Set initial size for the XAxis
                graph.getViewport().setXAxisBoundsManual(true);
                graph.getViewport().setMinX(m_time);
                graph.getViewport().setMaxX(max_time);
                // Set initial size for the YAxis
                graph.getViewport().setYAxisBoundsManual(true);
                graph.getViewport().setMinY(min_seconds);
                graph.getViewport().setMaxY(max_seconds);
                // enable scaling and scrolling
                graph.getViewport().setScalable(true);
                graph.addSeries(series);
                series.setValueDependentColor(new ValueDependentColor<DataPoint>() {
                    @Override
                    public int get(DataPoint data) {
                        return Color.rgb((int) data.getX() * 255 / 4, (int) Math.abs(data.getY() * 255.0 / 6.0), 100);
                    }
                });
                series.setSpacing(RFHelper.convert_to_px(15, TimeKeepingActivity.this));
                // draw values on top
                series.setDrawValuesOnTop(true);
                series.setValuesOnTopColor(Color.RED);
                series.setValuesOnTopSize(textsize_large);
                p2.getHeight();
                p2.getWidth();
                // The popup graph is 80 percent of the display wide and 45 percent of its height
                // tall.
                RelativeLayout.LayoutParams graph_params = new RelativeLayout.LayoutParams(RFHelper.percent_of_display_width(0.8f, TimeKeepingActivity.this), RFHelper.percent_of_display_height(0.45f, TimeKeepingActivity.this));
                graph_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                graph.setId(graph_id);
                graph.setPadding(0, 0, 0, 0);
                rl_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                rl_params.addRule(RelativeLayout.BELOW, id);
                rl.addView(graph, graph_params);
                parent.addView(rl, rl_params);
            }
        }
    }

    /**
     * Opens the edit screen for one record, passing its id as the string extra "time_id"; a
     * negative id is only logged.
     */
    public void launch_time_record_edit_activity(int t_id) {
        String msg = "Launching time_record_edit_activity where t_id = " + t_id;
        Log.d(TAG, msg);
        String time_id = Integer.toString(t_id);
        if (t_id > -1) {
            Intent intent = new Intent(TimeKeepingActivity.this, edit_time_record_activity.class);
            intent.putExtra("time_id", time_id);
            startActivity(intent);
        } else {
            String msg2 = "Unable to launch edit activity - t_id = " + t_id;
            Log.d(TAG, msg2);
        }
    }

    /**
     * Opens the new-record screen with this project's id as the string extra "project_id"; a
     * negative id is only logged.
     */
    public void launch_add_new_timerecord_activity() {
        int p_id = project_id;
        String msg = "Launching new_timerecord_activity where t_id = " + p_id;
        Log.d(TAG, msg);
        String p_id_str = Integer.toString(p_id);
        if (p_id > -1) {
            Intent intent = new Intent(TimeKeepingActivity.this, new_time_record_activity.class);
            intent.putExtra("project_id", p_id_str);
            startActivity(intent);
        } else {
            String msg2 = "Unable to launch new_time_record_activity - t_id = " + p_id;
            Log.d(TAG, msg2);
        }
    }

    /**
     * Starts NotificationService after a start timestamp; clearNotifications stops and restarts
     * the same service after a stop.
     */
    public void start_notification_service() {
        startService(new Intent(TimeKeepingActivity.this, NotificationService.class));
    }
}
