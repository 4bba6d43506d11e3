/*
 * Builds, entirely in code, a form for adding a time record to a project: start and stop rows, a
 * derived duration, an entry type spinner, a notes field and an add button. onCreate reads the
 * project id from the intent extras, sets up the toolbar and sets start and stop to the current
 * time before create_table draws the form into the layout's scroll view. Tapping a start or stop
 * value sets edit_time to 1 or 2 and runs a chain: date dialog 999, then time dialog 998, then
 * showDate, which writes the picked moment into start_time or stop_time and calls create_table
 * again. The year, month, day, hour, minute and calendar fields are shared state across that
 * chain, and showDate copies notes and entry type out of their views before rebuilding so they are
 * not lost. The add button reads those two views by their fixed ids, passes all values to
 * DBHelper.modifyTimeEntry and closes the activity.
 */
package com.dallerex.projecttime;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;

/* The purpose of this activity is to manually add a time record to a project.
 */

public class new_time_record_activity extends AppCompatActivity {
    /**
     * Log tag for every Log.d call in this activity; it is taken from edit_time_record_activity's
     * simple name, so log lines appear under that name.
     */
    private static final String TAG = com.dallerex.projecttime.edit_time_record_activity.class.getSimpleName();   //For logging

    /**
     * The value TextView the current picker chain was opened from; set in setDate and handed on to
     * setTime by the date listener.
     */
    private TextView dateView;

    // date and time
    private int year,month,day,hour,minute;

    /**
     * setDate replaces this with a fresh instance loaded from the edited time, and showDate then
     * overwrites only year, month, day, hour and minute on it, so seconds and milliseconds of the
     * old value carry over.
     */
    private Calendar calendar = Calendar.getInstance();

    Long start_time = Long.valueOf(0);      //Start Time in Long (i.e. time in milliseconds from New Year 1970)
    Long stop_time = Long.valueOf(0);       // Stop Time in Long (i.e. time in milliseconds from New Year 1970)
    /**
     * Derived in create_table as stop_time minus start_time, in milliseconds; for example start
     * 1,000,000 and stop 4,600,000 give 3,600,000.
     */
    Long duration = Long.valueOf(0);
    /**
     * Kept in a field so a rebuild of the form can put the typed notes back; save_new_timerecord
     * refreshes it from the view before saving.
     */
    String time_notes = "";
    /**
     * A position in the spinner's list (0 is the first entry), used to preselect the spinner and
     * as the value saved.
     */
    Integer entry_type = 0;
    /**
     * Which time the open picker chain edits: 1 for start, 2 for stop; showDate leaves both times
     * alone for any other value.
     */
    int edit_time = 0;
    /**
     * Passed to modifyTimeEntry as the record id; nothing in this activity changes it from 0.
     */
    int time_id = 0;

    /**
     * Created anew in create_table and again in save_new_timerecord.
     */
    DBHelper mydb;                          //Use for SQLite IO

    /**
     * Stays -1 unless read from the extras; a negative value after parsing makes onCreate call
     * finish.
     */
    Integer project_id;
    /**
     * Text sizes loaded from integer resources; setTextSize takes them as scaled pixels.
     */
    int textsize_small;
    int textsize_normal;
    int textsize_large;
    int list_line;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must hold the add_timekeeping_toolbar toolbar and the
        // add_timekeeping_scroller scroll view, both looked up by id later.
        setContentView(R.layout.new_time_record_activity);

        Resources my_resources = getResources();
        textsize_small = my_resources.getInteger(R.integer.textsize_small);
        textsize_normal = my_resources.getInteger(R.integer.textsize_normal);
        textsize_large = my_resources.getInteger(R.integer.textsize_large);
        list_line = 30;

        // If no extras arrive this -1 stays and neither the toolbar nor the form is built.
        project_id = -1;

