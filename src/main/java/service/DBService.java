/*
 * Keeps the band's data in one SQLite file of seven tables, all created by onCreate. Each list
 * save runs as one transaction, so a list is stored whole or not at all. The table keys decide
 * whether a repeated record replaces the stored one, is skipped, or is added to it. Reads return
 * records in time order, or sleep records in id order for the upload that CloudDataService does
 * after a sync. The public methods are synchronized on the instance, which only serializes calls
 * made through the same DBService object. CloudDataService and DBService2 each build their own.
 */
package service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import model.HeartRateData;
import model.SleepData;
import model.SportDataCache;
import model.SportsData;

import utils.TimesrUtils;

/**
 * The local store of what the band sends: step records, hourly step buckets, sleep records (all of
 * them, and the cache of changes of sleep type), heart-rate records, and the day totals that
 * DBService2 writes. Times are epoch seconds, as the band gives them.
 */
public class DBService extends SQLiteOpenHelper {
    private static final String DB_NAME = "pedometer.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs. onCreate runs only
     * for a file that does not exist yet.
     */
    private static final int DB_VERSION = 1;
    /** statusCode of getSleepCacheDataList when the cache holds nothing for the days asked. */
    public static final int SLEEP_CACHE_EMPTY = 2000;

    public DBService(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Runs once, when pedometer.db is first opened and does not exist. The UNIQUE and PRIMARY KEY
     * clauses here are what the conflict modes of the save methods act on.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // time_stamp alone is unique, so two step records at the same second cannot both exist;
        // saveSportsDataList replaces the older one.
        db.execSQL("CREATE TABLE sports_data (id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER,"
                + " time_stamp INTEGER UNIQUE, steps INTEGER, cal INTEGER, energy INTEGER)");
        db.execSQL("CREATE TABLE sports_cache (date INTEGER, hour INTEGER, steps INTEGER, dis REAL,"
                + " cal INTEGER, PRIMARY KEY (date, hour))");
        // Uniqueness is on the pair, so records of different types at the same second are both
        // kept, while a repeat of the same type and time is skipped by saveSleep.
        db.execSQL("CREATE TABLE sleep_data (id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER,"
                + " time_stamp INTEGER, UNIQUE (type, time_stamp))");
        db.execSQL("CREATE TABLE sleep_cache (id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER,"
                + " time_stamp INTEGER, UNIQUE (type, time_stamp))");
        db.execSQL("CREATE TABLE heart_rate (id INTEGER PRIMARY KEY AUTOINCREMENT, mode INTEGER,"
                + " time_stamp INTEGER UNIQUE, value INTEGER, idx INTEGER, min INTEGER, max INTEGER,"
                + " avg INTEGER, start_time INTEGER, end_time INTEGER)");
        // One row a day, keyed by the day's midnight; DBService2 writes here with replace.
        db.execSQL("CREATE TABLE sports_every_date (date_time_stamp INTEGER PRIMARY KEY, steps INTEGER,"
                + " cal INTEGER, energy INTEGER, goal_energy INTEGER)");
        db.execSQL("CREATE TABLE remind_notes (id INTEGER PRIMARY KEY AUTOINCREMENT, note TEXT)");
    }

