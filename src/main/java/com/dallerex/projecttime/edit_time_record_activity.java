/*
 * Shows one stored time record for editing. It loads the record's start, stop, notes and entry
 * type through DBHelper, builds the form in code inside a ScrollView, and writes the values back
 * when Save is pressed. Tapping a start or stop time sets edit_time and runs a chain: setDate
 * fills the picker fields, the date dialog opens, then the time dialog, then showDate writes the
 * result into start_time or stop_time and rebuilds the whole form. The record fields, the picker
 * fields and the fixed view ids 402 and 502 are shared state across these steps. load_record_data
 * must run before create_table, because it creates the mydb that the spinner reads.
 */
package com.dallerex.projecttime;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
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

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Screen state lives in fields rather than locals, because click listeners and dialog callbacks
 * run later and must read and write the same values.
 */
public class edit_time_record_activity extends AppCompatActivity {

    private static final String TAG = "edit_time_record_activity";

    /**
     * Times are milliseconds, as passed to Calendar.setTimeInMillis; a stop_time of 0 is shown as
     * a blank stop and gives a zero duration.
     */
    Long start_time = 0L;
    Long stop_time = 0L;
    /**
     * Derived as stop_time - start_time for display only; save_modifications does not pass it to
     * the database.
     */
    Long duration = 0L;
    String time_notes = "";
    /**
     * A position in the list returned by mydb.getEntryTypes(), not an id: the spinner is selected
     * with it and it is saved from getSelectedItemPosition(), so changing that list's order
     * changes what stored values mean.
     */
    Integer entry_type = 0;
    AdView mAdView;
    int list_line;
    DBHelper mydb;
    int textsize_small;
    int textsize_normal;
    int textsize_large;
    /**
     * Tells showDate which field a finished pick goes to: 1 for start_time, 2 for stop_time; any
     * other value updates neither, though the form is still rebuilt.
     */
    int edit_time = 0;
    /**
     * Set by load_record_data and used by save_modifications as the key of the row to update.
     */
    int time_id = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before load_banner_ad and init_toolbar, which look up views in this layout
        // with findViewById.
        setContentView(R.layout.activity_edit_time_record_activity);

        Resources r = this.getResources();
        textsize_small  = r.getInteger(R.integer.textsize_small);
        textsize_normal = r.getInteger(R.integer.textsize_normal);
        textsize_large  = r.getInteger(R.integer.textsize_large);

        // Set constants
        list_line = 30;

        // Load Banner Adds
        load_banner_ad();

        // Load Intents
        Bundle extras = getIntent().getExtras();

