/*
 * Lists one line per day of a period, each with the time in bed of the nights that end on that
 * day. getFirstDay, getDays and getTitle define the period and its heading: a Monday-to-Sunday
 * week here, and subclasses such as the month view override them. onResume asks CloudDataService
 * for sleep records from the first day's start to the start of the day after the period. The
 * service answers through mHandler, which passes the response's "data" array to showNights.
 * showNights walks the same period day by day and adds up the nights whose last detail starts in
 * that day.
 */
package cn.selnorex.pedometer.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import application.GlobalApp;

import cn.technaxx.activity.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import service.CloudDataService;

import utils.DialogUtil;
import utils.TimesrUtils;

/**
 * Sleep week view ("4402"): each night's time in bed for the seven days (Monday to Sunday) of the
 * week of the day the sleep day view chose. The month view shows the month's days the same way.
 */
public class TabSportsNewSleepWeekActivity extends Fragment {
    private static final String TAG = "TabSportsNewSleepWeekActivity";
    private View rootView;
    private TextView title;
    private ListView listView;
    /**
     * Saved in onResume so that showNights, which runs later from the handler, rebuilds the same
     * period.
     */
    private Calendar calendar;
    private CloudDataService cloudDataService;
    private ProgressDialog mProgressDialog = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.sleeps_view_new_list, container, false);
            title = (TextView) rootView.findViewById(com.lbb.common.R.id.title);
            listView = (ListView) rootView.findViewById(R.id.sleep_list);
            ImageButton btn_left = (ImageButton) rootView.findViewById(R.id.btn_left);
            btn_left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TabSportsNewSleepAddActivity.showSleepDay(getActivity());
                }
            });
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // getFirstDay works on a clone, so the calendar shared through GlobalApp is never moved.
        calendar = ((GlobalApp) getActivity().getApplication()).getCalendar();
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }
        Calendar first = getFirstDay(calendar);
        title.setText(getTitle(first));
        // The end is the day after the period: for a week starting Monday the 3rd, getDays adds 7
        // and the end is Monday the 10th.
        Calendar end = (Calendar) first.clone();
        end.add(Calendar.DATE, getDays(first));
        mProgressDialog = DialogUtil.comProDialog(getActivity(), getString(com.lbb.common.R.string.app_name),
                getString(R.string.login_loading));
        mProgressDialog.show();
        cloudDataService = new CloudDataService(getActivity(), mHandler);
        cloudDataService.setData();
        cloudDataService.getCloudSleepRecordData(TimesrUtils.getTimesMorning(first) * 1000L,
                TimesrUtils.getTimesMorning(end) * 1000L);
    }

    /**
     * Subclasses override this, getDays and getTitle to change the period; onResume and showNights
     * both go through them.
     */
    protected Calendar getFirstDay(Calendar day) {
        Calendar first = (Calendar) day.clone();
        // The first day of the week is set before the weekday, so a Sunday moves back six days to
        // its Monday; with a Sunday-first week it would move forward to the next day.
        first.setFirstDayOfWeek(Calendar.MONDAY);
        first.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        return first;
    }

    protected int getDays(Calendar first) {
        return 7;
    }

    protected String getTitle(Calendar first) {
        return getString(R.string.sleep_week) + " " + new SimpleDateFormat("MM-dd-yyyy").format(first.getTime());
    }

    /**
     * Always dismisses the dialog, and fills the list only for what 0 while the fragment is still
     * attached.
     */
    public Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            Log.d(TAG, (String) msg.obj);
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            if (msg.what == 0 && getActivity() != null) {
                try {
                    // A JSON error is only printed and leaves the list as it was.
                    showNights(new JSONObject(cloudDataService.respondBody).getJSONArray("data"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /** One line a day: the day and the time in bed of the nights that end on it. */
    private void showNights(JSONArray nights) throws JSONException {
        List<String> lines = new ArrayList<String>();
        SimpleDateFormat sdf = new SimpleDateFormat("EEE MM-dd");
        Calendar day = getFirstDay(calendar);
        int days = getDays(day);
        for (int i = 0; i < days; i++) {
            // The day is advanced between reading start and end, so end is the next day's start
            // and each day covers one whole day in milliseconds.
            long start = TimesrUtils.getTimesMorning(day) * 1000L;
            String name = sdf.format(day.getTime());
            day.add(Calendar.DATE, 1);
            long end = TimesrUtils.getTimesMorning(day) * 1000L;
            double mins = 0;
            for (int j = 0; j < nights.length(); j++) {
                JSONArray details = nights.getJSONObject(j).getJSONArray("details");
                // A night counts for the day on which its last detail begins, which is compared
                // against the millisecond bounds.
                long wake = details.getJSONObject(details.length() - 1).getLong("startTime");
                if (wake >= start && wake < end) {
                    // Several nights ending on the same day are added together; for each day the
                    // loop visits every night.
                    mins += nights.getJSONObject(j).getDouble("totalDuration");
                }
            }
            // The cast applies to mins before the division, so 452.7 minutes becomes 452, shown as
            // 7 hours and 32 minutes.
            lines.add(name + "   " + (int) mins / 60 + getString(R.string.sleep_hours_unit) + " " + (int) mins % 60
                    + getString(R.string.sleeps_hint_mins));
        }
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, lines));
    }
}
