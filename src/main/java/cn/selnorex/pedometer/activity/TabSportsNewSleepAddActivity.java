package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TimePicker;

import application.GlobalApp;

import cn.technaxx.activity.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import model.SleepData;

import service.DBService;
import service.DataService;

/**
 * Adds a night by hand ("4404"): a bed time and a wake time. The night ends at the wake time of the
 * day the sleep day view chose and starts the day before when the bed time is not earlier. It is
 * stored as the band's records are (light sleep from bed time, awake from wake time), and the day
 * view shows it (and sends it to the server) when it opens again.
 */
public class TabSportsNewSleepAddActivity extends Fragment {
    private View rootView;
    private TimePicker tp_bedtime;
    private TimePicker tp_wakeup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.sleeps_view_new_add, container, false);
            tp_bedtime = (TimePicker) rootView.findViewById(R.id.tp_bedtime);
            tp_wakeup = (TimePicker) rootView.findViewById(R.id.tp_wakeup);
            tp_bedtime.setIs24HourView(true);
            tp_wakeup.setIs24HourView(true);
            tp_bedtime.setCurrentHour(23);
            tp_bedtime.setCurrentMinute(0);
            tp_wakeup.setCurrentHour(7);
            tp_wakeup.setCurrentMinute(0);
            ImageButton btn_left = (ImageButton) rootView.findViewById(R.id.btn_left);
            btn_left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSleepDay(getActivity());
                }
            });
            Button btn_save = (Button) rootView.findViewById(R.id.btn_sleep_save);
            btn_save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveSleep();
                    showSleepDay(getActivity());
                }
            });
        }
        return rootView;
    }

    private void saveSleep() {
        Calendar day = ((GlobalApp) getActivity().getApplication()).getCalendar();
        Calendar wake = (Calendar) (day == null ? Calendar.getInstance() : day).clone();
        wake.set(Calendar.HOUR_OF_DAY, tp_wakeup.getCurrentHour());
        wake.set(Calendar.MINUTE, tp_wakeup.getCurrentMinute());
        wake.set(Calendar.SECOND, 0);
        wake.set(Calendar.MILLISECOND, 0);
        Calendar bed = (Calendar) wake.clone();
        bed.set(Calendar.HOUR_OF_DAY, tp_bedtime.getCurrentHour());
        bed.set(Calendar.MINUTE, tp_bedtime.getCurrentMinute());
        if (!bed.before(wake)) {
            bed.add(Calendar.DATE, -1);
        }
        List<SleepData> list = new ArrayList<SleepData>();
        // Stored in the band's epoch seconds.
        list.add(new SleepData(DataService.SLEEP_TYPE_LIGHT, bed.getTimeInMillis() / 1000L));
        list.add(new SleepData(DataService.SLEEP_TYPE_AWAKE, wake.getTimeInMillis() / 1000L));
        new DBService(getActivity()).saveSleepDataList(list);
    }

    /** Back to the sleep day view (MainActivity "4401"). */
    static void showSleepDay(Activity activity) {
        Intent mIntent = new Intent(activity, MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("dateType", "4401");
        mIntent.putExtras(bundle);
        activity.startActivity(mIntent);
        activity.finish();
        activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }
}