        // If extras is not null, then we know this launch is for an edit TIMEKEEPING event
        if (extras != null) {
            String imported_string = extras.getString("time_id");
            String debug_text = "Imported from previous activity = " + imported_string;
            // This local shadows the time_id field, which load_record_data sets. parseInt throws
            // NumberFormatException if the extra is missing or not a number. Without extras, no
            // toolbar setup, record load or form happens, so the scroller stays empty.
            int time_id = Integer.parseInt(imported_string);
            Log.d(TAG, debug_text);

            // Initialize toolbar
            init_toolbar();

            // Load time record data
            load_record_data(time_id);

            // create table to display data
            create_table();
        }
    }

    /**
     * Installs the layout's Toolbar as the action bar, with a white title and a back arrow that
     * closes the screen.
     */
    public void init_toolbar() {
        Resources r = this.getResources();
        Toolbar toolbar = (Toolbar) findViewById(R.id.edit_timekeeping_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);

        Drawable drawable = r.getDrawable(R.drawable.ic_arrow_back_black_18dp);
        // mutate() gives this drawable its own state, so the filter does not tint other uses of
        // the same resource. LightingColorFilter(BLACK, WHITE) multiplies each colour channel by 0
        // and adds 255, so every pixel becomes white; alpha keeps the arrow's shape.
        drawable.mutate();
        drawable.setColorFilter(new LightingColorFilter(Color.BLACK, Color.WHITE));

        // Show toolbar name, always show UP button
        toolbar.setTitle(R.string.edit_timerecord);
        toolbar.setNavigationIcon(drawable);
        // Going back this way calls finish() without save_modifications, so unsaved edits are
        // dropped.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edit_time_record_activity.this.finish();
            }
        });
    }

    /**
     * Reads one record by id into the fields and derives duration. It also creates mydb, which
     * create_table needs later for the entry-type list.
     */
    public void load_record_data( int time_id) {
        mydb = new DBHelper(this);
        ArrayList<String> record_data = new ArrayList<String>();
        record_data   = mydb.getTimeData(time_id);

        // Positions in the returned list: 0 start, 1 stop, 2 notes, 4 entry type; position 3 is
        // not read here. parseLong throws if a time is not numeric.
        start_time  = Long.parseLong(record_data.get(0));
        stop_time   = Long.parseLong(record_data.get(1));
        String temp_entry_type = record_data.get(4);
        // A null or empty value leaves entry_type unchanged, which is 0 on first load, so the
        // spinner opens at its first item.
        if (temp_entry_type!=null && temp_entry_type.length()>0) {
            entry_type = Integer.parseInt(temp_entry_type);
        }

        time_notes  = record_data.get(2);

        // Example: start 9:00 and stop 17:30 on the same day give 30,600,000 ms (8.5 h). The next
        // line forces 0 when no stop is recorded, since 0 minus the start would be a large
        // negative number.
        duration = stop_time - start_time;
        if (stop_time==0)   { duration = 0L; }

        this.time_id = time_id;

        String temp_string = "Time Record : " + time_id;                 Log.d(TAG, temp_string);
        temp_string = "Start time : " + start_time.toString();           Log.d(TAG, temp_string);
        temp_string = "Stop time : " + stop_time.toString();             Log.d(TAG, temp_string);
        temp_string = "Entry type : " + entry_type.toString();           Log.d(TAG, temp_string);
        temp_string = "Notes : " + time_notes;                           Log.d(TAG, temp_string);
        temp_string = "Duration : " + duration.toString();               Log.d(TAG, temp_string);
    }

    /**
     * Builds the whole form from the current field values: the start, stop and duration rows, the
     * entry-type spinner, notes, and the Save button. It runs on open and again after every date
     * and time pick, so it must always rebuild from scratch and must not rely on views from an
     * earlier run.
     */
    public void create_table() {
        Log.d(TAG, "Running create_table()");
        int corner_radius       = 22;
        int border_thickness    = 2;
        int padding             = RFHelper.convert_to_px(8,this);
        int padding_entry       = RFHelper.convert_to_px(25,this);
        int margin              = RFHelper.convert_to_px(8,this);

        EditText temp_notes = new EditText(this);
        int background_color_title     = Color.parseColor("#e6e6e6");
        int background_color_entry     = Color.parseColor("#a6a6a6");
        int border_color_active        = Color.parseColor("#cccccc");
        int border_color_inactive      = background_color_title;
        int text_color                 = Color.BLACK;
        int width_of_title             = RFHelper.percent_of_display_width(0.4f, this);
        int width_of_entry             = RFHelper.percent_of_display_width(0.55f, this);
        // One GradientDrawable instance is the background of all five data rows.
        GradientDrawable drawable_bkg  = BorderDrawer.backgroundBorder(border_color_active, background_color_title, corner_radius, RFHelper.convert_to_px(border_thickness, this));
        int border_thickness_2         = RFHelper.convert_to_px(2,this);
        int row_margin             = RFHelper.convert_to_px(5,this);

        // Duration is zero while no stop time is set
        duration = stop_time-start_time;
        if (stop_time == 0) {
            duration = 0L;
        }

        Long dt = start_time;
        dt = stop_time;

        // Set toolbar title text
        Toolbar toolbar = (Toolbar) findViewById(R.id.edit_timekeeping_toolbar);
        toolbar.setTitle(R.string.edit_timerecord);

        // Set Scroller on timekeeping view
        ScrollView scroller_view     = new ScrollView(this);
        scroller_view   = (ScrollView) findViewById(R.id.edit_timekeeping_scroller);
        // A ScrollView can hold only one direct child, so the previous form is removed before the
        // addView at the end; a second child would throw IllegalStateException.
        scroller_view.removeAllViews();
        scroller_view.setBackgroundColor(Color.parseColor("#dbf0ff"));

        // initialize layout (and format) for HEADER_TOP ------------------------------------
        RelativeLayout outer_layout     = new RelativeLayout(this);
        RelativeLayout outer_layout_rl  = new RelativeLayout(this);
        RelativeLayout.LayoutParams layoutParams_rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        outer_layout_rl.setLayoutParams(layoutParams_rl);
        
        // initialize layout (and format) for item_top
        RelativeLayout start_title_row = new RelativeLayout(this);
        RelativeLayout.LayoutParams layoutParams_start_title_row = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Rows take ids 100, 200 … 600, and each row's children take row id + 1 and + 2. Each row
        // is placed BELOW the previous row's id, and save_modifications and showDate find the
        // spinner and notes by 402 and 502, so these numbers must stay in step.
        start_title_row.setId(100);
        start_title_row.setBackgroundDrawable(drawable_bkg);

        //set the text for label
        TextView start_title = new TextView(this);
        start_title.setId(101);
        start_title.setText(R.string.Start);
        start_title.setTextSize(textsize_large);
        start_title.setTextColor(Color.BLACK);
        start_title.setGravity(Gravity.LEFT);
        start_title.setWidth(width_of_title);
        start_title.setPadding(padding, padding, padding, padding);

        //Add title to position center left
        RelativeLayout.LayoutParams start_title_layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Array for alignment possibilities (e.g. CENTER_VERTICAL, ALIGN_PARENT_LEFT, ect)
        start_title_layout.addRule(RelativeLayout.CENTER_VERTICAL);
        start_title_layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        start_title_row.addView(start_title, start_title_layout);

        DatePicker myDate_time = new DatePicker(this);
        // Add start date child view
        final TextView start_date_view = new TextView(this);
        start_date_view.setId(102);
        start_date_view.setText(RFHelper.return_long_as_date(start_time, "M/d/yyyy hh:mm a"));
        start_date_view.setTextSize(textsize_normal);
        start_date_view.setTextColor(Color.BLACK);
        start_date_view.setGravity(Gravity.LEFT);
        start_date_view.setPadding(padding, padding, padding, padding);
        // The listener reads the start_time field when tapped, not a value copied at build time,
        // so after an earlier pick the dialogs open at the new time.
        start_date_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                edit_time = 1;
                launch_date_picker(start_time, start_date_view);
            }});

        RelativeLayout.LayoutParams start_date_layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Array for alignment possibilities (e.g. CENTER_VERTICAL, ALIGN_PARENT_LEFT, ect)
        start_date_layout.addRule(RelativeLayout.CENTER_VERTICAL);
        start_date_layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        start_date_layout.setMargins(padding, padding, padding, padding);
        start_title_row.addView(start_date_view, start_date_layout);


        //span top row item to occupy width of row
        layoutParams_start_title_row.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams_start_title_row.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams_start_title_row.setMargins(row_margin,row_margin,row_margin,row_margin);
        // Only the first row is pinned to the parent's top; every later row hangs below the one
        // before it.
        outer_layout.addView(start_title_row, layoutParams_start_title_row);


        // initialize layout (and format) for item_top
        RelativeLayout stop_title_row = new RelativeLayout(this);
        RelativeLayout.LayoutParams layoutParams_stop_title_row = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        stop_title_row.setId(200);
        stop_title_row.setBackgroundDrawable(drawable_bkg);

        //set the text for label
        TextView stop_title = new TextView(this);
        stop_title.setId(201);
        stop_title.setText(R.string.Stop);
        stop_title.setTextSize(textsize_large);
        stop_title.setTextColor(Color.BLACK);
        stop_title.setGravity(Gravity.LEFT);
        stop_title.setWidth(width_of_title);
        stop_title.setPadding(padding, padding, padding, padding);

        //Add title to position center left
        RelativeLayout.LayoutParams stop_title_layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Array for alignment possibilities (e.g. CENTER_VERTICAL, ALIGN_PARENT_LEFT, ect)
        stop_title_layout.addRule(RelativeLayout.CENTER_VERTICAL);
        stop_title_layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        stop_title_row.addView(stop_title, stop_title_layout);

        final TextView stop_date_view = new TextView(this);
        stop_date_view.setId(202);
        // A stop_time of 0 means no stop yet, so a placeholder is shown instead of formatting time
        // 0.
        if (stop_time!=0) { stop_date_view.setText(RFHelper.return_long_as_date(stop_time, "M/d/yyyy hh:mm a")); }
        else {              stop_date_view.setText("--/--/---- --:--"); }
        stop_date_view.setTextSize(textsize_normal);
        stop_date_view.setTextColor(Color.BLACK);
        stop_date_view.setGravity(Gravity.LEFT);
        stop_date_view.setPadding(padding, padding, padding, padding);// in px
        stop_date_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                edit_time = 2;
                // With stop_time still 0, setDate builds the calendar from millisecond 0, so the
                // dialogs open at that instant rather than near the start time.
                launch_date_picker(stop_time, stop_date_view);
            }});

        // select position for new row from the list
        RelativeLayout.LayoutParams stop_date_layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Array for alignment possibilities (e.g. CENTER_VERTICAL, ALIGN_PARENT_LEFT, ect)
        stop_date_layout.addRule(RelativeLayout.CENTER_VERTICAL);
        stop_date_layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        stop_date_layout.setMargins(padding, padding, padding, padding);
        stop_title_row.addView(stop_date_view, stop_date_layout);

        // span second row item to occupy width of row
        layoutParams_stop_title_row.addRule(RelativeLayout.BELOW, 100);
        layoutParams_stop_title_row.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams_stop_title_row.setMargins(row_margin,row_margin,row_margin,row_margin);
        outer_layout.addView(stop_title_row, layoutParams_stop_title_row);

        // initialize layout (and format) for item_top
        RelativeLayout duration_title_row = new RelativeLayout(this);
        RelativeLayout.LayoutParams layoutParams_duration_title_row = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        duration_title_row.setId(300);
        duration_title_row.setBackgroundDrawable(drawable_bkg);

        //set the text for label
        TextView duration_title = new TextView(this);
        duration_title.setId(301);
        duration_title.setText(R.string.Duration);
        duration_title.setTextSize(textsize_large);
        duration_title.setTextColor(Color.BLACK);
        duration_title.setGravity(Gravity.LEFT);
        duration_title.setWidth(width_of_title);
        duration_title.setPadding(padding, padding, padding, padding);

        //Add title to position center left
        RelativeLayout.LayoutParams duration_title_layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Array for alignment possibilities (e.g. CENTER_VERTICAL, ALIGN_PARENT_LEFT, ect)
        duration_title_layout.addRule(RelativeLayout.CENTER_VERTICAL);
        duration_title_layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        duration_title_row.addView(duration_title, duration_title_layout);

        // Add duration_view
        final TextView duration_view = new TextView(this);
        duration_view.setId(302);
        // The placeholder also appears when start and stop are equal, because that difference is 0
        // too.
        if (duration==0) {duration_view.setText("--:--:--"); }
        else{duration_view.setText(RFHelper.convert_long_to_time_string(duration, false));}
        duration_view.setTextSize(textsize_normal);
        duration_view.setTextColor(Color.BLACK);
        duration_view.setGravity(Gravity.LEFT);
        duration_view.setPadding(padding, padding, padding, padding);// in px

        RelativeLayout.LayoutParams duration_view_layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Array for alignment possibilities (e.g. CENTER_VERTICAL, ALIGN_PARENT_LEFT, ect)
        duration_view_layout.addRule(RelativeLayout.CENTER_VERTICAL);
        duration_view_layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        duration_view_layout.setMargins(padding, padding, padding, padding);
        duration_title_row.addView(duration_view, duration_view_layout);

        // span third row item to occupy width of row
        layoutParams_duration_title_row.addRule(RelativeLayout.BELOW, 200);
        layoutParams_duration_title_row.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams_duration_title_row.setMargins(row_margin,row_margin,row_margin,row_margin);
        outer_layout.addView(duration_title_row, layoutParams_duration_title_row);

        // initialize layout (and format) for item_top
        RelativeLayout entry_type_row = new RelativeLayout(this);
        RelativeLayout.LayoutParams layoutParams_entry_type_row = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        entry_type_row.setId(400);
        entry_type_row.setBackgroundDrawable(drawable_bkg);

        //set the text for label
        TextView entry_type_title = new TextView(this);
        entry_type_title.setId(401);
        entry_type_title.setText(R.string.entry_type);
        entry_type_title.setTextSize(textsize_large);
        entry_type_title.setTextColor(Color.BLACK);
        entry_type_title.setGravity(Gravity.LEFT);
        entry_type_title.setWidth(width_of_title);
        entry_type_title.setPadding(padding, padding, padding, padding);

        //Add title to position center left
        RelativeLayout.LayoutParams entry_type_layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Array for alignment possibilities (e.g. CENTER_VERTICAL, ALIGN_PARENT_LEFT, ect)
        entry_type_layout.addRule(RelativeLayout.CENTER_VERTICAL);
        entry_type_layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        entry_type_row.addView(entry_type_title, entry_type_layout);

        // Add Entry Type as Spinner object
        final Spinner entry_type_view = new Spinner(this);
        // mydb is created in load_record_data; calling create_table before it would dereference
        // null here.
        ArrayList<String> entry_types_list = mydb.getEntryTypes();
        String[] entry_types_select = new String[entry_types_list.size()];
        entry_types_list.toArray(entry_types_select);
        // Items keep the order of entry_types_list, so item position n matches the stored
        // entry_type n.
        ArrayAdapter<String> entry_type_adapter =
                new ArrayAdapter<>(
                        getBaseContext().getApplicationContext(),
                        android.R.layout.simple_spinner_item, entry_types_select);
        entry_type_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        entry_type_view.setAdapter(entry_type_adapter);
        int spinner_id = 402;
        String debug_text = "entry_type view_id = " + spinner_id;
        Log.d(TAG, debug_text);
        entry_type_view.setId(spinner_id);
        entry_type_view.setGravity(Gravity.RIGHT);
        // Restores the stored position; after a pick, showDate first reads back the current
        // selection so this keeps what the user chose.
        entry_type_view.setSelection(entry_type);
        entry_type_view.setPadding(padding, padding, padding, padding);// in px

        RelativeLayout.LayoutParams entry_type_view_layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Array for alignment possibilities (e.g. CENTER_VERTICAL, ALIGN_PARENT_LEFT, ect)
        entry_type_view_layout.addRule(RelativeLayout.CENTER_VERTICAL);
        entry_type_view_layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        entry_type_view_layout.setMargins(padding, padding, padding, padding);
        entry_type_row.addView(entry_type_view, entry_type_view_layout);

        layoutParams_entry_type_row.addRule(RelativeLayout.BELOW, 300);
        layoutParams_entry_type_row.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams_entry_type_row.setMargins(row_margin,row_margin,row_margin,row_margin);
        outer_layout.addView(entry_type_row, layoutParams_entry_type_row);

        // initialize layout (and format) for item_top
        RelativeLayout notes_title_row = new RelativeLayout(this);
        // Unlike the other rows, this row is WRAP_CONTENT wide, so its width comes from the title
        // and the notes field.
        RelativeLayout.LayoutParams layoutParams_notes_row = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        notes_title_row.setId(500);
        notes_title_row.setBackgroundDrawable(drawable_bkg);

        //set the text for label
        TextView notes_title = new TextView(this);
        notes_title.setId(501);
        notes_title.setText(R.string.notes);
        notes_title.setTextSize(textsize_large);
        notes_title.setTextColor(Color.BLACK);
        notes_title.setGravity(Gravity.LEFT);
        notes_title.setWidth(width_of_title);
        notes_title.setPadding(padding, padding, padding, padding);

        //Add title to position center left
        RelativeLayout.LayoutParams notes_title_layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Array for alignment possibilities (e.g. CENTER_VERTICAL, ALIGN_PARENT_LEFT, ect)
        notes_title_layout.addRule(RelativeLayout.CENTER_VERTICAL);
        notes_title_layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        notes_title_row.addView(notes_title, notes_title_layout);

        // ADD NOTES TEXT TO ROW
        final EditText notes_text = new EditText(this);
        int editText_View_id = 502;
        String debug_text_2 = "time_notes view_id = " + editText_View_id;
        Log.d(TAG, debug_text_2);
        // save_modifications and showDate look this EditText up by 502, so this id must not change
        // or clash with another view.
        notes_text.setId(editText_View_id);
        notes_text.setText(time_notes);
        notes_text.setTextSize(textsize_normal);
        notes_text.setTextColor(Color.BLACK);
        notes_text.setBackgroundColor(Color.WHITE);
        notes_text.setGravity(Gravity.LEFT);
        notes_text.setWidth(width_of_entry);
        // Plain text that accepts line breaks; with setMinLines(3) the box starts three lines
        // tall.
        notes_text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        notes_text.setMinLines(3);
        notes_text.setEms(10);
        notes_text.setPadding(padding, padding, padding, padding);
        // add to notes Row
        RelativeLayout.LayoutParams notes_text_layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Array for alignment possibilities (e.g. CENTER_VERTICAL, ALIGN_PARENT_LEFT, ect)
        notes_text_layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        notes_text_layout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        notes_text_layout.setMargins(padding, padding, padding, padding);
        notes_title_row.addView(notes_text, notes_text_layout);

        debug_text = "row_top - " + 400;  Log.d(TAG, debug_text);
        layoutParams_notes_row.addRule(RelativeLayout.BELOW, 400);
        layoutParams_notes_row.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams_notes_row.setMargins(row_margin,row_margin,row_margin,row_margin);

        // Set focus on entire row
        notes_title_row.setFocusableInTouchMode(true);

        outer_layout.addView(notes_title_row, layoutParams_notes_row);

        // SAVE BUTTON LAYOUT =================================================================================
        // initialize layout (and format) for item_top
        RelativeLayout save_button_row = new RelativeLayout(this);
        RelativeLayout.LayoutParams layoutParams_save_button_row = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        save_button_row.setId(600);
        int bkg_color               = Color.parseColor("#e6e6e6");
        int border_button_active    = Color.parseColor("#cccccc");
        int border_button_inactive  = bkg_color;
        GradientDrawable drawable   = BorderDrawer.backgroundBorder(border_button_active, bkg_color, corner_radius, RFHelper.convert_to_px(border_thickness, this));

        //set the text for label
        final Button save_button = new Button(this);
        save_button.setId(601);
        save_button.setText(R.string.save_changes);
        save_button.setTextSize(textsize_large);
        save_button.setTextColor(Color.BLACK);
        save_button.setGravity(Gravity.CENTER);
        save_button.setWidth(width_of_title);
        save_button.setPadding(padding, padding, padding, padding);
        // Writes the record, then closes the screen; finish() runs only after save_modifications
        // returns.
        save_button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                save_modifications();
                finish();
            }
        });
        // Center button in its row
        RelativeLayout.LayoutParams save_button_layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Array for alignment possibilities (e.g. CENTER_VERTICAL, ALIGN_PARENT_LEFT, ect)
        save_button_layout.addRule(RelativeLayout.CENTER_IN_PARENT);
        save_button_row .addView(save_button, save_button_layout);

        // Goes below the notes row (500), which was added last, so the button ends the form.
        layoutParams_save_button_row.addRule(RelativeLayout.BELOW, 500);
        layoutParams_save_button_row.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams_save_button_row.setMargins(row_margin,row_margin,row_margin,row_margin);
        outer_layout.addView(save_button_row, layoutParams_save_button_row);

        // The form becomes the scroller's only child, which is why the method began with
        // removeAllViews().
        scroller_view.addView(outer_layout);
    }

    /**
     * Notes and entry type are read from the form, while start_time and stop_time come from the
     * fields, which showDate has already updated from any picks. The record is written under
     * time_id.
     */
    public void save_modifications() {
        Log.d(TAG, "Running save_modifications()");
        // Load notes data
        EditText temp_edit_text = (EditText) findViewById(502);
        time_notes = temp_edit_text.getText().toString();

        Spinner spinner = (Spinner) findViewById(402);
        entry_type = spinner.getSelectedItemPosition();

        String temp_debug_text = "time_notes = " + time_notes;
        Log.d(TAG, temp_debug_text);
        temp_debug_text = "entry_type = " + entry_type;
        Log.d(TAG, temp_debug_text);

        // Update TimeEntry to database
        mydb = new DBHelper(this);
        // A new DBHelper replaces the one made in load_record_data; only start, stop, notes and
        // entry type are stored, and duration is not.
        mydb.modifyTimeEntry(time_id, start_time , stop_time, time_notes, entry_type);
    }

    /**
     * Logs the time being edited and hands off to setDate; edit_time must already be set by the
     * caller so showDate knows which field to change.
     */
    public void launch_date_picker(Long dt, TextView input_view) {
        //call helper function to set date for this view
        String temp_debug_text = "Running launch_date_picker where dt = " + dt.toString();
        String temp_readable_date   = RFHelper.return_long_as_date(dt, "MM/dd/yyyy hh:mm a");
        temp_debug_text += " ; dt = " + temp_readable_date;
        Log.d(TAG, temp_debug_text);
        setDate(input_view, dt);
    }

    /**
     * State shared by one pick cycle: setDate fills it, onCreateDialog reads it to open the
     * dialogs, the listeners overwrite it with the user's choices, and showDate writes it back
     * into calendar.
     */
    private TextView dateView;
    private DatePicker datePicker;
    private Calendar calendar;
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;

    /**
     * Splits the given time into the fields the dialogs open with. calendar keeps that time, so
     * its seconds and milliseconds survive into the new time.
     */
    public void setDate(TextView view, Long time) {
        // Load input data
        this.dateView = view;

        // Launch calendar dialog
        calendar = Calendar.getInstance();
        // getInstance() uses the default time zone and locale, so the fields below are local clock
        // values for this instant.
        calendar.setTimeInMillis(time);
        month   = calendar.get(Calendar.MONTH);
        year    = calendar.get(Calendar.YEAR);
        day     = calendar.get(Calendar.DAY_OF_MONTH);
        hour    = calendar.get(Calendar.HOUR_OF_DAY);
        minute  = calendar.get(Calendar.MINUTE);

        // Dialog id 999 is the date picker and 998 is the time picker. Both ids must match
        // onCreateDialog. Each is removed first, so it is built again from the fields above
        // instead of reopening at an earlier pick.
        removeDialog(999);
        showDialog(999);
    }

    /**
     * Called from the date listener, so the time dialog opens with the hour and minute setDate
     * took from the original time.
     */
    public void setTime(TextView view) {
        removeDialog(998);
        showDialog(998);
    }

    /**
     * Builds the dialog for a managed-dialog id from the current picker fields; setDate and
     * setTime remove the dialog first, so this runs on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 999) {

            // Calendar months are 0-based and DatePickerDialog uses the same base, so month goes
            // in with no offset.
            return new DatePickerDialog(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT, myDateListener, year, month, day);

        }
        else if (id == 998) {
            // The false argument asks for a 12-hour clock with AM/PM; the listener still receives
            // the hour as 0–23, matching HOUR_OF_DAY.
            return new TimePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT, timePickerListener, hour, minute, false);

        }
        // Any other id gives no dialog.
        return null;

    }

    /**
     * Last step of a pick: stores the chosen hour and minute, then showDate applies all five
     * fields.
     */
    private TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int selectedHour,
                              int selectedMinute) {
            hour    = selectedHour;
            minute  = selectedMinute;

            showDate();
        }
    };
    /**
     * First step of a pick: only the fields change here. calendar and the record stay as they were
     * until the time dialog is confirmed, so cancelling that dialog leaves start and stop
     * unchanged.
     */
    private DatePickerDialog.OnDateSetListener myDateListener = new
            DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view,
                                      int selectedYear, int selectedMonth, int selectedDay) {
                    year    = selectedYear;
                    month   = selectedMonth;
                    day     = selectedDay;

                    // Ask for the time next
                    setTime(dateView);
                }
            };

    /**
     * Merges the picked fields into calendar, stores the result in start_time or stop_time
     * according to edit_time, and rebuilds the form so the dates and the duration show the new
     * value.
     */
    private void showDate() {

        // Set date
        String temp_string = "Old long = " + calendar.getTimeInMillis();
        Log.d(TAG, temp_string);
        temp_string = "Old date = " + RFHelper.return_long_as_date(calendar.getTimeInMillis(), "M/d/yyyy HH:mm a");
        Log.d(TAG, temp_string);
        temp_string = "New : month = " + month + " ; year = " + year + " ; day = " + day;
        Log.d(TAG, temp_string);
        // Only these five fields are set, so seconds and milliseconds stay as they were. Example:
        // an original 9:15:42.500 picked as 10:05 becomes 10:05:42.500.
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);


        // Reading the millis here makes Calendar recompute the time from the fields just set.
        Long dt = calendar.getTimeInMillis();

        // 1 means the start row was tapped, 2 the stop row; the value stays set after this, and
        // the next tap overwrites it.
        if (edit_time == 1) {
            start_time = dt;
        }
        else if (edit_time == 2) {
            stop_time = dt;
        }

        // Keep the notes and entry type typed so far, since the rebuild shows these fields.
        time_notes = ((EditText) findViewById(502)).getText().toString();
        // With notes and entry type captured, the form is rebuilt next through create_table, which
        // also recomputes duration from the new start or stop.
        entry_type = ((Spinner) findViewById(402)).getSelectedItemPosition();

        // Update views
        create_table();
    }



    // BANNER ADD FUNCTIONS
    public void load_banner_ad() {
        // Retrieve the AdView object and set a listener to be notified when an ad request
        // has succeeded or failed.
        mAdView = (AdView) findViewById(R.id.edit_TimeKeeping_adView);
        // The banner starts GONE and is made VISIBLE only from onAdLoaded, so a failed load leaves
        // it hidden and failures are only logged.
        mAdView.setVisibility(View.GONE);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Show the banner once an ad has loaded
                if (mAdView.getVisibility() == View.GONE) {
                    // The GONE check means a later successful load does not call setVisibility
                    // again once the banner is already showing.
                    mAdView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Log an error message with the failure error code.
                String message = String.format("Ad failed to load with error code %d.", errorCode);
                Log.d(TAG, message);
            }

            @Override
            public void onAdLeftApplication() {
                // Log a message when a user has left the app (such as by clicking on an ad).
                Log.d(TAG, "Ad left application");
            }
        });
        // Create an ad request
        AdRequest adRequest = new AdRequest.Builder().build();

        // Start loading the ad
        mAdView.loadAd(adRequest);
    }

}
