package cn.selnorex.pedometer.activity;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import cn.technaxx.activity.R;

/**
 * Sleep month view ("4403"): each night's time in bed for the days of the month of the day the
 * sleep day view chose, shown as the week view shows its seven days.
 */
public class TabSportsNewSleepMonthActivity extends TabSportsNewSleepWeekActivity {

    @Override
    protected Calendar getFirstDay(Calendar day) {
        Calendar first = (Calendar) day.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        return first;
    }

    @Override
    protected int getDays(Calendar first) {
        return first.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    @Override
    protected String getTitle(Calendar first) {
        return getString(R.string.sleep_month) + " " + new SimpleDateFormat("MM-yyyy").format(first.getTime());
    }
}
