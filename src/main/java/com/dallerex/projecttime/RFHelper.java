/*
 * Static helpers used by the app's screens: display size and density conversions, date and
 * duration formatting, starting or stopping a project's timer through DBHelper, and exporting time
 * records to an .xls workbook with the jxl library. In create_excel_file, the export picks an
 * unused file name in the app's private TimeKeeper folder. It then writes a sheet of a project's
 * time records with a total row, and can add a second grouping sheet built from timestamp and
 * duration lists the caller supplies. Every duration, both in the workbook and in
 * NotificationService's notification, is formatted by convert_long_to_time_string.
 */
package com.dallerex.projecttime;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.DateFormat;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

@SuppressWarnings("deprecation")
public class RFHelper {

    private static final String TAG = "RFHelper";
    int id = 0;

    /**
     * Codes for mark_timestamp's start_or_stop argument; any other value only writes a log line.
     */
    public static int START_TIMESTAMP = 1;
    public static int STOP_TIMESTAMP = 2;

    public static int DAY = 1;
    public static int WEEK = 1;
    public static int MONTH = 1;
    public static int YEAR = 1;
    public static int ALL;

    private View view;
    private InputMethodManager imm;
    private Context context;

    /**
     * Width of the default display in pixels, read through Display.getSize.
     */
    public static int get_screen_width(Context context) {

        int width = 0;

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x;

        return width;

    }

    /**
     * create_excel_file loops on this check to find a name that no file in the folder already has.
     */
    public static boolean check_if_file_exists(File root, String filename) {

        boolean does_exist = false;

        File file_obj = new File(root, filename);
        if (file_obj.exists())
            does_exist = true;

        return does_exist;

    }

