/*
 * Edits settings for one project, stored in a private SharedPreferences file named "ProjectPrefs_"
 * plus the project id from the launching intent. The only setting is whether to show the add-notes
 * dialog, which defaults to on. onCreate loads the stored value into the switch. onPause and
 * onStop write the switch back, so a change is saved whenever the screen leaves the foreground,
 * with no save action needed.
 */
package com.dallerex.projecttime;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Switch;

public class PreferencesActivity extends AppCompatActivity {

    private static final String TAG = "PreferencesActivity";
    /**
     * 0 means no project. The screen closes unless a positive id arrives in the "project_id"
     * extra.
     */
    int project_id = 0;
    /**
     * The key the add-notes flag is stored under in each project's preferences file.
     */
    String ADD_NOTES_DIALOG = "add_notes_dialog";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferences_activity);

        Boolean add_notes_dialog;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            project_id = extras.getInt("project_id");
            Log.d(TAG, "Imported from previous activity = " + project_id);
        }

        // Any id of 0 or below closes the screen; a missing extra reads as 0 from getInt.
        if (project_id > 0) {

            SharedPreferences prefs = this.getSharedPreferences(
                    "ProjectPrefs_" + project_id, MODE_PRIVATE);

            // A key that is not yet stored reads as true, so a project shows the dialog until it
            // is turned off here.
            add_notes_dialog = prefs.getBoolean(ADD_NOTES_DIALOG, true);

            Switch add_notes_dialog_switch = (Switch) findViewById(R.id.sw_add_notes_dialog);
            add_notes_dialog_switch.setChecked(add_notes_dialog);

        } else {
            Log.d(TAG, "Invalid project ID called in TimeKeepingActivity - id = " + project_id);
            // finish() does not return from onCreate, so init_toolbar below still runs before the
            // screen closes.
            finish();
        }

        init_toolbar();

    }

    /**
     * Copies the switch's current state into this project's file under ADD_NOTES_DIALOG. commit
     * writes it synchronously before returning.
     */
    public void update_project_preferences () {

        Log.d(TAG, "Running update_project_preferences()..");

        SharedPreferences prefs = getSharedPreferences("ProjectPrefs_" + project_id, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        Boolean add_notes_dialog = false;
        Switch add_notes_dialog_switch = (Switch) findViewById(R.id.sw_add_notes_dialog);
        add_notes_dialog = add_notes_dialog_switch.isChecked();
        editor.putBoolean(ADD_NOTES_DIALOG, add_notes_dialog);

        editor.commit();
    }

    public void init_toolbar() {
        Resources res = getResources();

        Toolbar mToolbar = (Toolbar) findViewById(R.id.preferences_toolbar);

        mToolbar.setTitle(R.string.timesheet_preferences);
        setSupportActionBar(mToolbar);
        mToolbar.setTitleTextColor(0xFFFFFFFF);

        // mutate gives this drawable its own state, so the filter does not tint other uses of the
        // same resource. The LightingColorFilter multiplies each color channel by 0 and adds full
        // white, which turns the icon white to match the title.
        Drawable navicon = res.getDrawable(R.drawable.ic_arrow_back_black_18dp);

        navicon.mutate();
        navicon.setColorFilter(new LightingColorFilter(0xff000000, 0xffffffff));
        mToolbar.setNavigationIcon(navicon);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });

        // The overflow icon gets the same white filter as the navigation icon.
        final Drawable upArrow = mToolbar.getOverflowIcon();
        upArrow.mutate();
        upArrow.setColorFilter(new LightingColorFilter(0xff000000, 0xffffffff));

        mToolbar.setOverflowIcon(upArrow);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings_toolbar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Saving here covers every way of leaving the screen. onStop writes the same value again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        update_project_preferences();
    }

    @Override
    protected void onStop() {
        super.onStop();
        update_project_preferences();
    }
}