        //Get projectid from previous activity
        Bundle extras = getIntent().getExtras();
        if (extras !=null)
        {
            String value = extras.getString("project_id"); //obtaining data
            String message = "Imported from previous activity = " + value;
            // Integer.parseInt throws if the extra is missing or not a decimal number, so callers
            // must pass project_id as a numeric string.
            project_id = Integer.parseInt(value);
            Log.d(TAG,message);

            // The toolbar is set up before the id check, so it is in place even on the finish
            // path.
            init_toolbar();

// Reminder : -1 indicates Invalid Project ID
            if ( project_id < 0 )
            {
                Log.d(TAG,"Invalid Project ID. Closing new_time_record_activity");
                finish();
            }

            // Start and stop begin at the same instant, so the first form shows a zero duration as
            // the placeholder.
            start_time = calendar.getTimeInMillis();    //Initialize start_time to current time in millis
            stop_time = start_time;
            // create_table needs start_time and stop_time set first, because it derives the
            // duration and the row texts from them.
            create_table(); //Build the entry form on screen

        }
    }

    /**
     * Installs the layout's toolbar as the action bar, with white title text and a back arrow that
     * closes the activity without saving.
     */
    public void init_toolbar() {
        Resources my_resources = getResources();

        Toolbar toolbar = (Toolbar) this.findViewById(R.id.add_timekeeping_toolbar);
        this.setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);

        Drawable back_icon = my_resources.getDrawable(R.drawable.ic_arrow_back_black_18dp);
        // mutate() gives this drawable its own state, so the color filter below does not tint
        // other uses of the same icon resource.
        back_icon.mutate();
        // The multiply part zeroes each color channel and the add part then raises it to full, so
        // the icon's visible pixels become white to match the title.
        back_icon.setColorFilter(new LightingColorFilter(0xFF000000,0xFFFFFFFF));   //Change color
        toolbar.setTitle(R.string.add_timerecord);
        toolbar.setNavigationIcon(back_icon);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without calling save_new_timerecord, so nothing is written.
                new_time_record_activity.this.finish();
            }
        });
    }

    /**
     * Builds the whole form from the current field values, replacing whatever the scroll view
     * held; it runs once from onCreate and again after each picked date and time. Six rows are
     * stacked in a RelativeLayout: each row id is a multiple of 100 and each row below the first
     * is placed BELOW the id 100 lower, so the stop row 200 sits under the start row 100. Value
     * views take ids such as 402 and 502, which showDate and save_new_timerecord look up, so these
     * ids must stay as they are.
     */
    public void create_table() {
        Log.d(TAG,"Running create_table()");
        // A new helper for each build; getEntryTypes below reads the spinner entries through it.
        mydb = new DBHelper(this);

        EditText editor = new EditText(this);
        int padding = RFHelper.convert_to_px(8,this);
        int padding_large = RFHelper.convert_to_px(25,this);
        int padding_small = RFHelper.convert_to_px(8,this);
        int border_background = Color.parseColor("#e6e6e6"); //Layout background color
        int list_background1 = Color.parseColor("#a6a6a6");
        int border_color = Color.parseColor("#cccccc");
        // Label column takes 40% and the notes field 55% of the display width, as computed by
        // RFHelper.
        int left_width = RFHelper.percent_of_display_width(0.40f,this);
        int right_width = RFHelper.percent_of_display_width(0.55f,this);

        // One background drawable object is shared by the start, stop, duration, type and notes
        // rows.
        GradientDrawable border_bg = BorderDrawer.backgroundBorder(border_color,border_background
                ,22, RFHelper.convert_to_px(2,this));
        int text_cursor_width = 2;
        text_cursor_width = RFHelper.convert_to_px(text_cursor_width,this);

        int margin = 5; //Set view margin
        margin = RFHelper.convert_to_px(margin,this);

        // For example, a start and stop 90 minutes apart give 5,400,000 ms.
        duration = stop_time - start_time;

        if (stop_time == 0) {duration = Long.valueOf(0);} //prevents negative duration in case start time != 0 and stop time == 0

        Long cur_time = start_time;

        Long last_time = stop_time;

        Toolbar toolbar = (Toolbar) findViewById(R.id.add_timekeeping_toolbar);
        toolbar.setTitle(R.string.add_timerecord);                  //Reset title to previous title

        ScrollView total_scroller = new ScrollView(this);

        total_scroller = (ScrollView) findViewById(R.id.add_timekeeping_scroller);
        // Clearing first is what lets a rebuild replace the old form; a ScrollView accepts only
        // one child, so the addView at the end would throw otherwise.
        total_scroller.removeAllViews();
        String background_color = "#dbf0ff";
        total_scroller.setBackgroundColor(Color.parseColor(background_color));

        RelativeLayout outer_layout = new RelativeLayout(this);
        RelativeLayout.LayoutParams layout_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams params_left;

        //********** Start Time Row **********
        int row_top = 100;
        RelativeLayout start_row = new RelativeLayout(this);
        RelativeLayout.LayoutParams start_row_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Row id 100 is the anchor the stop row's BELOW rule points at.
        start_row.setId(row_top);
        start_row.setBackgroundDrawable(border_bg);

// start_row field view
        int view_id = 101;
        TextView start_view = new TextView(this);
        start_view.setId(view_id);
        start_view.setText(R.string.Start);
        start_view.setTextSize(textsize_large);
        start_view.setTextColor(Color.BLACK);
        start_view.setGravity(Gravity.LEFT);
        start_view.setWidth(left_width);
        start_view.setPadding(padding,padding,padding,padding);

        params_left = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        params_left.addRule(RelativeLayout.CENTER_VERTICAL);
        params_left.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        start_row.addView(start_view,params_left);

// start_row value view
        DatePicker date_picker = new DatePicker(this);

        int right_align = RelativeLayout.ALIGN_PARENT_RIGHT;

        view_id = 102;
        TextView time_start_view = new TextView(this);
        time_start_view.setId(view_id);
        // The pattern gives month/day/year with a 12-hour clock and an AM/PM marker.
        time_start_view.setText(RFHelper.return_long_as_date(start_time,"M/d/yyyy hh:mm a"));
        time_start_view.setTextSize(textsize_normal);
        time_start_view.setTextColor(Color.BLACK);
        time_start_view.setGravity(Gravity.LEFT);
        time_start_view.setPadding(padding,padding,padding,padding);

        // A final copy lets the anonymous listener refer to this view.
        final TextView start_view_launch = time_start_view;
        start_view_launch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // edit_time tells showDate, at the end of the dialog chain, which field to
                // overwrite; start_time is read at tap time, so the pickers open on the latest
                // value.
                edit_time = 1;
                launch_date_picker( start_time, start_view_launch);

            }
        });

        RelativeLayout.LayoutParams params_right;
        params_right = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT ,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params_right.addRule(RelativeLayout.CENTER_VERTICAL);
        params_right.addRule(right_align);
        params_right.setMargins(padding,padding,padding,padding);
        start_row.addView(time_start_view,params_right);


