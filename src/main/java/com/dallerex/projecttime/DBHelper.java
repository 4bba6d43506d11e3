/*
 * Manages a SQLite database of projects, timesheet entries and entry types, and hands callers
 * lists of ids or field strings. A running time entry is a timesheet row whose stop_time is 0.
 * StartTime inserts such a row, getOpenTime or getActiveTimeIds find it, and StopTime stamps the
 * current time into it. Times are millisecond epoch values. Nearly every method opens the helper's
 * shared handle and closes it in a finally block, so a caller must not keep using a handle across
 * calls into this class. Most SQL is built by string concatenation of the arguments.
 */
package com.dallerex.projecttime;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "ProjectTime_DB.db";
    /**
     * "id" is the integer primary key column in all three tables created in onCreate.
     */
    public static final String EXPENSE_COLUMN_ID = "id";
    private static final String TAG = "DBHelper";


    public DBHelper(Context context)
    {
        // Schema version 1. onUpgrade runs only when this number is raised above the version
        // stored in the database file.
        super(context, DATABASE_NAME , null, 1);
    }


    /**
     * Runs once, when the database file is first created. Entry types are seeded in the same pass.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(
                "create table projects (id integer primary key, project_name text, creation_date int, finish_date int)"
        );
        db.execSQL(
                "create table timesheet (id integer primary key, start_time int,stop_time int,notes text, project_id text, entry_type int)"
        );
        db.execSQL(
          "create table entry_types (id integer primary key, entry_type_name text, entry_type_active int)"
        );
        // The db passed in is used because the helper is still opening it. Calling
        // getWritableDatabase from inside onCreate throws. The seeding method must also leave this
        // handle open.
        createDefaultEntryTypes(db);
    }



    /**
     * Adds entry_types to an existing database, seeds the six defaults, and sets entry_type 0 on
     * every timesheet row. The plain create table throws if entry_types already exists.
     * getReadableDatabase normally returns the writable handle that this DDL needs.
     */
    public void createEntryTypesTable(){
        SQLiteDatabase db = this.getReadableDatabase();
        db.execSQL(
                "create table entry_types (id integer primary key, entry_type_name text, entry_type_active int)"
        );
        createDefaultEntryTypes(db);
        // This call closes db through getTimeIds and reopens a writable handle itself.
        updateTimeEntriesWithType(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,
                          int newVersion) {
        // Dropping these tables discards all stored projects and time entries before onCreate
        // runs.
        db.execSQL("DROP TABLE IF EXISTS projects");
        db.execSQL("DROP TABLE IF EXISTS timesheet");
        onCreate(db);
    }

    /**
     * The caller owns the returned cursor and must close it. The database handle is left open.
     */
    public Cursor getData(String table, int id){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "select * from "+table+" where id="+id+"", null );
        return res;
    }

    public void delete_table() {
        SQLiteDatabase db = this.getReadableDatabase();
        // onCreate creates no table named expenses. IF EXISTS makes this a no-op when the table is
        // absent.
        db.execSQL("DROP TABLE IF EXISTS expenses");
    }


    public boolean isTableExists(String tableName, boolean openDb) {
        SQLiteDatabase mDatabase = this.getReadableDatabase();
        if(openDb) {
            if(mDatabase == null || !mDatabase.isOpen()) {
                mDatabase = getReadableDatabase();
            }

            if(!mDatabase.isReadOnly()) {
                mDatabase.close();
                mDatabase = getReadableDatabase();
            }
        }
        Cursor cursor = null;
        try {
            // sqlite_master holds one row per schema object. DISTINCT tbl_name with the name bound
            // as a parameter yields one row if the table exists and none if it does not.
            cursor = mDatabase.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{String.valueOf(tableName)});
            if(cursor == null) {
                return false;
            } else if(cursor.getCount() <= 0) {
                cursor.close();
                return false;
            }
            cursor.close();
            return true;
        } finally {
            if (cursor != null) cursor.close();
            // This closes the helper's shared handle, even on the early false returns.
            mDatabase.close();
        }
    }


    /**
     * Stores the new type as active (1). SQLiteDatabase.insert reports failure by returning -1
     * rather than throwing, so true is returned whether or not a row was stored.
     */
    public boolean insertEntryType(String type_name)
    {
        String msg = "Running" +
                " insertEntryType(String type_name) where " +
                "project_name = " + type_name;
        Log.d(TAG, msg);
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("entry_type_name", type_name);
        int checked = 1;
        contentValues.put("entry_type_active", checked);

        try{
            db.insert("entry_types", null, contentValues);
        }catch(Exception e){
            Log.d(TAG,"Error Entry Type : ",e);
        }finally{
            db.close();
        }
        return true;
    }

    /**
     * Inserts six active types. On a fresh table the integer primary key gives them ids 1 to 6 in
     * array order. The handle is not closed because it belongs to the caller.
     */
    public boolean createDefaultEntryTypes(SQLiteDatabase db)
    {
        String msg = "Running" +
                " createDefaultEntryTypes()";
        Log.d(TAG, msg);

        String[] entry_types = {
                "Work Entry",
                "Meeting",
                "Phone Call",
                "E-Mails",
                "Text Messages",
                "Travel",
        };

        for(int i=0; i<entry_types.length; i++) {

            ContentValues contentValues = new ContentValues();
            contentValues.put("entry_type_name", entry_types[i]);
            int checked = 1;
            contentValues.put("entry_type_active", checked);
            try {
                db.insert("entry_types", null, contentValues);
            } catch (Exception e) {
                Log.d(TAG, "Error Entry Type : ", e);
            }
        }
        return true;
    }

    /**
     * creation_date is the current time in milliseconds. finish_date 0 marks an open project,
     * which getProjectIds selects with finish_date=0.
     */
    public boolean insertProject  (String project_name)
    {

        String msg = "Running" +
                " insertProject(String project_name) where " +
                "project_name = " + project_name;
        Long tsLong = new java.util.Date().getTime();
        String ts = tsLong.toString();
        String tslong_msg = "Unix date = " + ts;
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("project_name", project_name);
        contentValues.put("creation_date", ts);
        contentValues.put("finish_date", 0);
        try{
            db.insert("projects", null, contentValues);
        }catch(Exception e){
            Log.d(TAG,"Error Inserting Project : ",e);
        }finally{
            db.close();
        }
        return true;
    }

    /**
     * Passing -1 searches every project. The loop overwrites timeId on each row, so the last
     * running row in cursor order wins. If rows 4 and 9 both have stop_time 0, the result is 9.
     * The result is -1 when no row is running.
     */
    public int getOpenTime (int project_id)
    {
        String msg = "Running getOpenTime = " + project_id;
        int timeId = -1;
        SQLiteDatabase db = this.getReadableDatabase();
        String sqlx = "";
        if(project_id!=-1) {
            sqlx = "select * from timesheet where project_id=" + project_id + " AND stop_time=0";
        }
        else{
            sqlx = "select * from timesheet where stop_time=0";
        }
        Cursor res = null;
        try{
            res = db.rawQuery( sqlx, null );
            res.moveToFirst();

            while(res.isAfterLast() == false){
                timeId = Integer.parseInt(res.getString(res.getColumnIndex("id")));
                res.moveToNext();
            }
        }finally{
            if(res != null)
                res.close();
            db.close();
        }
        return timeId;
    }

    /**
     * Errors such as a column that already exists are logged and swallowed.
     */
    public void addColumn(String table, String column,String type){
        SQLiteDatabase db = this.getReadableDatabase();
        String checkCommand = "ALTER TABLE "+table+" ADD COLUMN "+column+" "+type;
        try{
            db.execSQL(checkCommand);
        }catch(Exception e){
            String msg = "Error Adding Column " + column+" to table : "+table;
            Log.d(TAG, msg);
            Log.d(TAG,"SQL Error Adding Column : ",e);
        }finally{
            String msg = "Added column " + column+" to table : "+table;
            Log.d(TAG, msg);
            db.close();
        }
    }

    public Boolean columnExists(String table, String column) {
        String msg = "Running" +
                " columnExists() where " +
                "tbl = " + table+ " ; " +
                "col = " + column;
        Log.d(TAG, msg);
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor mCursor = null;
        // The query fails if the column does not exist
        String checkCommand = "select " + column + " from " + table;
        try {
            mCursor = db.rawQuery(checkCommand, null);
        } catch (Exception e) {
            Log.d(TAG,"Error Finding Column : ",e);
            return false;
        } finally {
            if (mCursor != null) mCursor.close();
            db.close();
        }
        // Reached only when rawQuery succeeded. When the query fails, the return false in catch
        // stands after finally closes the handle.
        return true;
    }



    /**
     * Opens a running entry with start_time set to now and stop_time set to 0. Calling it twice
     * for one project leaves two running rows, and getOpenTime then returns only the later one.
     */
    public boolean StartTime(int project_id)
    {
        String msg = "Running StartTime = " + project_id;
        Long tsLong = new java.util.Date().getTime();
        String ts = tsLong.toString();
        String tslong_msg = "Start date = " + ts;
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("start_time", tsLong);
        contentValues.put("stop_time", 0);
        contentValues.put("project_id", project_id);
        try{
            db.insert("timesheet", null, contentValues);
        }catch(Exception e){
            Log.d(TAG,"Error Inserting Time Record : ",e);
        }finally{
            db.close();
        }
        return true;
    }

    /**
     * Sets stop_time to now on the row with this id. An id that matches no row changes nothing,
     * and true is still returned.
     */
    public boolean StopTime(int record_id)
    {
        String msg = "Running StopTime = " + record_id;
        Long tsLong = new java.util.Date().getTime();
        String ts = tsLong.toString();
        String tslong_msg = "Stop date = " + ts;
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("stop_time", tsLong);
        try {
            db.update("timesheet", contentValues, "id = ? ", new String[]{Integer.toString(record_id)});
        }catch(Exception e){
            Log.d(TAG,"Error Updating Time Record : ",e);
        }finally{
            db.close();
        }
        return true;
    }

    /**
     * getTimeIds with all_records true and project_id -1 selects every timesheet row. It closes
     * the shared handle that db holds, so the updates run on the handle opened again after it.
     */
    public boolean updateTimeEntriesWithType(SQLiteDatabase db)
    {
        Boolean had_records = false;
        int project_id = -1;
        Long start_date = 0L;
        Long end_date = 0L;
        boolean all_records = true;

        ArrayList<String> TimeIds = getTimeIds("timesheet", start_date, end_date, all_records, project_id, "");
        // After getTimeIds has closed the shared handle, the writable handle opened here stays
        // open when the method returns.
        db = this.getWritableDatabase();
        for(int i=0;i<TimeIds.size();i++)
        {
            ContentValues cv = new ContentValues();
            // Each row is updated individually by id. A failure on one row is logged and the loop
            // continues.
            cv.put("entry_type", 0);
            try {
                String id_str = TimeIds.get(i);
                db.update("timesheet", cv, "id = ? ", new String[]{id_str});
            }catch(Exception e){
                Log.d(TAG,"Error Updating Time Record : ",e);
            }
        }
        return true;
    }

    /**
     * col is a column name supplied by the caller, such as entry_type_name or entry_type_active.
     * Any empty argument rejects the update and returns false.
     */
    public boolean updateEntryType(String id, String col, String new_name)
    {
        Boolean error = false;
        SQLiteDatabase db = this.getWritableDatabase();
        if(id.isEmpty() || col.isEmpty() || new_name.isEmpty()){
            error = true;
        }

               if(!error) {
                   ContentValues contentValues = new ContentValues();
                   contentValues.put(col, new_name);
                   try{
                       db.update("entry_types", contentValues, "id = ? ", new String[]{id});
                   }catch(Exception e){
                       Log.d(TAG,"Error Updating Entry Type : ",e);
                   }finally{
                       db.close();
                   }
                   return true;
        } else
        {
            Log.d(TAG, "String empty. Unable to update entry.");
            return false;
        }

    }

    /**
     * The id is bound as a parameter. A missing id updates nothing, and true is still returned.
     */
    public boolean updateProjectName(String project_id, String project_name)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("project_name", project_name);
        try{
            db.update("projects", contentValues, "id = ? ", new String[]{project_id});
        }catch(Exception e){
            Log.d(TAG,"Error Updating Time Record : ",e);
        }finally{
            db.close();
        }
        return true;
    }

    /**
     * This overload inserts a new timesheet row carrying all five values and the given project.
     * The overload without project_id instead updates the existing row recordID.
     */
    public boolean modifyTimeEntry(Integer recordID, Long start_unix, Long stop_unix, String timeRecordNotes, Integer entryType, Integer project_id)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("start_time", start_unix);
        contentValues.put("stop_time", stop_unix);
        contentValues.put("notes", timeRecordNotes);
        contentValues.put("entry_type", entryType);
        contentValues.put("project_id", project_id);
        try{
            db.insert("timesheet", null, contentValues);
        }catch(Exception e){
            Log.d(TAG,"Error Inserting Time Record : ",e);
        }finally{
            db.close();
        }
        return true;
    }

    /**
     * Rewrites times, notes and type on row recordID and leaves its project_id unchanged.
     */
    public boolean modifyTimeEntry(Integer recordID, Long start_unix, Long stop_unix, String timeRecordNotes, Integer entryType)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("start_time", start_unix);
        contentValues.put("stop_time", stop_unix);
        contentValues.put("notes", timeRecordNotes);
        contentValues.put("entry_type", entryType);
        try{
         db.update("timesheet", contentValues, "id = ? ", new String[] { recordID.toString() } );
        }catch(Exception e){
            Log.d(TAG,"Error Updating Time Record Notes : ",e);
        }finally{
            db.close();
        }
        return true;
    }

    /**
     * Sets notes and entry_type on an existing row without touching its start and stop times.
     */
    public void addNotesToTime(Integer recordID, String mSelected, Integer entryType)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("notes", mSelected);
        contentValues.put("entry_type", entryType);
        String msg = "Adding notes to record(" + recordID + ") = " + mSelected;
        Log.d(TAG, msg);
        String msg2 = "Entry Type = " + entryType;
        Log.d(TAG, msg2);
        try{
            db.update("timesheet", contentValues, "id = ? ", new String[] { recordID.toString() } );
        }catch(Exception e){
            Log.d(TAG,"Error Updating Time Record Notes : ",e);
        }finally{
            db.close();
        }
    }

    /**
     * Removes only the projects row. The project's timesheet rows stay until deleteTimeIds is
     * called with the same id.
     */
    public boolean deleteProject (String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        try{
            db.delete("projects",
                    "id=?",
                    new String[]{id});
        }catch(Exception e){
            Log.d(TAG,"Error Deleting Project Record : ",e);
        }finally{
            db.close();
        }
        return true;
    }

    public boolean deleteEntryType (String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        try{
            db.delete("entry_types",
                    "id=?",
                    new String[]{id});
        }catch(Exception e){
            Log.d(TAG,"Error Deleting Entry Type Record : ",e);
        }finally{
            db.close();
        }
        return true;
    }

    /**
     * Deletes every timesheet row of the project, running or stopped.
     */
    public boolean deleteTimeIds (String project_id) {
        SQLiteDatabase db = this.getWritableDatabase();
        try{
            db.delete("timesheet",
                    "project_id=?",
                    new String[]{project_id});
        }catch(Exception e){
            Log.d(TAG,"Error Time Records for Project : ",e);
        }finally{
            db.close();
        }
        return true;
    }



    /**
     * When all_records is true, every row of table is returned. Otherwise end_timeStamp 0 selects
     * open projects and a nonzero value filters finish_date against it. start_timeStamp does not
     * enter the query.
     */
    public ArrayList<String> getProjectIds(String table, long start_timeStamp, long end_timeStamp, boolean all_records)
    {
        ArrayList<String> ProjectIds = new ArrayList<String>();
        String msg = "Retrieving Project IDs for Table : "+table;
        String msg1 = "Start Date : "+start_timeStamp;
        String msg2 = "End Date : "+end_timeStamp;
        String msg3 = "All : "+ ((all_records) ? "Yes" : "No");

        SQLiteDatabase db = this.getReadableDatabase();


        //getting the data
        String sqlx = "";
        if(!all_records)
        {
            if(end_timeStamp == 0)
            {
                // Open Projects
                sqlx = "select * from "+ table +" where finish_date=0";
            }else
            {
                // Closed Projects
                sqlx = "select * from "+ table +" where finish_date<"+ end_timeStamp;
            }
        } else
        {
            // All Projects
            sqlx = "select * from "+ table;
        }
        Cursor res = null;
        try{
            res =  db.rawQuery( sqlx, null );
            res.moveToFirst();
            while(res.isAfterLast() == false){
                ProjectIds.add(res.getString(res.getColumnIndex("id")));
                res.moveToNext();
            }
        }finally{
            if (res != null) res.close();
            db.close();
        }
        return ProjectIds;
    }

    /**
     * Here all_records true means every project within the range, unlike getTimeIds, where it
     * means ignore the range. Bounds are exclusive: with 1000 and 2000, start times 1001 to 1999
     * count. With all_records false and project_id 0 or below, the whole table is counted.
     */
    public int getCountOfTimeIds(Boolean all_records, long start_timeStamp, long end_timeStamp, int project_id)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "";
        if(all_records)
        {
            sql = "select * from timesheet where"+
                    " start_time>"+ start_timeStamp +
                    " AND start_time<"+end_timeStamp;
        } else if(project_id>0)
        {
            sql = "select * from timesheet where"+
                    " project_id="+ project_id +
                    " AND start_time>"+ start_timeStamp +
                    " AND start_time<"+end_timeStamp;
        } else
        {
            sql = "select * from timesheet";
        }
        Log.d(TAG, sql);
        // Unlike the other queries, this cursor and handle are not in try/finally, so an exception
        // here skips both closes.
        Cursor c = db.rawQuery(sql, null);
        int nTables = c.getCount();
        if (c != null) {
            nTables = c.getCount();
            c.close();
        }
        db.close();
        return nTables;
    }

    /**
     * sortOrder is appended after ORDER BY start_time, for example ASC or DESC. An empty string
     * omits ORDER BY, leaving row order to SQLite. A project_id of 0 or below means all projects.
     * all_records true ignores the time range. Range bounds are exclusive on both ends.
     */
    public ArrayList<String> getTimeIds(String table, long start_timeStamp, long end_timeStamp, boolean all_records, int project_id, String sortOrder)
    {
        ArrayList<String> TimeIds = new ArrayList<String>();
        String msg = "Retrieving Time IDs for Project : "+project_id;
        String msg1 = "Start Date : "+start_timeStamp;
        String msg2 = "End Date : "+end_timeStamp;
        String msg3 = "All : "+ ((all_records) ? "Yes" : "No");
        String sortOrder_SQL = "";
        if(!sortOrder.isEmpty())
        {
            sortOrder_SQL = " ORDER BY start_time "+sortOrder;
        }

        SQLiteDatabase db = this.getReadableDatabase();


        //getting the data
        String sqlx = "";
        if(project_id>0)
        {
            if(!all_records) {
                // Current Project Records
                sqlx = "select * from timesheet where" +
                        " start_time>" + start_timeStamp +
                        " AND start_time<" + end_timeStamp +
                        " AND project_id=" + project_id + sortOrder_SQL;
            } else
            {
                // All Project Records this_project
                sqlx = "select * from timesheet where" +
                        " project_id=" + project_id + sortOrder_SQL;
            }
        } else
        {
            // All Records for Time
            if(!all_records) {
                // All Projects Records within current range
                sqlx = "select * from timesheet where" +
                        " start_time>" + start_timeStamp +
                        " AND start_time<" + end_timeStamp + sortOrder_SQL;
            } else
            {
                sqlx = "select * from timesheet" + sortOrder_SQL;
            }

        }
        Cursor res = null;
        try{
            res =  db.rawQuery( sqlx, null );
            res.moveToFirst();
            while(res.isAfterLast() == false){
                TimeIds.add(res.getString(res.getColumnIndex("id")));
                res.moveToNext();
            }
        }finally{
            if (res != null) res.close();
            db.close();
        }
        return TimeIds;
    }

    /**
     * Returns running rows from all projects, meaning those whose stop_time is still 0.
     */
    public ArrayList<String> getActiveTimeIds()
    {
        ArrayList<String> ActiveTimeIds = new ArrayList<String>();
        SQLiteDatabase db = this.getReadableDatabase();
        //getting the data
        String sqlx = "select * " +
                "from "+ "timesheet" +" where stop_time=0";
        Cursor res = null;
        try{
            res =  db.rawQuery( sqlx, null );
            res.moveToFirst();

            while(res.isAfterLast() == false){
                ActiveTimeIds.add(res.getString(res.getColumnIndex("id")));
                res.moveToNext();
            }
        }finally{
            if (res != null) res.close();
            db.close();
        }
        return ActiveTimeIds;
    }

    /**
     * Yields [project_name, creation_date, finish_date] as strings, or an empty list when no
     * project has this id.
     */
    public ArrayList<String> getProjectData(int project_id)
    {
        ArrayList<String> ProjectData = new ArrayList<String>();
        String msg = "Pulling project data for record # = " + project_id;
        SQLiteDatabase db = this.getReadableDatabase();
        //getting the data
        String SQL = "select * " +
                "from projects WHERE id=" + project_id;
        Cursor res = null;
        try{
            res =  db.rawQuery( SQL, null );
            res.moveToFirst();

            while(res.isAfterLast() == false){
                ProjectData.add(res.getString(res.getColumnIndex("project_name")));
                ProjectData.add(res.getString(res.getColumnIndex("creation_date")));
                ProjectData.add(res.getString(res.getColumnIndex("finish_date")));
                res.moveToNext();
            }
        }finally{
            if (res != null) res.close();
            db.close();
        }
        return ProjectData;
    }

    /**
     * Returns names only, in cursor order, including inactive types, since entry_type_active is
     * not filtered. A name's list position need not equal its id.
     */
    public ArrayList<String> getEntryTypes()
    {
        ArrayList<String> EntryTypes = new ArrayList<String>();
        SQLiteDatabase db = this.getReadableDatabase();
        //getting the data
        String SQL = "select * " +
                "from entry_types";
        Cursor res = null;
        try{
            res =  db.rawQuery( SQL, null );
            res.moveToFirst();

            while(res.isAfterLast() == false){
                EntryTypes.add(res.getString(res.getColumnIndex("entry_type_name")));
                res.moveToNext();
            }
        }finally{
            if (res != null) res.close();
            db.close();
        }
        return EntryTypes;
    }



    /**
     * Returns the start_time of the last of the project's rows in cursor order, or 0 when the
     * project has none.
     */
    public Long getLastTimeRecord(int project_id)
    {
        ArrayList<String> TimeData = new ArrayList<String>();
        Long lastTime = 0L;
        String msg = "Pulling time data for record # = " + project_id;
        SQLiteDatabase db = this.getReadableDatabase();
        //getting the data
        String SQL = "select * " +
                "from timesheet WHERE project_id=" + project_id;
        Cursor res = null;
        try{
            res =  db.rawQuery( SQL, null );
            res.moveToFirst();

            while(res.isAfterLast() == false){
                lastTime = Long.parseLong(res.getString(res.getColumnIndex("start_time")));
                res.moveToNext();
            }
        }finally{
            if (res != null) res.close();
            db.close();
        }
        return lastTime;
    }

    /**
     * Returns the project's latest time row. Needs at least one row for the project: without one
     * moveToLast finds no row and getString throws.
     */
    public int getLastTimeRecordId (int project_id)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        //getting the data
        String SQL = "select * " +
                "from timesheet WHERE project_id=?";
        Cursor res = null;
        try{
            res =  db.rawQuery( SQL, new String[]{String.valueOf(project_id)} );
            res.moveToFirst();

            // With no ORDER BY, the last row is whatever SQLite returns last. The preceding
            // moveToFirst does not affect this.
            res.moveToLast();
            return Integer.parseInt(res.getString(res.getColumnIndex("id")));
        }finally{
            if (res != null) res.close();
            db.close();
        }
    }


    /**
     * Yields five strings in the order start_time, stop_time, notes, project_id, entry_type. A
     * column never set, such as notes on a fresh entry, comes back as null. A missing id gives an
     * empty list.
     */
    public ArrayList<String> getTimeData(int recordID)
    {
        ArrayList<String> TimeData = new ArrayList<String>();
        String msg = "Pulling time data for record # = " + recordID;
        SQLiteDatabase db = this.getReadableDatabase();
        //getting the data
        String SQL = "select * " +
                "from timesheet WHERE id=" + recordID;
        Cursor res = null;
        try{
            res =  db.rawQuery( SQL, null );
            res.moveToFirst();

            while(res.isAfterLast() == false){
                TimeData.add(res.getString(res.getColumnIndex("start_time")));
                TimeData.add(res.getString(res.getColumnIndex("stop_time")));
                TimeData.add(res.getString(res.getColumnIndex("notes")));
                TimeData.add(res.getString(res.getColumnIndex("project_id")));
                TimeData.add(res.getString(res.getColumnIndex("entry_type")));
                res.moveToNext();
            }
        }finally{
            if (res != null) res.close();
            db.close();
        }
        return TimeData;
    }

    /**
     * Sums entry durations in milliseconds for one project. Here allProjects true means all of the
     * project's rows regardless of range. The result is -1 when no row matched, which
     * distinguishes no entries from a zero total.
     */
    public Long getTimeTotal(int project_id, Long start_timeStamp, Long end_timeStamp, Boolean allProjects)
    {
        Long start_timestamp=0L;
        Long stop_timestamp=0L;
        Long eTime;
        Long grandTotal = -1L;
        // Captured once so that every running row is measured against the same instant.
        Long nowTime = System.currentTimeMillis();
        String msg = "Pulling time data for project = " + project_id;
        SQLiteDatabase db = this.getReadableDatabase();
        //getting the data
        String SQL = "";
        if(allProjects)
        {
            SQL = "select * " +
                    "from timesheet WHERE project_id=" + project_id;
        } else
        {
            SQL = "select * from timesheet where"+
                    " start_time>"+ start_timeStamp +
                    " AND start_time<"+end_timeStamp+
                    " AND project_id="+ project_id;
        }
        Cursor res = null;
        try{
            res =  db.rawQuery( SQL, null );
            res.moveToFirst();

            while(res.isAfterLast() == false){
                if(grandTotal==-1L)
                {
                    grandTotal = 0L;
                }
                String start_time = res.getString(res.getColumnIndex("start_time"));
                String stop_time = res.getString(res.getColumnIndex("stop_time"));


                start_timestamp = Long.parseLong(start_time);
                stop_timestamp = Long.parseLong(stop_time);


                // Entries still running are counted up to now
                if(stop_timestamp != 0) {
                    eTime = stop_timestamp - start_timestamp;
                    grandTotal += eTime;
                } else
                {
                    eTime = nowTime - start_timestamp;
                    grandTotal += eTime;
                }
                res.moveToNext();
            }
        }finally{
            if (res != null) res.close();
            db.close();
        }
        String grandTotal_msg = "Grand Total = " + grandTotal;

        return grandTotal;
    }




}
