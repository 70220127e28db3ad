package cn.selnorex.pedometer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.technaxx.activity.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import model.AllRecordData;
import service.DBService;
import UI.StepRecordWeekView;
import utils.TimesrUtils;

/**
 * The home screen (MainActivity, dateType ""): the steps of the last seven days from the store,
 * one bar a day, and the two syncs with the band: all data (SynDataActivity4) and today's steps
 * (SynDataActivity2). The chart is loaded again when a sync returns.
 */
public class TabSportsNewStepWeekActivity extends Fragment {
    private static final String TAG = "TabSportsNewStepWeekActivity";
    public static final int REQUEST_SYN_ALL = 4401;
    public static final int REQUEST_SYN_TODAY = 4402;
    /** Display density, read by StepRecordWeekView for its text and line sizes. */
    public static float scale = 1;

    private View rootView;
    private FrameLayout chartLayout;
    private DBService dbService;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        scale = getResources().getDisplayMetrics().density;
        rootView = inflater.inflate(R.layout.step_week_view, container, false);
        chartLayout = (FrameLayout) rootView.findViewById(R.id.step_week_chart);
        dbService = new DBService(getActivity());
        rootView.findViewById(R.id.btn_syn_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().startActivityForResult(new Intent(getActivity(), SynDataActivity4.class), REQUEST_SYN_ALL);
            }
        });
        rootView.findViewById(R.id.btn_syn_today).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().startActivityForResult(new Intent(getActivity(), SynDataActivity2.class), REQUEST_SYN_TODAY);
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadWeek();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult request=" + requestCode + " result=" + resultCode);
        if (requestCode == REQUEST_SYN_ALL || requestCode == REQUEST_SYN_TODAY) {
            loadWeek();
        }
    }

    /** The seven days that end today, oldest first: each day's steps and its short date. */
    public List<AllRecordData> getWeekData() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM");
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -6);
        List<AllRecordData> week = new ArrayList<AllRecordData>();
        for (int i = 0; i < 7; i++) {
            long start = TimesrUtils.getTimesMorning(day);
            String label = sdf.format(day.getTime());
            day.add(Calendar.DATE, 1);
            AllRecordData record = new AllRecordData();
            record.steps = dbService.getSportsStepsSum(start, TimesrUtils.getTimesMorning(day));
            record.date = label;
            week.add(record);
        }
        return week;
    }

    private void loadWeek() {
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = (int) (200 * scale);
        StepRecordWeekView weekView = new StepRecordWeekView(getActivity());
        weekView.setContentSize(width, height);
        weekView.setSpace((int) (8 * scale));
        // The view puts the top of the highest bar at height / 5 and scales the others over
        // height - height / 10 - 10 * scale below it, so a bar of no steps ends at this base line.
        int base = height + height / 10 - (int) (10 * scale);
        weekView.setMarginTop(base);
        weekView.setData2(getWeekData());
        chartLayout.removeAllViews();
        chartLayout.addView(weekView, new FrameLayout.LayoutParams(width, base + (int) (16 * scale)));
    }
}