// set row position and margin
        start_row_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        start_row_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        start_row_params.setMargins(margin,margin,margin,margin);
        outer_layout.addView(start_row,start_row_params);

        //********** Stop Time Row **********
        row_top = 200;
        RelativeLayout stop_row = new RelativeLayout(this);
        RelativeLayout.LayoutParams stop_row_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        stop_row.setId(row_top);
        stop_row.setBackgroundDrawable(border_bg);

// first field view
        view_id = 201;
        TextView stop_view = new TextView(this);
        stop_view.setId(view_id);
        stop_view.setText(R.string.Stop);
        stop_view.setTextSize(textsize_large);
        stop_view.setTextColor(Color.BLACK);
        stop_view.setGravity(Gravity.LEFT);
        stop_view.setWidth(left_width);
        stop_view.setPadding(padding,padding,padding,padding);

        params_left = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        params_left.addRule(RelativeLayout.CENTER_VERTICAL);
        params_left.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        stop_row.addView(stop_view,params_left);

// first value view
        view_id = 202;
        TextView time_stop_view = new TextView(this);
        time_stop_view.setId(view_id);

        // A stop of 0 shows a placeholder instead of a date at the epoch.
        if (stop_time != 0 ) {
            time_stop_view.setText(RFHelper.return_long_as_date(stop_time,"M/d/yyyy hh:mm a"));
        }
        else {
            time_stop_view.setText("--/--/---- --:--");
        }

        time_stop_view.setTextSize(textsize_normal);
        time_stop_view.setTextColor(Color.BLACK);
        time_stop_view.setGravity(Gravity.LEFT);
        time_stop_view.setPadding(padding,padding,padding,padding);

        final TextView stop_view_launch = time_stop_view;
        stop_view_launch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same chain as the start row, but showDate will write the result into stop_time.
                edit_time = 2;
                launch_date_picker( stop_time, stop_view_launch);

            }
        });

        params_right = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT ,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params_right.addRule(RelativeLayout.CENTER_VERTICAL);
        params_right.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params_right.setMargins(padding,padding,padding,padding);
        stop_row.addView(time_stop_view,params_right);


        // set row position and margin
        stop_row_params.addRule(RelativeLayout.BELOW,(row_top- 100));
        stop_row_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        stop_row_params.setMargins(margin,margin,margin,margin);
        outer_layout.addView(stop_row,stop_row_params);

//********** Duration Row **********
        row_top = 300;
        RelativeLayout duration_row = new RelativeLayout(this);
        RelativeLayout.LayoutParams duration_row_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        duration_row.setId(row_top);
        duration_row.setBackgroundDrawable(border_bg);