    /**
     * Empty while DB_VERSION is 1, so raising the version without adding a migration here leaves
     * existing files with their old tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized List<SportsData> getAllSportsDataList() {
        List<SportsData> list = new ArrayList<SportsData>();
        // Ordered by time, so callers get records oldest first whatever the insert order was.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT type, time_stamp, steps, cal, energy FROM sports_data ORDER BY time_stamp", null);
        while (c.moveToNext()) {
            SportsData d = new SportsData();
            d.sport_type = c.getInt(0);
            d.sport_time_stamp = c.getLong(1);
            d.sport_steps = c.getInt(2);
            d.sport_cal = c.getInt(3);
            d.sport_energy = c.getInt(4);
            list.add(d);
        }
        c.close();
        return list;
    }

    /** A record whose time is already stored replaces the stored one, so a record never counts twice. */
    public synchronized void saveSportsDataList(List<SportsData> list) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (SportsData d : list) {
                ContentValues v = new ContentValues();
                v.put("type", d.sport_type);
                v.put("time_stamp", d.sport_time_stamp);
                v.put("steps", d.sport_steps);
                v.put("cal", d.sport_cal);
                v.put("energy", d.sport_energy);
                // CONFLICT_REPLACE deletes the row with the same time_stamp and inserts a new one,
                // which gets a new id; a record the band sends again overwrites the stored one
                // rather than doubling it.
                db.insertWithOnConflict("sports_data", null, v, SQLiteDatabase.CONFLICT_REPLACE);
            }
            // Without this call endTransaction rolls back, so an exception midway stores none of
            // the list.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Steps of the step records with a time in [startSeconds, endSeconds). */
    public synchronized int getSportsStepsSum(long startSeconds, long endSeconds) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT TOTAL(steps) FROM sports_data WHERE time_stamp >= ? AND time_stamp < ?",
                new String[]{String.valueOf(startSeconds), String.valueOf(endSeconds)});
        // TOTAL gives 0.0 rather than NULL when no row matches, so an empty range yields 0; the
        // sum comes back as a real and getInt truncates it.
        int steps = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return steps;
    }

    /** The buckets hold only records not stored before, so each is added to its (date, hour) row. */
    public synchronized void saveSportsCacheData(List<SportDataCache> list) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (SportDataCache d : list) {
                ContentValues v = new ContentValues();
                v.put("date", d.sportDataDate);
                v.put("hour", d.sportDataHour);
                v.put("steps", 0);
                v.put("dis", 0f);
                v.put("cal", 0);
                // Makes sure the (date, hour) row exists, with zeros, so the UPDATE below always
                // has a row to add to; an existing row is left as it is.
                db.insertWithOnConflict("sports_cache", null, v, SQLiteDatabase.CONFLICT_IGNORE);
                // Adds rather than sets: a bucket of 120 steps followed by one of 30 for the same
                // hour leaves 150, so saving the same bucket twice counts it twice.
                db.execSQL("UPDATE sports_cache SET steps = steps + ?, dis = dis + ?, cal = cal + ?"
                        + " WHERE date = ? AND hour = ?", new Object[]{d.sportDataSteps, d.sportDataDis,
                        d.sportDataCal, d.sportDataDate, d.sportDataHour});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Deletes the hourly buckets of the days fromDay..toDay ("yyyy-MM-dd"). */
    public synchronized void delSportsCacheData(String fromDay, String toDay) {
        // Both ends are inclusive; a day string that does not parse throws
        // IllegalArgumentException before anything is deleted.
        getWritableDatabase().delete("sports_cache", "date >= ? AND date <= ?",
                new String[]{String.valueOf(dayNumber(fromDay)), String.valueOf(dayNumber(toDay))});
    }

    /** The day number of the bucket dates (TimesrUtils.getUnixDate) for a "yyyy-MM-dd" day. */
    private static long dayNumber(String day) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Parsed in UTC, unlike getSleepCacheDataList, which reads its dates in the device's zone.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return TimesrUtils.getUnixDate(sdf.parse(day).getTime() / 1000L);
        } catch (ParseException e) {
            throw new IllegalArgumentException(day, e);
        }
    }

    public synchronized void deleteRemindNotesTableData() {
        // Deletes every row; the AUTOINCREMENT counter is not reset, so new notes get ids after
        // the old ones.
        getWritableDatabase().delete("remind_notes", null, null);
    }

    public synchronized void saveSleepDataList(List<SleepData> list) {
        saveSleep("sleep_data", list);
    }

    public synchronized void saveSleepCacheDataList(List<SleepData> list) {
        saveSleep("sleep_cache", list);
    }

    /**
     * Called only from the two synchronized save methods, which hold the instance lock while it
     * runs.
     */
    private void saveSleep(String table, List<SleepData> list) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (SleepData d : list) {
                ContentValues v = new ContentValues();
                v.put("type", d.sleep_type);
                v.put("time_stamp", d.sleep_time_stamp);
                // CONFLICT_IGNORE keeps the first stored row and its id, so new sleep_data ids
                // only grow and getSleepDataListAfterId sees each new record once.
                db.insertWithOnConflict(table, null, v, SQLiteDatabase.CONFLICT_IGNORE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Cached sleep records from the local start of startDate to the end of endDate ("yyyy-MM-dd"),
     * in time order. statusCode[0] is 0, or SLEEP_CACHE_EMPTY (2000) when there are none.
     */
    public synchronized List<SleepData> getSleepCacheDataList(String startDate, String endDate, int[] statusCode) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Both dates are read in the device's time zone, so start is the local midnight of
        // startDate.
        Calendar end = Calendar.getInstance();
        long start;
        try {
            start = sdf.parse(startDate).getTime() / 1000L;
            end.setTime(sdf.parse(endDate));
        } catch (ParseException e) {
            throw new IllegalArgumentException(startDate + " " + endDate, e);
        }
        // Moving on to the next day's midnight makes endDate inclusive while the query's upper
        // bound stays exclusive; with startDate equal to endDate this covers that one day.
        end.add(Calendar.DATE, 1);
        List<SleepData> list = querySleep("sleep_cache", start, end.getTimeInMillis() / 1000L);
        // statusCode needs at least one element. The list is returned either way, and it is empty
        // when the code is SLEEP_CACHE_EMPTY.
        statusCode[0] = list.isEmpty() ? SLEEP_CACHE_EMPTY : 0;
        return list;
    }

    /**
     * Sleep records of the night that ends on the calendar's day: from noon of the day before to
     * noon of that day, in time order.
     */
    public synchronized List<SleepData> getSleepDataList(Calendar day) {
        long morning = TimesrUtils.getTimesMorning(day);
        // Bounds are in seconds, 12 * 3600 being half a day. The lower bound is included and the
        // upper excluded, so a record exactly at noon of the day falls into the next night.
        return querySleep("sleep_data", morning - 12 * 3600, morning + 12 * 3600);
    }

    /** Sleep records stored after the one with this id (all for -1), in the order stored. */
    public synchronized List<SleepData> getSleepDataListAfterId(int id) {
        // Ordering by id puts the highest id last, and CloudDataService stores that id as the last
        // one sent.
        return querySleep("SELECT id, type, time_stamp FROM sleep_data WHERE id > ? ORDER BY id",
                new String[]{String.valueOf(id)});
    }

    private List<SleepData> querySleep(String table, long startSeconds, long endSeconds) {
        // The table name is joined into the SQL text. The only values passed are the two sleep
        // table names from this class.
        return querySleep("SELECT id, type, time_stamp FROM " + table
                        + " WHERE time_stamp >= ? AND time_stamp < ? ORDER BY time_stamp",
                new String[]{String.valueOf(startSeconds), String.valueOf(endSeconds)});
    }

    private List<SleepData> querySleep(String sql, String[] args) {
        List<SleepData> list = new ArrayList<SleepData>();
        Cursor c = getReadableDatabase().rawQuery(sql, args);
        while (c.moveToNext()) {
            // Each query must select id, type and time_stamp in that order to match this
            // constructor.
            list.add(new SleepData(c.getInt(0), c.getInt(1), c.getLong(2)));
        }
        c.close();
        return list;
    }

    public synchronized void saveHeartRateDataList(List<HeartRateData> list) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (HeartRateData d : list) {
                ContentValues v = new ContentValues();
                v.put("mode", d.heartRate_mode);
                v.put("time_stamp", d.heartRate_time_stamp);
                v.put("value", d.heartRate_value);
                v.put("idx", d.heartRate_index);
                v.put("min", d.heartRate_min);
                v.put("max", d.heartRate_max);
                v.put("avg", d.heartRate_avg);
                v.put("start_time", d.heartRate_start_time_stamp);
                v.put("end_time", d.heartRate_end_time_stamp);
                // time_stamp is unique, so a heart-rate record for a second already stored is
                // skipped and the first one kept.
                db.insertWithOnConflict("heart_rate", null, v, SQLiteDatabase.CONFLICT_IGNORE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
