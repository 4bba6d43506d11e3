package com.dallerex.projecttime;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import java.util.Date;

/**
 * Shows the device call log as one block of text. Reading the call log needs the call-log read
 * permission at run time; without it the screen closes.
 */
public class ImportActivity extends AppCompatActivity {

    private static final String TAG = "ImportActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.import_activity);

        init_toolbar();

        // The permission can be revoked while this screen waits in the back stack. Without it the
        // screen closes, and the Settings row asks for it again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
            import_phone_logs();
        } else {
            finish();
        }
    }

    public void init_toolbar() {
        Resources res = getResources();

        Toolbar mToolbar = (Toolbar) findViewById(R.id.import_toolbar);

        mToolbar.setTitle(R.string.Import);
        setSupportActionBar(mToolbar);
        mToolbar.setTitleTextColor(0xFFFFFFFF);

        Drawable navicon = res.getDrawable(R.drawable.ic_arrow_back_black_18dp);

        navicon.mutate();
        // Multiplying by black and adding white turns every pixel white while keeping its alpha,
        // so the dark icon shows on the toolbar. The mutate() call above keeps this tint from
        // reaching other users of the same drawable.
        navicon.setColorFilter(new LightingColorFilter(0xff000000, 0xffffffff));
        mToolbar.setNavigationIcon(navicon);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });

        final Drawable upArrow = mToolbar.getOverflowIcon();
        upArrow.mutate();
        upArrow.setColorFilter(new LightingColorFilter(0xff000000, 0xffffffff));

        mToolbar.setOverflowIcon(upArrow);

    }

    /**
     * Rows come in provider order with no filter. Call types other than outgoing and incoming add
     * nothing to the text.
     */
    public void import_phone_logs() {

        TextView call_log_view = (TextView) findViewById(R.id.test_blah);
        StringBuffer stringBuffer = new StringBuffer();
        Cursor cursor = managedQuery(CallLog.Calls.CONTENT_URI, null,
                null, null, null);
        int number = cursor.getColumnIndex(CallLog.Calls.NUMBER);
        int type = cursor.getColumnIndex(CallLog.Calls.TYPE);
        int date = cursor.getColumnIndex(CallLog.Calls.DATE);
        int duration = cursor.getColumnIndex(CallLog.Calls.DURATION);

        stringBuffer.append("Call Details :");
        while (cursor.moveToNext()) {
            String phNumber = cursor.getString(number);
            String callType = cursor.getString(type);
            String callDate = cursor.getString(date);
            // The date column holds milliseconds since the epoch, stored as text, so it is parsed
            // before being wrapped in a Date.
            Date callDayTime = new Date(Long.valueOf(callDate));
            String callDuration = cursor.getString(duration);
            String dir = null;
            // The type column is read as text and must parse as an integer to match the CallLog
            // constants.
            int dircode = Integer.parseInt(callType);
            switch (dircode) {
                case CallLog.Calls.OUTGOING_TYPE:
                    dir = "OUTGOING";
                    stringBuffer.append("\nPhone Number:--- " + phNumber + " \nCall Type:--- "
                            + dir + " \nCall Date:--- " + callDayTime
                            + " \nCall duration in sec :--- " + callDuration);
                    stringBuffer.append("\n----------------------------------");
                    break;

                case CallLog.Calls.INCOMING_TYPE:
                    dir = "INCOMING";
                    stringBuffer.append("\nPhone Number:--- " + phNumber + " \nCall Type:--- "
                            + dir + " \nCall Date:--- " + callDayTime
                            + " \nCall duration in sec :--- " + callDuration);
                    stringBuffer.append("\n----------------------------------");
                    break;
            }
        }
        // The buffer already holds everything to show, so the cursor can be closed before the text
        // is set. It is no longer managed, so a return to the screen does not requery it.
        stopManagingCursor(cursor);
        cursor.close();
        call_log_view.setText(stringBuffer);

    }

}