// first field view
        view_id = 301;
        TextView duration_view = new TextView(this);
        duration_view.setId(view_id);
        duration_view.setText(R.string.Duration);
        duration_view.setTextSize(textsize_large);
        duration_view.setTextColor(Color.BLACK);
        duration_view.setGravity(Gravity.LEFT);
        duration_view.setWidth(left_width);
        duration_view.setPadding(padding,padding,padding,padding);

        params_left = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        params_left.addRule(RelativeLayout.CENTER_VERTICAL);
        params_left.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        duration_row.addView(duration_view,params_left);

// first value view
        view_id = 302;
        TextView time_duration_view = new TextView(this);
        time_duration_view.setId(view_id);
        // Equal start and stop, as right after onCreate, give 0 here and show the placeholder.
        if (duration == 0 ) {
            time_duration_view.setText("--:--:--");
        }
        else {
            time_duration_view.setText(RFHelper.convert_long_to_time_string(duration, false));
        }
        time_duration_view.setTextSize(textsize_normal);
        time_duration_view.setTextColor(Color.BLACK);
        time_duration_view.setGravity(Gravity.LEFT);
        time_duration_view.setPadding(padding,padding,padding,padding);

        params_right = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT ,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params_right.addRule(RelativeLayout.CENTER_VERTICAL);
        params_right.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params_right.setMargins(padding,padding,padding,padding);
        duration_row.addView(time_duration_view,params_right);


        // set row position and margin
        duration_row_params.addRule(RelativeLayout.BELOW,(row_top- 100));
        duration_row_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        duration_row_params.setMargins(margin,margin,margin,margin);
        outer_layout.addView(duration_row,duration_row_params);

//********** Entry Type Row **********
        row_top = 400;
        RelativeLayout type_row = new RelativeLayout(this);
        RelativeLayout.LayoutParams type_row_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        type_row.setId(row_top);
        type_row.setBackgroundDrawable(border_bg);

// first field view
        view_id = 401;
        TextView type_row_view = new TextView(this);
        type_row_view.setId(view_id);
        type_row_view.setText(R.string.entry_type);
        type_row_view.setTextSize(textsize_large);
        type_row_view.setTextColor(Color.BLACK);
        type_row_view.setGravity(Gravity.LEFT);
        type_row_view.setWidth(left_width);
        type_row_view.setPadding(padding,padding,padding,padding);

        params_left = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params_left.addRule(RelativeLayout.CENTER_VERTICAL);
        params_left.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        type_row.addView(type_row_view,params_left);

        //Spinner for entry type
        view_id = 402;
        Spinner spinner = new Spinner(this);
        // Entries appear in the order getEntryTypes returns them; entry_type indexes into this
        // list.
        ArrayList<String> entry_types = mydb.getEntryTypes();
        String[] type_list = new String[entry_types.size()];
        entry_types.toArray(type_list);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getBaseContext().getApplicationContext(),android.R.layout.simple_spinner_item,type_list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        String message = "entry_type view_id = " + String.valueOf(view_id);
        Log.d(TAG,message);
        spinner.setId(view_id);
        spinner.setGravity(Gravity.RIGHT);
        // Restores the earlier choice after a rebuild; on the first build entry_type is 0, the
        // first entry.
        spinner.setSelection(entry_type);
        spinner.setPadding(padding,padding,padding,padding);
        params_right = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT ,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params_right.addRule(RelativeLayout.CENTER_VERTICAL);
        params_right.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params_right.setMargins(padding,padding,padding,padding);
        type_row.addView(spinner,params_right);


        // set row position and margin
        type_row_params.addRule(RelativeLayout.BELOW,(row_top- 100));
        type_row_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        type_row_params.setMargins(margin,margin,margin,margin);
        outer_layout.addView(type_row,type_row_params);

//********** Notes Row **********
        row_top = 500;
        RelativeLayout notes_row = new RelativeLayout(this);
        // Unlike the other rows, this one wraps its content width instead of matching the parent.
        RelativeLayout.LayoutParams notes_row_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        notes_row.setId(row_top);
        notes_row.setBackgroundDrawable(border_bg);

