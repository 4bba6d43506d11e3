package com.dallerex.projecttime;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.jjoe64.graphview.DefaultLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.ValueDependentColor;
import com.jjoe64.graphview.Viewport;
import com.jjoe64.graphview.series.BarGraphSeries;
import com.jjoe64.graphview.series.DataPoint;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Log tag for this class, also handed to RFHelper.mark_timestamp by the start and stop
     * buttons.
     */
    private static final String TAG = "MainActivity";
    /**
     * Preferences file for app state rather than user choices: update_number, rate_me_timestamp,
     * interstitial_timestamp and main_list_mode are all read and written under this name.
     */
    public static final String PREFS_NAME = "MyPrefsFile";
    /**
     * Preferences file for user settings: the weekly and monthly summary and email flags and
     * google_backup, plus weekly_date and monthly_date, which gate summary scheduling.
     */
    public static final String SETTINGS_NAME = "MySettingsFile";

    private Activity parentActivity = null;
    private View targetView = null;

    Boolean checked_rate_already = false;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity; startTimer runs on it.
     */
    private Handler mHandler = new Handler();
    /**
     * Delay in milliseconds between timer passes, so running rows show a new time once per second.
     */
    private final int REFRESH_RATE = 1000;

    /**
     * Replaced by a fresh DBHelper in onCreate, update_display, launch_add_notes_popup and
     * save_new_notes. The delete dialog's Yes handler uses whichever instance the field holds when
     * it is clicked.
     */
    DBHelper mydb;
    RFHelper rf;

    /**
     * Read from integer resources in onCreate and passed straight to setTextSize, which takes them
     * as scaled pixels.
     */
    float textsize_small;
    float textsize_normal;
    float textsize_large;

    int list_line;
    int graph_line;
    /**
     * Pixel sizes derived in onCreate from 2 dp (pad) and 4 dp (margin), used as padding and
     * margins for the generated views and the add button.
     */
    int pad;
    int margin;


    private AdView mAdView;
    private InterstitialAd mInterstitialAd;

    /**
     * Three lists filled while list rows are drawn, one entry per running project at the same
     * index: the id of its time TextView, its period total when drawn, and its name. After the
     * rows are built, -1 is appended to active_projects and the current time to active_duration,
     * so that last slot marks when counting began; names get no such entry.
     */
    private ArrayList<Integer> active_projects = new ArrayList<Integer>();
    private ArrayList<Long> active_duration = new ArrayList<Long>();
    private ArrayList<String> active_project_names = new ArrayList<String>();

    String PRIMARY_ADMOB_BANNER = "ca-app-pub-3940256099942544~3347511713";

    String TEST_ADMOB_BANNER = "ca-app-pub-3940256099942544/6300978111";
    String TEST_ADMOB_APP_ID = "ca-app-pub-3940256099942544~3347511713";
    String ADMOB_APP_ID = "ca-app-pub-0000000000000000~0000000000";

    /**
     * Key in the per-project preference files "ProjectPrefs_<id>". true, the default when absent,
     * means the notes popup opens after that project is started or stopped.
     */
    String ADD_NOTES_DIALOG = "add_notes_dialog";

    /**
     * Type codes for set_project_prefs, choosing which parser and SharedPreferences put method
     * receive the string value.
     */
    int INT = 0;
    int STR = 1;
    int BOOL = 2;
    int LG = 3;

    /**
     * Actions for update_rate_me_date: CLEAR_IT stores -1 so the rating prompt never matches
     * again, and UPDATE pushes the prompt date a week ahead.
     */
    int CLEAR_IT = 0;
    int UPDATE = 1;


    /**
     * Notification ids. WEEKLY_ID and MONTHLY_ID are also the report_type extra values and the
     * PendingIntent request codes, which keeps the two summaries' intents and alarms apart.
     */
    int GOOGLE_ID = 5;
    int WEEKLY_ID = 6;
    int MONTHLY_ID = 7;

    private static final String KB_TAG = "KEYBOARD_RUNNABLE";

    private static final int INTERVAL_MS = 100;

    private TextView dateView;
    private DatePicker datePicker;
    /**
     * TIMEFRAME and PROJECT_IDS are request codes for time_frame_projects, choosing whether it
     * returns durations or ids. The three *_MODE values are the display modes stored under
     * main_list_mode.
     */
    public static int TIMEFRAME = 2;
    public static int PROJECT_IDS = 1;
    public static int GRAPH_MODE = 2;
    public static int LIST_MODE = 1;
    public static int PIE_MODE = 3;
    /**
     * Id given to the date TextView by create_date_row, so that showDate can find the current one
     * after rebuilds.
     */
    int date_view_id;
    /**
     * Current display mode; update_display writes it here and to preferences on every call.
     */
    int display_mode = 0;
    /**
     * Date preselected in the date picker: today from onCreate, then the last picked date from
     * myDateListener.
     */
    private int dp_day;
    private int dp_month;
    private int dp_year;
    /**
     * Grouping spinner position. As create_date_row and time_frame_projects read it, 0 means no
     * period, 1 a single day, 2 a week, 3 a month and 4 a year. Because it is a field, the choice
     * survives each rebuild, and report notifications set it to 2 or 3.
     */
    int gGrouping_selection = 0;
    /**
     * Id of the row last long-pressed, which is the row id from which its child ids are derived.
     */
    int gRow_selected;

    Boolean gAdd_notes[];

    /**
     * Millisecond anchor for the shown period; 0 means use the current time. It is set by the date
     * picker or by a report notification's report_date.
     */
    Long date_start_time = 0L;
    /**
     * Toggle that lets the grouping spinner's listener tell a user choice from the selection event
     * fired by a freshly rebuilt spinner.
     */
    Boolean gIs_set = false;


    /**
     * Self-rescheduling loop: each pass refreshes running times and posts itself again. Nothing
     * else ends it, so update_display, start_timer and onPause remove it with removeCallbacks to
     * keep at most one chain alive.
     */
    private Runnable startTimer = new Runnable() {
        public void run() {

            // Load and update existing rows



            update_durations();
            // Posting again after the update keeps passes about REFRESH_RATE apart. Without this
            // the times would update only once.
            mHandler.postDelayed(this, REFRESH_RATE);
        }
    };


    /**
     * Order matters here: the database helper must exist before the table and column checks, and
     * the settings check schedules the summary notifications. The screen is drawn last in the
     * saved mode, and onResume then redraws it in that mode.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.d(TAG, "Running onCreate() for MainActivity..");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The helper is needed before check_for_user_tables and update_db_if_needed below run
        // their queries.
        mydb = new DBHelper(this);


        Resources res = getResources();

        // Obtain Text Size Values Set in XML
        textsize_small = res.getInteger(R.integer.textsize_small);
        textsize_normal = res.getInteger(R.integer.textsize_normal);
        textsize_large = res.getInteger(R.integer.textsize_large);


        // Set Global Variables (converting from dp's to pixels)

        list_line = 30;
        graph_line = 50;


        // 2 dp and 4 dp converted to device pixels; on a density of 2.0 these become 4 and 8
        // pixels.
        pad = RFHelper.convert_to_px(2, this);


        margin = RFHelper.convert_to_px(4, this);

        // Seeds the date picker with today's date; month is zero-based, as Calendar and
        // DatePickerDialog both expect.
        Calendar calendar = Calendar.getInstance();
        dp_day = calendar.get(Calendar.DAY_OF_MONTH);
        dp_month = calendar.get(Calendar.MONTH);
        dp_year = calendar.get(Calendar.YEAR);


        // Check if tables are missing
        check_for_user_tables();
        // Writes any missing settings as explicit defaults and then schedules the summary
        // notifications, which read those same settings.
        check_for_user_settings();
        check_for_rate_me_date();
        check_for_updates();
        // Adds the entry_type column to older timesheet tables before any notes popup reads or
        // saves an entry type.
        update_db_if_needed();


        // The ads SDK is initialised before the banner and interstitial requests that follow.
        MobileAds.initialize(this, ADMOB_APP_ID);

        load_banner_ad();

        // The interstitial object must exist before load_interstitial_ad, which calls loadAd and
        // show on it.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        load_interstitial_ad();


        init_toolbar();
        // Draws in the mode saved by the last update_display call, or LIST_MODE on first run;
        // onResume redraws right after.
        update_display(getSharedPreferences(PREFS_NAME, 0).getInt("main_list_mode", LIST_MODE));
    }

    /**
     * Shows the recent-updates popup once per release number. The stored update_number (0 when
     * absent) is compared with this_update_is. With a stored 19 and a constant of 20, the popup
     * opens and 20 is stored; on the next launch 20 > 20 is false, so nothing shows until the
     * constant is raised.
     */
    public void check_for_updates() {

        SharedPreferences private_prefs = getSharedPreferences(PREFS_NAME, 0);

        int this_update_is = 20;
        int last_update_is = private_prefs.getInt("update_number", 0);

        if (this_update_is > last_update_is) {
            launch_updates_popup();

            SharedPreferences.Editor editor = private_prefs.edit();
            editor.putInt("update_number", this_update_is);
            editor.commit();

        }


    }

    /**
     * Inflates updates_popup, using updates_layout as its root, into a plain Dialog and shows it;
     * the OK button only dismisses it.
     */
    public void launch_updates_popup() {
        RelativeLayout updates_layout = (RelativeLayout) findViewById(R.id.updates_layout);
        LayoutInflater layoutInflater
                = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View popupView = layoutInflater.inflate(R.layout.updates_popup, updates_layout);

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(popupView);
        dialog.setTitle(R.string.recent_updates);
        dialog.show();


        // The button is looked up in the inflated view, not the activity's layout, because it
        // lives in the popup.
        Button ok_button = (Button) popupView.findViewById(R.id.updates_ok_button);

        ok_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });

    }

    /**
     * The banner starts hidden (GONE), so the add button sits at the bottom edge until an ad
     * arrives. Load failures and leaving the app are only logged.
     */
    public void load_banner_ad() {

        mAdView = findViewById(R.id.adView);

        // Hidden before loading, so a failed request leaves no empty strip and the GONE checks
        // below and in update_display place the button at the bottom.
        mAdView.setVisibility(View.GONE);

        mAdView.setAdListener(new AdListener() {

            // On the first successful load the banner turns visible and the add button is rebuilt
            // so it sits above the ad. The GONE test makes later loads into an already visible
            // banner change nothing.
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.

                // Set Main FAB positioning

                if (mAdView.getVisibility() == View.GONE) {
                    mAdView.setVisibility(View.VISIBLE);
                    Log.d(TAG, "Ad is now visible");

                    RelativeLayout main_list_layout = (RelativeLayout) findViewById(R.id.main_lin_layout);

                    // Removing any existing button with id main_fab keeps a single add button in
                    // the layout.
                    View fab_check = main_list_layout.findViewById(R.id.main_fab);
                    if (fab_check != null) {
                        main_list_layout.removeView(fab_check);
                    }

                    FloatingActionButton fab = new FloatingActionButton(MainActivity.this);
                    fab.setId(R.id.main_fab);
                    fab.setImageResource(R.drawable.baseline_add_black_18dp);

                    RelativeLayout.LayoutParams fab_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                    mAdView = findViewById(R.id.adView);

                    // The banner was made visible just above, so this takes the else branch and
                    // anchors the button ABOVE adView.
                    if (mAdView.getVisibility() == View.GONE) {
                        fab_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    } else {
                        fab_params.addRule(RelativeLayout.ABOVE, R.id.adView);
                    }
                    fab_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    fab_params.setMargins(margin, margin, margin, margin);

                    fab.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            launch_add_new_project();

                        }

                    });

                    main_list_layout.addView(fab, fab_params);
                }

            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
                String message = String.format("Ad failed to load with error code %d.", errorCode);
                Log.d(TAG, message);
            }

            @Override
            public void onAdLeftApplication() {
                // Code to be executed when the user has left the app.
                Log.d(TAG, "Ad left application");
            }
        });


        // Sent after the listener is attached so the onAdLoaded and failure callbacks are
        // received.
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);


    }

    /**
     * Acts only if the view takes focus. When showSoftInput reports false, the window's soft input
     * mode is set to visible instead.
     */
    public void showSoftKeyboard(View view) {
        if (view.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            boolean result = imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            if (!result) {
                getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
        }
    }

    /**
     * Dates are encoded as day-of-year + 365 × year. A stored 0 means no date yet: the prompt date
     * is set three days ahead, so on day 100 of year Y the value 103 + 365Y is stored. A later
     * call shows the rating popup once today's number reaches the stored one; -1 means the user
     * chose to rate and never matches.
     */
    private void check_for_rate_me_date() {

        SharedPreferences private_prefs = getSharedPreferences(PREFS_NAME, 0);
        Integer rate_me_date = private_prefs.getInt("rate_me_timestamp", 0);

        Calendar now = Calendar.getInstance();
        Integer day = now.get(Calendar.DAY_OF_YEAR);
        Integer year = now.get(Calendar.YEAR);
        Integer day_year = day + (year * 365);

        // First run: nothing is shown now, only the future date is stored.
        if (rate_me_date == 0) {
            // No date exists
            // Set new date

            now.add(Calendar.DAY_OF_YEAR, 3);
            day = now.get(Calendar.DAY_OF_YEAR);
            year = now.get(Calendar.YEAR);
            day_year = day + (year * 365);

            SharedPreferences.Editor editor = private_prefs.edit();
            editor.putInt("rate_me_timestamp", day_year);
            editor.commit();

        } else {
            // Checking for -1 keeps the prompt from reappearing after the user chose to rate,
            // because -1 is below every real day number.
            if (day_year >= rate_me_date && rate_me_date != -1 && rate_me_date != 0) {
                launch_rating_popup();
            }

        }

    }

    /**
     * UPDATE stores the day number seven days ahead in the same day-of-year + 365 × year encoding;
     * any other action stores -1, which check_for_rate_me_date never shows.
     */
    private void update_rate_me_date(int action) {
        int day_year;

        SharedPreferences private_prefs = getSharedPreferences(PREFS_NAME, 0);

        if (action == UPDATE) {
            Calendar now = Calendar.getInstance();
            Integer day = now.get(Calendar.DAY_OF_YEAR);
            Integer year = now.get(Calendar.YEAR);
            day_year = day + (year * 365);
            // The value stored is the one computed after this seven-day step, so the prompt
            // returns a week later.
            now.add(Calendar.DATE, 7);
            day = now.get(Calendar.DAY_OF_YEAR);
            year = now.get(Calendar.YEAR);
            day_year = day + (year * 365);
        } else {
            day_year = -1;
        }

        SharedPreferences.Editor editor = private_prefs.edit();
        editor.putInt("rate_me_timestamp", day_year);
        editor.commit();


    }


    /**
     * Yes stores -1 and opens the store page; Not now pushes the prompt a week ahead. Closing the
     * dialog with Back runs neither listener, so the stored date stays reached and the prompt
     * appears again on the next launch.
     */
    private void launch_rating_popup() {
        Log.d(TAG, "Running launch_rating_popup()..");

        String title = getResources().getString(R.string.rating_title);
        String message = getResources().getString(R.string.rating_message);
        String yes = getResources().getString(R.string.rating_yes);
        String later = getResources().getString(R.string.rating_notnow);

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setMessage(message)
                .setTitle(title);

        // Add the buttons
        builder.setPositiveButton(yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The date is cleared before the store opens, so the prompt stays off even if the
                // store launch fails.
                update_rate_me_date(CLEAR_IT);
                dialog.dismiss();
                rateApp();
            }
        });
        builder.setNegativeButton(later, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog

                // Put new future date in Sharedpreference
                dialog.dismiss();
                update_rate_me_date(UPDATE);

            }
        });

        // 3. Get the AlertDialog from create()
        AlertDialog dialog = builder.create();

        dialog.show();
    }

    public void rateApp() {
        try {
            Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
            rateIntentForUrl("market://details");
            startActivity(rateIntent);
        } catch (ActivityNotFoundException e) {
            Intent rateIntent = rateIntentForUrl("https://play.google.com/store/apps/details");
            startActivity(rateIntent);
        }
    }

    /**
     * Builds "<url>?id=<package name>" as a VIEW intent. NO_HISTORY keeps the store page out of
     * the back stack, and MULTIPLE_TASK with NEW_DOCUMENT open it as its own task.
     */
    private Intent rateIntentForUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", url, getPackageName())));
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
        intent.addFlags(flags);
        return intent;
    }

    /**
     * Makes the layout toolbar the action bar with white title text and a white overflow icon.
     */
    public void init_toolbar() {
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);

        // mutate gives the icon its own state, so the filter does not alter other users of the
        // same drawable.
        Drawable drawable = toolbar.getOverflowIcon();
        drawable.mutate();
        // Multiplying by black zeroes each colour channel and adding white sets it to 255, so
        // every icon pixel turns white while keeping its alpha.
        drawable.setColorFilter(new LightingColorFilter(Color.BLACK, Color.WHITE));
        toolbar.setOverflowIcon(drawable);
    }

    /**
     * Returning true shows the inflated menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_toolbar_menu, menu);
        return true;
    }

    /**
     * Only the settings item is handled here; all other ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.call_settings_activity) {
            launch_settings_activity();
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    public void launch_settings_activity() {

        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);

    }

    /**
     * Rate-limits the interstitial through interstitial_timestamp. A missing value (0) stores now
     * minus 21 h (75,600,000 ms), so the ad becomes due 3 h later. Otherwise an ad is requested
     * once more than 24 h (86,400,000 ms) have passed. When it loads, a progress overlay shows for
     * 2 s, then the ad appears and the time is stored.
     */
    public void load_interstitial_ad() {

        // Check how long it's been since you last called the ad
        SharedPreferences private_prefs = getSharedPreferences(PREFS_NAME, 0);
        Long last_interstitial_call = private_prefs.getLong("interstitial_timestamp", 0);

        // If more than 24 hours, call the interstitial ad
        // (86400000 is equal to 24 hours)

        if (last_interstitial_call != 0) {
            // Example: a value stored 25 h ago gives 90,000,000 ms elapsed, which exceeds
            // 86,400,000, so an ad is requested; at 23 h nothing happens.
            if (System.currentTimeMillis() - last_interstitial_call > 86400000) {

                ProgressBar progressBar = (ProgressBar) findViewById(R.id.ad_progress_bar);
                progressBar.setIndeterminate(true);

                final RelativeLayout rLLayout = findViewById(R.id.relative_layout_ad_progress);

                mInterstitialAd.loadAd(new AdRequest.Builder().build());

                mInterstitialAd.setAdListener(new AdListener(){
                    @Override
                    public void onAdLoaded() {
                        // Code to be executed when an ad finishes loading.

                        Log.d(TAG,"Displaying Progress Bar..");
                        rLLayout.setVisibility(View.VISIBLE);

                        progressBar.setBackgroundColor(Color.parseColor("#b3b3b3"));


                        // Counts 2000 ms with 1000 ms ticks that do nothing, so onFinish runs
                        // about two seconds after the overlay appears.
                        new CountDownTimer(2000, 1000) {

                            public void onTick(long millisUntilFinished) {

                            }

                            public void onFinish() {

                                rLLayout.setVisibility(View.GONE);
                                Log.d(TAG,"Removing Progress Bar..");
                                mInterstitialAd.show();

                                // The timestamp is saved only after show, so a request that never
                                // loads keeps the old time and another request is made on the next
                                // onCreate, onResume or onRestart.
                                SharedPreferences.Editor editor = private_prefs.edit();
                                editor.putLong("interstitial_timestamp", System.currentTimeMillis());
                                editor.commit();

                            }
                        }.start();


                    }
                });

            }


        } else {
            // Last timestamp does NOT exist
            // Store one 21 hours in the past so the first ad is due in 3 hours
            last_interstitial_call = System.currentTimeMillis() - 75600000;

            SharedPreferences.Editor editor = private_prefs.edit();
            editor.putLong("interstitial_timestamp", last_interstitial_call);
            editor.commit();

        }


    }

    /**
     * Timer step for list mode. Each running row's time becomes its total at draw time plus the
     * time elapsed since the -1 entry was added. For example, 3,600,000 ms drawn and 90,000 ms
     * later gives 3,690,000 ms. It needs the lists update_display fills, with at least one running
     * row and the closing -1 entry; with empty lists get(0) and get(-1) throw.
     */
    public void update_durations() {

        // The last entry (id -1) holds the time the timer was started
        int active_index = active_projects.indexOf(-1);
        // The -1 entry is the last one, so its duration slot holds the time counting began rather
        // than a project total.
        Long single_duration = active_duration.get(active_index);
        Long display_time = 0L;
        TextView time_view = new TextView(this);

        String first_project_name = active_project_names.get(0);
        Long first_project_duration = active_duration.get(0);
        Integer single_project_id = 0;

        // size() - 1 stops before the -1 entry, so only real view ids are visited.
        for (int i = 0; i < active_projects.size() - 1; i++) {

            single_project_id = active_projects.get(i);
            display_time = active_duration.get(i) + (System.currentTimeMillis() - single_duration);
            String formatted_time = RFHelper.convert_long_to_time_string(display_time, false);

            // The id is a time TextView id (row id × 10 + 100) registered while rows were built,
            // and the view is looked up again by it on every pass.
            TextView text_view = findViewById(single_project_id);

            text_view.setText(RFHelper.convert_long_to_time_string(display_time, false));


        }

        if (!first_project_name.isEmpty() && first_project_duration > 0 && active_projects.size() > 2) {
            String message = first_project_name + " (and " + (active_projects.size() - 2) + " other" + (active_projects.size() > 3 ? "s" : "") + ") active";
        }

    }

    /**
     * Rebuilds the whole main screen in display_mode (1 list, 2 bar graph, 3 pie). It applies any
     * report extras, saves the mode, stops the timer, clears the scroll view and loads all
     * projects sorted by latest activity. It then builds the header, or a new-timesheet prompt
     * when there are none, filters projects to the period with time_frame_projects and draws rows
     * or a chart. Last it recreates the add button. Handlers below call this again instead of
     * editing views in place.
     */
    public void update_display(int display_mode) {
        Log.d(TAG, "Running update_display().. ");


        // A fresh helper is made on every redraw and replaces the field the other methods use.
        mydb = new DBHelper(this);
        // A graph view is built on every call, but it is added to the layout only in GRAPH_MODE.
        GraphView graph = new GraphView(getApplication());
        Long report_date = 0L;
        Integer report_type = -1;
        Integer anchor_id = 0;

        // Notification intents carry report_date and report_type as strings, and both must be
        // positive to take effect. A weekly report selects grouping 2 and a monthly report
        // grouping 3, with the period starting at report_date. The type is removed once applied,
        // so later redraws keep the user's own grouping and date.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String temp_date = extras.getString("report_date");
            if (temp_date != null) {
                report_date = Long.parseLong(temp_date);
            }
            String temp_type = extras.getString("report_type");
            if (temp_type != null) {
                report_type = Integer.parseInt(temp_type);
            }
        }

        if (report_date > 0 && report_type > 0) {
            date_start_time = report_date;
            // A positive type other than the weekly or monthly id still moves date_start_time but
            // keeps the current grouping.
            if (report_type == MONTHLY_ID) {
                gGrouping_selection = 3;
            } else if (report_type == WEEKLY_ID) {
                gGrouping_selection = 2;
            }
            getIntent().removeExtra("report_type");
        }


        Drawable list_icon;
        Drawable graph_icon;
        Drawable pie_icon;
        Drawable list_icon_grey;
        Drawable graph_icon_grey;
        Drawable pie_icon_grey;

        Resources res = getResources();
        // Each icon is loaded twice, one for the active mode and one for greyed modes. Drawables
        // from one resource share state, so every copy is mutated before the grey filter is
        // applied to the second set.
        list_icon = res.getDrawable(R.drawable.ic_format_list_bulleted_black_18dp);
        graph_icon = res.getDrawable(R.drawable.ic_insert_chart_black_18dp);
        pie_icon = res.getDrawable(R.drawable.ic_pie_chart_black_18dp);

        list_icon_grey = res.getDrawable(R.drawable.ic_format_list_bulleted_black_18dp);
        graph_icon_grey = res.getDrawable(R.drawable.ic_insert_chart_black_18dp);
        pie_icon_grey = res.getDrawable(R.drawable.ic_pie_chart_black_18dp);

        list_icon.mutate();
        graph_icon.mutate();
        pie_icon.mutate();
        list_icon_grey.mutate();
        graph_icon_grey.mutate();
        pie_icon_grey.mutate();


        // Multiplying by black and adding light grey sets every pixel's colour to light grey with
        // its alpha kept; this marks the modes not in use.
        list_icon_grey.setColorFilter(new LightingColorFilter(Color.BLACK, Color.LTGRAY));
        graph_icon_grey.setColorFilter(new LightingColorFilter(Color.BLACK, Color.LTGRAY));
        pie_icon_grey.setColorFilter(new LightingColorFilter(Color.BLACK, Color.LTGRAY));

        SharedPreferences private_prefs = getSharedPreferences(PREFS_NAME, 0);
        // Saving the mode here is what lets onCreate, onResume and onRestart reopen the screen in
        // the last mode chosen.
        SharedPreferences.Editor editor = private_prefs.edit();
        editor.putInt("main_list_mode", display_mode);
        editor.commit();


        this.display_mode = display_mode;

        // The timer is stopped before the views it writes to are removed; list mode starts it
        // again after the new rows are registered.
        mHandler.removeCallbacks(startTimer);
        ScrollView scrollView = (ScrollView) findViewById(R.id.display_main_scroller);


        RelativeLayout layout = new RelativeLayout(this);
        RelativeLayout spinner_layout = new RelativeLayout(this);
        RelativeLayout.LayoutParams scrollViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);


        // Old content is dropped here; the new layout is attached at the end of this method.
        scrollView.removeAllViews();


        String[] grouping_options = res.getStringArray(R.array.main_grouping_array);

        ArrayList<Long> durations = new ArrayList<Long>();
        ArrayList<String> project_name_array = new ArrayList<String>();
        Long total_timeframe_durations = 0L;


        // Id scheme: 200 is the header label, 201 the spinner, 210 to 212 the mode icons, 300 the
        // date row, and list rows continue at 400, 500 and so on. With no date row they start at
        // 300. A graph container takes the next hundred after the last header id.
        int row_id = 200;
        layout.setId(50);
        spinner_layout.setId(100);

        TextView row_button_holder = new TextView(this);
        Integer large_pad = RFHelper.convert_to_px(8, this);
        Integer tinyPad = RFHelper.convert_to_px(10, this);

        // All project ids as strings; each is parsed with Integer.parseInt later.
        ArrayList<String> everything = mydb.getProjectIds("projects", 0L, 0L, false);

        // Check if active items exist
        if (!active_projects.isEmpty()) {
            // Items exist
            // Clear the holding arrays in order to reinsert a fresh copy
            active_projects.clear();
            active_duration.clear();
            active_project_names.clear();
        }

        // Orders projects by their latest time record, newest first, so recently used timesheets
        // appear at the top.
        everything = sort_active_projects(everything);

        int size = everything.size();

        // Id of the view the next row is placed below
        int line_id;

        // With no projects, only a centred prompt is shown; tapping it opens the new timesheet
        // dialog. The empty id list makes the filtering below return nothing, so no rows or chart
        // follow.
        if (size == 0) {

            int light_yellow = Color.parseColor("#ffff66");
            int dark_yellow = Color.parseColor("#e6e600");
            GradientDrawable yellow_border = BorderDrawer.backgroundBorder(dark_yellow, light_yellow, 22, RFHelper.convert_to_px(2, this));

            TextView new_timesheet = new TextView(this);
            new_timesheet.setText(R.string.New_Timesheet);
            new_timesheet.setId(row_id);
            new_timesheet.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            new_timesheet.setTextColor(Color.BLACK);
            new_timesheet.setTextSize(textsize_large);
            new_timesheet.setBackgroundDrawable(yellow_border);
            new_timesheet.setPadding(tinyPad, pad, pad, pad);
            RelativeLayout.LayoutParams new_timesheet_params = new RelativeLayout.LayoutParams(
                    RFHelper.percent_of_display_width(0.6f, this),
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            new_timesheet_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            new_timesheet_params.addRule(RelativeLayout.BELOW, RelativeLayout.ALIGN_PARENT_TOP);
            new_timesheet_params.setMargins(margin, margin, margin, margin);

            new_timesheet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    launch_add_new_project();

                }
            });

            layout.addView(new_timesheet, new_timesheet_params);

            line_id = 300;


        } else {


            TextView group_by = new TextView(this);
            group_by.setText(R.string.Group_By);
            group_by.setId(row_id);
            group_by.setGravity(Gravity.LEFT);
            group_by.setTextColor(Color.BLACK);
            group_by.setTextSize(textsize_normal);
            group_by.setPadding(pad, pad, pad, pad);
            RelativeLayout.LayoutParams group_by_params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            group_by_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            group_by_params.addRule(RelativeLayout.BELOW, spinner_layout.getId());
            group_by_params.setMargins(margin, margin, margin, margin);




            layout.addView(group_by, group_by_params);

            // The spinner (201) is the default anchor for a chart; it becomes the date row (300)
            // when a period is shown.
            anchor_id = 201;
            /***
             Select Grouping Spinner
             ***/
            final Spinner group_spinner = new Spinner(this);

            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getBaseContext().getApplicationContext(), android.R.layout.simple_spinner_item, grouping_options);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // The drop down vieww
            group_spinner.setAdapter(adapter);
            group_spinner.setId(201);

            // Restores the saved grouping on each rebuilt spinner; setSelection before the spinner
            // is laid out leads to one initial selection event, which gIs_set absorbs.
            group_spinner.setSelection(gGrouping_selection);
            group_spinner.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            group_spinner.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            group_spinner.setPadding(pad, pad, pad, pad);

            group_spinner.setPrompt("Group By :");


            RelativeLayout.LayoutParams group_spinner_params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            group_spinner_params.addRule(RelativeLayout.BELOW, spinner_layout.getId());
            group_spinner_params.addRule(RelativeLayout.RIGHT_OF, 200);
            group_spinner_params.addRule(RelativeLayout.ALIGN_BASELINE, 200);
            layout.addView(group_spinner, group_spinner_params);

            // Trace: the first spinner's initial event arrives with gIs_set false, stores the same
            // position, redraws and sets the flag. The rebuilt spinner's initial event then only
            // resets it. A later user choice, say position 3, finds it false, stores 3 and
            // redraws, and the cycle repeats. gIs_set becomes true only after update_display
            // returns, before the new spinner's event arrives.
            group_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View v, int position, long id) {

                    // gIs_set skips the selection event fired by the rebuilt spinner
                    if (!gIs_set) {

                        gGrouping_selection = position;
                        update_display(MainActivity.this.display_mode);
                        gIs_set = true;

                    } else {

                        gIs_set = false;
                    }

                }


                @Override
                public void onNothingSelected(AdapterView<?> arg0) {

                }
            });


            /**
             List Graphic
             **/
            ImageView list_graphic = new ImageView(this);
            list_graphic.setId(210);
            // The current mode's icon is drawn in black and gets no click listener, so tapping it
            // does nothing; the others are grey and switch modes.
            if (display_mode == LIST_MODE) {
                list_graphic.setImageDrawable(list_icon);
            } else {
                list_graphic.setImageDrawable(list_icon_grey);
            }
            list_graphic.setPadding(pad, pad, pad, pad);
            RelativeLayout.LayoutParams list_graphic_params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            list_graphic_params.addRule(RelativeLayout.RIGHT_OF, 201);
            list_graphic_params.addRule(RelativeLayout.ALIGN_BOTTOM, 201);
            list_graphic_params.setMargins(margin, margin, margin, 2);

            if (display_mode != LIST_MODE) {
                // Set on Click Listener
                list_graphic.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        MainActivity.this.display_mode = LIST_MODE;
                        update_display(LIST_MODE);
                    }

                });
            }
            layout.addView(list_graphic, list_graphic_params);

            /**
             Bar Graph
             **/
            ImageView graph_graphic = new ImageView(this);
            graph_graphic.setId(211);
            if (display_mode == GRAPH_MODE) {
                graph_graphic.setImageDrawable(graph_icon);
            } else {
                graph_graphic.setImageDrawable(graph_icon_grey);
            }
            graph_graphic.setPadding(pad, pad, pad, pad);
            RelativeLayout.LayoutParams graph_graphic_params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            graph_graphic_params.addRule(RelativeLayout.RIGHT_OF, 210);
            graph_graphic_params.addRule(RelativeLayout.ALIGN_BOTTOM, 210);
            graph_graphic_params.setMargins(margin, margin, margin, 2);

            if (display_mode != GRAPH_MODE) {

                // Set on Click Listener
                graph_graphic.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        MainActivity.this.display_mode = GRAPH_MODE;

                        update_display(GRAPH_MODE);
                    }

                });

            }
            layout.addView(graph_graphic, graph_graphic_params);


            /**
             Pie Chart
             **/
            ImageView pie_graphic = new ImageView(this);
            pie_graphic.setId(212);

            if (display_mode == PIE_MODE) {
                pie_graphic.setImageDrawable(pie_icon);
            } else {
                pie_graphic.setImageDrawable(pie_icon_grey);
            }

            pie_graphic.setPadding(pad, pad, pad, pad);
            RelativeLayout.LayoutParams pie_graphic_params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            pie_graphic_params.addRule(RelativeLayout.RIGHT_OF, 211);
            pie_graphic_params.addRule(RelativeLayout.ALIGN_BOTTOM, 211);
            pie_graphic_params.setMargins(margin, margin, margin, 2);

            if (display_mode != PIE_MODE) {

                // Set on Click Listener
                pie_graphic.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        MainActivity.this.display_mode = PIE_MODE;

                        update_display(PIE_MODE);
                    }

                });

            }
            layout.addView(pie_graphic, pie_graphic_params);




            // A date row appears only when a period grouping is chosen; its position is
            // gGrouping_selection, just set above.
            if (group_spinner.getSelectedItemPosition() != 0) {


                line_id = 300;
                anchor_id = 300;


                RelativeLayout date_spinner_layout = new RelativeLayout(this);

                RelativeLayout.LayoutParams date_spinner_params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);

                // The date row's TextView gets id 301 (row id + 1), stored in date_view_id for
                // showDate.
                date_spinner_layout = create_date_row(line_id);
                date_spinner_layout.setId(line_id);

                date_spinner_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                // Placed below the "Group By" label (200), which sits level with the spinner and
                // icons.
                date_spinner_params.addRule(RelativeLayout.BELOW, 200);

                layout.addView(date_spinner_layout, date_spinner_params);


            } else {
                // Do not create date row

                line_id = 200;

            }




        } // End Timesheet Row Creation Loop else


        // Two passes with the same filter and inputs give parallel lists: project_ids.get(i) and
        // times.get(i) refer to the same project, which the loops below rely on.
        ArrayList<String> project_ids = time_frame_projects(everything, PROJECT_IDS);
        ArrayList<String> times = time_frame_projects(everything, TIMEFRAME);

        // From here size counts only projects kept for the period, not all projects.
        size = project_ids.size();
        Integer div = 0;

        Long time_total = 0L;
        Integer dur = 0;

        if (size > 0) {
            if (display_mode == LIST_MODE) {
                for (int i = 0; i < size; i++) {

                    time_total = 0L;
                    dur = 0;

                    Integer proj_id = Integer.parseInt(project_ids.get(i));

                    ArrayList<String> project_data = mydb.getProjectData(proj_id);

                    // Read once per row and captured by that row's start and stop handlers, so a
                    // change made in the notes popup applies from the next redraw.
                    Boolean add_notes = get_add_notes_prefs(proj_id);

                    final int proj_id_f = proj_id;
                    // The code treats -1 as stopped and any other value as running; this chooses
                    // colours, which button is live and whether the row joins the timer.
                    Integer open_check = mydb.getOpenTime(proj_id);

                    // Length of time in ms
                    Long time_total2 = Long.parseLong(times.get(i));
                    CharSequence timeKeeper = RFHelper.convert_long_to_time_string(time_total2, false);

                    final String whole_row = project_data.get(0) + " - " + timeKeeper;


                    int background_color;
                    int border_color;
                    int start_background;
                    int stop_background;
                    int start_border;
                    int stop_border;
                    // Running rows are green with a red stop button; stopped rows are grey with a
                    // green start button; the inactive button is drawn grey.
                    if (open_check != -1) {
                        // Running: green row with an active stop button
                        background_color = Color.parseColor("#8cd98c");
                        border_color = Color.parseColor("#66cc66");
                        start_background = Color.parseColor("#cccccc");
                        stop_background = Color.parseColor("#ff471a");
                        start_border = Color.parseColor("#b3b3b3");
                        stop_border = Color.parseColor("#e62e00");

                    } else {
                        // Stopped: grey row with an active start button
                        background_color = Color.parseColor("#e6e6e6");
                        border_color = Color.parseColor("#cccccc");
                        start_background = Color.parseColor("#00b33c");
                        stop_background = Color.parseColor("#cccccc");
                        start_border = Color.parseColor("#00802b");
                        stop_border = Color.parseColor("#b3b3b3");

                    }

                    /***
                     *
                     * Add Text Views  <<- captures onClick events by Tag <<-
                     *
                     ***/

                    // Row ids step by 100; child ids are row id * 10 (+1 stop, +2 start, +100 time)
                    row_id = line_id + 100;

                    // Example: under the date row line_id is 300, so the first row is 400 with
                    // base 4000: name 4000, stop 4001, start 4002, time 4100. The next row is 500,
                    // base 5000. Bases of 3000 and up cannot collide with the header ids.
                    int child_id_base = row_id * 10;
                    GradientDrawable border = BorderDrawer.backgroundBorder(border_color, background_color, 22, RFHelper.convert_to_px(2, this));


                    RelativeLayout record_row = new RelativeLayout(this);
                    RelativeLayout.LayoutParams param_relative_layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                    record_row.setBackgroundDrawable(border);
                    record_row.setId(row_id);
                    param_relative_layout.setMargins(margin, margin, margin, margin);

                    /* Timesheet Text */

                    String tag_id = proj_id.toString();
                    TextView project_text = new TextView(this);
                    // The tag is the project id string; launch_time_keeping reads it to open the
                    // right project, so every clickable child carries it.
                    project_text.setTag(tag_id);
                    project_text.setText(project_data.get(0));
                    project_text.setId(child_id_base + 0);
                    project_text.setGravity(Gravity.LEFT);
                    project_text.setTextColor(Color.BLACK);
                    project_text.setTextSize(textsize_large);
                    project_text.setPadding(tinyPad, pad, pad, pad);

                    RelativeLayout.LayoutParams project_text_params = new RelativeLayout.LayoutParams(
                            RFHelper.percent_of_display_width(0.6f, this),
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    project_text_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    project_text_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    project_text_params.setMargins(margin, margin, margin, margin);

                    project_text.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            launch_time_keeping(v);

                        }
                    });

                    record_row.addView(project_text, project_text_params);



                    /* Stop Button */

                    int stop_id = child_id_base + 1;
                    TextView stop_button_view = new TextView(this);

                    GradientDrawable stop_border1 = BorderDrawer.backgroundBorder(stop_border, stop_background, 22, RFHelper.convert_to_px(2, this));

                    stop_button_view.setTag(tag_id);
                    stop_button_view.setText(R.string.Stop);
                    stop_button_view.setId(stop_id);
                    stop_button_view.setGravity(Gravity.LEFT);
                    stop_button_view.setTextColor(Color.BLACK);
                    stop_button_view.setBackgroundDrawable(stop_border1);
                    stop_button_view.setTextSize(textsize_small);

                    stop_button_view.setPadding(tinyPad, tinyPad, tinyPad, tinyPad);

                    RelativeLayout.LayoutParams stop_button_params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    stop_button_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    stop_button_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    stop_button_params.setMargins(margin, margin, margin, margin);

                    // Stop is live only on running rows. It records the stop time, restarts the
                    // notification service, then opens the notes popup, which redraws when closed,
                    // or redraws at once when notes are turned off.
                    if (open_check != -1) {

                        // Project is in playing state
                        // Create button link
                        Context context = this;

                        stop_button_view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // Invoke the click
                                RFHelper.mark_timestamp(RFHelper.STOP_TIMESTAMP, proj_id_f, context, TAG);
                                call_notification_service();

                                if (add_notes) {
                                    launch_add_notes_popup(v, proj_id_f, RFHelper.STOP_TIMESTAMP);
                                } else {
                                    update_display(MainActivity.this.display_mode);
                                }

                            }
                        });
                    }

                    record_row.addView(stop_button_view, stop_button_params);


                    /* Start Button */

                    int start_id = child_id_base + 2;
                    TextView start_button_view = new TextView(this);

                    GradientDrawable start_border1 = BorderDrawer.backgroundBorder(start_border, start_background, 22, RFHelper.convert_to_px(2, this));

                    start_button_view.setTag(tag_id);
                    start_button_view.setText(R.string.Start);
                    start_button_view.setId(start_id);
                    start_button_view.setGravity(Gravity.LEFT);
                    start_button_view.setTextColor(Color.BLACK);
                    start_button_view.setBackgroundDrawable(start_border1);
                    start_button_view.setTextSize(textsize_small);
                    start_button_view.setPadding(tinyPad, tinyPad, tinyPad, tinyPad);

                    RelativeLayout.LayoutParams start_button_params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // start_id - 1 is the stop button's id, so Start sits to the left of Stop at
                    // the top right.
                    start_button_params.addRule(RelativeLayout.LEFT_OF, start_id - 1);
                    start_button_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    start_button_params.setMargins(margin, margin, margin, margin);

                    final String project_name = project_data.get(0);

                    // Start is live only on stopped rows and mirrors the stop flow with a start
                    // timestamp.
                    if (open_check == -1) {

                        // Project is in stopped state
                        // Create button link
                        Context context = this;

                        start_button_view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // Invoke the click
                                RFHelper.mark_timestamp(RFHelper.START_TIMESTAMP, proj_id_f, context, TAG);
                                call_notification_service();
                                if (add_notes) {
                                    launch_add_notes_popup(v, proj_id_f, RFHelper.START_TIMESTAMP);
                                } else {
                                    update_display(MainActivity.this.display_mode);
                                }

                            }
                        });


                    }

                    record_row.addView(start_button_view, start_button_params);


                    /* Time Text */

                    int time_text_id = child_id_base + 100;
                    TextView time_text = new TextView(this);

                    time_text.setTag(tag_id);
                    time_text.setText(RFHelper.convert_long_to_time_string(time_total2, false));
                    time_text.setId(time_text_id);
                    time_text.setGravity(Gravity.RIGHT);
                    time_text.setTextColor(Color.BLACK);
                    time_text.setTextSize(textsize_normal);
                    time_text.setPadding(tinyPad, pad, pad, pad);

                    // Only running rows are registered for the timer, by the id of their time
                    // text, which must be unique on screen because update_durations finds the view
                    // by it.
                    if (open_check != -1) {

                        // Project is in playing state
                        // Register the view id and duration so the timer can update it
                        active_projects.add(time_text_id);
                        active_duration.add(time_total2);
                        active_project_names.add(project_data.get(0));

                    }

                    RelativeLayout.LayoutParams time_text_params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);

                    // Anchored to id child_id_base. The long-press editor gives its EditText
                    // that same id, so this rule still holds in edit mode.
                    time_text_params.addRule(RelativeLayout.BELOW, child_id_base + 0);
                    time_text_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    time_text_params.setMargins(margin, margin, margin, margin);

                    time_text.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            launch_time_keeping(v);

                        }
                    });

                    record_row.addView(time_text, time_text_params);

                    // line_id is at least 200 here, so row_id is at least 300 and every row is
                    // placed below the previous row or the header.
                    if (row_id != 100) {
                        param_relative_layout.addRule(RelativeLayout.BELOW, line_id);
                    } else {
                        param_relative_layout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    }

                    final Context pass_this = this;

                    // Tapping anywhere on the row opens the time keeping screen for this row's
                    // project, through the tag on this iteration's name view.
                    record_row.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            launch_time_keeping(project_text);
                        }

                    });

                    // Long press turns the row into an editor with a delete button
                    record_row.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {

                            // v is the row, so its id is the row id and child_id_base is the id base
                            // of its children.
                            gRow_selected = v.getId();
                            int child_id_base = gRow_selected * 10;

                            int background_color = Color.parseColor("#ffcccc");
                            int border_color = Color.parseColor("#ff9999");
                            GradientDrawable border = BorderDrawer.backgroundBorder(border_color, background_color, 22, RFHelper.convert_to_px(2, pass_this));

                            // Editing happens in place: the name view at index 0 and the start and
                            // stop buttons are removed, while the time text stays.
                            ViewGroup selected_row = (ViewGroup) findViewById(gRow_selected);

                            // Child 0 is the name TextView, because it was the first view added to
                            // the row.
                            String project_name = ((TextView)selected_row.getChildAt(0)).getText().toString();

                            selected_row.removeViewAt(0);
                            selected_row.removeView(findViewById(child_id_base + 1));
                            selected_row.removeView(findViewById(child_id_base + 2));

                            selected_row.setBackgroundDrawable(border);



                            // Create Edit Text
                            final EditText edittext = new EditText(pass_this);
                            edittext.setText(project_name);

                            edittext.setTag(tag_id);

                            // The EditText takes the removed name view's id, so the time text's
                            // BELOW rule still finds a view.
                            edittext.setId(child_id_base);
                            edittext.setGravity(Gravity.LEFT);
                            edittext.setTextColor(Color.BLACK);
                            edittext.setTextSize(textsize_large);
                            edittext.setInputType(InputType.TYPE_CLASS_TEXT);
                            // With select-all on focus, typing replaces the whole old name.
                            edittext.setSelectAllOnFocus(true);
                            edittext.setSelection(0);

                            edittext.setPadding(tinyPad, pad, pad, pad);
                            RelativeLayout.LayoutParams edittext_params = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
                            edittext_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            edittext_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            edittext_params.setMargins(margin, margin, margin, margin);


                            selected_row.addView(edittext, 0, edittext_params);

                            int time_text_id = child_id_base + 100;
                            background_color = Color.parseColor("#ff471a");
                            border_color = Color.parseColor("#e62e00");
                            GradientDrawable delete_border = BorderDrawer.backgroundBorder(border_color, background_color, 22, RFHelper.convert_to_px(2, pass_this));

                            TextView delete_button_view = new TextView(pass_this);

                            // The time text's id is row * 10 + 100. The delete button gets that id + 1
                            // and aligns to the time text's bottom. For row 400:
                            // edit 4000, time 4100, delete 4101.
                            delete_button_view.setId(time_text_id + 1);
                            delete_button_view.setText(R.string.Delete_Timesheet);
                            delete_button_view.setTextColor(Color.BLACK);
                            delete_button_view.setBackgroundDrawable(delete_border);
                            delete_button_view.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                            delete_button_view.setPadding(pad, pad, pad, pad);
                            RelativeLayout.LayoutParams delete_button_params = new RelativeLayout.LayoutParams(
                                    RFHelper.percent_of_display_width(0.4f, pass_this),
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
                            // For row 400 the delete button (4101) lines up with the bottom of
                            // time text 4100 at the right edge.
                            delete_button_params.addRule(RelativeLayout.ALIGN_BOTTOM, time_text_id);
                            delete_button_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            delete_button_params.setMargins(margin, margin, margin, margin);

                            // Deletion is confirmed in a dialog by delete_project before anything
                            // is removed.
                            delete_button_view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    Integer temp_id = proj_id_f;
                                    delete_project(temp_id.toString());

                                }
                            });

                            selected_row.addView(delete_button_view, delete_button_params);

                            // Tapping the row saves the new name and redraws the list
                            selected_row.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // An empty field keeps the old name; in both cases the redraw
                                    // restores the normal row.
                                    if (!edittext.getText().toString().isEmpty()) {

                                        String tag = tag_id;
                                        update_project_name(tag, edittext.getText().toString());
                                    }

                                    update_display(MainActivity.this.display_mode);


                                }
                            });


                            // Returning true consumes the long press, so the row's normal click
                            // does not also open the time keeping screen.
                            return true;
                        }
                    });

                    layout.addView(record_row, param_relative_layout);

                    // Each row becomes the anchor for the next, stacking rows in sort order below
                    // the header or date row.
                    line_id = row_id;

                } // End Row Spinner Row Creation Loop


                // Example with two running rows at 400 and 600: active_projects becomes [4100,
                // 6100, -1] and active_duration [t400, t600, now]. start_timer then refreshes both
                // every second.
                if (!active_projects.isEmpty() && !active_duration.isEmpty()) {

                    // Start updating CountUP timer
                    active_projects.add(-1);
                    active_duration.add(System.currentTimeMillis());

                    start_timer();

                }

            } else {

                // Chart modes share this setup. With a date row the container is 400 and is placed
                // below 300; without one it is 300, placed below the spinner.
                int graph_id = line_id + 100;
                RelativeLayout graph_layout = new RelativeLayout(this);
                RelativeLayout.LayoutParams graph_layout_params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

                // Collects each project's period duration and name in display order and sums the
                // durations for the pie percentages.
                for (int i = 0; i < size; i++) {

                    time_total = 0L;
                    Integer proj_id = Integer.parseInt(project_ids.get(i));
                    ArrayList<String> project_data = mydb.getProjectData(proj_id);
                    durations.add(Long.parseLong(times.get(i)));
                    Long duration = Long.parseLong(times.get(i));
                    project_name_array.add(project_data.get(0));
                    total_timeframe_durations = total_timeframe_durations + duration;
                }

                // Example: a longest duration of 2 h (7,200,000 ms) gives a y-axis top of
                // 9,000,000 ms. size is positive here, so Collections.max always has an element.
                ArrayList<Long> max_check = new ArrayList<Long>();
                max_check.addAll(durations);
                Integer min_y = 0;
                // Leave 30 minutes of room above the longest duration
                Long max_y = Collections.max(max_check) + 1800000L;

                if (display_mode == GRAPH_MODE) {
                    if (size > 0) {

                        // One bar per project: x is the position, y the duration
                        DataPoint[] points = new DataPoint[size];
                        // Bar i stands at x = i with height equal to its duration in milliseconds.
                        for (int i = 0; i < size; i++) {
                            double duration = durations.get(i);
                            points[i] = new DataPoint(i, duration);
                        }
                        BarGraphSeries<DataPoint> series = new BarGraphSeries<DataPoint>(points);

                        // X labels map a bar position to its project name, and positions past the
                        // last project get no label. Y labels go through RFHelper's time formatter
                        // with its flag set to true. A value of 1.0 on the x axis names the second
                        // project.
                        graph.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter() {
                            @Override
                            public String formatLabel(double value, boolean isValueX) {
                                int index = (int) value;
                                if (isValueX) {
                                    if (index < project_name_array.size()) {
                                        return project_name_array.get(index);
                                    }
                                    return "";
                                }
                                return RFHelper.convert_long_to_time_string(Double.valueOf(value).longValue(), true);
                            }
                        });

                        // Both branches set two horizontal labels.
                        if (size > 1) {
                            graph.getGridLabelRenderer().setNumHorizontalLabels(2);
                        } else {
                            graph.getGridLabelRenderer().setNumHorizontalLabels(2);
                        }

                        graph.getGridLabelRenderer().setHorizontalAxisTitleTextSize(textsize_small);
                        graph.getGridLabelRenderer().setHorizontalLabelsColor(Color.BLACK);
                        graph.getGridLabelRenderer().setVerticalLabelsColor(Color.BLACK);
                        graph.getGridLabelRenderer().setHorizontalAxisTitleTextSize(textsize_normal);
                        graph.getGridLabelRenderer().setVerticalAxisTitleTextSize(textsize_normal);

                        // Fixed bounds: x from 0 to size + 5, so three projects span 0 to 8 and
                        // leave room on the right; y from 0 to max_y. Zoom stays enabled.
                        graph.getViewport().setXAxisBoundsManual(true);
                        graph.getViewport().setMinX(0.0);
                        Viewport viewport = graph.getViewport();
                        viewport.setMaxX(size + 5);
                        graph.getViewport().setYAxisBoundsManual(true);
                        graph.getViewport().setMinY(Double.parseDouble(min_y.toString()));
                        graph.getViewport().setMaxY(Double.parseDouble(max_y.toString()));
                        graph.getViewport().setScalable(true);

                        graph.addSeries(series);

                        series.setValueDependentColor(new ValueDependentColor<DataPoint>() {
                            @Override
                            public int get(DataPoint data) {
                                return Color.rgb((int) data.getX() * 255 / 4, (int) Math.abs(data.getY() * 255 / 6), 100);
                            }
                        });

                        series.setSpacing(RFHelper.convert_to_px(15, this));
                        series.setDrawValuesOnTop(true);
                        series.setValuesOnTopColor(Color.RED);
                        series.setValuesOnTopSize(textsize_large);

                        RelativeLayout.LayoutParams graphParams = new RelativeLayout.LayoutParams(
                                RFHelper.percent_of_display_width(0.9f, this),
                                RFHelper.percent_of_display_height(0.4f, this));
                        graphParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

                        graph.setId(graph_id);
                        graph.setPadding(0, 0, 0, 0);

                        graph_layout_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        graph_layout_params.addRule(RelativeLayout.BELOW, anchor_id);

                        graph_layout.addView(graph, graphParams);
                        layout.addView(graph_layout, graph_layout_params);
                    }

                } else if (display_mode == PIE_MODE) {
                    if (size > 0) {

                        String[] labels = new String[size];
                        PieChart chart = new PieChart(this);
                        chart.setUsePercentValues(true);

                        ArrayList<Entry> entries = new ArrayList<Entry>();
                        for (int i = 0; i < size; i++) {
                            // Example: 3 h and 1 h give fractions 0.75 and 0.25, labelled "A
                            // 75.00%" and "B 25.00%". Outside list mode time_frame_projects keeps
                            // only positive durations, so the total is positive and the division
                            // is defined.
                            float fraction = (float) durations.get(i) / total_timeframe_durations;
                            String label = String.format("%s %.2f%%", project_name_array.get(i), 100.0f * fraction);
                            // Each entry is indexed by its position i, which pairs it with
                            // labels[i] in PieData.
                            entries.add(new Entry(fraction, i));
                            labels[i] = label;
                        }

                        PieDataSet dataSet = new PieDataSet(entries, "Election Results");
                        dataSet.setLabel("");
                        dataSet.setDrawValues(false);
                        chart.setData(new PieData(labels, dataSet));

                        Legend legend = chart.getLegend();
                        legend.setWordWrapEnabled(true);
                        legend.setTextSize(textsize_normal);

                        // Slice text and values are both off, so names and percentages appear only
                        // through the word-wrapped legend.
                        chart.setDrawSliceText(false);
                        dataSet.setColors(ColorTemplate.COLORFUL_COLORS);
                        chart.setDrawHoleEnabled(false);
                        chart.setDescription("");

                        RelativeLayout.LayoutParams chartParams = new RelativeLayout.LayoutParams(
                                RFHelper.percent_of_display_width(0.9f, this),
                                RFHelper.percent_of_display_height(0.4f, this));
                        chartParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

                        graph.setId(graph_id);
                        graph.setPadding(0, 0, 0, 0);

                        graph_layout_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        graph_layout_params.addRule(RelativeLayout.BELOW, anchor_id);

                        graph_layout.addView(chart, chartParams);
                        layout.addView(graph_layout, graph_layout_params);
                    }

                } else {
                    // Reached for a saved mode other than 1, 2 or 3, for example 0; the chart is
                    // skipped and only the header is shown.
                    Log.d(TAG, "NOT ABLE TO BUILD GRAPH - current_mode = " + display_mode);
                }

            }
        }


        // The add button is rebuilt on every redraw, placed bottom right or just above the banner
        // when the banner is visible.
        RelativeLayout main_list_layout = (RelativeLayout) findViewById(R.id.main_lin_layout);

        // Removing any previous button keeps a single add button in the layout.
        View fab_check = main_list_layout.findViewById(R.id.main_fab);
        if (fab_check != null) {
            main_list_layout.removeView(fab_check);
        }

        FloatingActionButton fab = new FloatingActionButton(this);
        fab.setId(R.id.main_fab);
        fab.setTag("fab_tag");
        fab.setImageResource(R.drawable.baseline_add_black_18dp);

        RelativeLayout.LayoutParams fab_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);


        mAdView = (AdView) findViewById(R.id.adView);

        if (mAdView.getVisibility() == View.GONE) {
            fab_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        } else {
            fab_params.addRule(RelativeLayout.ABOVE, R.id.adView);
        }
        fab_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        fab_params.setMargins(margin, margin, margin, margin);

        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                launch_add_new_project();

            }

        });


        // The rebuilt content replaces what removeAllViews cleared at the start.
        scrollView.addView(layout, scrollViewParams);

        main_list_layout.addView(fab, fab_params);

    }

    /**
     * Renames the project with this id string through a new helper; the caller redraws afterwards.
     */
    public void update_project_name(String proj_id, String proj_name) {

        DBHelper mydb = new DBHelper(this);

        mydb.updateProjectName(proj_id, proj_name);
    }

    /**
     * Confirms before deleting. Yes removes the project, then its time records, then resets its
     * add-notes preference, and redraws. No only closes the dialog.
     */
    public void delete_project(final String string_id) {

        String message = "Running delete_project() where proj_id = " + string_id;
        Log.d(TAG, message);

        Resources res = getResources();
        String message_to_display = res.getString(R.string.Delete_Warning);
        String yes = res.getString(R.string.Yes);
        String no = res.getString(R.string.No);
        String title = res.getString(R.string.Warning);

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setMessage(message_to_display)
                .setTitle(title);

        // Add the buttons
        builder.setPositiveButton(yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button

                // Delete project from projects table
                mydb.deleteProject(string_id);

                // Delete associated time ids from timesheet table
                mydb.deleteTimeIds(string_id);

                // Remove any project prefs
                delete_project_prefs(string_id);

                dialog.dismiss();
                update_display(display_mode);
            }
        });
        builder.setNegativeButton(no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
                dialog.dismiss();
            }
        });

        // 3. Get the AlertDialog from create()
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Starts NotificationService after each start or stop; if the service is already running it
     * receives the new start intent.
     */
    public void call_notification_service() {

        Intent intent = new Intent(this, NotificationService.class);
        startService(intent);

    }

    /**
     * Removing pending callbacks first keeps a single timer chain. A delay of 0 runs the first
     * update on the next pass of the message queue rather than after a second.
     */
    public void start_timer() {

        mHandler.removeCallbacks(startTimer);
        mHandler.postDelayed(startTimer, 0);

    }

    /**
     * Pairs each project id with its latest time record id, sorts the pairs by that id's string
     * form in descending order and returns the project ids in that order. Collections.sort is
     * stable, so ties keep the input order. An empty input gives an empty list.
     */
    public ArrayList<String> sort_active_projects(ArrayList<String> active_list) {

        DBHelper mydb = new DBHelper(this);
        Log.d(TAG, "Running sort_active_projects()");

        ArrayList<List<String>> line_time_id_and_proj_id = new ArrayList<List<String>>();
        ArrayList<String> sub_array = new ArrayList<String>();
        ArrayList<String> final_list = new ArrayList<String>();

        int size = active_list.size();
        // Take list of projects and get the highest time id record
        for (int i = 0; i < active_list.size(); i++) {
            List<String> time_id_and_proj_id = new ArrayList<String>();
            Long time_record_id = mydb.getLastTimeRecord(Integer.parseInt(active_list.get(i)));
            time_id_and_proj_id.add(time_record_id.toString());
            time_id_and_proj_id.add(active_list.get(i));
            line_time_id_and_proj_id.add(time_id_and_proj_id);
        }

        Collections.sort(line_time_id_and_proj_id, new Comparator<List<String>>() {
            public int compare(List<String> sp1, List<String> sp2) {
                if (sp1.get(0).equals(sp2.get(0))) {
                    return 0;
                }
                return -1 * sp1.get(0).compareTo(sp2.get(0));

            }

        });

        for (int i = 0; i < line_time_id_and_proj_id.size(); i++) {

            final_list.add(line_time_id_and_proj_id.get(i).get(1));

        }

        return final_list;
    }

    /**
     * Reads each setting with its default and writes it back, so missing keys become explicit:
     * weekly and monthly summaries on, emails and backup off. The summaries are then scheduled,
     * and they read these same keys.
     */
    public void check_for_user_settings() {


        SharedPreferences private_prefs = getSharedPreferences(SETTINGS_NAME, 0);

        SharedPreferences.Editor editor = private_prefs.edit();

        Boolean weekly_summary = private_prefs.getBoolean("weekly_summary", true); // Current value is determined here
        Boolean weekly_email = private_prefs.getBoolean("weekly_email", false);

        Boolean monthly_summary = private_prefs.getBoolean("monthly_summary", true);
        Boolean monthly_email = private_prefs.getBoolean("monthly_email", false);

        Boolean google_backup = private_prefs.getBoolean("google_backup", false);

        editor.putBoolean("weekly_summary", weekly_summary);
        editor.putBoolean("weekly_email", weekly_email);
        editor.putBoolean("monthly_summary", monthly_summary);
        editor.putBoolean("monthly_email", monthly_email);
        editor.putBoolean("google_backup", google_backup);

        editor.commit();

        create_summary_notifications();


    }

    /**
     * Looks up the three tables and logs each result. Only entry_types is created here when
     * absent; for projects and timesheet the log line is all that is done.
     */
    public void check_for_user_tables() {

        Boolean open_db = false;

        Boolean table_exists = mydb.isTableExists("projects", open_db);
        String message;
        if (!table_exists) {
            message = "Projects Table : Creating";

        } else {
            message = "Projects Table : Exists";
        }

        Log.d(TAG, message);

        table_exists = mydb.isTableExists("timesheet", open_db);
        if (!table_exists) {
            message = "Timesheet Table : Creating";
        } else {
            message = "Timesheet Table : Exists";
        }
        Log.d(TAG, message);

        table_exists = mydb.isTableExists("entry_types", open_db);
        if (!table_exists) {
            message = "Entry_Types Table : Creating";
            mydb.createEntryTypesTable();
        } else {
            message = "Entry_Types Table : Exists";
        }
        Log.d(TAG, message);



    }

    /**
     * Opens the new timesheet dialog. Cancel closes it. Save with an empty name shows a toast and
     * leaves the dialog open; a non-empty name is stored, the list is redrawn and the dialog
     * closes.
     */
    public void launch_add_new_project() {

        int pop_up_width = RFHelper.get_screen_height(this);
        int pop_up_height = RFHelper.get_screen_width(this);

        String warning_message = getResources().getString(R.string.empty_timesheet_name);

        RelativeLayout add_timesheet_layout = (RelativeLayout) findViewById(R.id.add_timesheet_layout);
        LayoutInflater layoutInflater
                = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View popupView = layoutInflater.inflate(R.layout.add_new_timesheet, add_timesheet_layout);


        final Dialog dialog = new Dialog(this);
        dialog.setContentView(popupView);
        dialog.setTitle(R.string.add_new_timesheet);
        dialog.show();

        // The field is looked up in the dialog after setContentView, since the views belong to the
        // inflated popup.
        final EditText et_new_timesheet_name = (EditText) dialog.findViewById(R.id.et_new_timesheet);
        Button cancelButton = (Button) dialog.findViewById(R.id.add_timesheet_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "Clicked to cancel adding new account.. ");
                dialog.dismiss();

            }
        });

        Button saveButton = (Button) dialog.findViewById(R.id.add_timesheet_save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // Launch Warning if Name is Empty
                EditText timesheet_name = (EditText) dialog.findViewById(R.id.et_new_timesheet);

                if (timesheet_name.getText().toString().isEmpty()) {
                    // Launch Warning
                    Toast.makeText(MainActivity.this, warning_message, Toast.LENGTH_LONG).show();
                } else {

                    save_new_project(timesheet_name);

                    dialog.dismiss();
                }

            }
        });

        // Measuring with UNSPECIFIED gives each button its natural height. The taller height is
        // copied to the other button so the pair lines up, and equal heights leave both unchanged.
        popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int cancel_height = cancelButton.getMeasuredHeight();
        int save_height = saveButton.getMeasuredHeight();

        if (cancel_height > save_height) {
            saveButton.setHeight(cancel_height);
        } else if (save_height > cancel_height) {
            cancelButton.setHeight(save_height);
        }

    }

    /**
     * Builds a notification whose tap reopens this activity. For the weekly and monthly ids it
     * adds report_date and report_type as strings, which update_display parses to show that
     * period. The request code is the type, so the weekly and monthly intents are kept apart
     * instead of replacing each other's extras under FLAG_UPDATE_CURRENT.
     */
    private android.app.Notification getNotification(String content, Integer type, Long date) {
        Intent resultIntent = new Intent(this, MainActivity.class);

        if (type == WEEKLY_ID) {
            resultIntent.putExtra("report_date", date.toString());
            resultIntent.putExtra("report_type", type.toString());
        } else if (type == MONTHLY_ID) {
            resultIntent.putExtra("report_date", date.toString());
            resultIntent.putExtra("report_type", type.toString());
        }

        // FLAG_UPDATE_CURRENT keeps one PendingIntent per request code and replaces its extras
        // with the newest ones.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(this, type, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "notify_002");
        builder.setContentTitle("Scheduled Notification");
        builder.setContentText(content);
        builder.setSmallIcon(R.drawable.ic_launcher_foreground);
        builder.setContentIntent(resultPendingIntent);
        android.app.Notification notification = builder.build();
        notification.defaults = 0;   //No defaults, they make no sound
        notification.vibrate = new long[]{-1};
        return notification;
    }

    /**
     * trigger_time is an absolute wall-clock time in ms, as RTC_WAKEUP expects, not a delay.
     */
    private void scheduleNotification(android.app.Notification notification, Long trigger_time, int notification_id) {
        // The alarm broadcasts to NotificationPublisher with the built notification and its id as
        // extras, so the notification is posted when the alarm fires.
        Intent notificationIntent = new Intent(this, NotificationPublisher.class);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, notification_id);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, notification);
        // The request code is the notification id, so weekly and monthly alarms use separate
        // PendingIntents; FLAG_ONE_SHOT lets each be sent only once.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, notification_id, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, trigger_time, pendingIntent);

    }

    /**
     * Posts a timer-expired notification at trigger_time through the same NotificationPublisher
     * alarm path, with a tap that opens this activity without report extras.
     */
    private void scheduleTimer(Long trigger_time, int notification_id) {
        String content = getResources().getString(R.string.timer_has_expired);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);


        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle("Scheduled Notification");
        builder.setContentText(content);
        builder.setSmallIcon(R.drawable.ic_launcher_foreground);
        builder.setContentIntent(contentIntent);
        android.app.Notification notification = builder.build();
        notification.defaults = 0;   //No defaults, they make no sound
        notification.vibrate = new long[]{-1};


        Intent notificationIntent = new Intent(this, NotificationPublisher.class);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, notification_id);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, notification);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, notification_id, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, trigger_time, pendingIntent);

    }

    /**
     * For each summary that is enabled and has no stored date (weekly_date or monthly_date equal
     * to 0), schedules a notification for the start of the next period at 10:00, naming the period
     * just begun. It runs from check_for_user_settings, onResume and onRestart.
     */
    private void create_summary_notifications() {
        SharedPreferences private_prefs = getSharedPreferences(SETTINGS_NAME, 0);
        Calendar c = Calendar.getInstance();
        Calendar now = Calendar.getInstance();
        Resources res = getResources();


        Boolean weekly_summary = private_prefs.getBoolean("weekly_summary", true);
        Long weekly_date = private_prefs.getLong("weekly_date", 0);
        Boolean monthly_summary = private_prefs.getBoolean("monthly_summary", true);
        Long monthly_date = private_prefs.getLong("monthly_date", 0);


        if (weekly_summary && weekly_date == 0) {

            // The actual minimum of DAY_OF_WEEK is 1, Calendar.SUNDAY, so the anchor is this
            // week's Sunday at 10:00 whatever the locale's first weekday.
            c.set(Calendar.DAY_OF_WEEK, c.getActualMinimum(Calendar.DAY_OF_WEEK));
            c.set(Calendar.HOUR_OF_DAY, 10);
            c.set(Calendar.MINUTE, c.getActualMinimum(Calendar.MINUTE));
            c.set(Calendar.SECOND, c.getActualMinimum(Calendar.SECOND));
            Long start_week_time = c.getTimeInMillis();
            // Example: on a Wednesday, start_week_time is the previous Sunday at 10:00 and the
            // alarm is set for the following Sunday at 10:00.
            c.add(Calendar.WEEK_OF_YEAR, 1);
            c.set(Calendar.DAY_OF_WEEK, c.getActualMinimum(Calendar.DAY_OF_WEEK));
            c.set(Calendar.HOUR_OF_DAY, 10);
            c.set(Calendar.MINUTE, c.getActualMinimum(Calendar.MINUTE));
            c.set(Calendar.SECOND, c.getActualMinimum(Calendar.SECOND));

            Long notification_time = c.getTimeInMillis();

            String from = RFHelper.return_long_as_date(start_week_time, "M/d/yyyy");
            String notification_text = from + " : "+ res.getString(R.string.weekly_report);
            android.app.Notification notification = getNotification(notification_text, WEEKLY_ID, start_week_time);
            scheduleNotification(notification, notification_time, WEEKLY_ID);

        }
        // Example: midway through a month, start_month_time is the 1st of this month at 10:00 and
        // the alarm is set for the 1st of next month at 10:00; the text uses the month name.
        if (monthly_summary && monthly_date == 0) {

            now.set(Calendar.DAY_OF_MONTH, now.getActualMinimum(Calendar.DAY_OF_MONTH));
            now.set(Calendar.HOUR_OF_DAY, 10);
            now.set(Calendar.MINUTE, now.getActualMinimum(Calendar.MINUTE));
            now.set(Calendar.SECOND, now.getActualMinimum(Calendar.SECOND));
            Long start_month_time = now.getTimeInMillis();
            now.add(Calendar.MONTH, 1);
            now.set(Calendar.DAY_OF_MONTH, now.getActualMinimum(Calendar.DAY_OF_MONTH));
            now.set(Calendar.HOUR_OF_DAY, 10);
            now.set(Calendar.MINUTE, now.getActualMinimum(Calendar.MINUTE));
            now.set(Calendar.SECOND, now.getActualMinimum(Calendar.SECOND));

            Long notification_time = now.getTimeInMillis();
            String from = RFHelper.return_long_as_date(start_month_time, "MMMM");
            String notification_text = from + " : "+ res.getString(R.string.monthly_report);
            android.app.Notification notification = getNotification(notification_text, MONTHLY_ID, start_month_time);
            scheduleNotification(notification, notification_time, MONTHLY_ID);

        }

    }

    /**
     * Posts a status notification with the project name and its formatted time; a tap opens this
     * activity.
     */
    private void showNotification(String project_name, Long display_time) {
        // Invokes the system's notification service
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Defines a Custom Layout for the notification
        RemoteViews notificationView = new RemoteViews(getPackageName(), R.layout.notification_layout);

        Intent resultIntent = new Intent(this, MainActivity.class);


        // Creates the PendingIntent
        PendingIntent notifyPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        String message = project_name + " - " + RFHelper.convert_long_to_time_string(display_time, false);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_projecttime_logo_72x72_color_w_trans)
                .setTicker(project_name)
                .setAutoCancel(true)
                .setContentIntent(notifyPendingIntent)
                .setContentTitle("ProjectTime")
                .setContentText(message);


        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification notification = builder.build();
        // FLAG_NO_CLEAR keeps the notification from being removed by clear-all; defaults of 0 mean
        // no default sound, light or vibration.
        notification.flags |= android.app.Notification.FLAG_NO_CLEAR;
        notification.defaults = 0;
        notification.vibrate = new long[]{-1};

        // On Android 8 and later a channel must exist before notifying, so notify_003 is created
        // at low importance; creating an existing channel again is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "notify_003";

            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_LOW);

            mNotificationManager.createNotificationChannel(channel);
        }

        // Posting with fixed id 0 replaces the previous notification of this kind instead of
        // stacking.
        mNotificationManager.notify(0, notification);

    }

    /**
     * Stores the name from the dialog field as a new project and redraws so the row appears. The
     * caller has already rejected empty names.
     */
    public void save_new_project(EditText et_new_project) {

        String proj_name = et_new_project.getText().toString();
        mydb.insertProject(proj_name);
        update_display(display_mode);

    }

    /**
     * Opens TimeKeepingActivity with the view's tag as the project_id extra. A view without a tag
     * opens nothing.
     */
    public void launch_time_keeping(View v) {

        String tag = "";
        Boolean tag_empty = true;

        if (v.getTag() != null) {

            tag = v.getTag().toString();
            tag_empty = false;

        } else {

            tag = "NO TAG FOUND.....";

        }

        if (!tag_empty) {
            Intent intent = new Intent(this, TimeKeepingActivity.class);
            intent.putExtra("project_id", tag);
            startActivity(intent);


        }


    }

    /**
     * Runs after onCreate and after each return to the screen. It reloads the saved mode, may load
     * an interstitial, redraws, which restarts the timer onPause stopped, and reschedules the
     * summaries.
     */
    @Override
    protected void onResume() {

        super.onResume();

        SharedPreferences private_prefs = getSharedPreferences(PREFS_NAME, 0);
        display_mode = private_prefs.getInt("main_list_mode", LIST_MODE);



        load_interstitial_ad();

        update_display(display_mode);
        create_summary_notifications();

    }

    /**
     * onStart and onResume follow onRestart, so after a restart this sequence runs and then
     * onResume runs it again.
     */
    @Override
    protected void onRestart() {

        super.onRestart();


        SharedPreferences private_prefs = getSharedPreferences(PREFS_NAME, 0);
        display_mode = private_prefs.getInt("main_list_mode", LIST_MODE);

        load_interstitial_ad();


        update_display(display_mode);
        create_summary_notifications();
    }

    /**
     * Stops the once-a-second updates while the screen is not in the foreground; the redraw in
     * onResume starts them again.
     */
    @Override
    protected void onPause() {
        super.onPause();

        mHandler.removeCallbacks(startTimer);

    }


    /**
     * Builds the tappable red label for the current period, which starts at date_start_time or at
     * today when that is 0. Start and end are computed as in time_frame_projects. The text is the
     * day for grouping 1, "start - end" for 2, "Month yyyy" for 3 and the year for 4. Tapping the
     * label opens the date picker.
     */
    public RelativeLayout create_date_row(int row_id) {
        Calendar c = Calendar.getInstance();


        int g_id = gGrouping_selection;
        Long beginning = 0L;
        Long ending = 0L;
        String text_to_add = "";
        String format = "";

        RelativeLayout spinner_date_layout = new RelativeLayout(this);

        if (date_start_time > 0) {
            c.setTimeInMillis(date_start_time);
        }

        // Grouping 1 keeps the day itself and only resets the time; week uses the locale's first
        // weekday, month day 1 and year day 1.
        if (g_id == 2) {
            c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
        } else if (g_id == 3) {
            c.set(Calendar.DAY_OF_MONTH, c.getActualMinimum(Calendar.DAY_OF_MONTH));
        } else if (g_id == 4) {
            c.set(Calendar.DAY_OF_YEAR, c.getActualMinimum(Calendar.DAY_OF_YEAR));
        }
        c.set(Calendar.HOUR_OF_DAY, c.getActualMinimum(Calendar.HOUR_OF_DAY));
        c.set(Calendar.MINUTE, c.getActualMinimum(Calendar.MINUTE));
        c.set(Calendar.SECOND, c.getActualMinimum(Calendar.SECOND));
        beginning = c.getTimeInMillis();

        // A week ends six days after its first day, so a week starting on a Sunday ends on the
        // following Saturday.
        if (g_id == 2) {
            c.add(Calendar.DAY_OF_MONTH, 6);
        } else if (g_id == 3) {
            c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        } else if (g_id == 4) {
            c.set(Calendar.DAY_OF_YEAR, c.getActualMaximum(Calendar.DAY_OF_YEAR));
        }

        c.set(Calendar.HOUR_OF_DAY, c.getActualMaximum(Calendar.HOUR_OF_DAY));
        c.set(Calendar.MINUTE, c.getActualMaximum(Calendar.MINUTE));
        c.set(Calendar.MILLISECOND, c.getActualMaximum(Calendar.MILLISECOND));
        ending = c.getTimeInMillis();

        if (g_id == 1) {
            format = "M/d/yyyy";
            text_to_add = RFHelper.return_long_as_date(beginning, format);
        } else if (g_id == 2) {
            format = "M/d/yyyy";
            text_to_add = RFHelper.return_long_as_date(beginning, format) + " - " + RFHelper.return_long_as_date(ending, format);
        } else if (g_id == 3) {
            format = "MMMM yyyy";
            text_to_add = RFHelper.return_long_as_date(beginning, format);
        } else if (g_id == 4) {
            format = "yyyy";
            text_to_add = RFHelper.return_long_as_date(beginning, format);
        }


        TextView date_text = new TextView(this);
        date_text.setText(text_to_add);

        // The label's id is the passed row id + 1 (301 in update_display), recorded so showDate
        // can update it.
        int new_id = row_id + 1;
        date_text.setId(new_id);
        date_view_id = new_id;
        date_text.setTextSize(textsize_large);
        date_text.setTextColor(Color.RED);
        date_text.setGravity(Gravity.CENTER);
        date_text.setPadding(pad, pad, pad, pad);

        RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        rParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rParams.addRule(RelativeLayout.CENTER_VERTICAL);
        rParams.setMargins(margin, margin, margin, margin);

        dateView = date_text;

        date_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDate();

            }
        });

        spinner_date_layout.addView(date_text, rParams);

        return spinner_date_layout;

    }

    /**
     * showDialog builds the dialog through onCreateDialog on first use and reuses the managed
     * instance afterwards.
     */
    public void setDate() {
        showDialog(999);
    }

    /**
     * Only id 999 is known, returning a date picker seeded from the dp_ fields; any other id
     * yields null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        if (id == 999) {
            return new DatePickerDialog(this, myDateListener, dp_year, dp_month, dp_day);
        }

        return null;

    }

    /**
     * Turns the picked date into the start of its period for the current grouping. It stores that
     * as date_start_time and the picked date in the dp_ fields, formats a label the way
     * create_date_row does, and hands it to showDate, which redraws so the list and charts use the
     * new period.
     */
    private DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {


            Calendar temp_cal = Calendar.getInstance();
            Long start_time = 0L;
            Long end_time = 0L;

            int g_id = gGrouping_selection; //position of spinner


            temp_cal.set(Calendar.YEAR, year);
            temp_cal.set(Calendar.MONTH, month);
            temp_cal.set(Calendar.DAY_OF_MONTH, day);
            // Recomputes the week fields for the picked date, so the week start below is taken
            // in the picked date's week rather than in today's week of the month.
            temp_cal.getTimeInMillis();


            // Find beginning of timeframe
            if (g_id == 2) {
                // For a week the date moves back to the locale's first weekday within the picked
                // date's week.
                temp_cal.set(Calendar.DAY_OF_WEEK, temp_cal.getFirstDayOfWeek());
            } else if (g_id == 3) {
                temp_cal.set(Calendar.DAY_OF_MONTH, temp_cal.getActualMinimum(Calendar.DAY_OF_MONTH));
            } else if (g_id == 4) {
                temp_cal.set(Calendar.DAY_OF_YEAR, temp_cal.getActualMinimum(Calendar.DAY_OF_YEAR));
            }

            temp_cal.set(Calendar.HOUR_OF_DAY, temp_cal.getActualMinimum(Calendar.HOUR_OF_DAY));
            temp_cal.set(Calendar.MINUTE, temp_cal.getActualMinimum(Calendar.MINUTE));
            temp_cal.set(Calendar.SECOND, temp_cal.getActualMinimum(Calendar.SECOND));
            start_time = temp_cal.getTimeInMillis();
            // Saving the period start, not the picked day, means later rebuilds compute the same
            // period again.
            date_start_time = temp_cal.getTimeInMillis();

            // Save years, month and day
            dp_year = year;
            dp_month = month;
            dp_day = day;

            // Find end of timeframe
            if (g_id == 2) {
                temp_cal.add(Calendar.DAY_OF_MONTH, 6);
            } else if (g_id == 3) {
                temp_cal.set(Calendar.DAY_OF_MONTH, temp_cal.getActualMaximum(Calendar.DAY_OF_MONTH));
            } else if (g_id == 4) {
                temp_cal.set(Calendar.DAY_OF_YEAR, temp_cal.getActualMaximum(Calendar.DAY_OF_YEAR));
            }
            // The end time is used only for the week label, which shows the day alone, so the time
            // of day is not significant here.
            temp_cal.set(Calendar.HOUR_OF_DAY, 0);
            temp_cal.set(Calendar.MINUTE, 0);
            temp_cal.set(Calendar.SECOND, 1);
            end_time = temp_cal.getTimeInMillis();



            String date_string = "";
            if (g_id == 1) {
                String format = "M/d/yyyy";
                date_string = RFHelper.return_long_as_date(start_time, format);
            } else if (g_id == 2) {
                String format = "M/d/yyyy";
                date_string = RFHelper.return_long_as_date(start_time, format) + " - " + RFHelper.return_long_as_date(end_time, format);
            } else if (g_id == 3) {
                String format = "MMMM yyyy";
                date_string = RFHelper.return_long_as_date(start_time, format);
            } else if (g_id == 4) {
                String format = "yyyy";
                date_string = RFHelper.return_long_as_date(start_time, format);
            }


            showDate(date_string); // Also Calls update_display()


        }
    };

    /**
     * Updates the current date label and redraws. It is reached only from the picker, which opens
     * from that label, so a date row with date_view_id exists.
     */
    private void showDate(String date) {

        TextView date_text = (TextView) findViewById(date_view_id);
        date_text.setText(date);

        update_display(display_mode);

    }

    /**
     * Filters the given project ids to the period from gGrouping_selection and date_start_time.
     * Each project's total comes from DBHelper.getTimeTotal. Based on request, it returns either
     * the kept ids or their durations as strings, in input order. Example with grouping 3 in some
     * month: the range runs from day 1 at 00:00:00.000 to the last day at 23:59:59.999, and a
     * project with 0 ms that month is left out.
     */
    public ArrayList<String> time_frame_projects(ArrayList<String> ids, int request) {

        DBHelper mydb = new DBHelper(this);
        int size = ids.size();
        ArrayList<String> time_frame_list = new ArrayList<String>();

        int g_id = 0;
        Long timeframe_start_date = 0L;
        Long timeframe_end_date = 0L;

        Calendar temp_cal = Calendar.getInstance();

        g_id = gGrouping_selection;

        // 0 means no chosen date, so the period is taken around the current time.
        if (date_start_time > 0) {
            temp_cal.setTimeInMillis(date_start_time);
        }


        // Get Timeline for Current Times

        if (g_id == 2) {
            temp_cal.set(Calendar.DAY_OF_WEEK, temp_cal.getFirstDayOfWeek());
        } else if (g_id == 3) {
            temp_cal.set(Calendar.DAY_OF_MONTH, temp_cal.getActualMinimum(Calendar.DAY_OF_MONTH));
        } else if (g_id == 4) {
            temp_cal.set(Calendar.DAY_OF_YEAR, temp_cal.getActualMinimum(Calendar.DAY_OF_YEAR));
        }
        temp_cal.set(Calendar.HOUR_OF_DAY, temp_cal.getActualMinimum(Calendar.HOUR_OF_DAY));
        temp_cal.set(Calendar.MINUTE, temp_cal.getActualMinimum(Calendar.MINUTE));
        temp_cal.set(Calendar.SECOND, temp_cal.getActualMinimum(Calendar.SECOND));
        timeframe_start_date = temp_cal.getTimeInMillis();

        if (g_id == 2) {
            temp_cal.add(Calendar.DAY_OF_MONTH, 6);
        } else if (g_id == 3) {
            temp_cal.set(Calendar.DAY_OF_MONTH, temp_cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        } else if (g_id == 4) {
            temp_cal.set(Calendar.DAY_OF_YEAR, temp_cal.getActualMaximum(Calendar.DAY_OF_YEAR));
        }
        temp_cal.set(Calendar.HOUR_OF_DAY, temp_cal.getActualMaximum(Calendar.HOUR_OF_DAY));
        temp_cal.set(Calendar.MINUTE, temp_cal.getActualMaximum(Calendar.MINUTE));
        temp_cal.set(Calendar.SECOND, temp_cal.getActualMaximum(Calendar.SECOND));
        temp_cal.set(Calendar.MILLISECOND, temp_cal.getActualMaximum(Calendar.MILLISECOND));
        timeframe_end_date = temp_cal.getTimeInMillis();


        for (int i = 0; i < size; i++) {
            Long temp_date = 0L;
            Integer proj_id = Integer.parseInt(ids.get(i));

            // With no grouping, the call passes true as the last argument. List mode keeps every
            // project, even with zero time, while the chart modes keep only positive totals.
            if (g_id == 0) {
                // No grouping: in list mode every timesheet is shown

                Long proj_duration = mydb.getTimeTotal(proj_id, timeframe_start_date, timeframe_end_date, true);

                if (display_mode == LIST_MODE || proj_duration > 0) {

                    if (request == PROJECT_IDS) {
                        time_frame_list.add(proj_id.toString());
                    } else {
                        time_frame_list.add(proj_duration.toString());
                    }

                }

            } else {

                // With a period chosen, only projects with time inside it are kept, in every
                // display mode.
                Long proj_duration = mydb.getTimeTotal(proj_id, timeframe_start_date, timeframe_end_date, false);
                if (proj_duration > 0) {
                    // include in set
                    if (request == PROJECT_IDS) {
                        time_frame_list.add(proj_id.toString());
                    } else {
                        time_frame_list.add(proj_duration.toString());
                    }
                }

            }



        }



        return time_frame_list;
    }

    /**
     * Runs right after a start or stop has been recorded, so the latest time record for the
     * project is the one just opened or closed. A stop preloads that record's notes (index 2) and
     * entry type (index 4); a start begins empty with type 0. Cancel and Save both honour the
     * do-not-show checkbox, close the dialog and redraw; only Save writes notes and type.
     */
    public void launch_add_notes_popup(View v, int save_proj_id, int type) {

        mydb = new DBHelper(this);
        int line_id = mydb.getLastTimeRecordId(save_proj_id);

        String notes_value = "";
        int entry_type = 0;
        if (type == RFHelper.STOP_TIMESTAMP) {

            ArrayList<String> array = mydb.getTimeData(line_id);
            notes_value = array.get(2);
            String temp_string = array.get(4);
            // A null or empty stored type falls back to 0, the first spinner item.
            if (temp_string != null && temp_string.length() > 0) {
                entry_type = Integer.parseInt(temp_string);
            }

        }



        int pop_up_width = RFHelper.get_screen_height(this);
        int pop_up_height = RFHelper.get_screen_width(this);

        // Create Adapter with Entry Types
        ArrayList<String> et_string_list = mydb.getEntryTypes();
        final String[] et_string_array = new String[et_string_list.size()];
        et_string_list.toArray(et_string_array);

        Log.d(TAG,"Length of entry type array = "+et_string_list.size());

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getBaseContext().getApplicationContext(), android.R.layout.simple_spinner_item, et_string_array);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Kept from the clicked view's root, though the dialog below uses its own inflated popup.
        final View targetView_copy = v.getRootView();

        // Must manually create the pop up layout so it had the dialog view to bind to
        RelativeLayout add_notes_layout = (RelativeLayout) findViewById(R.id.add_notes_layout);
        LayoutInflater layoutInflater
                = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View popupView = layoutInflater.inflate(R.layout.add_notes_popup, add_notes_layout);

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(popupView);
        dialog.setTitle(R.string.add_timesheet_notes);
        dialog.show();

        Spinner spinner_entry_types = (Spinner) popupView.findViewById(R.id.entry_type_spinner);
        spinner_entry_types.setAdapter(adapter);
        // The stored entry type is a spinner position, because Save writes
        // getSelectedItemPosition, so it restores directly.
        spinner_entry_types.setSelection(entry_type);

        final EditText et_add_notes = (EditText) popupView.findViewById(R.id.et_add_notes);
        if (type == RFHelper.STOP_TIMESTAMP && notes_value != null) {

            et_add_notes.setText(notes_value);

            // Puts the cursor after the existing notes so typing appends.
            if (notes_value.length() > 0) {
                et_add_notes.setSelection(notes_value.length());
            }

        }

        Button cancelButton = (Button) popupView.findViewById(R.id.add_notes_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the checkbox is checked, stop showing this popup for the timesheet

                CheckBox disable_popup_checkbox1 = (CheckBox) popupView.findViewById(R.id.add_notes_cb1);
                // A checked box stores false under ADD_NOTES_DIALOG, so from the next redraw this
                // project's start and stop skip the popup.
                if (disable_popup_checkbox1.isChecked()) {
                    set_project_prefs(save_proj_id, ADD_NOTES_DIALOG, "false", BOOL);
                }

                dialog.dismiss();
                update_display(display_mode);
            }
        });

        Button saveButton = (Button) popupView.findViewById(R.id.add_notes_save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save notes entry
                EditText notes_entry = (EditText) popupView.findViewById(R.id.et_add_notes);
                String notes_entry_string = notes_entry.getText().toString();
                Spinner spinner_entry_types = (Spinner) popupView.findViewById(R.id.entry_type_spinner);
                Integer entry_type_selection = spinner_entry_types.getSelectedItemPosition();

                // Check if Skip checkbox was checked

                CheckBox disable_popup_checkbox1 = (CheckBox) popupView.findViewById(R.id.add_notes_cb1);
                if (disable_popup_checkbox1.isChecked()) {
                    set_project_prefs(save_proj_id, ADD_NOTES_DIALOG, "false", BOOL);
                }

                dialog.dismiss();
                // Saves to the record found when the popup opened, along with the spinner position
                // as the entry type.
                save_new_notes(line_id, notes_entry_string, entry_type_selection);

                update_display(display_mode);
            }
        });

        popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        int cancel_height = cancelButton.getMeasuredHeight();
        int save_height = saveButton.getMeasuredHeight();

        if (cancel_height > save_height) {
            saveButton.setHeight(cancel_height);
        } else if (save_height > cancel_height) {
            cancelButton.setHeight(save_height);
        }


    }

    /**
     * Writes notes and entry type to the time record with this id through a fresh helper.
     */
    public void save_new_notes(int line_id, String notes_value, Integer entry_type) {
        mydb = new DBHelper(this);
        mydb.addNotesToTime(line_id, notes_value, entry_type);
    }

    /**
     * Does not remove the project's preference file; it sets ADD_NOTES_DIALOG back to true, the
     * same value get_add_notes_prefs returns when the key is absent.
     */
    public void delete_project_prefs(String project_id_in) {
        SharedPreferences prefs = getSharedPreferences("ProjectPrefs_" + project_id_in, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor = editor.putBoolean(ADD_NOTES_DIALOG, true);
        editor.commit();
    }

    /**
     * Stores a string value in the project's own preference file after parsing it by type code.
     * ("false", BOOL) stores false, and Boolean.parseBoolean turns anything but "true" (any case)
     * into false. A non-numeric value with INT or LG throws NumberFormatException, and an unknown
     * type code commits nothing.
     */
    public void set_project_prefs(int project_id_in, String pref_key, String pref_value, int type) {
        Boolean problem = false;

        SharedPreferences prefs = getSharedPreferences("ProjectPrefs_" + project_id_in, 0);
        SharedPreferences.Editor editor = prefs.edit();

        if (type == INT) {
            editor = editor.putInt(pref_key, Integer.parseInt(pref_value));
        } else if (type == STR) {
            editor = editor.putString(pref_key, pref_value);
        } else if (type == BOOL) {
            editor = editor.putBoolean(pref_key, Boolean.parseBoolean(pref_value));
        } else if (type == LG) {
            editor = editor.putLong(pref_key, Long.parseLong(pref_value));
        } else {
            // Problem
            problem = true;
        }

        if (!problem) {
            editor.commit();
        }
    }

    /**
     * Defaults to true, so projects with no saved choice show the notes popup.
     */
    public Boolean get_add_notes_prefs(int project_id_in) {

        SharedPreferences prefs = getSharedPreferences("ProjectPrefs_" + project_id_in, 0);
        Boolean add_notes = prefs.getBoolean(ADD_NOTES_DIALOG, true);

        return add_notes;
    }

    /**
     * Adds an INT entry_type column to timesheet when missing; once present, later launches only
     * log that it exists.
     */
    private void update_db_if_needed() {
        Boolean column_exists = false;

        column_exists = mydb.columnExists("timesheet", "entry_type");
        if (column_exists) {
            Log.d(TAG,"entry_type column exists in timesheet table");
        } else {
            mydb.addColumn("timesheet", "entry_type", "INT");
        }

    }

}