    /**
     * Returns the written workbook file, or null if anything fails. When project_id > 0, sheet 0
     * lists that project's time records in the "DESC" order passed to DBHelper. A second sheet is
     * added when position > 0 or start_point is 0. That sheet takes its rows from timestamps and
     * durations, pairing index i of each list into one row.
     */
    public static File create_excel_file(Context context, int project_id, Long start_point, Long end_point, int position, ArrayList<Long> timestamps, ArrayList<Long> durations, String sheetnames) {

        File file_obj = null;
        int row_count = 0;
        DBHelper db = new DBHelper(context);
        Long duration_total = 0L;
        Long total_duration = 0L;

        Calendar cal = Calendar.getInstance();
        int offset = cal.get(Calendar.ZONE_OFFSET);
        ArrayList<String> time_ids = new ArrayList<String>();
        ArrayList<String> time_data = new ArrayList<String>();
        ArrayList<String> project_data = new ArrayList<String>();

        Resources res = context.getResources();
        String start_string = res.getString(R.string.Start);
        String stop_string = res.getString(R.string.Stop);
        String duration_string = res.getString(R.string.Duration);
        String notes_string = res.getString(R.string.notes);
        String timestamp_sheet_string = res.getString(R.string.timestamp);
        String[] sheetname_string = res.getStringArray(R.array.excel_grouping_sheetname_array);
        String[] grouping_strings = res.getStringArray(R.array.grouping_array);
        String total_string = res.getString(R.string.Total);

        File root = context.getFilesDir();

        // Calendar months start at 0, so the month is incremented before use. The date in the file
        // name has no separators or padding, so month 11 day 2 and month 1 day 12 both give "112"
        // followed by the year. The existence loop below keeps such names from overwriting an
        // earlier file.
        Calendar c = Calendar.getInstance();
        int cur_year = c.get(Calendar.YEAR);
        int cur_month = c.get(Calendar.MONTH);

        cur_month++;

        int cur_date = c.get(Calendar.DAY_OF_MONTH);
        File excel_root;
        String file_name = "";

        if (project_id > 0) {

            project_data = db.getProjectData(project_id);
            String truncated_name = project_data.get(0);
            // Keeps only the ASCII letters and digits of the project name, so "Web App #2" becomes
            // "WebApp2".
            truncated_name = truncated_name.replaceAll("[^a-zA-Z0-9]", "");
            truncated_name = truncated_name.replace(" ", "");

            // The export folder is inside the app's private files directory. mkdirs creates it on
            // the first export.
            excel_root = new File(root.getAbsolutePath() + "//TimeKeeper//");
            if (!excel_root.isDirectory()) {
                excel_root.mkdirs();
            }

            file_name = truncated_name + "-" + cur_month + cur_date + cur_year + ".xls";
            int i = 1;

            // Starts with the plain name, then tries [1], [2], and so on. If "X.xls" and
            // "X[1].xls" exist, "X[2].xls" is used.
            while (check_if_file_exists(excel_root, file_name)) {
                file_name = truncated_name + "-" + cur_month + cur_date + cur_year + "[" + i + "].xls";
                i++;
            }
        } else {

            excel_root = new File(root.getAbsolutePath() + "//TimeKeeper//");
            if (!excel_root.isDirectory()) {
                excel_root.mkdirs();
            }

            file_name = "TimeKeeper-" + cur_month + cur_date + cur_year + ".xls";
            int i = 1;

            while (check_if_file_exists(excel_root, file_name)) {
                file_name = "TimeKeeper-" + cur_month + cur_date + cur_year + "[" + i + "].xls";
                i++;
            }

            boolean active_records_only = true;
            db.getProjectIds("", start_point, end_point, active_records_only);

        }
        WritableWorkbook workbook = null;

        try {

            file_obj = new File(excel_root, file_name);
            WorkbookSettings ws = new WorkbookSettings();
            ws.setLocale(new Locale("en", "EN"));

            workbook = Workbook.createWorkbook(file_obj, ws);
            if (project_id > 0) {
                // A start_point of 0 is the no-range case: it passes true instead of false as
                // getTimeIds' fourth argument.
                if (start_point != 0L) {
                    time_ids = db.getTimeIds("", start_point, end_point, false, project_id, "DESC");
                } else {
                    time_ids = db.getTimeIds("", start_point, end_point, true, project_id, "DESC");
                }

                WritableSheet sheetzero = workbook.createSheet(timestamp_sheet_string, 0);

                // Row 0 holds the four column headers. Record rows start at row 1 because
                // row_count is incremented before each row is written.
                Label label = new Label(0, 0, start_string);
                sheetzero.addCell(label);
                label = new Label(1, 0, stop_string);
                sheetzero.addCell(label);
                label = new Label(2, 0, duration_string);
                sheetzero.addCell(label);
                label = new Label(3, 0, notes_string);
                sheetzero.addCell(label);

                for (int i = 0; i < time_ids.size(); i++) {

                    Long timestamp_duration = 0L;
                    time_data = db.getTimeData(Integer.parseInt(time_ids.get(i)));
                    String str_start_timestamp = time_data.get(0);
                    String str_stop_timestamp = time_data.get(1);
                    String notes = time_data.get(2);
                    Long start_timestamp = Long.parseLong(str_start_timestamp);
                    Long stop_timestamp = Long.parseLong(str_stop_timestamp);
                    // A stop timestamp of 0 or below counts as zero duration. For example, a start
                    // of 1,000,000 and a stop of 4,600,000 add 3,600,000 ms, shown as 01:00:00.
                    if (stop_timestamp > 0L) {
                        timestamp_duration = stop_timestamp - start_timestamp;
                    } else {
                        timestamp_duration = 0L;
                    }
                    total_duration += timestamp_duration;
                    row_count++;

                    Date date = new Date();
                    date.setTime(Long.parseLong(str_start_timestamp));
                    // Start and stop are written as jxl DateTime cells with a date-and-time
                    // format, so the spreadsheet holds real dates rather than text.
                    WritableCellFormat dateFormat = new WritableCellFormat
                            (new DateFormat("m/d/yyyy hh:mm:ss"));
                    DateTime dateCell = new DateTime(0, row_count, date, dateFormat); // Column, Row
                    sheetzero.addCell(dateCell);

                    date = new Date();
                    date.setTime(Long.parseLong(str_stop_timestamp));
                    dateCell = new DateTime(1, row_count, date, dateFormat); // Column, Row
                    sheetzero.addCell(dateCell);

                    label = new Label(2, row_count, RFHelper.convert_long_to_time_string(timestamp_duration, false)); // Column, Row
                    sheetzero.addCell(label);

                    label = new Label(3, row_count, notes); // Column, Row
                    sheetzero.addCell(label);
                }

                // The total row goes three rows below the last record, leaving two blank rows.
                // With 4 records, the records fill rows 1 to 4 and the total lands on row 7.
                row_count += 3;
                label = new Label(0, row_count, total_string); // Column, Row
                sheetzero.addCell(label);
                label = new Label(2, row_count, RFHelper.convert_long_to_time_string(total_duration, false)); // Column, Row
                sheetzero.addCell(label);

                // With a range (start_point not 0), the sheet name comes from sheetnames and the
                // header from grouping_strings[position - 1]. With no range, both come from the
                // resource arrays at index position, so position must be a valid index in each
                // array.
                if (position > 0 || start_point == 0L) {

                    WritableSheet sheetone = null;
                    if (start_point != 0L) {
                        sheetone = workbook.createSheet(sheetnames, 1);
                    } else {
                        sheetone = workbook.createSheet(sheetname_string[position], 1);
                    }

                    row_count = 0;

                    if (start_point != 0L) {
                        label = new Label(0, row_count, grouping_strings[position - 1]);
                        sheetone.addCell(label);
                    } else {
                        label = new Label(0, row_count, grouping_strings[position]);
                        sheetone.addCell(label);
                    }
                    label = new Label(2, row_count, duration_string);
                    sheetone.addCell(label);

                    duration_total = 0L;

                    // durations must have at least as many entries as timestamps, because both
                    // lists are read with the same index.
                    for (int i = 0; i < timestamps.size(); i++) {

                        Long timestamp = timestamps.get(i);
                        Long duration = durations.get(i);
                        duration_total += duration;

                        row_count++;
                        Date date = new Date();
                        date.setTime(timestamp);

                        WritableCellFormat dateFormat = null;
                        // Position 3 formats the date as the full month name only; every other
                        // position shows month/day/year.
                        if (position < 2) {
                            dateFormat = new WritableCellFormat
                                    (new DateFormat("m/d/yyyy"));
                        } else if (position == 2) {
                            dateFormat = new WritableCellFormat
                                    (new DateFormat("m/d/yyyy"));
                        } else if (position == 3) {
                            dateFormat = new WritableCellFormat
                                    (new DateFormat("mmmm"));
                        } else {
                            dateFormat = new WritableCellFormat
                                    (new DateFormat("m/d/yyyy"));
                        }

                        DateTime dateCell = new DateTime(0, row_count, date, dateFormat); // Column, Row
                        sheetone.addCell(dateCell);
                        label = new Label(2, row_count, RFHelper.convert_long_to_time_string(duration, false)); // Column, Row
                        sheetone.addCell(label);
                    }
                    // Uses the same layout as sheet 0: the total sits three rows below the last
                    // data row, with its duration in column 2.
                    row_count += 3;
                    label = new Label(0, row_count, total_string); // Column, Row
                    sheetone.addCell(label);
                    label = new Label(2, row_count, RFHelper.convert_long_to_time_string(duration_total, false)); // Column, Row
                    sheetone.addCell(label);
                }

            }

            // write puts all sheets into the file and close releases it. If either throws, the
            // catch below runs.
            workbook.write();
            workbook.close();

        } catch (Exception e) {
            // Any failure, including in write or close, makes the method return null instead of a
            // file. The workbook is closed and its partial file removed.
            e.printStackTrace();
            try {
                if (workbook != null) workbook.close();
            } catch (Exception close_error) {
                close_error.printStackTrace();
            }
            if (file_obj != null) file_obj.delete();
            return null;
        }

        return file_obj;
    }