// notes_row field view
        view_id = 501;
        TextView notes_view = new TextView(this);
        notes_view.setId(view_id);
        notes_view.setText(R.string.notes);
        notes_view.setTextSize(textsize_large);
        notes_view.setTextColor(Color.BLACK);
        notes_view.setGravity(Gravity.LEFT);
        notes_view.setWidth(left_width);
        notes_view.setPadding(padding,padding,padding,padding);

        params_left = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params_left.addRule(RelativeLayout.CENTER_VERTICAL);
        params_left.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        notes_row.addView(notes_view,params_left);

        // EditText for notes_view value
        view_id = 502;
        EditText notes_view_value = new EditText(this);

        message = "time_notes view_id = " + String.valueOf(view_id);
        Log.d(TAG,message);
        notes_view_value.setId(view_id);
        // Restores notes that showDate copied into time_notes before a rebuild; empty on the first
        // build.
        String entered_notes = time_notes;
        notes_view_value.setText(entered_notes);
        notes_view_value.setTextSize(textsize_normal);
        notes_view_value.setTextColor(Color.BLACK);
        notes_view_value.setBackgroundColor(Color.WHITE);
        notes_view_value.setGravity(Gravity.LEFT);
        notes_view_value.setWidth(right_width);

        // Multi-line plain text.
        notes_view_value.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        notes_view_value.setMinLines(3);
        notes_view_value.setEms(10);
        notes_view_value.setPadding(padding,padding,padding,padding);


        params_right = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT ,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params_right.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params_right.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params_right.setMargins(padding,padding,padding,padding);
        notes_row.addView(notes_view_value,params_right);

        // set row position and margin
        message = "row_top - " + String.valueOf(row_top - 100);
        Log.d(TAG,message);
        notes_row_params.addRule(RelativeLayout.BELOW,(row_top- 100));
        notes_row_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        notes_row_params.setMargins(margin,margin,margin,margin);
        notes_row.setFocusableInTouchMode(true); //prevents immediately showing the keyboard.
        outer_layout.addView(notes_row,notes_row_params);

//********** Button Row **********
        row_top = 600;
        RelativeLayout button_row = new RelativeLayout(this);
        RelativeLayout.LayoutParams button_row_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        button_row.setId(row_top);
        int button_border_background = Color.parseColor("#e6e6e6"); //Layout background color
        int button_list_background1 = Color.parseColor("#a6a6a6");

        GradientDrawable button_border_bg = BorderDrawer.backgroundBorder(Color.parseColor("#cccccc"),button_border_background
                ,22, RFHelper.convert_to_px(2,this));

