/*
 * Application subclass that publishes its context through a static field and PublicData at startup
 * and can install a crash handler. It also holds state shared between screens: a chosen day, the
 * current date, and seven-day sport and sleep maps. getCalendar does not return the stored
 * Calendar. It builds a new one from the year, month and day cached by setCalendar, set to
 * midnight and never later than today.
 */
package application;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import utils.AppException;
import utils.PublicData;

public class GlobalApp extends Application {
    // 是否捕获程序异常;调试时为避免捕获异常
    public static boolean mIsCatchException = false;
    public static Context mContext;

    //Calendar
    public Calendar calendar;
    public int year;
    public int month;
    public int day;

    public String curDateStr;
    public Date curDate;

    //存储当前七天的记录
    public Map<String,Map<String,String>> sport7Days;
    public Map<String,Map<String,String>> sleep7Days;

    String TAG = getClass().getSimpleName();

    @Override
    public void onCreate() {
        mContext = this;
        PublicData.appContext2 = getApplicationContext();
        // 注册App异常崩溃处理器
        if (mIsCatchException) {
            // The flag is read only here, so it must already be true when the application starts
            // for the handler to be installed.
            Thread.setDefaultUncaughtExceptionHandler(AppException.getAppExceptionHandler());
        }
        super.onCreate();
    }

    /**
     * Returns null if setCalendar was never called. Otherwise it builds midnight of the cached
     * date. If that is after today's midnight, only year, month and day are replaced with today's,
     * so the time stays 00:00:00.000; a cached tomorrow becomes today at midnight.
     */
    public Calendar getCalendar() {
        Log.d(TAG,"before - > calendar:"+(calendar==null?"null!": calendar.getTime()+"   mins:"+ calendar.getTime().getTime()));
        if (calendar != null) {
            Log.d(TAG, "----year +" + year + "  month+" + month + "   day+" + day + "   calendar" + calendar.getTime().getTime());
            Calendar lastDay = Calendar.getInstance();
            lastDay.set(Calendar.YEAR, year);
            lastDay.set(Calendar.MONTH, month);
            lastDay.set(Calendar.DAY_OF_MONTH, day);
            lastDay.set(Calendar.HOUR_OF_DAY, 0);
            lastDay.set(Calendar.MINUTE, 0);
            lastDay.set(Calendar.SECOND, 0);
            lastDay.set(Calendar.MILLISECOND, 0);

            Calendar toDay = Calendar.getInstance();
            toDay.set(Calendar.HOUR_OF_DAY, 0);
            toDay.set(Calendar.MINUTE, 0);
            toDay.set(Calendar.SECOND, 0);
            toDay.set(Calendar.MILLISECOND, 0);

            // 不允许日期超过今天
            if (toDay.getTime().getTime() < lastDay.getTime().getTime()) {
                Log.e(TAG, "NO EQUAL! toDay:" + toDay.getTime().getTime() + "   lastDay:" + lastDay.getTime().getTime());
                lastDay.set(Calendar.YEAR, toDay.get(Calendar.YEAR));
                lastDay.set(Calendar.MONTH, toDay.get(Calendar.MONTH));
                lastDay.set(Calendar.DAY_OF_MONTH, toDay.get(Calendar.DAY_OF_MONTH));
            }
            lastDay.add(Calendar.MILLISECOND, 0);
            Log.d(TAG, "----calendar " + lastDay.getTime() + "   mins " + lastDay.getTime().getTime());
            return lastDay;
        }
        Log.d(TAG,"after - > calendar:"+(calendar==null?"null!": calendar.getTime()+"   mins:"+ calendar.getTime().getTime()));
        return calendar;
    }

    /**
     * Caches year, month (0-based, as Calendar.MONTH) and day at call time. getCalendar rebuilds
     * from these fields, so later changes to cale are not reflected.
     */
    public void setCalendar(Calendar cale) {
        this.year = cale.get(Calendar.YEAR);
        this.month = cale.get(Calendar.MONTH);
        this.day = cale.get(Calendar.DAY_OF_MONTH);
        Log.d(TAG, "->  setCalendar() -> calendar " + cale.getTime().toString());
        Log.d(TAG, "-> year:" + year + " -> month " + month + " -> day " + day);
        this.calendar = cale;
    }

    public String getCurDateStr() {
        return curDateStr;
    }

    public void setCurDateStr(String curDateStr) {
        this.curDateStr = curDateStr;
    }

    public Date getCurDate() {
        return curDate;
    }

    public void setCurDate(Date curDate) {
        this.curDate = curDate;
    }

    public Map<String, Map<String, String>> getSport7Days() {
        return sport7Days;
    }

    public void setSport7Days(Map<String, Map<String, String>> sport7Days) {
        this.sport7Days = sport7Days;
    }

    public Map<String, Map<String, String>> getSleep7Days() {
        return sleep7Days;
    }

    public void setSleep7Days(Map<String, Map<String, String>> sleep7Days) {
        this.sleep7Days = sleep7Days;
    }
}