    /**
     * Starts a new time record for the project, or closes its open one. The open record is looked
     * up before the branch, so STOP closes the id that getOpenTime returned. TAG only labels the
     * log line for an unknown code.
     */
    public static void mark_timestamp(int start_or_stop, int project_id, Context context, String TAG) {

        DBHelper db = new DBHelper(context);
        int time_id = db.getOpenTime(project_id);

        if (start_or_stop == START_TIMESTAMP) {
            db.StartTime(project_id);
        } else if (start_or_stop == STOP_TIMESTAMP) {
            db.StopTime(time_id);
        } else {
            Log.d(TAG, "Unable to set timestamp..");
        }
    }

    public static int get_screen_height(Context context) {

        int height = 0;

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        height = size.y;

        return height;

    }

    /**
     * percent is a fraction, not 0 to 100: 0.25 on a display 1920 pixels tall gives 480.
     */
    public static int percent_of_display_height(float percent, Context context) {

        Resources r = context.getResources();

        return Math.round(percent * r.getDisplayMetrics().heightPixels);

    }

    /**
     * Works like the height version but uses widthPixels; 0.5 of 1080 gives 540.
     */
    public static int percent_of_display_width(float percent, Context context) {

        Resources r = context.getResources();

        return Math.round(percent * r.getDisplayMetrics().widthPixels);

    }

    /**
     * Converts dp to pixels using the display density: 16 at density 2.0 gives 32.
     */
    public static int convert_to_px(int size, Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size_point = new Point();
        display.getSize(size_point);

        float scale = context.getResources().getDisplayMetrics().density;

        return Math.round(size * scale);
    }

    /**
     * Formats epoch milliseconds with a SimpleDateFormat pattern in the default locale and time
     * zone. A timestamp of 0 or below, or an empty pattern, returns the placeholder "--/--/--"
     * instead.
     */
    public static String return_long_as_date(long timestamp, String format) {

        Date date = new Date();
        String date_string = "";
        if (timestamp > 0L && !format.isEmpty()) {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            date.setTime(timestamp);
            date_string = sdf.format(date);
        } else {
            date_string = "--/--/--";
        }

        return date_string;
    }

    /**
     * Splits millis into hours, minutes within the hour and seconds within the minute, each padded
     * to two digits. Hours are not capped at 24, so 90,061,000 ms gives "25:01:01", or "25:01"
     * when hidesec is true.
     */
    public static String convert_long_to_time_string(long millis, Boolean hidesec) {
        String time_string = "";

        if (hidesec == false) {
            time_string = String.format("%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(millis),
                    TimeUnit.MILLISECONDS.toMinutes(millis) -
                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                    TimeUnit.MILLISECONDS.toSeconds(millis) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
            );
        } else {
            time_string = String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(millis),
                    TimeUnit.MILLISECONDS.toMinutes(millis) -
                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis))
            );
        }

        return time_string;
    }
}