// add button
        view_id = 601;
        Button add_button = new Button(this);
        add_button.setId(view_id);
        add_button.setText(R.string.add_timerecord);
        add_button.setTextSize(textsize_large);
        add_button.setTextColor(Color.BLACK);
        add_button.setGravity(Gravity.CENTER);
        add_button.setWidth(left_width);
        add_button.setPadding(padding,padding,padding,padding);
        add_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves before closing; the form's views must still be attached when
                // save_new_timerecord looks them up by id.
                new_time_record_activity.this.save_new_timerecord();
                new_time_record_activity.this.finish();
            }
        });


        params_left = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        params_left.addRule(RelativeLayout.CENTER_IN_PARENT);
        button_row.addView(add_button,params_left);

        // set row position and margin
        button_row_params.addRule(RelativeLayout.BELOW,(row_top- 100));
        button_row_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        button_row_params.setMargins(margin,margin,margin,margin);
        outer_layout.addView(button_row,button_row_params);

        // The outer layout becomes the scroll view's single child.
        total_scroller.addView(outer_layout);


    }

    /**
     * Reads notes and entry type back from the views with ids 502 and 402, which exist only after
     * create_table has run, then passes them with the start and stop times, time_id and project_id
     * to modifyTimeEntry.
     */
    public void save_new_timerecord() {
        Log.d(TAG,"Running save_modifications()");

        int view_id;

// time_notes
        view_id = 502;
        EditText notes_view = (EditText) findViewById(view_id);
        time_notes = notes_view.getText().toString();

// entry_type
        view_id = 402;
        Spinner spinner = (Spinner) findViewById(view_id);
        // Position of the chosen item; getSelectedItemPosition gives AdapterView.INVALID_POSITION
        // (-1) when nothing is selected.
        entry_type = spinner.getSelectedItemPosition();

// Display entry
        String message = "time_notes = " + time_notes;
        Log.d(TAG,message);

        message = "entry_type = " + entry_type;
        Log.d(TAG,message);

        // A fresh helper is made here too instead of reusing the one create_table made.
        mydb = new DBHelper(this);
        mydb.modifyTimeEntry(time_id, start_time, stop_time, time_notes, entry_type, project_id);
    }

    /**
     * The date passed in is the time the pickers start from. input_view is the row whose value
     * is being edited.
     */
    public void launch_date_picker (Long dt , TextView input_view)    {
        String message = "Running launch_date_picker where dt = " + dt.toString();
        message += " ; dt = " + RFHelper.return_long_as_date(dt,"MM/dd/yyyy hh:mm a");
        Log.d(TAG,message);

        // The view becomes dateView and the time is split into the calendar fields the dialogs
        // start from.
        setDate(input_view, dt);
    }

    /**
     * Loads year, month, day, hour and minute from the given milliseconds; month is Calendar's
     * 0-based value (January is 0), which DatePickerDialog also expects, so no adjustment is
     * needed.
     */
    public void setDate(TextView view, Long time) {
        this.dateView = view;
        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        month = calendar.get(Calendar.MONTH);
        year  = calendar.get(Calendar.YEAR);
        day = calendar.get(Calendar.DAY_OF_MONTH);

        // HOUR_OF_DAY is the 24-hour value TimePickerDialog takes, even though the dialog is shown
        // in 12-hour mode.
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);

        // Opens the date dialog. The chain is: date picked, then the time dialog (998), then
        // showDate, which applies both and rebuilds the form. Each dialog is removed first, so it
        // is built again from the fields above instead of reopening at an earlier pick.
        removeDialog(999);
        showDialog(999);
    }

    /**
     * Shows the time dialog, first dropping any cached one so it opens on the hour and minute
     * loaded in setDate.
     */
    public void setTime(TextView view) {

        removeDialog(998);
        showDialog(998);
    }

    /**
     * Last step of the chain: stores the picked hour and minute, then showDate combines them with
     * the picked date.
     */
    private TimePickerDialog.OnTimeSetListener timePickerListener =
            new TimePickerDialog.OnTimeSetListener() {

                @Override
                public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
                    hour = selectedHour;
                    minute = selectedMinute;

                    showDate();
                }
            };

    // Create date and time picker dialogs
    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog calls this only for an id with no cached dialog; since setDate and setTime
        // call removeDialog first, each show builds a new dialog from the current fields. Any
        // other id gives null.
        if (id == 999)
            return new DatePickerDialog(this, android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT, myDateListener, year, month,
                    day);
        else if (id == 998) {
            // Below API 23 the device-default light theme is used, from API 23 on the Holo light
            // theme; both pass false, so the time is shown in 12-hour form.
            if (Build.VERSION.SDK_INT < 23)
                return new TimePickerDialog(this, android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT, timePickerListener, hour, minute, false);
            else
                return new TimePickerDialog(this, android.app.AlertDialog.THEME_HOLO_LIGHT, timePickerListener, hour, minute, false);
        }
        return null;
    }

    // When Date is set, prompt for time
    private DatePickerDialog.OnDateSetListener myDateListener = new
            DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker picker,
                                      int selectedYear, int selectedMonth, int selectedDay) {
                    year = selectedYear;
                    month = selectedMonth;
                    day = selectedDay;
                    setTime(dateView);    //After setting date, prompt for time
                }
            };

    // Apply picked date and time to the edited field
    private void showDate() {
        String message = "Old long = " + calendar.getTimeInMillis();
        Log.d(TAG,message);

        String old_date = "Old date = " + RFHelper.return_long_as_date(calendar.getTimeInMillis(), "M/d/yyyy HH:mm a");
        Log.d(TAG,old_date);

        String new_string = "New : month = " + month + " ; year = " + year + " ; day = " + day;
        Log.d(TAG,new_string);

        // Setting fields on the calendar loaded in setDate keeps its seconds and milliseconds: an
        // old value of 10:15:42.500 with 11:00 picked becomes 11:00:42.500.
        calendar.set(Calendar.YEAR,year);
        calendar.set(Calendar.MONTH,month);
        calendar.set(Calendar.DAY_OF_MONTH,day);
        calendar.set(Calendar.HOUR_OF_DAY,hour);
        calendar.set(Calendar.MINUTE,minute);

        Long new_time = calendar.getTimeInMillis();

        // If the time dialog is cancelled, onTimeSet never runs, this method is not reached and
        // neither time changes.
        if (edit_time == 1) {start_time = new_time;}
        else if (edit_time == 2) {stop_time = new_time;}

        // Rebuilding the whole form is how the new start, stop and duration values reach the
        // screen. The notes and entry type typed so far are kept for it.
        time_notes = ((EditText) findViewById(502)).getText().toString();
        entry_type = ((Spinner) findViewById(402)).getSelectedItemPosition();
        create_table();   //re-create table with added values
    }

}
