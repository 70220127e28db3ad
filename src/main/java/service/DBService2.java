package service;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import model.SportsEveryDate;

/**
 * The day totals of the band, one row a day (table sports_every_date of DBService's store).
 */
public class DBService2 {
    private final DBService dbService;

    public DBService2(Context context) {
        dbService = new DBService(context);
    }

    /** Stores the totals of the day, replacing those stored before for the same day. */
    public void saveSportsEveryDate(SportsEveryDate data) {
        ContentValues v = new ContentValues();
        v.put("date_time_stamp", data.date_time_stamp);
        v.put("steps", data.date_steps);
        v.put("cal", data.date_cal);
        v.put("energy", data.date_energy);
        v.put("goal_energy", data.date_goal_energy);
        dbService.getWritableDatabase().insertWithOnConflict("sports_every_date", null, v,
                SQLiteDatabase.CONFLICT_REPLACE);
    }
}
